/*
 * Runs as a started service that queues incoming messages and hands them one at a time to
 * ReadOutMessage, or to AskService when ask_mode is non-zero. onStartCommand builds a
 * QueuedMessage and tries to fix its language from the characters it contains. Otherwise it starts
 * a LanguageGuesser, whose callback marks the queued item as detected. queueProcessor is started
 * after the first command and rerun by QUEUEPROC broadcasts and its own delayed posts. It waits
 * for an idle phone, drops repeated voice notes, holds the head until its language is known, and
 * stops the service once the queue has been found empty twice. KILL_QUEUE clears everything at
 * once.
 */
package de.caltalin.smstalk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.TtsManager.BundleBuilder;
import de.caltalin.smstalk.libs.TtsManager.MessageType;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import analytics.tracking.events.EventLogger;

import java.lang.Character.UnicodeBlock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TTSQueue extends Service {

	/**
	 * messageCount and queueIndex rise together in onStartCommand, so queueIndex stays
	 * messageCount - 1, the index of the newest message.
	 */
	private int messageCount = 0;
	private int queueIndex = -1;
	private EventLogger eventLog;
	private boolean firstRun = true;
	/**
	 * Largest lastvol extra seen. It is -1 from onCreate and is written back to the notification
	 * stream only when above 0.
	 */
	private int maxVolume;
	private int askMode = 0;
	/**
	 * Index of the last message handed to ReadOutMessage, or -1 before any.
	 */
	private int lastHighIndex = -1;
	private boolean detectLang = false;
	/**
	 * Set when the queue is first found empty. A second empty run 5 s later stops the service, and
	 * every new message clears it.
	 */
	private boolean idleChecked;
	private boolean recheck = false;
	private ArrayList<QueuedMessage> queue;

	final private LanguageGuesser.ResultCallback guessCallback = new LanguageGuesser.ResultCallback() {
		@Override
		public void onResult(LanguageGuesser.GuessResult result, String language, QueuedMessage message) {
			if (result == LanguageGuesser.GuessResult.OUTDATED) {
				Toast.makeText(TTSQueue.this, R.string.pd_oldVersion, Toast.LENGTH_LONG).show();
			}
			
			// QueuedMessage does not override equals, so indexOf finds this exact object.
			int qIndexOfMessage = queue.indexOf(message);
			if (qIndexOfMessage < 0 || qIndexOfMessage > queue.size() - 1) {
				// The message has already left the queue, so its result belongs to no queued item
				return;
			}
			
			message = queue.get(qIndexOfMessage);
			// Marks the item detected even for FAILED or OUTDATED with a null language, so the
			// processor stops waiting and keeps the default language.
			message.setDetectedLanguage(language);
			queue.set(qIndexOfMessage, message);
		}
	};

	private final BroadcastReceiver queueReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For QUEUEPROC, the only other action registered in onCreate, the processor reruns
			// after 500 ms.
			if (intent.getAction().equals("de.caltalin.smstalk.KILL_QUEUE")) {
				if (maxVolume > 0) {
					AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, false, TTSQueue.this);
				}
				queue.clear();
				TTSQueue.this.stopSelf();
			} else {
				handler.postDelayed(queueProcessor, 500L);
			}
		}
	};

	private final Handler handler = new Handler();

	private final Runnable queueProcessor = new Runnable() {
		@Override
		public void run() {
			// Messages are handled only while the phone is idle and neither Skype activity is in
			// front. Otherwise the check repeats every 15 seconds.
			if (PhoneUtils.isIdle(TTSQueue.this) && !isSkypeRunning()) {
				
				// With recheck set, an inactive result from the checker empties the queue, so
				// nothing further is read.
				if (recheck) {
					SmsTalkSettings.logDebug("SMS Talk TTSQueue", "Rechecking because User wants us to");
					ActiveChecker checker = new ActiveChecker(TTSQueue.this);
					checker.check();
					if (!checker.isActive()) {
						queue.clear();
					} 
				}
					
				// Check for duplicates for WhatsApp Voice Messages:
				
				if (!queue.isEmpty()) {
					SmsTalkSettings.logDebug("SMS Talk TTSQueue", "Checking if duplicate WA Voice Message");
					if (queue.get(0).type.equals(TtsManager.MessageType.WHATSAPP_VOICE)) {
						SmsTalkSettings.logDebug("SMS Talk TTSQueue", "Is WA Voice Message");
						PrefStore mStore = new PrefStore(TTSQueue.this, 4);
						String currentHash = PhoneUtils.md5(queue.get(0).message);
						// Compares against the hash stored when the last voice message was handed
						// off. A match removes the head, and processing goes on with the next
						// item.
						if (currentHash.equals(mStore.getString(113))) {
							SmsTalkSettings.logDebug("SMS Talk TTSQueue", "Duplicate WA Voice Message, dismissing");
							queue.remove(0);
						} else {
							SmsTalkSettings.logDebug("SMS Talk TTSQueue", "Not a duplicate");
						}
					}
				}
				
				if (!queue.isEmpty()) {
					
					if (PackageUtils.getCertificateInfo(TTSQueue.this).contains("null")) {
						new PrefStore(TTSQueue.this, 0).setValue(69, true);
					}
					
					int index = 0;
					QueuedMessage mess = queue.get(index);

					// The head blocks the queue until its language is known and is checked again
					// every 2.5 s; later messages wait behind it.
					if (mess.detectLang && !mess.languageDetected) {
						handler.postDelayed(this, 2500L);
					} else {
						Intent iReadOut = askMode == 0 ? new Intent(TTSQueue.this, ReadOutMessage.class) : new Intent(TTSQueue.this, AskService.class);

						if (askMode == 0) {

							// Counts the messages received after this one; with messageCount 5 and
							// mess.index 2, highsMissed is 2.
							int highsMissed = messageCount - 1 - mess.index;
							iReadOut.putExtra("high", highsMissed);

							lastHighIndex = mess.index;
						}

						boolean langNotStandard = false;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mess.detectLang) {
							SmsTalkSettings.logDebug("SMS Talk TTSQueue", "API17+ and detected language");
							String defaultLang = TTSQueue.this.getSharedPreferences("main_prefs", MODE_PRIVATE).getString("lang_TTS", Locale.getDefault().toString());
							SmsTalkSettings.logDebug("SMS Talk TTSQueue", "Default lang: " + defaultLang);
							SmsTalkSettings.logDebug("SMS Talk TTSQueue", "Using lang: " + mess.language);
							
							// Only the first two characters are compared: "de_DE" against "en_US"
							// gives "de" vs "en", so langNotStandard is true. Both strings need at
							// least two characters or substring throws.
							langNotStandard = !mess.language.substring(0, 2).equalsIgnoreCase(defaultLang.substring(0, 2));
							if (langNotStandard) {
								SmsTalkSettings.logDebug("SMS Talk TTSQueue", "Is non standard.");
							}
						}

						iReadOut.putExtras(BundleBuilder.createBundle(mess.phoneNumber, mess.senderName, mess.message, mess.subject, mess.type, askMode, maxVolume, mess.language, detectLang, recheck, mess.rootAvailable, langNotStandard));

						startService(iReadOut);
						// Nothing here reposts the processor after this hand-off; its next run
						// comes from a QUEUEPROC broadcast.
						queue.remove(index);
						// The voice note is played now: its md5 marks it as played.
						if (mess.type.equals(MessageType.WHATSAPP_VOICE)) {
							new PrefStore(TTSQueue.this, 4).setValue(113, PhoneUtils.md5(mess.message));
						}
					}
				} else {
					if (maxVolume > 0) {
						AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, false, TTSQueue.this);
					}

					// The queue must be found empty on two runs 5 s apart before the service
					// stops. A message arriving in between resets idleChecked.
					if (idleChecked) {
						TTSQueue.this.stopSelf();
					} else {
						idleChecked = true;
						handler.postDelayed(this, 5000L);
					}
				}
			} else {
				handler.postDelayed(this,  15000L);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The starting intent must carry extras. Body, phone number and subject go through
		// toString in QueuedMessage, so they must be non-null.
		Bundle extras = intent.getExtras();

		String message = extras.getString("messageBody");
		String from = extras.getString("phonenumber");
		Integer lastVol = extras.getInt("lastvol", 0);
		MessageType mTypeEnum = TtsManager.parseType(extras.getString("typeenum"));
		String senderName = extras.getString("messageSenderName");
		String subject = extras.getString("messageSubject");
		askMode = extras.getInt("ask_mode", 0);
		detectLang = extras.getBoolean("detectlang", false);
		String defLang = extras.getString("defaultLang");
		boolean root = extras.getBoolean("rootavail", false);
		recheck = extras.getBoolean("recheck", false);

		if (lastVol > maxVolume) {
			maxVolume = lastVol;
		}

		messageCount += 1;
		queueIndex += 1;

		// Unread count sent to listeners. The first message gives 1 - 1 - (-1) = 1; if message 0
		// was already handed off when a second arrives, 2 - 1 - 0 = 1.
		int high = messageCount - 1 - lastHighIndex;
		Bundle intentBundle = new Bundle();
		intentBundle.putInt("high", high);
		IntentUtils.sendBroadcastWithExtras(this, "de.caltalin.smstalk.UPDATE_QUEUECOUNT", intentBundle);

		idleChecked = false;

		eventLog.tagEvent("START: TTS Queue", "MessageType", mTypeEnum.name());

		// Disable language detection for WA voice messages
		QueuedMessage mess = new QueuedMessage(message, from, subject, mTypeEnum, senderName, queueIndex, defLang, detectLang && !mTypeEnum.equals(MessageType.WHATSAPP_VOICE), root);

		queue.add(mess);

		if (detectLang && !mTypeEnum.equals(MessageType.WHATSAPP_VOICE)) {

			boolean languageGotDetected = false;
			SmsTalkSettings      settings = new SmsTalkSettings(this);
			// Uses a copy, so removing the script-checked languages below leaves the settings list
			// untouched, and the guesser chooses only among the rest.
			ArrayList<String> allowedLangs = (ArrayList<String>) settings.languageConfig.languages.clone();
			
			// Each configured language is removed from allowedLangs whether or not its range
			// matches, and later matches overwrite earlier ones. uk and ru test the same range, so
			// with both configured a match ends as ru.
			if (settings.languageConfig.languages.contains("ar")) {
				allowedLangs.remove("ar");
				if (hasCharInRange(mess.message, 1567, 1746)) {
					languageGotDetected = true;
					mess.setDetectedLanguage("ar");
				}
			}

			if (settings.languageConfig.languages.contains("el")) {
				allowedLangs.remove("el");
				if (hasCharInRange(mess.message, 904, 974)) {
					languageGotDetected = true;
					mess.setDetectedLanguage("el");
				}
			}

			if (settings.languageConfig.languages.contains("hi")) {
				allowedLangs.remove("hi");
				if (hasCharInRange(mess.message, 2304, 2431)) {
					languageGotDetected = true;
					mess.setDetectedLanguage("hi");
				}
			}

			if (settings.languageConfig.languages.contains("ko")) {
				allowedLangs.remove("ko");
				// Hangul syllables
				if (hasCharInRange(mess.message, 44032, 55215)) {
					languageGotDetected = true;
					mess.setDetectedLanguage("ko");
				}
			}

			if (settings.languageConfig.languages.contains("ja")) {
				allowedLangs.remove("ja");
				if (hasCharInRange(mess.message, 12353, 12447)) {
					languageGotDetected = true;
					mess.setDetectedLanguage("ja");
				}
			}

			if (settings.languageConfig.languages.contains("zh")) {
				final Set<UnicodeBlock> chineseUnicodeBlocks = new HashSet<UnicodeBlock>() {{
					add(UnicodeBlock.CJK_COMPATIBILITY);
					add(UnicodeBlock.CJK_COMPATIBILITY_FORMS);
					add(UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS);
					add(UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);
					add(UnicodeBlock.CJK_RADICALS_SUPPLEMENT);
					add(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
					add(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A);
					add(UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B);
					add(UnicodeBlock.KANGXI_RADICALS);
				}};

				allowedLangs.remove("zh");

				for (char c : mess.message.toCharArray()) {
					if (chineseUnicodeBlocks.contains(UnicodeBlock.of(c))) {
						languageGotDetected = true;
						mess.setDetectedLanguage("zh");
						break;
					}
				}
			}

			if (settings.languageConfig.languages.contains("th")) {
				allowedLangs.remove("th");
				if (hasCharInRange(mess.message, 3585, 3675)) {
					languageGotDetected = true;
					mess.setDetectedLanguage("th");
				}
			}

			if (settings.languageConfig.languages.contains("uk")) {
				allowedLangs.remove("uk");
				if (hasCharInRange(mess.message, 1024, 1319)) {
					languageGotDetected = true;
					mess.setDetectedLanguage("uk");
				}
			}

			if (settings.languageConfig.languages.contains("ru")) {
				allowedLangs.remove("ru");
				
				if (hasCharInRange(mess.message, 1024, 1319)) {
					languageGotDetected = true;
					mess.setDetectedLanguage("ru");
				}
			}

			// The remote guesser runs only when no script check matched; until its callback
			// arrives, the processor holds this message.
			if (!languageGotDetected) {
				new LanguageGuesser(mess, this, guessCallback, allowedLangs).retryOrSend();
			}
		}

		// Only the first command of this instance starts the processor loop.
		if (firstRun) {
			firstRun = false;

			handler.postDelayed(queueProcessor, 250L);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Inclusive on both ends and compares UTF-16 char values; an empty message gives false.
	 */
	private boolean hasCharInRange(String message, int min, int max) {
		boolean hit = false;
		for (char c : message.toCharArray()) {
			if (c >= min && c <= max) {
				hit = true;
				break;
			}
		}
		return hit;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		eventLog = new EventLogger(this, SmsTalkSettings.getAppId());
		eventLog.open();

		queue = new ArrayList<>();

		IntentFilter inFilter = new IntentFilter();
		inFilter.addAction("de.caltalin.smstalk.QUEUEPROC");
		inFilter.addAction("de.caltalin.smstalk.KILL_QUEUE");

		SmsTalkSettings.logDebug("SMS Talk TTSQueue", "registering Receiver");
		IntentUtils.registerReceiver(this, inFilter, queueReceiver);

		maxVolume = -1;

		eventLog.tagEvent("START: TTS Queue");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		IntentUtils.unregisterReceiver(this, queueReceiver);
		// Drops pending processor runs so that none fire after the service is gone.
		handler.removeCallbacks(queueProcessor);
		eventLog.tagEvent("EVENT: High Queue", "QueueHigh", String.valueOf(messageCount));
		eventLog.close();
	}

	private boolean isSkypeRunning() {
		// True when either Skype activity is on top; the processor then waits.
		return (PackageUtils.isTopActivity(this, "com.skype.raider.Main") || PackageUtils.isTopActivity(this, "com.skype.android.app.calling.CallActivity"));
	}

	/**
	 * One queued item; after construction only language and languageDetected change, through
	 * setDetectedLanguage.
	 */
	public static class QueuedMessage {
		public final String message;
		public final String phoneNumber;
		public final String senderName;
		public final String subject;
		public final int index;
		public final boolean detectLang;
		public final boolean rootAvailable;
		public String language;
		public final MessageType type;
		public boolean languageDetected;

		public QueuedMessage(String m, String c, String su, MessageType t, String sender, int index, String lang, boolean detect, boolean root) {
			// toString on m, c and su throws for null, so these must be set; a null sender becomes
			// an empty name.
			message = m.toString();
			phoneNumber = c.toString();
			if (sender != null) {
				senderName = sender.toString();
			} else {
				senderName = "";
			}
			type = t;
			subject = su.toString();
			this.index = index;
			language = lang;
			detectLang = detect;
			languageDetected = false;
			rootAvailable = root;
		}
		
		/**
		 * Always sets languageDetected, which releases the processor even when the guess failed;
		 * language changes only for a non-null result.
		 */
		public void setDetectedLanguage(String detectedLanguage) {
			languageDetected = true;
			if (detectedLanguage != null) {
				language = detectedLanguage;
			}
		}
	}

}
