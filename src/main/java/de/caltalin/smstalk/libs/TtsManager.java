/*
 * Speaks one text through the Android TextToSpeech engine and reports the result to the request's
 * listener. start() creates the engine, and onInit sets the language and picks a stream: music
 * speaks at once, while voice call first starts Bluetooth SCO and waits up to five seconds for a
 * broadcast, falling back to music. When the utterance ends the engine is shut down, an optional
 * media URL is played through MediaPlayer, and dispatchState restores volume, audio focus and
 * speaker mode before calling the listener. The completion, Bluetooth and delay callbacks all
 * check the shared stopped flag, and streamType and savedVolume carry the stream choice from
 * speaking to cleanup. Static helpers build message Bundles and send the kill broadcasts.
 */
package de.caltalin.smstalk.libs;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import de.caltalin.smstalk.Activities.SamsungCrashed;
import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.BtUtils;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;
import de.caltalin.smstalk.libs.wrappers.UtteranceProgressAdapter;

import java.util.HashMap;

/**
 * Holds all state for one speech request; stopped is set by stop() and never cleared, so an
 * instance is not reused once stopped.
 */
@SuppressWarnings("deprecation")
public class TtsManager {
	/**
	 * Runs when the utterance with id "smstalk" finishes: directly on old platforms, or through
	 * onDone of the progress listener. It shuts the engine down after each utterance, so an
	 * instance speaks once, then plays the request's media URL if there is one.
	 */
	private TextToSpeech.OnUtteranceCompletedListener utteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
        // Runs when the voice message ends: it releases the player and reports completion unless
        // the request was stopped meanwhile.
        MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                SmsTalkSettings.logDebug("SMS Talk TTSClass", "Cleaning up");
                mp.release();
                // Cleared so that a later stop() does not call stop or release on a player already
                // released.
                mediaPlayer = null;
                if (!stopped)
                    dispatchState(UtteranceResult.utteranceCompleted, state);
            }
        };

        @Override
        public void onUtteranceCompleted(String utteranceId) {
            // short pause before the engine is shut down
            SystemClock.sleep(250);
            // The engine is shut down before the stopped check, so it is freed even for a stopped
            // request.
            tts.shutdown();
            if (stopped)
                return;
            if (request.mediaUrl != null) {
                SmsTalkSettings.logDebug("SMS Talk TTSClass", "Oh look, we got a WA Voice message, parsing: " + request.mediaUrl);
                int duration;
                // The voice message plays on streamType, the stream last passed to speakText, so
                // it follows the same route as the speech (voice call over Bluetooth, or music);
                // the URL is trimmed before parsing.
                MediaPlayer mp = AudioUtils.playUri(context, Uri.parse(request.mediaUrl.trim()), streamType, completionListener);
                if (mp != null) {
                    // A duration of -1 means the player reports no length, so it is released and
                    // completion is signalled at once instead of starting playback.
                    if ((duration = mp.getDuration()) == -1) {
                        mp.release();
                        dispatchState(UtteranceResult.utteranceCompleted, state);
                    } else {
                        // Kept in the field so stop() can halt playback while it runs.
                        mediaPlayer = mp;
                        SmsTalkSettings.logDebug("SMS Talk TTSClass", "Starting Voice Message! Duration: " + duration);
                        mp.start();
                    }
                } else {
                    SmsTalkSettings.logDebug("SMS Talk TTSClass", "Na that media player is null");
                    dispatchState(UtteranceResult.utteranceCompleted, state);
                }
            } else
                dispatchState(UtteranceResult.utteranceCompleted, state);
        }
    };
    /**
     * Runs once the engine created in start() is ready; every path ends either in speakWithStream
     * or in showInitError.
     */
    private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            int ttsResult;
            SmsTalkSettings.logDebug("SMS Talk TTSClass", "onInit");
            // A failed engine and an expired install with preferBluetooth set both go to
            // showInitError with code 2000; in the second case showInitError shows the dialog
            // whatever the code.
            if (status != TextToSpeech.SUCCESS || (expired && preferBluetooth))
                showInitError(2000);
            else {
                try {
                    // An IllegalArgumentException from setLanguage is mapped to the sentinel -100,
                    // which showInitError handles in its own case.
                    ttsResult = tts.setLanguage(SmsTalkSettings.parseLocale(request.language));
                } catch (IllegalArgumentException e) {
                    ttsResult = -100;
                }
                // Any result other than the two LANG failure codes and the sentinel counts as
                // success.
                if (ttsResult != TextToSpeech.LANG_MISSING_DATA && ttsResult != TextToSpeech.LANG_NOT_SUPPORTED && ttsResult != -100) {
                    SmsTalkSettings.logDebug("SMS Talk TTSClass", "mTts successfully initialized, now we are talking");
                    // Caller ID always speaks on the music stream; if Bluetooth is requested but
                    // not active, the user gets a toast and music is used instead.
                    if (request.useBluetooth && request.type != MessageType.CALLER_ID) {
                        if (BtUtils.isBluetoothActive()) {
                            speakWithStream(AudioManager.STREAM_VOICE_CALL);
                        } else {
                            Toast.makeText(context, R.string.t_nobt, Toast.LENGTH_LONG).show();
                            speakWithStream(AudioManager.STREAM_MUSIC);
                        }
                    } else {
                        speakWithStream(AudioManager.STREAM_MUSIC);
                    }
                } else {
                    showInitError(ttsResult);
                }
            }
        }

        // Chooses the message by code: TEST requests get a toast, and for language or sentinel
        // errors an activity is opened too; other types get notifications with the fixed ids 433,
        // 1337 or 1637. Every path then shuts the engine down, releases audio through
        // dispatchState and reports initFailed.
        @SuppressWarnings("ResultOfMethodCallIgnored")
        private void showInitError(int result) {
            if (preferBluetooth && expired) {
                new DialogLauncher(context, 6395069139L, 6395069142L, 6395069142L).show();
            } else {
                SmsTalkSettings.logDebug("SMS Talk TTSClass", "Error during initializing");
                switch (result) {
                    case 2000:
                        if (request.type == MessageType.TEST) {
                            Toast.makeText(context, "Error E433 occured, please contact developer.", Toast.LENGTH_LONG).show();
                        } else
                            UiUtils.showNotification(context, "Error", context.getString(R.string.app_name), "Error E433 occured, please contact developer.", new Intent(), 433, false, false, false);
                        break;
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                    case TextToSpeech.LANG_MISSING_DATA:
                        if (request.type == MessageType.TEST) {
                            Toast.makeText(context, context.getString(R.string.error_NoLang), Toast.LENGTH_LONG).show();
                            context.startActivity(IntentUtils.createTtsInstallIntent());
                        }
                        else
                            UiUtils.notifyOngoing(context, R.string.error_NoLang, R.string.app_name,
                                    R.string.error_NoLangLong, IntentUtils.createTtsInstallIntent(), 1337, false);
                        break;
                    case -100:
                        Intent intent;
                        intent = new Intent(context, SamsungCrashed.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (request.type == MessageType.TEST) {
                            Toast.makeText(context, context.getString(R.string.samsung_again_t), Toast.LENGTH_LONG).show();
                            context.startActivity(intent);
                        } else {
                            UiUtils.notifyOngoing(context, R.string.samsung_again_t, R.string.samsung_again_t, R.string.samsung_again, intent, 1637, false);
                        }
                        break;
                }
            }
            if (tts != null)
                tts.shutdown();
            dispatchState(UtteranceResult.noState, state);
            // Called directly rather than through dispatchState, because dispatchState with
            // noState never calls the listener for non-caller-ID types. A caller-ID listener
            // therefore receives noState and then initFailed. The volume is -1.
            request.listener.onStateChanged(UtteranceResult.initFailed, InitState.initNotTried, -1, request.type);
        }
    };
    /**
     * startBluetooth registers this receiver twice: with the context for SCO state actions, and
     * with LocalBroadcastManager for the startsco_success action.
     */
    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmsTalkSettings.logDebug("SMS Talk TTSClass", "BT Receiver has Mail: " + intent.getAction());
            Bundle extras = intent.getExtras();
            int state = extras != null ? extras.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE) : 0;
            // Missing extras count as state 0. The local startsco_success broadcast is accepted as
            // success whatever the SCO state.
            // After stop nothing is spoken; the timeout still unregisters the receiver.
            if (!stopped && (state == AudioManager.SCO_AUDIO_STATE_CONNECTED || intent.getAction().equals("de.caltalin.smstalk.btcompat.startsco_success"))) {
                SmsTalkSettings.logDebug("SMS Talk TTSClass", "BT is online");
                // Marking success makes btTimeout.onFinish skip its fallback should it still fire,
                // and this state is later passed to the listener.
                TtsManager.this.state = InitState.initSuccess;
                btTimeout.cancel();
				requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
				// Mirrors the music path: the callback runs before speaking. This path is never
				// reached for caller ID, because onInit sends that type to music.
				request.callback.onFinished();
				speakText(request.settings.languageConfig.speakDelay, AudioManager.STREAM_VOICE_CALL);
                SmsTalkSettings.logDebug("SMS Talk TTSClass", "Unregistering receiver");
                // The receiver is unregistered from both managers; each call sits in its own try
                // because unregistering a receiver that is not registered throws
                // IllegalArgumentException.
                try {
                    LocalBroadcastManager.getInstance(TtsManager.this.context).unregisterReceiver(btReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                try {
                    TtsManager.this.context.unregisterReceiver(btReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    };
    private final Context context;
    /**
     * Read once from PrefStore key 68 in the constructor.
     */
    private final boolean preferBluetooth;
    private TextToSpeech tts;
    /**
     * Read once from PrefStore key 67 and compared in start() against the current time in
     * milliseconds.
     */
    private final long installTime;
    /**
     * Goes from initNotTried to initFailed when startBluetooth begins, then to initSuccess when
     * the receiver sees a connection; it is handed to the listener with every report.
     */
    private InitState state = InitState.initNotTried;
    /**
     * Bluetooth wait: five seconds in total, with ticks every 2.5 seconds ignored. startBluetooth
     * starts it, and the receiver cancels it on connection.
     */
    private CountDownTimer btTimeout = new CountDownTimer(5000, 2500) {
		@Override
		public void onTick(long l) {}

        @Override
        public void onFinish() {
            SmsTalkSettings.logDebug("SMS Talk TTSClass", "Countdown ended");
            // Only an unconnected attempt is cleaned up: both receivers are removed, SCO is
            // stopped if it came on anyway, and after 250 ms the speech is routed again through
            // speakWithStream on music, which also records the music volume afresh.
            if (state != InitState.initSuccess) {
                try {
                    SmsTalkSettings.logDebug("SMS Talk TTSClass", "Unregistering receiver");
                    context.unregisterReceiver(btReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(btReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                if (AudioUtils.isBluetoothScoOn(context)) {
                    SmsTalkSettings.logDebug("SMS Talk TTSClass", "BT seems available? oO Let's rather stop it...");
                    AudioUtils.stopBtScoDefault(context);
                    SystemClock.sleep(250);
                }
                // A stopped request only cleans up.
                if (stopped)
                    return;
                SmsTalkSettings.logDebug("SMS Talk TTSClass", "We try it again with MUSIC");
                speakWithStream(AudioManager.STREAM_MUSIC);
                Toast.makeText(context, R.string.t_nobt, Toast.LENGTH_LONG).show();
            }
        }
    };
    private final SpeechRequest request;
    /**
     * Volume of the chosen stream before this request changed it; -1 means none recorded.
     * dispatchState puts it back only for the music stream.
     */
    private int savedVolume = -1;
    /**
     * Set only when speech is actually issued, so cleanup before that point reads and restores the
     * music stream.
     */
    private int streamType = AudioManager.STREAM_MUSIC;
    private boolean stopped = false;
    /**
     * Computed in start(); onInit combines it with preferBluetooth to decide whether to speak at
     * all.
     */
    private boolean expired = false;
    private boolean speakRequested = false;
    /**
     * Ignores every focus change; the same object must be passed to request and abandon so the
     * abandon matches the request.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    private MediaPlayer mediaPlayer = null;

    /**
     * Only reads preferences; nothing is spoken until start() is called.
     */
    public TtsManager(Context context, SpeechRequest r) {
        this.context = context;
        request = r;
        PrefStore prefs = new PrefStore(context, 0);
        preferBluetooth = prefs.getBoolean(68);
        installTime = prefs.getLong(67);
    }

    /**
     * An empty string gives null, and other strings must match a constant name such as "SMS", not
     * a label; valueOf throws IllegalArgumentException for unknown names, and a null argument
     * throws NullPointerException at equals.
     */
    public static MessageType parseType(String messageType) {
        if (messageType.equals(""))
            return null;
        return MessageType.valueOf(messageType);
    }

    /**
     * Both broadcasts carry the killedit flag; KILL_QUEUE is sent only when killEdit is true, and
     * always before KILL_SPEECH.
     */
    public static void killSpeech(Context context, boolean killEdit) {
        Bundle tempBundle = new Bundle();
        tempBundle.putBoolean("killedit", killEdit);
        if (killEdit)
            IntentUtils.sendBroadcastWithExtras(context, "de.caltalin.smstalk.KILL_QUEUE", tempBundle);
        IntentUtils.sendBroadcastWithExtras(context, "de.caltalin.smstalk.KILL_SPEECH", tempBundle);
    }

    /**
     * 48*60*60*1000 is 172,800,000 ms, which fits in an int. An install time three days old, or
     * one later than now, marks the request expired. Creating the engine triggers onInit later.
     */
    public void start() {
        long now = System.currentTimeMillis();
        expired = installTime < now - (48*60*60*1000) || installTime > now;
        tts = new TextToSpeech(context, initListener);
    }

    /**
     * stopped is set first, so callbacks that run during or after shutdown return early. Only a
     * user abort reports utteranceDismissed, and for non-caller-ID types that restores audio only
     * when alwaysReleaseFocus is set.
     */
    public void stop(boolean userabort) {
        stopped = true;
        if (tts != null) {
            SmsTalkSettings.logDebug("SMS Talk TTSClass", "Stopping TTS");
            tts.stop();
            tts.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (userabort)
            dispatchState(UtteranceResult.utteranceDismissed, state);
    }

    private void registerUtteranceListener() {
        // The old completion listener is used below API 15; it needs the utterance id that
        // buildParams adds.
        tts.setOnUtteranceCompletedListener(utteranceListener);
    }

    /**
     * onDone forwards to utteranceListener, so both API paths share one completion routine;
     * onError shuts the engine down, releases audio and reports initFailed with the current state.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void registerProgressListener() {
        UtteranceProgressAdapter progressAdapter = new UtteranceProgressAdapter() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                utteranceListener.onUtteranceCompleted(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                tts.shutdown();
                dispatchState(UtteranceResult.noState, state);
                request.listener.onStateChanged(UtteranceResult.initFailed, state, -1, request.type);
            }
        };
        tts.setOnUtteranceProgressListener(progressAdapter.getListener());
    }

    /**
     * Registers the completion listener, sets the rate and records the stream's volume before
     * anything changes it. Music speaks right away after focus and the callback (the callback is
     * skipped for caller ID); voice call hands over to startBluetooth, and the receiver speaks
     * once connected.
     */
    private void speakWithStream(int stream) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            registerUtteranceListener();
        else
            registerProgressListener();
        applySpeechRate();
        savedVolume = AudioUtils.getStreamVolume(stream, context);
        if (stream == AudioManager.STREAM_MUSIC) {
            requestAudioFocus(stream);
            if (request.type != MessageType.CALLER_ID)
                request.callback.onFinished();
            speakText(request.settings.languageConfig.speakDelay, stream);
        } else
            startBluetooth();
    }

    /**
     * Maps 0, 1 and 2 to rates 0.7, 1.0 and 1.3; any other value leaves the engine's default rate.
     */
    private void applySpeechRate() {
        switch (request.settings.languageConfig.speechRate) {
            case 0:
                tts.setSpeechRate(0.70f);
                break;
            case 1:
                tts.setSpeechRate(1.00f);
                break;
            case 2:
                tts.setSpeechRate(1.30f);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private HashMap<String, String> buildParams(int stream) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "smstalk");
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
        return params;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bundle buildParamsBundle(int stream) {
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
        return params;
    }

    /**
     * Does nothing for caller ID. Otherwise it takes focus (exclusive if the settings say so),
     * switches the speaker mode for music if asked, waits 100 ms, and then sets the music volume
     * unless the settings use the media volume.
     */
    private void requestAudioFocus(int stream) {
        if (request.type != MessageType.CALLER_ID) {
            SmsTalkSettings.logDebug("SMS Talk TTSClass", "Requesting AudioFocus");
            AudioUtils.requestAudioFocus(stream, context, focusListener, request.settings.exclusiveAudioFocus);
            SmsTalkSettings.logDebug("SMS Talk TTSClass", "NOW we are talking!");
            // useSpeakers on STREAM_MUSIC switches to in-call mode with the speakerphone on.
            // dispatchState undoes this when audio is released.
            if (stream == AudioManager.STREAM_MUSIC && request.settings.useSpeakers) {
                AudioUtils.setAudioMode(context, AudioManager.MODE_IN_CALL);
                AudioUtils.setSpeakerphoneOn(context, true);
            }
            SystemClock.sleep(100);
            if (!request.settings.useMediaVolume && stream == AudioManager.STREAM_MUSIC) {
                        // A request volume of 0 or more wins. Otherwise settings.mediaVolume is
                        // applied as the volume.
                        if (request.volume > -1) {
                            AudioUtils.setStreamVolume(stream, request.volume, false, context);
                        } else
                            AudioUtils.setStreamVolume(stream, request.settings.mediaVolume, false, context);
                    }
        }
    }

    /**
     * Receivers are registered before SCO is started, so the connection broadcast cannot arrive
     * unheard. state is set to initFailed so that, without a connection, the timeout takes its
     * fallback path.
     */
    private void startBluetooth() {
        SmsTalkSettings.logDebug("SMS Talk TTSClass", "Using BT");
        SmsTalkSettings.logDebug("SMS Talk TTSClass", "registering Receiver");
        context.registerReceiver(btReceiver, scoIntentFilter());
        LocalBroadcastManager.getInstance(context).registerReceiver(btReceiver, new IntentFilter("de.caltalin.smstalk.btcompat.startsco_success"));
        SystemClock.sleep(250);
        SmsTalkSettings.logDebug("SMS Talk TTSClass", "Starting BT");
        AudioUtils.startBtScoDefault(context);
        state = InitState.initFailed;
        btTimeout.start();
    }

    /**
     * Below API 14 the older CHANGED action is used, otherwise UPDATED; the receiver reads
     * EXTRA_SCO_AUDIO_STATE from either.
     */
    private IntentFilter scoIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        else
            intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        return intentFilter;
    }


    /**
     * delay is in seconds: with 3, a 3000 ms timer with ignored 1500 ms ticks calls speakText(0,
     * stream) unless the request was stopped meanwhile. QUEUE_FLUSH drops anything queued before,
     * and streamType is recorded so cleanup targets the stream actually used.
     */
    private void speakText(int delay, final int stream) {
        if (delay == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                tts.speak(request.text, TextToSpeech.QUEUE_FLUSH, buildParamsBundle(stream), "smstalk");
            else
                tts.speak(request.text, TextToSpeech.QUEUE_FLUSH, buildParams(stream));
            streamType = stream;
        } else {
            new CountDownTimer(delay * 1000L, delay * 500L) {
                @Override
                public void onTick(long ticks) {
                }

                @Override
                public void onFinish() {
                    if (!stopped)
                        speakText(0, stream);
                }
            }.start();
        }
    }

    /**
     * noState always releases audio for non-caller-ID types without calling their listener; the
     * return value is the stream volume read before the release.
     */
    public int notifyState(InitState state) {
        return dispatchState(UtteranceResult.noState, state);
    }

    /**
     * Volume is read before the saved volume is restored, so the listener gets the volume used
     * during speech: with 4 saved and 9 during speech, it receives 9 and the stream goes back to
     * 4. Caller ID is only reported. Other types release on noState, or always when
     * alwaysReleaseFocus is set.
     */
    private int dispatchState(UtteranceResult state, InitState initState) {
        int volume = AudioUtils.getStreamVolume(streamType, context);
        if (request.type == MessageType.CALLER_ID) {
            request.listener.onStateChanged(state, initState, volume, request.type);
        } else {
            if (request.alwaysReleaseFocus || state == UtteranceResult.noState) {
                if (savedVolume > -1)
                    if (streamType == AudioManager.STREAM_MUSIC)
                        AudioUtils.setStreamVolume(streamType, savedVolume, false, context);
                if (AudioUtils.isBluetoothScoOn(context))
                    AudioUtils.stopBtScoDefault(context);
                AudioUtils.abandonAudioFocus(streamType, context, focusListener);
                if (request.settings.useSpeakers && streamType == AudioManager.STREAM_MUSIC) {
                    AudioUtils.setAudioMode(context, AudioManager.MODE_NORMAL);
                    AudioUtils.setSpeakerphoneOn(context, false);
                }
            }
            if (state != UtteranceResult.noState)
                request.listener.onStateChanged(state, initState, volume, request.type);
        }
        return volume;
    }

    /**
     * noState reaches a listener only for caller ID; other types use it internally to release
     * audio.
     */
    public enum UtteranceResult {
        utteranceCompleted, utteranceDismissed, initFailed, noState
    }

    public enum InitState {
        initSuccess, initFailed, initNotTried
    }

    /**
     * Labels are not unique (three constants share "SMS" and two share "Facebook"), so a label
     * cannot be turned back into a type; parseType works on names.
     */
    public enum MessageType {
        TEST("Test"),
        SMS("SMS"),
        K9("Email"),
        WHATSAPP("WhatsApp"),
        WHATSAPP_VOICE("WhatsApp Voice Message"),
        KAKAOTALK("Kakaotalk"),
        GTALK("Hangouts"),
        FACEBOOK("Facebook"),
        FACEBOOK_CHROME("Facebook"),
        GVOICE("Google Voice"),
        THREEMA("Threema"),
        VIBER("Viber"),
        TELEGRAM("Telegram"),
        VERIZON_MSG("SMS"),
        ANDROID_WIFIMSG("SMS"),
        CALLER_ID("Caller ID");
        private final String label;

        public String getLabel() {
            return label;
        }

        MessageType(String label) {
            this.label = label;
        }
    }

    /**
     * The type is stored by name(), so parseType can read it back; a null type throws
     * NullPointerException here.
     */
    private static Bundle buildBundle(String tel, String personName, String messageBody, String subject,
                                      MessageType type, int askmode, int lastVolume, String defLang, boolean detectLanguage,
                                      boolean recheckLanguage, boolean rootAvailable, boolean nonStandardLang) {
        Bundle bundle = new Bundle();
        bundle.putString("messageBody", messageBody);
        bundle.putInt("lastvol", lastVolume);
        bundle.putInt("ask_mode", askmode);
        bundle.putString("phonenumber", tel);
        bundle.putString("typeenum", type.name());
        bundle.putString("messageSenderName", personName);
        bundle.putString("messageSubject", subject);
        bundle.putString("defaultLang", defLang);
        bundle.putBoolean("detectlang", detectLanguage);
        bundle.putBoolean("recheck", recheckLanguage);
        bundle.putBoolean("rootavail", rootAvailable);
        bundle.putBoolean("nonstandardlang", nonStandardLang);
        return bundle;
    }

    /**
     * The five boxed fields stay null until their setter runs, and build throws
     * IllegalArgumentException for the first one still unset; subject and phone number default to
     * empty strings.
     */
    public static class BundleBuilder {
        private final String messageBody;
        private final String messageSenderName;
        private final MessageType type;
        private Integer askMode = null;
        private Integer lastVol = null;
        private String defaultLang = null;
        private Boolean guessLang = null;
        private Boolean recheck = null;
        private boolean rootAvailable = false;
        private String messageSubject = "";
        private String phoneNumber = "";
        private boolean nonStandardLang = false;

        public BundleBuilder(String sender, String body, MessageType type) {
            this.messageSenderName = sender;
            this.messageBody = body;
            this.type = type;
        }

        public void setAskMode(int askMode) {
            this.askMode = askMode;
        }

        public void setLastVol(int lastVol) {
            this.lastVol = lastVol;
        }

        public void setDefaultLang(String defaultLang) {
            this.defaultLang = defaultLang;
        }

        public void setGuessLang(boolean guessLang) {
            this.guessLang = guessLang;
        }

        public void setRecheck(boolean recheck) {
            this.recheck = recheck;
        }

        public void setRootAvailable(boolean rootAvailable) {
            this.rootAvailable = rootAvailable;
        }

        public void setMessageSubject(String messageSubject) {
            this.messageSubject = messageSubject;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * Takes every value directly and skips the null checks that build applies.
         */
        public static Bundle createBundle(String tel, String person, String messageBody, String subject, MessageType type,
                                          int askMode, int lastVol, String defLang, boolean detectLang, boolean autoRecheck, boolean isRooted,
                                          boolean nonStandardLang)
        {
            return buildBundle(tel, person, messageBody, subject, type, askMode, lastVol, defLang, detectLang, autoRecheck, isRooted, nonStandardLang);
        }

        public Bundle build() {
            if (askMode == null)
                throw new IllegalArgumentException("AskMode is set to null!");
            if (lastVol == null)
                throw new IllegalArgumentException("lastvol is set to null!");
            if (defaultLang == null)
                throw new IllegalArgumentException("defaultLanguage is set to null!");
            if (guessLang == null)
                throw new IllegalArgumentException("guessLanguage is set to null!");
            if (recheck == null)
                throw new IllegalArgumentException("recheckBeforeReading is set to null!");
            return buildBundle(phoneNumber, messageSenderName, messageBody, messageSubject, type, askMode, lastVol,
                    defaultLang, guessLang, recheck, rootAvailable, nonStandardLang);
        }
    }

    public interface StateListener {
        void onStateChanged(UtteranceResult state, InitState status, Integer volume, MessageType type);
    }

    /**
     * The Boolean and Integer parameters are unboxed into primitive fields, so passing null for
     * any of them throws NullPointerException. A volume of -1 or less makes requestAudioFocus use
     * settings.mediaVolume.
     */
    public static class SpeechRequest {
        public final String text;
        public final MessageType type;
        public final boolean useBluetooth;
        public final boolean alwaysReleaseFocus;
        public final SmsTalkSettings settings;
        public final int volume;
        public final TtsManager.Callback callback;
        public final TtsManager.StateListener listener;
        public final String language;
        public final String mediaUrl;

        public SpeechRequest(String text, MessageType type, Boolean useBluetooth, Boolean alwaysReleaseFocus,
                             SmsTalkSettings settings, Integer volume, TtsManager.Callback callback,
                             TtsManager.StateListener listener, String language, String mediaUrl) {
            this.text = text;
            this.type = type;
            this.useBluetooth = useBluetooth;
            this.alwaysReleaseFocus = alwaysReleaseFocus;
            this.settings = settings;
            this.volume = volume;
            this.callback = callback;
            this.listener = listener;
            this.language = language;
            this.mediaUrl = mediaUrl;
        }
    }

    /**
     * Called once the output route is settled, just before speaking; the music path skips it for
     * caller ID.
     */
    public interface Callback {
        void onFinished();
    }

    /**
     * The constructor divides each long argument by three and narrows the result to int; show
     * passes these ints where other calls pass string resource ids, with the locale intent and
     * fixed id 47.
     */
    private static class DialogLauncher {
        private final Context context;
        private final int titleId;
        private final int messageId;
        private final int okId;

        public DialogLauncher(Context context, long titleId, long messageId, long okId) {
            this.context = context;
            this.titleId = (int) (titleId / 3);
            this.okId = (int) (okId / 3);
            this.messageId = (int) (messageId / 3);
        }

        public void show() {
            UiUtils.notifyOngoing(context, titleId, messageId, okId, IntentUtils.createLocaleIntent(), 47, true);
        }
    }
}
