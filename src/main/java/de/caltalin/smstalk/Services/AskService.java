package de.caltalin.smstalk.Services;

import analytics.tracking.events.EventLogger;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import de.caltalin.smstalk.Activities.AskActivity;
import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.VcCommunication;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.SpeechFiles;

/**
 * Asks whether an incoming message should be read aloud and waits for a yes or no from a
 * broadcast, from voice recognition or from the timeout. It then either hands the message to
 * ReadOutMessage or lets the queue continue, and stops itself.
 */
public class AskService extends Service {

	private TtsManager.MessageType messageType;
	private SmsTalkSettings settings;
	private EventLogger eventTracker;
	private TtsManager speaker;
	/**
	 * -1 means no saved volume. The value is passed on unchanged to ReadOutMessage and to the
	 * notification volume call on a no.
	 */
	private int lastVolume = -1;
	private int askMode = 0;
	private String messageBody = "";
	private String messageSenderName = "";
	private String phoneNumber = "";
	private String messageSubject = "";
	private String language = "en_US";
	/**
	 * onStartCommand replaces it with the voice-call or music stream, depending on useBluetooth.
	 */
	private int audioStream = AudioManager.STREAM_MUSIC;
	private TtsManager.InitState initStatus = TtsManager.InitState.initNotTried;
	private CountDownTimer timeoutTimer = null;
	/**
	 * Set only in onDestroy, so the recognizer listener and the timeout stop reacting once the
	 * service is shutting down.
	 */
	private boolean answered = false;
	/**
	 * Makes getUserVolume call notifyState at most once per instance, even when both readOutTask
	 * and finishAsk run.
	 */
	private boolean volumeQueried = false;
	private boolean rootAvailable = false;
	private VcCommunication voiceDialog = null;

	/**
	 * Handler used to execute code on the UI thread
	 */
	private final Handler handler = new Handler();


	/**
	 * In voice modes 2 and 3 this plays a ready tone and starts recognition, or plays an error
	 * tone when the grammar file is absent. In that case only the screen or the timeout can
	 * answer.
	 */
	private TtsManager.StateListener recognizerListener = new TtsManager.StateListener() {

		@Override
		public void onStateChanged(TtsManager.UtteranceResult result, TtsManager.InitState state, Integer volume, TtsManager.MessageType type)
		{            	
			if (settings.askMode == 2 || settings.askMode == 3)
			{
				if (!answered)
				{
					if (isSoundFileAvailable()){
						AudioUtils.playRawResource(AskService.this, R.raw.ready, audioStream);
						handler.post(startVoiceDialogTask);
					}
					else
						AudioUtils.playRawResource(AskService.this, R.raw.e_sdcard, audioStream);
				}
			}

			if (settings.useBluetooth){
				// A state other than initSuccess is kept only when useBluetooth is on. It later sets
				// "tried_bt" and is passed to notifyState.
				if (state != TtsManager.InitState.initSuccess)
					initStatus = state;
			}

			// The countdown starts here, on the first TtsManager state report, not when the
			// service starts. timeoutTimer is created in onCreate, so it is set by now.
			timeoutTimer.start();
		}
	};

	/**
	 * Posted to the handler so VcCommunication is created on the thread that created the service,
	 * not inside the TTS callback.
	 */
	private final Runnable startVoiceDialogTask = new Runnable() {
		@Override
		public void run() {
			voiceDialog = new VcCommunication(AskService.this, voiceResultListener);
			voiceDialog.startRec();
		}
	};

	/**
	 * Voice answers go through answerReceiver with the same actions as the broadcasts, so both
	 * paths share one set of reactions. Any other result is ignored, and the timeout decides.
	 */
	private final VcCommunication.ResultListener voiceResultListener = new VcCommunication.ResultListener() {
		@Override
		public void onResult(VcCommunication.VcResult result) {
			switch (result){
			case RecResult_Yes:
				answerReceiver.onReceive(AskService.this, new Intent("de.caltalin.smstalkvc_offline.ASKUSERVC_YES"));
				break;
			case RecResult_No:
				answerReceiver.onReceive(AskService.this, new Intent("de.caltalin.smstalkvc_offline.ASKUSERVC_NO"));
				break;
			default:
				// do nothing
			}
		}
	};


	/**
	 * In modes 1 and 3 AskActivity is shown so the user can answer on screen. In mode 3 this runs
	 * alongside voice recognition.
	 */
	private TtsManager.Callback fallbackListener = new TtsManager.Callback() {
		@Override
		public void onFinished() {
			if (askMode == 1 || askMode == 3) {
				showAskActivity();
			}
		}
	};

	/**
	 * This receiver is the central component. It checks whether we got an answer
	 * and then starts actions accordingly.
	 */
	private final BroadcastReceiver answerReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// Every answer first stops the spoken question.
			speaker.stop(false);

			// read out asked for action
			if (action.equals("de.caltalin.smstalk.ASKUSER_YES")) {
				// Read out after a slight delay
				handler.postDelayed(readOutTask,200);
				// readOutTask is posted 200 ms earlier. onDestroy does not remove it from the
				// handler, so it still runs after this stopSelf.
				stopSelf();				
			}

			if (action.equals("de.caltalin.smstalkvc_offline.ASKUSERVC_YES")) {
				// Read out after a slight delay
				handler.postDelayed(readOutTask,200);
				// Unlike the on-screen yes, the voice yes also closes AskActivity, which mode 3
				// may have shown.
				killAskActivity();
				stopSelf();				
			}

			// On no, the volume is restored, QUEUEPROC lets queued jobs go on, and finishAsk still
			// queries the user volume once before stopping.
			if (action.equals("de.caltalin.smstalk.ASKUSER_NO")) {

				// restore volume
				AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, lastVolume, false, AskService.this);

				// execute remaining scheduled jobs
				IntentUtils.sendBroadcastSimple(context, "de.caltalin.smstalk.QUEUEPROC");

				// get asked for user volume and die
				finishAsk();
			}
			
			if (action.equals("de.caltalin.smstalkvc_offline.ASKUSERVC_NO")) {

				// restore volume
				AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, lastVolume, false, AskService.this);

				// execute remaining scheduled jobs
				IntentUtils.sendBroadcastSimple(context, "de.caltalin.smstalk.QUEUEPROC");

				// kill ask activity
				killAskActivity();

				// get asked for user volume and die
				finishAsk();
			}

			// Log the given user action
			eventTracker.tagEvent("EVENT: Asked for Action", "Action", action);
		}

	};

	/**
	 * Builds the ReadOutMessage request from the fields set in onStartCommand. "uservol" is -1
	 * when the volume was already queried.
	 */
	private Runnable readOutTask = new Runnable() {
		public void run() {
			Integer userVolume = getUserVolume();

			Intent svc = new Intent(AskService.this, ReadOutMessage.class);

			svc.putExtras(
					TtsManager.BundleBuilder.createBundle( 
							phoneNumber,
							messageSenderName,
							messageBody,
							messageSubject,
							messageType, 
							settings.askMode, 
							lastVolume, 
							language,
							settings.languageConfig.detectLanguage,
							settings.recheckLanguage,
							rootAvailable,
							false 
					)
			);

			// True only when TtsManager reported initFailed, which is recorded only while
			// useBluetooth is on.
			svc.putExtra("tried_bt", initStatus == TtsManager.InitState.initFailed);
			svc.putExtra("uservol", userVolume);		
			AskService.this.startService(svc);

			// exit
			stopSelf();
		}
	};

	@Override
	public void onCreate(){
		super.onCreate();

		// Init event logging
		eventTracker = new EventLogger(this, SmsTalkSettings.getAppId());        
		eventTracker.open();

		// Load SMS Talk settings
		settings = new SmsTalkSettings(this);
		language = settings.languageConfig.locale;

		// Create Intent Filter to catch all actions we are interested in
		IntentFilter mainFilter = new IntentFilter();				
		mainFilter.addAction("de.caltalin.smstalk.ASKUSER_YES");
		mainFilter.addAction("de.caltalin.smstalk.ASKUSER_NO");
		mainFilter.addAction("de.caltalin.smstalkvc_offline.ASKUSERVC_YES");
		mainFilter.addAction("de.caltalin.smstalkvc_offline.ASKUSERVC_NO"); 

		// register receiver with filters above
		SmsTalkSettings.logDebug("SMS Talk Ask Service", "registering Receiver");
		IntentUtils.registerReceiver(this, mainFilter, answerReceiver);

		// Define what to do in case of timeout
		timeoutTimer = new CountDownTimer(settings.acceptAskSeconds*1000, settings.acceptAskSeconds*500) {
			public void onTick(long millisUntilFinished) {
				// do nothing
			}
			public void onFinish() {
				// Without an answer, askDefaultYes makes the timeout act like yes. Otherwise it
				// acts like no, but without the volume restore.
				if (!answered){
					speaker.stop(false);

					if (settings.askDefaultYes) {
						// Read out after a slight delay
						handler.postDelayed(readOutTask, 200);
						killAskActivity();

						// Log the given user action
						eventTracker.tagEvent("EVENT: Asked for Action", "Action", "de.caltalin.smstalk.ASKUSER_COUNTDOWN_YES");

						// exit
						stopSelf();

					} else {
						IntentUtils.sendBroadcastSimple(AskService.this, "de.caltalin.smstalk.QUEUEPROC");
						killAskActivity();

						// Log the given user action
						eventTracker.tagEvent("EVENT: Asked for Action", "Action", "de.caltalin.smstalk.ASKUSER_COUNTDOWN_NO");

						// exit
						finishAsk();	
					}
				}
			}
		};		

		// Log service start
		eventTracker.tagEvent("START: Ask module");
	}

	/**
	 * Expects a non-null intent with extras. Being not sticky, the service is never restarted with
	 * a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Bundle extras = intent.getExtras();

		// handle intent extras
		messageBody = extras.getString("messageBody");
		messageSenderName = extras.getString("messageSenderName");
		phoneNumber = extras.getString("phonenumber");
		language = extras.getString("defaultLang");
		messageType = TtsManager.parseType(extras.getString("typeenum"));
		messageSubject = extras.getString("messageSubject");
		// -1 when the sender passed no volume.
		lastVolume = extras.getInt("lastvol", -1);
		rootAvailable = extras.getBoolean("rootavail", false);

		askMode = settings.askMode;

		if (settings.useBluetooth)
			audioStream = AudioManager.STREAM_VOICE_CALL;
		else
			audioStream = AudioManager.STREAM_MUSIC;

		String readout_message = ". ";

		// Only K9 messages with readEmailSubject include the subject. For example, subject "Hi"
		// yields ": Hi. " between the template and the question.
		if (messageType == TtsManager.MessageType.K9 && settings.readEmailSubject)
			readout_message = ": "+messageSubject+". ";

		// get language configuration
		String contents = 
			settings.languageConfig.textToSpeak.replace("%s", messageSenderName).replace("%b", "")   // remove %b
			+ readout_message                                             
			+ settings.languageConfig.askQuestion;                          // append text for ask action
		
        // The spoken text is textToSpeak with %s replaced by the sender and %b removed, then the
        // separator, then askQuestion. For example, "From %s%b" with sender "X" gives "From X. "
        // followed by the question.
        TtsManager.SpeechRequest question = new TtsManager.SpeechRequest(
        		contents, messageType, settings.useBluetooth, false, 
        		settings, -1, fallbackListener, recognizerListener, settings.languageConfig.locale, null);
		
		// Init text to speech
		speaker = new TtsManager(this, question);

		// Give system time to prepare
		new Handler().postDelayed(new Runnable() {
			public void run() {
				speaker.start();
			}
		}, settings.askDelay * 1000);

		// If the process is killed, the question is not asked again.
		return START_NOT_STICKY;
	}

	private void killAskActivity(){
		IntentUtils.sendBroadcastSimple(this, "de.caltalin.smstalk.KILL_ASKACT");
	}

	/**
	 * Voice recognition needs mounted external storage and the grammar file at this fixed path.
	 */
	private boolean isSoundFileAvailable(){
		return SpeechFiles.isStorageReady() 
				&& SpeechFiles.fileExists(Environment.getExternalStorageDirectory()+"/Android/data/de.caltalin.smstalkvc_offline/english/smstalk.fsg");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The timer is cancelled and answered is set so that a late timer finish or recognizer
		// callback does nothing.
		if (timeoutTimer!=null)
			timeoutTimer.cancel();

		answered=true;

		if (voiceDialog != null)
			voiceDialog.releaseService();

		// Matches the registration in onCreate.
		IntentUtils.unregisterReceiver(AskService.this, answerReceiver);

		// Log service stop
		eventTracker.close();

		// exit
		super.onDestroy();		
	}

	/**
	 * Checks whether the user volume value has already been queried, and only then
	 * asks for the volume.
	 * 
	 * @return user volume or -1 if it was already queried
	 */
	private Integer getUserVolume(){
		// Returns -1 on every call after the first.
		Integer userVolume;

		if (volumeQueried)
			userVolume = -1;
		else {
			volumeQueried = true;
			userVolume = speaker.notifyState(initStatus);
		}

		return userVolume;
	}

	/** Cleanup methods */

	private void finishAsk(){

		// The result is unused. The call only makes sure notifyState runs on the no and timeout
		// paths.
		getUserVolume();

		stopSelf();
	}

	private void showAskActivity(){
		Intent i = new Intent(this, AskActivity.class);
		// NEW_TASK is required because the activity is started from a Service context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				);	
		startActivity(i);
	}
}
