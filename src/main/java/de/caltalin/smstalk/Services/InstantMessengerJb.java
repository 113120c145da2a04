/*
 * Runs the same notification path as InstantMessenger and differs only in its log tag and lint
 * annotation. onServiceConnected installs a notification-state filter for ten messenger packages
 * once per connection, guarded by connected, which onInterrupt resets. Each event is unpacked into
 * package name, first text line, content view, content intent and sound and vibration flags. A new
 * NotificationProcessor receives them only when none is missing.
 */
package de.caltalin.smstalk.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import de.caltalin.smstalk.libs.NotificationProcessor;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.util.List;

public class InstantMessengerJb extends AccessibilityService {
	
	private boolean connected=false;
	
	/**
	 * The lint suppression covers reading bigContentView, which happens only when SDK_INT is at
	 * least JELLY_BEAN.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	
		SmsTalkSettings.logDebug("SMS Talk InstantMessenger JB", "Aaaaand we pass that event!");
		
		Notification n;
		// hasVibration defaults to false and becomes true only through the default-flag check or
		// the custom pattern check below.
		boolean hasSound, hasVibration = false;
		String appName="";
		String topText="";
		RemoteViews view;
		PendingIntent intent;
		
		try{
			n = (Notification) event.getParcelableData();
			hasSound = (n.sound != null);
			// Vibration counts when DEFAULT_VIBRATE is among the defaults, or when the pattern's
			// second entry, its first vibration length, is over 20 ms; a pattern {0, 30} counts,
			// and a one-entry pattern never does.
			if ( (n.defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE)
				hasVibration = true;
			else if (n.vibrate != null && n.vibrate.length>1 && n.vibrate[1] > 20)
				hasVibration = true;
			
			appName = event.getPackageName().toString();
			List<CharSequence> notifyList = event.getText();
			
			// Make sure, we got something usable
			if (notifyList.size()<1){
				SmsTalkSettings.logDebug("SMS Talk InstantMessenger JB", "NotficationList Size < 1");
				return;
			}
			
			// A null first entry becomes the text "null" through String.valueOf, so the later
			// topText null check cannot drop the event.
			topText = String.valueOf(notifyList.get(0));
			
			// Use correct view based on Android version
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    view = n.bigContentView;
			} else {
			    view = n.contentView;
			}

			intent = n.contentIntent;

			if (topText == null || appName == null || view == null || intent == null)
				return;
			
		} catch (NullPointerException e){
			e.printStackTrace();
			return;
		}
		
		// handle this notification
		new NotificationProcessor(this, appName, topText, view, intent, hasSound, hasVibration);
	}

	@Override
	protected void onServiceConnected() {
		
		// The filter is set only while connected is false; onInterrupt clears it, so a later
		// connection reapplies the filter.
		if (!connected){
			SmsTalkSettings.logDebug("SMS Talk InstantMessenger JB", "Ha, we are connected!");
			
			AccessibilityServiceInfo info = new AccessibilityServiceInfo();
			info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC; 

			// segmented target app support
			String packageNames[] = {"com.whatsapp", "com.kakao.talk", "com.google.android.gsf"
						 			, "com.google.android.talk", "com.facebook.orca"
						 			, "com.google.android.apps.googlevoice", "ch.threema.app"
						 			, "org.telegram.messenger", "org.telegram.android", "org.telegram.android.beta"
						 			};
			
			info.packageNames = packageNames;

			setServiceInfo(info);	
			
			connected = true;
		}
	}

	@Override
	public void onInterrupt() {
		connected = false;
		SmsTalkSettings.logDebug("SMS Talk InstantMessenger JB", "There it goes...");
	}
}
