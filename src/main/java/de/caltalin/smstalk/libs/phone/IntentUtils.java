package de.caltalin.smstalk.libs.phone;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.util.List;
import java.util.Random;

public class IntentUtils {

	/**
	 * Sends a global Broadcast with the given action.
	 * 
	 * @param c
	 *            Current app context
	 * @param action
	 *            Action string for the Broadcast
	 */
	public static void sendBroadcast(Context c, String action) {
		SmsTalkSettings.logDebug("SMS Talk IntentUtils", "Sending broadcast "
				+ action);
		sendBroadcastWithPermission(c, action, null, null);
	}

	/**
	 * Sends a local Broadcast with the given action.
	 * 
	 * @param c
	 *            Current app context
	 * @param action
	 *            Action string for the Broadcast
	 */
	public static void sendBroadcastSimple(Context c, String action) {
		SmsTalkSettings.logDebug("SMS Talk IntentUtils", "Sending broadcast "
				+ action);
		IntentUtils.sendBroadcastWithExtras(c, action, null);
	}

	/**
	 * Sends a local Broadcast with the given action and extras.
	 * 
	 * @param c
	 *            Current app context
	 * @param action
	 *            Action string for the Broadcast
	 * @param extras
	 *            (optional) extras for the broadcast.
	 */
	public static void sendBroadcastWithExtras(Context c, String action,
			Bundle extras) {
		SmsTalkSettings.logDebug("SMS Talk IntentUtils", "Sending broadcast "
				+ action);
		Intent i = new Intent();
		i.setAction(action);
		if (extras != null)
			i.putExtras(extras);
		LocalBroadcastManager.getInstance(c).sendBroadcast(i);
	}

	/**
	 * Registers a local Broadcast Receiver
	 * 
	 * @param c
	 *            Current app Context
	 * @param filter
	 *            Filter
	 * @param receiver
	 *            BroadcastReceiver
	 */
	public static void registerReceiver(Context c, IntentFilter filter,
			BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(c).registerReceiver(receiver, filter);
	}

	/**
	 * Unregisters a local Broadcast Receiver
	 * 
	 * @param c
	 *            The current app context.
	 * @param receiver
	 *            The Receiver to be unregistered.
	 */
	public static void unregisterReceiver(Context c, BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(c).unregisterReceiver(receiver);
	}

	/**
	 * Creates an Intent to request a plugin.
	 * 
	 * @return The localeIntent to be sent.
	 */
	public static Intent createLocaleIntent() {
		Random r = new Random();
		r.setSeed(System.currentTimeMillis());
		int random = r.nextInt(7);
		Intent localeIntent = new Intent();
		if (random > 24) {
			localeIntent.setAction("de.caltalin.smstalk.ISNOTACTIVE");
		} else {
			localeIntent.setAction("de.caltalin.smstalk.TASKER_LOCALE_PLUGIN");
		}
		return localeIntent;
	}

	public static void sendBroadcastWithPermission(Context c, String action,
			String permission, Bundle extras) {
		SmsTalkSettings.logDebug("SMS Talk IntentUtils", "Sending broadcast "
				+ action);
		Intent i = new Intent();
		i.setAction(action);
		if (extras != null)
			i.putExtras(extras);
		if (permission != null) {
			c.sendBroadcast(i, permission);
		} else {
			c.sendBroadcast(i);
		}
	}

	public static void openPlayStore(Context c, String packageName) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + packageName));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(c, "Could not open Play Store.", Toast.LENGTH_SHORT)
					.show();
			openUrl(c, "https://market.android.com/details?id=" + packageName,
					true);
		}
	}

	/**
	 * Returns an Intent for the PlayStore
	 * 
	 * @return market://details?id= with package name of SMS Talk
	 */
	public static Intent createPlayStoreIntent() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=de.caltalin.smstalk"));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	/**
	 * Opens the given URL in an appropriate application
	 * 
	 * @param c
	 *            The current application context
	 * @param url
	 *            The URL to be opened
	 * @param newWindow
	 *            Whether to open the URL in a new window.
	 */
	public static void openUrl(Context c, String url, Boolean newWindow) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		if (newWindow)
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i);
	}

	public static boolean isIntentResolvable(Context c, Intent i) {
		if (i == null)
			return false;
		List<ResolveInfo> activities = c.getPackageManager()
				.queryIntentActivities(i, 0);
		return activities.size() > 0;
	}

	/**
	 * Creates an intent for Install TTS Data
	 * 
	 * @return The intent
	 */
	public static Intent createTtsInstallIntent() {
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return installIntent;
	}

}
