package de.caltalin.smstalk.libs.phone;

import android.content.Context;
import android.media.AudioManager;

import a.a.a.d;

public class NotificationToggle {

    private final boolean restoreOnExit;
    private final int savedState;
    private final Context context;
    private final d reporter;

    public NotificationToggle(Context context, boolean disableNotification,
                              d reporter) {
        this.context = context;
        this.reporter = reporter;
        savedState = AudioUtils.getStreamVolume2(AudioManager.STREAM_NOTIFICATION,
                this.context);
        restoreOnExit = disableNotification;
        if (restoreOnExit)
            disableNotifications();
    }

    public int getSavedState() {
        return savedState;
    }

    /**
     * Restores the previous notification state if applicable.
     */
    public void restore() {
        if (restoreOnExit) {
            AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    savedState, false, context);
        }
    }

    /**
     * Disable notification sound
     */
    private void disableNotifications() {

        AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, false,
                context);

        reporter.a("SET: Disable Notification");
    }
}
