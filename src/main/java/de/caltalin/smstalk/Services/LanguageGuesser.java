/*
 * Asks a separate language-recognition service, bound by explicit action and package, to guess the
 * language of one queued message. Construction starts the bind. The caller then calls retryOrSend,
 * which waits in 250 ms steps until onServiceConnected has set the messenger, and then sends one
 * request carrying the allowed languages and the text. ResultHandler maps the reply to a
 * GuessResult and passes it to the callback with the original message, then unbinds. Running out
 * of retries, a failed send and a service disconnect also report FAILED.
 */
package de.caltalin.smstalk.Services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.caltalin.smstalk.Services.TTSQueue.QueuedMessage;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.util.ArrayList;

public class LanguageGuesser {

	public static interface ResultCallback {
		public abstract void onResult(GuessResult result, String language, QueuedMessage message);
	}

	public static enum GuessResult {
		SUCCESS,
		FAILED,
		OUTDATED
	}

	final private QueuedMessage message;

	final private ResultCallback callback;

	private Messenger messenger = null;

	final private Context context;

	private int retryCount = 0;

	/**
	 * Static, so all guessers share it; each posts its own retryRunnable to it.
	 */
	private static final Handler retryHandler = new Handler();

	private Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			retryOrSend();
		}
	};

	final private ArrayList<String> languages;

	public LanguageGuesser(QueuedMessage msg, Context c, ResultCallback cb, ArrayList<String> languages) {
		message = msg;
		context = c;
		callback = cb;
		this.languages = languages;
		bindService();
	}

	/**
	 * Each call without a messenger adds one to retryCount and reposts after 250 ms while the
	 * count stays below 9. Calls 1 to 8 repost and the ninth reports FAILED and unbinds, so the
	 * bind gets about 2 seconds (8 × 250 ms).
	 */
	public void retryOrSend() {
		if (messenger == null) {
			retryCount += 1;
			if (retryCount < 9) {
				retryHandler.postDelayed(retryRunnable, 250);
			} else {
				callback.onResult(GuessResult.FAILED, null, message);
				unbindService();
			}
		} else {
			sendRequest();
		}
	}

	private void sendRequest() {
		// The request goes out with what 0; the reply's what code selects the outcome in
		// ResultHandler.
		Message msg = Message.obtain(null, 0);
		Bundle bData = buildBundle(languages);
		bData.putString("parambody", message.message);
		bData.putInt("vapp", 117);
		msg.setData(bData);
		// Replies come back through this messenger to a new ResultHandler, so each request has its
		// own reply handler.
		msg.replyTo = new Messenger(new ResultHandler());
		try {
			messenger.send(msg);
		} catch (RemoteException e) {
			callback.onResult(GuessResult.FAILED, null, message);
			unbindService();
			e.printStackTrace();
		}
	}

	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					String lang = msg.getData().getString("paramlang");
					if (lang == null) {
						SmsTalkSettings.logDebug("SMS Talk LangConnection", "LanguageGuess FAILED");
						callback.onResult(GuessResult.FAILED, null, message);
					} else {
						SmsTalkSettings.logDebug("SMS Talk LangConnection", "LanguageGuess Success: " + lang);
						callback.onResult(GuessResult.SUCCESS, lang, message);
					}
					break;
				case 1:
					SmsTalkSettings.logDebug("SMS Talk LangConnection", "LanguageGuess ERROR");
					callback.onResult(GuessResult.FAILED, null, message);
					break;
				case 3:
					SmsTalkSettings.logDebug("SMS Talk LangConnection", "LanguageGuess Outdated");
					callback.onResult(GuessResult.OUTDATED, null, message);
					break;
				default:
					super.handleMessage(msg);
			}
			// This runs after every reply, unknown what codes included, so one reply ends the
			// connection.
			unbindService();
		}
	}

	private void bindService() {
		Intent languageServiceIntent = new Intent();
		languageServiceIntent.setAction("de.caltalin.smstalklanguage.RECOGNIZE");
		languageServiceIntent.setPackage("de.caltalin.smstalklanguage");
		SmsTalkSettings.logDebug("SMS Talk LangConnection", "LanguageGuess binding");
		context.bindService(languageServiceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {
		try {
			context.unbindService(connection);
		} catch (IllegalArgumentException e) {
			SmsTalkSettings.logDebug("SMS Talk LangConnection", "Service already unbound!");
		}
		// A null connection tells onServiceDisconnected that the result was already reported, so
		// it does not send a second FAILED.
		connection = null;
	}

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			messenger = new Messenger(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			messenger = null;

			if (connection != null) {
				callback.onResult(GuessResult.FAILED, null, message);
			}
		}
	};

	/**
	 * Flattens the list into arraysize plus array_0 to array_{n-1}; for example ["de","en"] gives
	 * arraysize 2, array_0 "de" and array_1 "en".
	 */
	private Bundle buildBundle(ArrayList<String> values) {
		int size = values.size();
		Bundle b = new Bundle();
		b.putInt("arraysize", size);
		for (int i = 0; i < size; i++) {
			b.putString("array_" + i, values.get(i));
		}
		return b;
	}

}
