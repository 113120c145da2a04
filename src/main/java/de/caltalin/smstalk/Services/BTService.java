/*
 * Watches the Bluetooth adapter state while running. The first start command creates a PrefStore
 * and registers stateReceiver for ACTION_STATE_CHANGED. When the adapter reports STATE_OFF, the
 * receiver reruns the active check, writes two values to the store, may show a status toast and
 * stops the service. onDestroy unregisters the receiver and tolerates the case where it was never
 * registered.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.UiUtils;

public class BTService extends Service{
	PrefStore btManager;		
	
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// -1 is the fallback when the extra is missing; it matches no case, so such broadcasts
			// and every state other than STATE_OFF are ignored.
			int intState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (intState) {
			case BluetoothAdapter.STATE_OFF:
				SmsTalkSettings.logDebug("SMS Talk BTService", "BT turned off, stopping");
				
				ActiveChecker check = new ActiveChecker(BTService.this);
				check.reloadSettings();
				check.check();
				
				// The flag is read only after reloadSettings and check have run; the toast below
				// appears only when this flag is on and the check no longer reports the app as
				// active.
				boolean autoActive = check.getSettings().flags.activeBluetooth;
				btManager.setValue(1, false);
				btManager.setValue(62, new String[0]);
				
				if ( !check.isActive() && autoActive )
					UiUtils.showStatusToast(context, false, false, check.getSettings().showNotificationIcon);
				
				stopSelf();
			}
		}		
	};	

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Each start command replaces btManager with a new PrefStore, but only the first one,
		// while the field is still null, registers the receiver, so repeated starts never register
		// it twice.
		boolean firstStart = btManager == null;
		btManager = new PrefStore(this, 2);
		
			
		SmsTalkSettings.logDebug("SMS Talk BTService", "Service started");
		
		IntentFilter filter = new IntentFilter();	
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	
		SmsTalkSettings.logDebug("SMS Talk BTService", "registering Receiver2");
		// The receiver is registered on the first start command only, and onDestroy unregisters it.
		if (firstStart)
			registerReceiver(stateReceiver, filter);				

		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example when the service is destroyed without a prior start command; the catch only
		// logs this.
		try{
			SmsTalkSettings.logDebug("SMS Talk BTService", "Stopping Service.");
			
			SmsTalkSettings.logDebug("SMS Talk BTService", "Unregisterig f2");
			unregisterReceiver(stateReceiver);
		}catch(IllegalArgumentException e){
			SmsTalkSettings.logDebug("SMS Talk BTService", "Could not unregister filters");
		}
		
		super.onDestroy();
	}
}
