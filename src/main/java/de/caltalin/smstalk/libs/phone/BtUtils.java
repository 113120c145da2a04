/*
 * Reports whether a default Bluetooth adapter exists and is on or turning on, which AudioUtils
 * checks before any SCO call.
 */
package de.caltalin.smstalk.libs.phone;

import android.bluetooth.BluetoothAdapter;

import de.caltalin.smstalk.libs.SmsTalkSettings;

public class BtUtils {

    // Check if Bluetooth is active at the moment
    public static boolean isBluetoothActive () {
        SmsTalkSettings.logDebug("SMS Talk BTUtils", "Getting BT Adapter");
        BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();
        // Check for BT support
        if (btAdapt == null) {
            SmsTalkSettings.logDebug("SMS Talk BTUtils", "BT not supported");
            return false;
        }
        int btState = btAdapt.getState();
        if (btState == BluetoothAdapter.STATE_OFF || btState == BluetoothAdapter.STATE_TURNING_OFF) {
            SmsTalkSettings.logDebug("SMS Talk BTUtils", "BT State: Not active");
            return false;
        }
        // STATE_TURNING_ON already counts as active; any state other than the four listed gives
        // false.
        if (btState == BluetoothAdapter.STATE_ON || btState == BluetoothAdapter.STATE_TURNING_ON) {
            SmsTalkSettings.logDebug("SMS Talk BTUtils", "BT State: Active");
            return true;
        }
        SmsTalkSettings.logDebug("SMS Talk BTUtils", "BT State: Unknown");
        return false;
    }

}
