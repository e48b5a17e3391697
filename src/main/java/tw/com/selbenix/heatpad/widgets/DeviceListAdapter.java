/*
 * Adapts a list of scanned Bluetooth devices, without duplicates, to plain text rows and connects
 * to the one the user taps. add keeps a parallel list of MAC addresses and skips any device
 * already seen. getView stores each device in its row's tag, and onItemClick reads it back from
 * there to connect.
 */
package tw.com.selbenix.heatpad.widgets;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.selbenix.heatpad.bluetooth.Bluetooth;

/**
 * bt scan list adapter
 */
public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> implements AdapterView.OnItemClickListener {
    public static final String TAG = DeviceListAdapter.class.getSimpleName();

    private Context mCtx;
    /**
     * Addresses of the devices added so far, created on the first add. A device whose address is
     * already here is dropped, so repeated scan results for it make only one row.
     */
    private ArrayList<String> mDeviceMac;

    public DeviceListAdapter(Context cxt, int resId) {
        super(cxt, resId);
        mCtx = cxt;
    }

    @Override
    public void add(BluetoothDevice object) {
        if (mDeviceMac == null) mDeviceMac = new ArrayList<>();

        if (!mDeviceMac.contains(object.getAddress())) {
            mDeviceMac.add(object.getAddress());
            super.add(object);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(TAG, "getView");
        BluetoothDevice bt = getItem(position);
        LayoutInflater inflater =
                (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused. A device whose name
        // is null or empty shows its address instead.
        TextView v = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);

        if (bt.getName() == null || bt.getName().length() == 0) {
            v.setText(bt.getAddress());
        } else {
            v.setText(bt.getName());
        }

        v.setTag(bt);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = (BluetoothDevice) view.getTag();
        // Only starts the connection. The list and its rows are left as they are.
        Bluetooth.getInstance(mCtx).connect(device);
    }
}
