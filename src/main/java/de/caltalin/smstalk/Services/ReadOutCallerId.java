/*
 * Reads out an incoming caller's contact name, or the number when no name is found, through
 * TtsManager. While speaking it can set the music volume to a configured level. onDestroy restores
 * that volume under the same setting. A "stopme" start ends speech early, any speech state change
 * stops the service, and each reading is logged as an analytics event.
 */
package de.caltalin.smstalk.Services;

import analytics.tracking.events.EventLogger;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.ContactUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;

public class ReadOutCallerId extends Service {
    SmsTalkSettings settings;
    private TtsManager speaker;
    /**
     * -1 means no volume has been saved yet; onDestroy restores only values above -1.
     */
    private int savedVolume = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new SmsTalkSettings(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String number = intent.getStringExtra("number");

        // "stopme" acts only once a speaker exists. Otherwise the intent falls through to the
        // number check and, with no valid number, stops the service there.
        if (intent.getBooleanExtra("stopme", false) && speaker != null) {
            speaker.stop(false);
            stopSelf();

        } else if (number != null && PhoneUtils.isNumberValid(number)) {
            // Saves the current music volume so onDestroy can restore it. A later start while
            // speaking keeps the volume saved first.
            if (savedVolume == -1) {
                savedVolume = AudioUtils.getStreamVolume(AudioManager.STREAM_MUSIC, this);
            }
            // Volume is changed only when useMediaVolume is false; onDestroy restores it under the
            // same condition.
            if (!settings.useMediaVolume) {
                AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC,
                    settings.mediaVolume, false, this);
            }
            String contactName = ContactUtils.getContactNameOrNumber(number, this);
            // Spacing applies only when the lookup gave back the number itself, so the digits are
            // read one by one instead of as a large figure.
            if (contactName.equals(number) && settings.spaceOutNumbers) {
                contactName = ReadOutMessage.spaceOutDigits(contactName);
            }

            TtsManager.SpeechRequest speechRequest = new TtsManager.SpeechRequest(
                    contactName, TtsManager.MessageType.CALLER_ID, false, false, settings,
                    -1, null, speechListener, settings.languageConfig.locale, null
            );
            // speaker keeps the latest request so that a later "stopme" start can stop it.
            speaker = new TtsManager(this, speechRequest);
            speaker.start();

            EventLogger eventLogger = new EventLogger(this, SmsTalkSettings.getAppId());
            eventLogger.open();
            eventLogger.tagEvent("EVENT: Reading Caller Id");
            eventLogger.close();
        } else {
            // Number missing or invalid, shutting down
            stopSelf();
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted without a new
        // start intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (!settings.useMediaVolume && savedVolume > -1) {
            // Restore the volume saved before speaking
            AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC,
                    savedVolume, false, this);
        }

        super.onDestroy();
    }

    /**
     * Stops the service on every state callback, whatever the result, so onDestroy runs and the
     * saved volume is restored.
     */
    private TtsManager.StateListener speechListener = new TtsManager.StateListener() {

        @Override
        public void onStateChanged(TtsManager.UtteranceResult result, TtsManager.InitState state, Integer volume, TtsManager.MessageType msgType) {
            ReadOutCallerId.this.stopSelf();
        }
    };
}
