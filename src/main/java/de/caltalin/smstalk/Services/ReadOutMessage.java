package de.caltalin.smstalk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;

import de.caltalin.smstalk.Activities.StopIt;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.phone.IntentUtils;

import thirdparty.root.shell.ShellExec;

/**
 * Reads one message aloud, started by TTSQueue or, after a yes, by AskService. StopIt shows while
 * it speaks. When the speech ends, is stopped or fails, StopIt is closed, the queue is told to go
 * on and the service stops.
 */
public class ReadOutMessage extends Service {

	private TtsManager speaker;
	private Bundle extras;
	private SmsTalkSettings settings;
	private boolean finished = false;

	private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SmsTalkSettings.logDebug("SMS Talk ReadOut", "Stopped by the user");
			if (speaker != null) {
				speaker.stop(true);
			}
			finishReadOut();
		}
	};

	/**
	 * Speech has begun: the stop screen is shown.
	 */
	private final TtsManager.Callback startedCallback = new TtsManager.Callback() {
		@Override
		public void onFinished() {
			Intent stop = new Intent(ReadOutMessage.this, StopIt.class);
			stop.putExtra("what_stream", settings.useBluetooth ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
			stop.putExtra("high", extras.getInt("high", 0));
			stop.putExtra("phonenumber", extras.getString("phonenumber"));
			stop.putExtra("messageSenderName", extras.getString("messageSenderName"));
			stop.putExtra("typeenum", extras.getString("typeenum"));
			stop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(stop);
		}
	};

	private final TtsManager.StateListener stateListener = new TtsManager.StateListener() {
		@Override
		public void onStateChanged(TtsManager.UtteranceResult state, TtsManager.InitState status, Integer volume, TtsManager.MessageType type) {
			finishReadOut();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		extras = intent.getExtras();
		settings = new SmsTalkSettings(this);
		IntentUtils.registerReceiver(this, new IntentFilter("de.caltalin.smstalk.KILL_SPEECH"), killReceiver);

		TtsManager.MessageType type = TtsManager.parseType(extras.getString("typeenum"));
		String sender = extras.getString("messageSenderName");
		String body = extras.getString("messageBody");
		String mediaUrl = null;
		if (type == TtsManager.MessageType.WHATSAPP_VOICE) {
			// The body is the voice note's file URI: it is played after the template.
			mediaUrl = body;
			body = "";
		} else if (type == TtsManager.MessageType.K9 && settings.readEmailSubject) {
			body = extras.getString("messageSubject") + ". " + body;
		}
		String text = settings.languageConfig.textToSpeak.replace("%s", sender).replace("%b", body);

		// AskService has already tried Bluetooth when "tried_bt" is set.
		boolean useBluetooth = settings.useBluetooth && !extras.getBoolean("tried_bt", false);
		TtsManager.SpeechRequest request = new TtsManager.SpeechRequest(text, type, useBluetooth, true,
				settings, extras.getInt("uservol", -1), startedCallback, stateListener,
				extras.getString("defaultLang"), mediaUrl);
		speaker = new TtsManager(this, request);
		speaker.start();
		return START_NOT_STICKY;
	}

	private void finishReadOut() {
		if (finished) {
			return;
		}
		finished = true;
		if (settings.markRead && TtsManager.MessageType.SMS.name().equals(extras.getString("typeenum"))) {
			Intent markRead = new Intent(this, MarkAsRead.class);
			markRead.putExtra("number", extras.getString("phonenumber"));
			markRead.putExtra("body", extras.getString("messageBody"));
			startService(markRead);
		}
		IntentUtils.sendBroadcastSimple(this, "de.caltalin.smstalk.KILL_IT");
		IntentUtils.sendBroadcastSimple(this, "de.caltalin.smstalk.QUEUEPROC");
		stopSelf();
	}

	@Override
	public void onDestroy() {
		IntentUtils.unregisterReceiver(this, killReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Closes WhatsApp after it was opened through root to reach a voice note.
	 */
	public static void killWhatsApp() {
		try {
			ShellExec.run("am force-stop com.whatsapp", 5000);
		} catch (Exception e) {
			SmsTalkSettings.logDebug("SMS Talk ReadOut", "Could not stop WhatsApp");
		}
	}

	/**
	 * "0123" becomes "0 1 2 3", so a number is read digit by digit.
	 */
	public static String spaceOutDigits(String number) {
		StringBuilder spaced = new StringBuilder();
		for (char c : number.toCharArray()) {
			if (spaced.length() > 0) {
				spaced.append(' ');
			}
			spaced.append(c);
		}
		return spaced.toString();
	}
}
