/*
 * Lets the user build a list of Bluetooth devices, keyed by address with the device name as value,
 * by connecting them while this screen waits. The add button shows a cancelable progress dialog
 * and registers deviceReceiver for ACL connections. The receiver adds the connected device,
 * rebuilds the list, dismisses the dialog and unregisters itself. Long-pressing an entry removes
 * it. Edits change only the in-memory map, which is loaded in onCreate and written back by
 * saveDevices on back or up. The receiverRegistered flag lets the dialog's cancel path and the
 * receiver unregister once between them.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BluetoothSelector extends BasePreferenceActivity {
	/**
	 * Keys are device addresses and values are device names; refreshDeviceList shows the keys as
	 * summaries and removeDevice deletes by that summary, so the two must stay in step.
	 */
	private HashMap<String, String> devices;
	private ProgressDialog progressDialog;
	private EventLogger tracker;
	/**
	 * Inverted meaning: false only between registering deviceReceiver in the add button and
	 * unregistering it in onReceive or on dialog cancel; it starts true because nothing is
	 * registered yet.
	 */
	private boolean receiverRegistered = true;
	private SmsTalkSettings settings;
	
	
	/**
	 * Reopens the tracker that onPause closes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		this.tracker.open();		
	}
	
	@Override
	public void onPause()
	{
		this.tracker.close();
		super.onPause();	
	}
	
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// Clear the active flag while this screen is open; it is set again in onDestroy
		ActiveChecker.storeActiveFlag(BluetoothSelector.this, false);
		
		// Set the language
		this.settings = new SmsTalkSettings(BluetoothSelector.this);
		UiUtils.setLanguage(getBaseContext(), settings.guiLanguage);
		
		// Sets the layout for the screen	
    	setContentView(R.layout.textreplacement);
		
		// Setup tracker
		this.tracker = new EventLogger(this, SmsTalkSettings.getAppId());
		this.tracker.open();
    	
		// Sets the values from the resource xml into the screen
		addPreferencesFromResource(R.xml.pref_textrep);
		
		// Setup the add button
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(this.fabClickListener);
		
		// Pimp the action bar
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.menu_specificbt_h);
		
		// Get all devices
		SmsTalkSettings.logDebug("SMS Talk BTSelector", "Creating...");
		// Must run before refreshDeviceList, which reads devices to build the list.
		this.devices = BluetoothSelector.loadDevices(BluetoothSelector.this);	
	    refreshDeviceList();
	    
	    // Forward long clicks on list items to the items
	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	@Override
	    	public boolean onItemLongClick(AdapterView<?> p, View v, int index, long id) {
	    		ListView list = (ListView)p;
	    		Object item = list.getAdapter().getItem(index);
	    		if (item != null) {
	    			if (item instanceof View.OnLongClickListener) {
	    				return ((View.OnLongClickListener) item).onLongClick(v);
	    			}
	    		} 	
	    		return false;
	    	}    		
	    });
	    
	    // Application started
	    this.tracker.tagEvent("START: Selective BT");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The up button saves before finishing, as onBackPressed does; other menu items are
		// reported as handled without doing anything.
		if (item.getItemId() == android.R.id.home) {
			saveDevices();
			BluetoothSelector.this.finish();
		}
		
		return true;
	}
	
	/**
	 * Stores the device map. While flag 1 is set, the selection under key 62 is trimmed to the
	 * devices still in the map, and flag 1 is cleared when none remain.
	 */
	private void saveDevices(){
		// Same store and keys that loadDevices reads, so a change here must be matched there.
		PrefStore ps = new PrefStore(BluetoothSelector.this, 7);
		ps.putMap(76, 75, devices);
		
		// Drop deleted devices from the selection and disable the option if none remain
		PrefStore def = new PrefStore(BluetoothSelector.this, 2);
		if(def.getBoolean(1)){
			// The entries are device addresses, as they are checked against the keys of devices.
			// Example: selection {A, B} with only A left in the map is saved as {A} and flag 1
			// stays; with an empty map it is saved as {} and flag 1 is cleared.
			String[] entries = def.getStringArray(62);
			
			List<String> newEntries = new ArrayList<String>();
			for (String nrs : entries)
				if (devices.containsKey(nrs))
					newEntries.add(nrs);
			
			if(newEntries.isEmpty())
				def.setValue(1, false);
			def.setValue(62, newEntries.toArray(new String[newEntries.size()]));
		}
		
		// Apply quiet hours
		if(settings.showNotificationIcon)
			UiUtils.ensureStatusService(BluetoothSelector.this, true);
	}
	
	/**
	 * Shows the dialog first, then registers the receiver, so the dialog exists when the first
	 * connection event arrives.
	 */
	private View.OnClickListener fabClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Show dialog and wait for successful connection
			BluetoothSelector.this.progressDialog = ProgressDialog.show(BluetoothSelector.this,
					"",
					getString(R.string.toast_connectBtDeviceNow),
					true);
			BluetoothSelector.this.progressDialog.setCancelable(true);
			// Unregisters only while the flag says the receiver is still registered, then resets
			// the flag; an IllegalArgumentException from an already unregistered receiver is
			// ignored.
			BluetoothSelector.this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					if(BluetoothSelector.this.receiverRegistered == false){
						try {
							unregisterReceiver(deviceReceiver);
						} catch (IllegalArgumentException e) {
							// Receiver not registered
						}
						BluetoothSelector.this.receiverRegistered = true;
					}
				}
			});
			BluetoothSelector.this.progressDialog.show();
				
			// Register receiver
			IntentFilter filter = new IntentFilter();
			// Only ACL connect events are heard, so the first device that connects while the
			// dialog is open is the one taken.
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			SmsTalkSettings.logDebug("SMS Talk BTSelector", "Registering Receiver");
			BluetoothSelector.this.receiverRegistered = false;  
			registerReceiver(deviceReceiver, filter);
		}
	};
	
	/**
	 * Short snackbar with centered text.
	 */
	private void showMessage(int messageId) { showMessage(messageId, false); }
	
	private void showMessage(int messageId, boolean longToast){
		showSnackbar(messageId, longToast, false);
	}
	
	/**
	 * R.id.layout_coordinator must exist in the current layout; with dontCenter false the
	 * snackbar's own text view is found and centered.
	 */
	private void showSnackbar(int messageId, boolean longToast, boolean dontCenter)
	{
		int length = (longToast ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);		
		Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_coordinator), messageId, length);
		
		if(!dontCenter)
		{
			TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text); 
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		snackbar.show();
	}
	
	/**
	 * Rebuilds the whole list from devices each time, sorted by address rather than by name, so
	 * removing the last device switches it to the placeholder entry.
	 */
	private void refreshDeviceList(){
		// Clears the list before refreshing because user could have deleted them
		PreferenceGroup ctg = (PreferenceGroup) getPreferenceManager().findPreference("category_key");
		ctg.removeAll();
		
		SmsTalkSettings.logDebug("SMS Talk BTSelector", "Showing user list");
		// An empty map shows a placeholder row that can't be deleted, plus a long snackbar whose
		// text is left uncentered.
		if(devices.size() > 0)
		{
			String[] devicesArr = new String[devices.size()];
			devices.keySet().toArray(devicesArr);	
			Arrays.sort(devicesArr);
		
			for (String nr : devicesArr) {
				String title = devices.get(nr);
				addDeviceItem(title, nr, true);
			}
		}
		else {
			// No devices entered.
			SmsTalkSettings.logDebug("SMS Talk BTSelector", "No entry found");
			addDeviceItem(getString(R.string.li_noentry_l1_bt), getString(R.string.li_noentry_l2), false);
			
			// Let a snackbar pop up
	    	showSnackbar(R.string.li_noentry_l1_bt_toast, true, true);
		}
	}
	
	/**
	 * A list row that knows whether it may be deleted; its summary holds the device address, which
	 * onLongClick uses as the map key.
	 */
	private class DeviceItem extends Preference implements View.OnLongClickListener {
		
		private Boolean deletable = false;
		
		public DeviceItem(Context context, Boolean canDelete) {
			super(context);
			deletable = canDelete;
		}

		public boolean onLongClick(View v) {
			boolean value = false;
			
			// A non-deletable row returns false, leaving the long click unconsumed.
			if(deletable)
			{
				// Works only because refreshDeviceList passes the address as summary; showing
				// anything else there breaks deletion.
				String address = getSummary().toString();
				removeDevice(address);
				value = true;
			}

			return value;
		}
	}
	
	private void addDeviceItem(String title, String summary, Boolean deletable)
	{
		DeviceItem deviceItem = new DeviceItem(this, deletable);
		deviceItem.setTitle(title);
		deviceItem.setSummary(summary);
		PreferenceScreen pref = (PreferenceScreen) getPreferenceManager().findPreference("category_key");
		pref.addItemFromInflater(deviceItem);		
	}
	
	/**
	 * Removes from the in-memory map only; nothing is stored until saveDevices runs.
	 */
	private void removeDevice(String address) {
		SmsTalkSettings.logDebug("SMS Talk BTSelector", "Deleting item");
		devices.remove(address);
		showMessage(R.string.t_del);
		refreshDeviceList();
	}
	
	@Override
	public void onBackPressed() {
		saveDevices();

		super.onBackPressed();
	}
	
	/**
	 * Static so code holding only a Context can read the stored map.
	 */
	public static HashMap<String, String> loadDevices(Context appContext) {
		PrefStore ps = new PrefStore(appContext, 7);
		HashMap<String, String> listData = ps.getMap(76, 75);
		return listData;
	}
	
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Parcelable parcel = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Intents without a BluetoothDevice extra are ignored, leaving the dialog open and the
			// receiver registered.
			if (parcel instanceof BluetoothDevice) {
				BluetoothDevice device = (BluetoothDevice) parcel;
				
				// Fetch the name and address of the device
				String nextName = device.getName();
				String address = device.getAddress();
				
				// Check if the device is already in list
				if(devices.containsKey(address))
					showMessage(R.string.l_errarlreadyexist_bt);					
				else {
					// A null name is never added, while an empty name is added with a warning
					// message.
					if(nextName != null)
					{							
						if(nextName.length() == 0)
							showMessage(R.string.toast_emptyBtDeviceName, true);
						else 
							showMessage(R.string.toast_device_added);
						
						devices.put(address, nextName);
						refreshDeviceList();
						tracker.tagEvent("EVENT: Added selective BT");
					}
					else {
						showMessage(R.string.toast_DeviceNameNull, true);
					}
				}
				
				// The dialog may already be gone after a cancel or never created.
				if ((BluetoothSelector.this.progressDialog != null) && (BluetoothSelector.this.progressDialog.isShowing())) {
					BluetoothSelector.this.progressDialog.dismiss();
				}
				// Reset before unregistering so the cancel path won't try to unregister again.
				BluetoothSelector.this.receiverRegistered = true;

				try {
					unregisterReceiver(this);
				} catch (IllegalArgumentException e) {
					// Receiver not registered
				} 
			}
		}
	};
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the stored language after a configuration change.
		UiUtils.setLanguage(getBaseContext(), settings.guiLanguage);
		
		SmsTalkSettings.logDebug("SMS Talk BTSelector", "Orientation Change");
	}
	
	@Override
    public void onDestroy() {
		SmsTalkSettings.logDebug("SMS Talk BTSelector", "Unregistering receiver");
		
    	// Restores the flag cleared in onCreate.
    	ActiveChecker.storeActiveFlag(BluetoothSelector.this, true);
    	
    	// Always attempts to unregister; the IllegalArgumentException thrown when the receiver is
    	// not registered is ignored.
    	try {
        	unregisterReceiver(this.deviceReceiver);
    	} catch (IllegalArgumentException e)	{
    		// Receiver not registered
    	}
    	super.onDestroy();
	}
}
