/*
 * Mutes the notification sound stream for as long as this object is in use, then puts the old
 * volume back. The constructor always records the current notification volume. Only when asked
 * does it set that stream to 0 and log an event. restore() writes the recorded volume back only in
 * that case, so it undoes the mute.
 */
package de.caltalin.smstalk.libs.phone;

import android.content.Context;
import android.media.AudioManager;

import analytics.tracking.events.EventLogger;

public class NotificationToggle {

    private final boolean restoreOnExit;
    private final int savedState;
    private final Context context;
    private final EventLogger reporter;

    public NotificationToggle(Context context, boolean disableNotification,
                              EventLogger reporter) {
        this.context = context;
        this.reporter = reporter;
        // Read before disableNotifications() runs, so savedState holds the volume from before the
        // mute; reading it afterwards would save 0.
        savedState = AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION,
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

        reporter.tagEvent("SET: Disable Notification");
    }
}
