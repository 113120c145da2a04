/*
 * Registers one receiver for the app's own broadcasts and for headset, car mode, Bluetooth, ACL
 * and ringer mode changes. Each of these runs ActiveChecker.check and then shows or cancels the
 * status notification. The app's broadcasts are told apart by their package prefix and reload the
 * settings first, since they signal a settings change; system broadcasts only check again.
 * onDestroy removes both the receiver and the notification.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.UiUtils;

/**
 * Keeps the ongoing status notification in step with the active state while it runs. It reloads
 * the settings on the app's broadcasts and checks again whenever a state the check depends on
 * changes.
 */
public class StatusService extends Service {

	/**
	 * Made in onCreate and used by both the receiver and onStartCommand; it keeps the settings
	 * between reloads.
	 */
	private ActiveChecker checker;

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SmsTalkSettings.logDebug("SMS Talk StatusService", "Checking after " + intent.getAction());
			// Only the four de.caltalin.smstalk actions reload; for example, ACTION_HEADSET_PLUG
			// goes straight to the check.
			if (intent.getAction().startsWith("de.caltalin.smstalk.")) {
				checker.reloadSettings();
			}
			updateNotification();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		checker = new ActiveChecker(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("de.caltalin.smstalk.RELOADCONFIG");
		filter.addAction("de.caltalin.smstalk.ISACTIVE");
		filter.addAction("de.caltalin.smstalk.ISNOTACTIVE");
		filter.addAction("de.caltalin.smstalk.TELLMEABOUTIT");
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
		filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		// Registered in code, so the receiver lives only while the service runs.
		registerReceiver(stateReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		updateNotification();
		// After the system kills the service, it is restarted and the notification is worked out
		// again; the intent is not read, so a restart with no intent is handled.
		return START_STICKY;
	}

	private void updateNotification() {
		checker.check();
		if (checker.isActive()) {
			UiUtils.showStatusNotification(this);
		} else {
			UiUtils.cancelStatusNotification(this);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(stateReceiver);
		// Cancelled here so the notification does not outlive the service that keeps it current.
		UiUtils.cancelStatusNotification(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
