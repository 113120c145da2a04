/*
 * Starts and stops a Bluetooth SCO audio link to a connected headset through BluetoothHeadset
 * methods that are reached by reflection. The constructor checks the adapter and asks for the
 * headset profile proxy. The caller's listener then receives the BluetoothHeadset, which is passed
 * to getConnectedDevice, startSco and stopSco, and finally given back to close.
 */
package de.caltalin.smstalk.libs.wrappers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.Iterator;

public class BluetoothScoHelper {

    private static final Class<?> deviceClass = ReflectionUtils.loadClass("android.bluetooth.BluetoothDevice");
    private static final Class<?> headsetClass = ReflectionUtils.loadClass("android.bluetooth.BluetoothHeadset");

    /**
     * These are looked up once, when the class loads. If the class or method is absent, the field
     * stays null and startSco or stopSco returns false instead of throwing.
     */
    private static final Method startScoMethod = ReflectionUtils.findMethod(headsetClass, "startScoUsingVirtualVoiceCall", deviceClass);
    private static final Method stopScoMethod = ReflectionUtils.findMethod(headsetClass, "stopScoUsingVirtualVoiceCall", deviceClass);
    private static final Method isAudioConnectedMethod = ReflectionUtils.findMethod(headsetClass, "isAudioConnected", deviceClass);

    private BluetoothAdapter adapter;

    public BluetoothScoHelper(Context context, BluetoothProfile.ServiceListener serviceListener) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
        {
            throw new IllegalStateException("Bluetooth not supported or not enabled");
        }

        // getProfileProxy only requests the proxy. The headset object arrives later and
        // asynchronously, through the listener's onServiceConnected.
        if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
            throw new IllegalStateException("Could not get Profile Proxy");
        }
    }

    public BluetoothDevice getConnectedDevice(BluetoothHeadset headset)
    {
        // Only the first connected device is used. If none is connected this returns null, so
        // callers must check it before starting SCO.
        Iterator<BluetoothDevice> it = headset.getConnectedDevices().iterator();
        if (it.hasNext())
            return it.next();
        return null;
    }

    public boolean startSco(BluetoothHeadset headset, BluetoothDevice device)
    {
        // The false default is returned both when the method was not found and when the invoke
        // throws.
        return (Boolean) ReflectionUtils.invokeMethod(headset, false, startScoMethod, device);
    }

    public boolean stopSco(BluetoothHeadset headset, BluetoothDevice device)
    {
        return (Boolean) ReflectionUtils.invokeMethod(headset, false, stopScoMethod, device);
    }

    public void close(BluetoothProfile headset)
    {
        try {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
