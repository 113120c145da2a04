/*
 * Stand-in for the analytics tracker, which is outside code that cannot be had here. It records
 * what it is told in the log and sends nothing anywhere.
 */
package analytics.tracking.events;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EventLogger {

	private static final String TAG = "EventLogger";
	private final String appId;

	public EventLogger(Context context, String appId) {
		this.appId = appId;
	}

	public void open() {
		Log.d(TAG, appId + " session opened");
	}

	public void close() {
		Log.d(TAG, appId + " session closed");
	}

	public void flush() {
		Log.d(TAG, appId + " flushed");
	}

	public void tagEvent(String event) {
		Log.d(TAG, appId + " " + event);
	}

	public void tagEvent(String event, String attribute, String value) {
		Log.d(TAG, appId + " " + event + " " + attribute + "=" + value);
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		Log.d(TAG, appId + " " + event + " " + attributes);
	}
}
