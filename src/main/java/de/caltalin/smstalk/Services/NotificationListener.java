/*
 * Receives every posted status bar notification and passes non-ongoing ones to
 * NotificationProcessor. It first works out whether the notification has sound or vibration. The
 * content is then passed from the richest source the running API level offers: the extras on API
 * 19+, bigContentView on 16–18, contentView below 16. Removed notifications are ignored.
 */
package de.caltalin.smstalk.Services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import de.caltalin.smstalk.libs.NotificationProcessor;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {
    private final String logTag = "SMS Talk NotiListener";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbNotification) {
        try
        {
            // Ignore ongoing notifications
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sbNotification.isOngoing())
                return;

            Notification notification = sbNotification.getNotification();

            boolean hasSound = (notification.sound != null);
            // Vibration counts when DEFAULT_VIBRATE is set, or when a custom pattern's first
            // on-duration (index 1, after the initial delay) exceeds 20 ms. {0, 300} counts, {0,
            // 10} does not.
            boolean hasVibrationPattern = (notification.defaults & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE;
            if (!hasVibrationPattern && notification.vibrate != null &&
                    notification.vibrate.length > 1 &&
                    notification.vibrate[1] > 20)
                hasVibrationPattern = true;

            String tickText = null;
            // On API 19+ a missing ticker is passed on as null, because the extras still carry the
            // text.
            if (notification.tickerText == null) {
                // Without a ticker text only API 19+ can read the extras
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    return;
            } else {
                tickText = notification.tickerText.toString();
            }


            // The three version checks exclude each other, so at most one processor is built per
            // notification. Only the API 19+ path also receives the StatusBarNotification itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                new NotificationProcessor(this, sbNotification.getPackageName(),
                        tickText, notification.extras, notification.contentIntent,
                        hasSound, hasVibrationPattern, sbNotification);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                new NotificationProcessor(this, sbNotification.getPackageName(),
                        tickText, notification.bigContentView,
                        notification.contentIntent, hasSound,
                        hasVibrationPattern);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                new NotificationProcessor(this, sbNotification.getPackageName(),
                        tickText, notification.contentView,
                        notification.contentIntent, hasSound,
                        hasVibrationPattern);
        } // Notifications with missing fields are ignored
        catch (NullPointerException e)
        {
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // NOOP
    }

}
