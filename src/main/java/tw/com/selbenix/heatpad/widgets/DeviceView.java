package tw.com.selbenix.heatpad.widgets;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import tw.com.selbenix.heatpad.HeatPadApp;
import tw.com.selbenix.heatpad.R;
import tw.com.selbenix.heatpad.bluetooth.Bluetooth;
import tw.com.selbenix.heatpad.events.BluetoothEvent;

/**
 * Shows the connected Bluetooth device name.
 * On click a dialog lets the user disconnect it, or start a new scan when not connected.
 */
public class DeviceView extends AppCompatTextView implements View.OnClickListener {
    public static final String TAG = DeviceView.class.getSimpleName();

    private Context mCtx;
    /**
     * Static, shared by all instances and rebuilt on every click.
     */
    private static AlertDialog.Builder mDialog;
    private ImageView mIvSw;

    public DeviceView(Context context) {
        this(context, null);
    }

    /**
     * XML inflation path. Passes defStyleAttr 0, so no default style attribute; all constructors
     * reach init.
     */
    public DeviceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        Log.i(TAG, "constructor 2");
    }

    public DeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCtx = context;
        init();
    }

    /**
     * user choice: choose to renew.
     *                But if not connected,
     *                like users have unplugged the heat pad,
     *                without being notified, so back to scan the BT.
     */
    @Override
    public void onClick(View v) {
        BluetoothGatt bg = Bluetooth.getInstance(mCtx).getGatt();
        // A null GATT means not connected. The dialog then offers a new scan instead of
        // disconnecting.
        String msg = bg == null ?
                mCtx.getString(R.string.text_scan_open) : mCtx.getString(R.string.text_disconnect);

        mDialog = new AlertDialog.Builder(mCtx)
                .setTitle(mCtx.getString(R.string.text_info))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(mCtx.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // bg is captured when the dialog opens, so OK acts on the state seen then.
                        if (bg != null) {
                            setText(mCtx.getString(R.string.text_scan));
                            setTag(null);
                            SharedPreferences.Editor editor = HeatPadApp.getSharedPf().edit();
                            // Clearing SP_KEY_BT stops DeviceListFragment auto-connecting to this
                            // device. Temperature resets to 35 and the unit to "C"; each commit
                            // writes synchronously.
                            editor.putString(HeatPadApp.SP_KEY_BT, "").commit();
                            editor.putInt(HeatPadApp.SP_KEY_TEMP, 35).commit();
                            editor.putString(HeatPadApp.SP_KEY_UNIT, "C").commit();
                            Bluetooth.getInstance(mCtx).disconnect();

                            BluetoothEvent bte = new BluetoothEvent();
                            // Posted after disconnect with connection state 0 so listeners can
                            // update.
                            bte.setEventType(17);
                            bte.setConnStat(0);
                            EventBus.getDefault().post(bte);
                        } else {
                            BluetoothEvent bte = new BluetoothEvent();
                            // Not connected: event 3 asks for a new scan.
                            bte.setEventType(3);
                            EventBus.getDefault().post(bte);
                        }
                    }
                })
                .setNegativeButton(mCtx.getString(R.string.text_cancle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        mDialog.show();
    }

    /**
     * event bus to refresh the UI
     * component
     */
    public void onEventMainThread(BluetoothEvent e) {
        // Type 1 carries the device name; the event is kept as the tag.
        if (e.getEventType() == 1) {
            setText(e.getDevName());
            setTag(e);
        }

        // Type 0 restores the scan label and clears the tag.
        if (e.getEventType() == 0) {
            setText(mCtx.getString(R.string.text_scan));
            setTag(null);
        }
    }

    private void init() {
        setOnClickListener(this);
        // Registers once per view, even if init runs again.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * The view leaves its window when its activity is destroyed, so the bus lets go of it here.
     */
    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void setImageSw(ImageView sw) {
        mIvSw = sw;
    }

}
