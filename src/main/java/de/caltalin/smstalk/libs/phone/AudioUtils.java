/*
 * Wraps AudioManager and MediaPlayer calls as static helpers for volume, ringer mode, audio focus,
 * Bluetooth SCO routing, speakerphone and one-shot playback. The volume, ringer-mode and
 * audio-mode setters catch SecurityException and only log it, so callers cannot tell whether a
 * change took effect. When the SDK level is above JELLY_BEAN_MR1 and the vc flag is set, SCO start
 * and stop go to BtCompatService. The request is a local broadcast when that service is running,
 * or a service start with an extra when it is not. The playback helpers create a fresh MediaPlayer
 * per call and release it on failure, or on completion unless the caller supplies its own
 * listener.
 */
package de.caltalin.smstalk.libs.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import de.caltalin.smstalk.Services.BtCompatService;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.io.IOException;
import java.lang.reflect.Method;

public class AudioUtils {

    public static int getStreamVolume(int stream, Context c) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Get Vol");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        return m.getStreamVolume(stream);
    }

    public static int getStreamMaxVolume(int stream, Context c) {
        SmsTalkSettings.logError("SMS Talk AudioUtils","Get Max Vol");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        return m.getStreamMaxVolume(stream);
    }

    public static void setStreamVolume(int stream, int vol, boolean showUi, Context c) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils","Set Stream Vol");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // The UI flag is used only when showUi is true. Otherwise FLAG_VIBRATE is passed.
        int flags = AudioManager.FLAG_VIBRATE;
        if (showUi == true)
            flags = AudioManager.FLAG_SHOW_UI;
        try {
            // A refusal is only logged: the volume stays unchanged and the caller gets no signal.
            m.setStreamVolume(stream, vol, flags);
        }
        catch (SecurityException e) {
            SmsTalkSettings.logDebug("SMS Talk AudioUtils", "We're not allowed to change the ringer mode");
        }
    }

    public static void setStreamToMax (int stream, boolean showUi, Context c) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Set Stream max vol");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // showUi true keeps FLAG_SHOW_UI, false switches to FLAG_VIBRATE, matching setStreamVolume.
        int flags = AudioManager.FLAG_SHOW_UI;
        if (showUi == false)
            flags = AudioManager.FLAG_VIBRATE;
        try {
            // The maximum is read at call time for the given stream; for example, with a maximum
            // of 15 the stream is set to 15.
            m.setStreamVolume(stream, m.getStreamMaxVolume(stream), flags);
        }
        catch (SecurityException e) {
            SmsTalkSettings.logDebug("SMS Talk AudioUtils", "We're not allowed to change the ringer mode");
        }
    }

    public static void setRingerMode(int ringerMode, Context c) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Set Stream max vol");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        try {
            // Same as the volume setters: a SecurityException is logged and the ringer mode stays
            // as it was.
            m.setRingerMode(ringerMode);
        }
        catch (SecurityException e) {
            SmsTalkSettings.logDebug("SMS Talk AudioUtils", "We're not allowed to change the ringer mode");
        }
    }
    public static int getRingerMode(Context c) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Getting ringer mode");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        return m.getRingerMode();
    }

    // Requests transient audio focus; without exclusive access other streams may duck
    public static boolean requestAudioFocus(
            int stream,
            Context c,
            OnAudioFocusChangeListener listener,
            boolean exclusive) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Request AudioFocus");
        boolean result = false;
        int duration = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        if(exclusive){
            duration = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        }
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Only AUDIOFOCUS_REQUEST_GRANTED gives true; any other return value gives false.
        if (m.requestAudioFocus(listener, stream, duration) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            result = true;
        }
        return result;
    }

    public static void abandonAudioFocus(
            int stream,
            Context c,
            OnAudioFocusChangeListener listener) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Abandon AudioFocus");

        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Focus is released by listener identity, so the same listener instance that requested it
        // must be passed.
        m.abandonAudioFocus(listener);
    }

    @SuppressLint("NewApi")
    public static void startBtSco(Context c, boolean vc) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Start BTSco");
        // Does nothing at all when the adapter is missing or off.
        if(BtUtils.isBluetoothActive()){
            // SDK_INT must be above JELLY_BEAN_MR1 (API 17), so this branch runs on API 18 and up.
            // With vc false, the regular AudioManager path runs on any version.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && vc) {
                SmsTalkSettings.logDebug("SMS Talk AudioUtils", "API 17+, trying reflections for virtual call");
                // Check whether the BT compat service is already running
                boolean isOnline = PackageUtils.isServiceRunning(c, BtCompatService.class.getName());
                if (isOnline) {
                    SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Service is online");
                    Intent startSco = new Intent("de.caltalin.smstalk.btcompat.startsco");
                    // LocalBroadcastManager only reaches receivers registered with it inside this
                    // process, so this relies on the running service having registered for the
                    // action.
                    LocalBroadcastManager.getInstance(c).sendBroadcast(startSco);
                }
                else {
                    SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Service is offline");
                    Intent i = new Intent(c, BtCompatService.class);
                    i.putExtra("initsco", true);
                    c.startService(i);
                }
            } else {
                SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Using regular API");
                try {
                AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                // The mode is reset to MODE_NORMAL before SCO is started.
                m.setMode (AudioManager.MODE_NORMAL);
                m.startBluetoothSco();
                }
                catch(NullPointerException e){
                    // Workaround for Android 5.0, probably no BT device connected
                    SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Workaround for Android 5.0, probably no BT Device connected");
                }
            }
        }
    }

    public static void startBtScoDefault(Context c) {
        startBtSco(c, true);
    }

    @SuppressLint("NewApi")
    public static void stopBtSco(Context c, boolean vc){
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Stop BTSco");
        if(BtUtils.isBluetoothActive()) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && vc) {
                SmsTalkSettings.logDebug("SMS Talk AudioUtils", "API 17+, trying reflections for virtual call");
                // Check whether the BT compat service is already running
                boolean isOnline = PackageUtils.isServiceRunning(c, BtCompatService.class.getName());

                if (isOnline) {
                    SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Service is online");
                    Intent stopSco = new Intent("de.caltalin.smstalk.btcompat.stopsco");
                    LocalBroadcastManager.getInstance(c).sendBroadcast(stopSco);
                    // Returns early only when the service is running. When it is not, the service
                    // is started with stopsco and the regular stop below also runs, unlike
                    // startBtSco.
                    return;
                }
                else {
                    SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Service is offline");
                    Intent i = new Intent(c, BtCompatService.class);
                    i.putExtra("stopsco", true);
                    c.startService(i);
                }
            }
            // Keep the regular functionality
            SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Using regular API");
            try {
                AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                // SCO is stopped first, then the mode is reset to normal.
                m.stopBluetoothSco();
                m.setMode (AudioManager.MODE_NORMAL);
            }
            catch(NullPointerException e){
                // Workaround for Android 5.0, probably no BT device connected
                SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Workaround for Android 5.0, probably no BT Device connected");
            }
        }
    }

    public static void stopBtScoDefault(Context c) {
        stopBtSco(c, true);
    }

    public static void setSpeakerphoneOn (Context c, Boolean enabled) {
        // enabled must not be null: it is dereferenced for the log before the try block.
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Change speakers to " + enabled.toString());
        try {
            // Calls the hidden AudioSystem.setForceUse through reflection; any failure, whether a
            // missing class or method or an invocation error, drops to the AudioManager fallback.
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Method forceUse = audioSystem.getMethod("setForceUse", Integer.TYPE, Integer.TYPE);
            if (enabled == true) {
                forceUse.invoke(null, 1, 1); // Speakers
            } else {
                forceUse.invoke(null, 1, 0); // None
            }
        } catch (Exception e) {
            AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (enabled == true) {
                // The fallback switches to in-call mode when turning the speaker on, and back to
                // normal mode when turning it off, before setSpeakerphoneOn.
                m.setMode(AudioManager.MODE_IN_CALL);
            }
            else {
                m.setMode(AudioManager.MODE_NORMAL);
            }
            m.setSpeakerphoneOn(enabled);
        }

    }

    public static void setAudioMode (Context c, Integer mode) {
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        try {
            // mode is unboxed here, so null throws a NullPointerException, which is not caught.
            m.setMode(mode);
        }
        catch (SecurityException e) {
            SmsTalkSettings.logDebug("SMS Talk AudioUtils", "We're not allowed to change the ringer mode");
        }
    }

    public static boolean isHeadsetConnected(Context c) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Headphone connected?");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        return m.isWiredHeadsetOn();
    }

    public static boolean isMusicPlaying(Context c) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "Music playing?");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        return m.isMusicActive();
    }

    public static boolean isBluetoothScoOn(Context c) {
        SmsTalkSettings.logDebug("SMS Talk AudioUtils", "isBluetoothScoOn?");
        AudioManager m = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        return m.isBluetoothScoOn();
    }

    /**
     * Returns the duration in milliseconds, or -1 on any setup failure; the player itself is not
     * returned and is released by its completion listener.
     */
    public static int playRawResource(Context c, int id, int stream) {

        MediaPlayer mp = new MediaPlayer();
        AssetFileDescriptor afd = c.getResources().openRawResourceFd(id);

        if (afd == null) {
            mp.release();
            return -1;
        }

        try {
            // Offset and length select the resource's bytes within the descriptor rather than the
            // whole file.
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

            mp.setAudioStreamType(stream);
            mp.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // prepare is synchronous, so the player is ready for start once it returns.
            mp.prepare();
            // Attached after prepare, so it covers errors that occur during playback.
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    SmsTalkSettings.logDebug("SMS Talk AudioUtils", "MediaPlayer Error " + what + ": " + extra);
                    // Returning false leaves the error unhandled, so the completion listener runs
                    // and releases the player.
                    return false;
                }
            });
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            mp.release();
            return -1;
        } finally {
            // The player keeps its own copy of the descriptor
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mp.start();

        SmsTalkSettings.logDebug("SMS Talk AudioUtils","We're playing our sound");
        // Read after start, for example 1500 for a 1.5 second clip.
        return mp.getDuration();
    }

    /**
     * Returns a prepared but not started player, or null on failure; the caller must call start.
     */
    public static MediaPlayer playUri(Context c, Uri uri, int stream, OnCompletionListener l) {

        MediaPlayer mp = new MediaPlayer();
        // The stream type is set before prepare, as MediaPlayer requires.
        mp.setAudioStreamType(stream);

        try {
            mp.setDataSource(c, uri);
            if (l == null) {
                mp.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            else{
                // With the caller's own listener, releasing the player becomes the caller's job.
                mp.setOnCompletionListener(l);
            }
            mp.prepare();
        } catch (IllegalArgumentException | IOException | SecurityException | IllegalStateException e) {
            e.printStackTrace();
            SmsTalkSettings.logDebug("SMS Talk AudioUtils", "OUCH MediaPlayer had an excpetion:");
            SmsTalkSettings.logDebug("SMS Talk AudioUtils", PhoneUtils.stackTraceToString(e));
            mp.release();
            mp = null;
        }

        return mp;
    }

}
