package de.caltalin.smstalk.Services;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.caltalin.smstalk.Activities.BluetoothSelector;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.phone.IntentUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Records a connected Bluetooth device for the Bluetooth activation mode when it is one of the
 * devices chosen in BluetoothSelector, or any device while none is chosen, and starts BTService,
 * which clears the record again when Bluetooth goes off.
 */
public class BtConnectReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device == null) {
			return;
		}
		String address = device.getAddress();
		HashMap<String, String> chosen = BluetoothSelector.loadDevices(context);
		if (!chosen.isEmpty() && !chosen.containsKey(address)) {
			return;
		}
		PrefStore connected = new PrefStore(context, 2);
		ArrayList<String> addresses = connected.getStringList(62);
		if (!addresses.contains(address)) {
			addresses.add(address);
		}
		connected.setList(62, addresses);
		connected.setValue(1, true);
		context.startService(new Intent(context, BTService.class));
		IntentUtils.sendBroadcast(context, "de.caltalin.smstalk.RELOADCONFIG");
	}
}
