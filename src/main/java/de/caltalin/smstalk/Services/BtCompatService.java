/*
 * Starts and stops Bluetooth SCO audio through a BluetoothScoHelper, on JELLY_BEAN_MR1 and later
 * only. onCreate builds the helper with profileListener, which keeps the HEADSET profile proxy,
 * and registers scoReceiver on the local broadcast manager for the startsco and stopsco actions.
 * Start commands carrying initsco or stopsco feed the same receiver after 200 ms. The receiver
 * needs the helper and the headset, looks up and caches the connected device, then starts or stops
 * SCO. It broadcasts a local success intent or falls back to AudioUtils. onDestroy unregisters the
 * receiver and closes the helper with the current headset.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.wrappers.BluetoothScoHelper;

public class BtCompatService extends Service{
	
	private BluetoothScoHelper compatWrapper;
	private BluetoothHeadset headset;
	/**
	 * Set on the first successful lookup in scoReceiver and reused after that; cleared together
	 * with headset when the HEADSET profile disconnects.
	 */
	private BluetoothDevice device;
	/**
	 * Time in ms of the last successful SCO start, 0 until then; start requests within 500 ms of
	 * it are dropped.
	 */
	private long lastScoStart;
	
	public BtCompatService() {
		this.compatWrapper = null;
		this.headset = null;
		this.device = null;
		this.lastScoStart = 0;
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A START_STICKY restart may deliver a null intent; then nothing is scheduled.
		if (intent != null){
			
			// The receiver is called directly, not through a broadcast, 200 ms later; if both
			// extras are set, a start and a stop are each posted with the same delay, start first.
			if (intent.getBooleanExtra("initsco", false))
				new Handler().postDelayed(new Runnable() {
					public void run() {
						SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Starting delayed receiver for init");
						scoReceiver.onReceive(BtCompatService.this, new Intent("de.caltalin.smstalk.btcompat.startsco"));
					}
				}, 200);
			
			
			if (intent.getBooleanExtra("stopsco", false))
				new Handler().postDelayed(new Runnable() {
					public void run() {
						SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Starting delayed receiver for stop");
						scoReceiver.onReceive(BtCompatService.this, new Intent("de.caltalin.smstalk.btcompat.stopsco"));
					}
				}, 200);
		}
		
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Older API levels are not supported, so nothing is set up there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			stopSelf();
			return;
		}
		
		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Creating service...");
		
		// If the helper constructor throws IllegalStateException, the service stops before any
		// receiver is registered and compatWrapper stays null, so a pending delayed call to
		// scoReceiver aborts at its null check and onDestroy skips close.
		try{
			this.compatWrapper = new BluetoothScoHelper(this, profileListener);
		}catch (IllegalStateException e){
			SmsTalkSettings.logDebug("SMS Talk BtCompatService", "We got an illegal state exception, stopping service");
			SmsTalkSettings.logDebug("SMS Talk BtCompatService", PhoneUtils.stackTraceToString(e));
			
			stopSelf();
			return;
		}
		
		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Registering receivers");
		// The same receiver instance is registered once per action; the single unregisterReceiver
		// call in onDestroy covers both.
		LocalBroadcastManager.getInstance(this).registerReceiver(scoReceiver, new IntentFilter("de.caltalin.smstalk.btcompat.startsco"));
		LocalBroadcastManager.getInstance(this).registerReceiver(scoReceiver, new IntentFilter("de.caltalin.smstalk.btcompat.stopsco"));
	}
	
	@Override
	public void onDestroy(){
		
		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Stopping Service.");
		
		// onDestroy also runs after onCreate stopped early, when nothing was registered; any
		// exception is printed and teardown continues.
		try{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(scoReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		// headset may be null here if the profile never connected or has disconnected.
		if (compatWrapper != null)
			compatWrapper.close(this.headset);
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}    
	
	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        // Only the HEADSET profile is tracked; until this callback arrives, headset is null and
        // scoReceiver aborts every request.
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
        	
        	SmsTalkSettings.logDebug("SMS Talk BtCompatService", "onServiceConnected");
        	
            if (profile == BluetoothProfile.HEADSET) {
            	headset = (BluetoothHeadset)proxy;
            }
        }
        
        public void onServiceDisconnected(int profile) {
        	
        	SmsTalkSettings.logDebug("SMS Talk BtCompatService", "onServiceDisconnected");
        	
            if (profile == BluetoothProfile.HEADSET) {
            	headset = null;
            	device = null;
            }
        }
    };
	
	private BroadcastReceiver scoReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	if (intent != null && intent.getAction() != null){
		        String action = intent.getAction();
		        
		        SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Got a message: "+action);
		        
		        if (compatWrapper == null){
		        	SmsTalkSettings.logDebug("SMS Talk BtCompatService", "bluetoothHeadsetCompatClass is null! Aborting...");
		        	return;
		        }
		        
		        if (headset == null){
		        	SmsTalkSettings.logDebug("SMS Talk BtCompatService", "bluetoothHeadset is null! Aborting...");
		        	return;
		        }

		        // If no device is connected, the request is dropped and the next request retries
		        // the lookup.
		        if (device == null){
		        	device = compatWrapper.getConnectedDevice(headset);
		        	
		        	if (device == null){
		        		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Could not get Bluetooth device! Aborting...");
		        		return;
		        	}
		        }
		        
		        // start SCO
		        if (action.equals("de.caltalin.smstalk.btcompat.startsco"))
		        {

		        	// With lastScoStart at 10,000 ms, a request at 10,400 compares 10,000 > 9,900
		        	// and is dropped, while one at 10,600 compares 10,000 > 10,100, fails and
		        	// proceeds; only successful starts set lastScoStart, so failed attempts are
		        	// never throttled.
		        	if (lastScoStart > System.currentTimeMillis() - 500){
		        		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Already requested SCO init within the last 500ms");
		        		return;
		        	}

		        	// try the compat wrapper
		        	if ( compatWrapper.startSco(headset, device) ){
		        		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Started SCO successfullly");
		        		lastScoStart = System.currentTimeMillis();
		                LocalBroadcastManager.getInstance(BtCompatService.this).sendBroadcast(new Intent("de.caltalin.smstalk.btcompat.startsco_success"));		           
		        	} else {
		        		// After a failed helper start, only the AudioUtils fallback runs and no
		        		// success broadcast is sent.
		        		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Could not start SCO.");		        		
		        		
		        		// try standard way
		        		AudioUtils.startBtSco(BtCompatService.this, false);
		        	}
		        }

		        // stop SCO
		        if (action.equals("de.caltalin.smstalk.btcompat.stopsco"))
		        {

		        	// Stops are not throttled and leave lastScoStart unchanged, so a start within
		        	// 500 ms of the previous successful start is still dropped even after a stop.
		        	if ( compatWrapper.stopSco(headset, device) ){
		        		LocalBroadcastManager.getInstance(BtCompatService.this).sendBroadcast(new Intent("de.caltalin.smstalk.btcompat.stopsco_success"));
		        		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Stopped SCO successfullly");
		        	} else {
		        		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Could not stop SCO.");		        		
		        		
		        		// try standard way
		        		AudioUtils.stopBtSco(BtCompatService.this, false);
		        	}
		        }
	    	}else{
	    		SmsTalkSettings.logDebug("SMS Talk BtCompatService", "Intent or Action is null");
	    	}
	    }
	};
}
