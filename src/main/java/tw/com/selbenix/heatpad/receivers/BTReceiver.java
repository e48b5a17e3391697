package tw.com.selbenix.heatpad.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import tw.com.selbenix.heatpad.activities.MainUIActivity;

public class BTReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("got-in", "got-in-");
        // EXTRA_DEVICE must be present. The device name is logged and forwarded under "deviceName"
        // to the main screen, opened in a new task as a receiver has none.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.i("disconnect", String.valueOf(device.getName()));

        Intent i = new Intent(context, MainUIActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", device.getName());
        i.putExtras(bundle);
        context.startActivity(i);
    }
}
