/*
 * Shows a dialog that cannot be cancelled and lists the Bluetooth devices found while scanning,
 * then connects to one of them. Attaching the fragment registers it on the event bus, reads the
 * saved MAC, turns on scanning and starts a 20-second timer. Each type-2 ScanEvent adds its device
 * to the DeviceListAdapter and stops that timer. When the device's address equals the saved MAC,
 * the fragment also connects to it and dismisses. A type-1 BluetoothEvent dismisses as well. Both
 * dismiss paths unregister from the bus, and onAttach registers only when not already registered,
 * so the same instance can be shown again.
 */
package tw.com.selbenix.heatpad.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.selbenix.heatpad.HeatPadApp;
import tw.com.selbenix.heatpad.R;
import tw.com.selbenix.heatpad.bluetooth.Bluetooth;
import tw.com.selbenix.heatpad.events.BluetoothEvent;
import tw.com.selbenix.heatpad.events.ScanEvent;
import tw.com.selbenix.heatpad.widgets.DeviceListAdapter;

/**
 * list all bt devices found by the scan.
 * Connects automatically to the last used device.
 */

public class DeviceListFragment extends DialogFragment {
    public static final String TAG = DeviceListFragment.class.getSimpleName();
    private DeviceListAdapter mAdapter;
    /**
     * Holds the one instance that getInstance hands out. It is created lazily and then reused, so
     * fields such as mDevMac, the adapter and the timers carry over from one showing to the next.
     */
    private static DeviceListFragment mFragment;
    private LinearLayout loadingPanel;
    private LinearLayout emptyPanel;
    private ListView mList;
    private Button scanButton;
    private Timer scanTimer;
    private TimerTask scanTimerTask;
    /**
     * This Handler is built when the fragment is constructed, so the timer's callback is posted to
     * that thread's looper and does not touch the views from the Timer thread.
     */
    private Handler scanTimerHandler = new Handler();

    private String mDevMac = "";

    public DeviceListFragment() {

    }

    public static DeviceListFragment getInstance() {
        if (mFragment == null)
            mFragment = new DeviceListFragment();

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach");

        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // MAC address of the last used device under SP_KEY_BT; defaults to an empty string when none
        // is saved.
        mDevMac = HeatPadApp.getSharedPf().getString(HeatPadApp.SP_KEY_BT, "");
        Bluetooth.getInstance(activity).enableScan();
        startScanTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.scan_list, container);

        mList = root.findViewById(R.id.list);
        emptyPanel = root.findViewById(R.id.empty_list_panel);
        loadingPanel = root.findViewById(R.id.loading_panel);
        // While the list has no rows, the loading panel stands in as its empty view. The scan
        // timer, or the first device found, later swaps this for emptyPanel.
        mList.setEmptyView(root.findViewById(R.id.loading_panel));
        getDialog().setCanceledOnTouchOutside(false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mAdapter = new DeviceListAdapter(getActivity(), android.R.layout.simple_expandable_list_item_1);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mAdapter);
        // With outside touches also ignored, back is the only way out. The dialog's onBackPressed
        // finishes the whole activity rather than just closing the dialog.
        getDialog().setCancelable(false);

        super.onViewCreated(view, savedInstanceState);
    }

    public void onEventMainThread(ScanEvent e) {
        if (e.getEventType() == 2) {
            BluetoothDevice device = e.getDevice();
            Log.v(TAG, device.getAddress());

            // A device matching the saved address is connected at once. It is still added to the
            // adapter below, even though the dialog is being dismissed.
            if (device.getAddress().equals(mDevMac)) {
                Bluetooth bt = Bluetooth.getInstance(getActivity());
                bt.disableScan();
                bt.connect(device);
                dismissAllowingStateLoss();
            }

            mAdapter.add(device);
            // The first device found ends the 20-second wait. The empty panel only shows if the
            // adapter is still empty, because it is used only as the list's empty view.
            stopScanTimer();
        }
    }

    public void onEvent(BluetoothEvent e) {
        if (e.getEventType() == 1) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Cancelling any earlier Timer first stops an older task from also firing. After 20000 ms with
     * no device found, the loading panel is swapped for the empty panel on the handler's thread.
     */
    public void startScanTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        scanTimer = new Timer();
        scanTimerTask = new TimerTask() {

            @Override
            public void run() {
                scanTimerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingPanel.setVisibility(View.INVISIBLE);
                        emptyPanel.setVisibility(View.VISIBLE);
                        mList.setEmptyView(emptyPanel);
                    }
                });
            }
        };
        scanTimer.schedule(scanTimerTask, 20000);

    }

    public void stopScanTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
        }
        // This method is called from onEventMainThread, so the new Handler posts to the main
        // thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadingPanel.setVisibility(View.INVISIBLE);
                emptyPanel.setVisibility(View.VISIBLE);
                mList.setEmptyView(emptyPanel);
            }
        });

    }

    /**
     * Unregisters from the bus; dismissAllowingStateLoss does not go through it, so it unregisters
     * too.
     */
    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                Log.v(TAG, "on back pressed");
                getActivity().finish();
            }
        };
    }

    @Override
    public void dismissAllowingStateLoss() {
        EventBus.getDefault().unregister(this);
        super.dismissAllowingStateLoss();
    }
}
