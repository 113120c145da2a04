/*
 * Builds and posts the app's status-bar notifications, toasts and dialogs, starts and stops
 * StatusService, and switches the app's locale. The resource-based wrappers resolve their strings
 * and pass them to showNotification. showNotification picks a broadcast or activity PendingIntent,
 * builds a NotificationCompat notification and posts it with notificationType as its id. Posting
 * again with the same id replaces the earlier notification, and cancelNotification removes it by
 * that same value. Each notification kind uses its own fixed id: status 87798765, usage warning
 * 334422, app reply 684254, calibration 223344, permission prompt 5435412. Toasts are posted to
 * the main looper, so any thread can call showToast.
 */
package de.caltalin.smstalk.libs.phone;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.widget.Toast;

import de.caltalin.smstalk.Activities.AppUsageAccessScreen;
import de.caltalin.smstalk.Activities.MainActivity;
import de.caltalin.smstalk.R;
import de.caltalin.smstalk.Services.StatusService;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.security.InvalidParameterException;
import java.util.Locale;

public class UiUtils {

    /**
     * Passes isBroadcast as true. cancelOnTap is also true, so the broadcast PendingIntent is
     * replaced by a back-stack activity one, and the intent must name an activity. The
     * notification is dismissed on tap and gets high priority on Lollipop and later.
     */
    public static void notifyHighPriority(final Context context, final int tickerId, final int titleId,
                               final int messageId, final Intent intent, final int notificationType) {
        final String ticker = context.getString(tickerId);
        final String title = context.getString(titleId);
        final String content = context.getString(messageId);

        showNotification(context, ticker, title, content, intent, notificationType, true, true, true);
    }

    /**
     * Gives a notification that a tap does not dismiss and that stays ongoing, at default
     * priority. isBroadcast decides whether the tap sends a broadcast or starts an activity.
     */
    public static void notifyOngoing(final Context context, final int tickerId, final int titleId,
                               final int messageId, final Intent intent, final int notificationType, final boolean isBroadcast) {
        final String ticker = context.getString(tickerId);
        final String title = context.getString(titleId);
        final String content = context.getString(messageId);

        showNotification(context, ticker, title, content, intent, notificationType, isBroadcast, false, false);
    }

    /**
     * Same as notifyOngoing, but the message is literal text rather than a string resource.
     */
    public static void notifyOngoing(final Context context, final int tickerId, final int titleId,
                               final String message, final Intent intent, final int notificationType, final boolean isBroadcast) {
        final String ticker = context.getString(tickerId);
        final String title = context.getString(titleId);

        showNotification(context, ticker, title, message, intent, notificationType, isBroadcast, false, false);
    }

    public static void showNotification(final Context context, final String ticker, final String title,
                                         final String message, final Intent intent, final int notificationType,
                                         final boolean isBroadcast, final boolean cancelOnTap, final boolean forcePriority) {
        // notificationType serves both as the PendingIntent request code and as the notification
        // id. FLAG_CANCEL_CURRENT drops an earlier PendingIntent with the same code and an equal
        // intent, so the new extras take effect.
        PendingIntent pendingIntent = isBroadcast
                ? PendingIntent.getBroadcast(context, notificationType, intent, PendingIntent.FLAG_CANCEL_CURRENT)
                : PendingIntent.getActivity(context, notificationType, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Builds a back stack from MainActivity's declared parent chain placed before the intent.
        // Every stack uses request code 0 with FLAG_UPDATE_CURRENT, so a later one built for an
        // equal intent updates the extras of the earlier one.
        if (cancelOnTap) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        final Resources resources = context.getResources();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(notificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setOngoing(cancelOnTap == false)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(cancelOnTap);
        // Priority is raised only on Lollipop and later, and only for callers that ask for it.
        // notifyHighPriority is the only wrapper that does.
        if (forcePriority == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Lets a long message expand to its full text instead of being cut to one line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message));
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationType, builder.build());
    }

    /**
     * Lollipop and later use a separate small-icon drawable. Older versions use the plain one.
     */
    private static int notificationIcon() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_stat_notification_marshmallow : R.drawable.ic_stat_notification;
    }

    public static void cancelNotification(final Context context, final int notificationType) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationType);
    }


    public static void showUsageAccessWarning(final Context context, final SmsTalkSettings settings) {
        // Shown only when navigation activation is on, usage access is missing and the usage
        // warning is wanted. The ticker reuses the body string, and the message is the body, a
        // space, then the click text.
        if (settings.flags.activeNavigation && !PackageUtils.hasUsageStatsAccess(context) && settings.showUsageWarning) {
            // notifyOngoing is called with isBroadcast false, so tapping opens
            // AppUsageAccessScreen. Calling again replaces the warning under id 334422 instead of
            // adding another.
            notifyOngoing(context, R.string.n_no_permission_usageaccess_body, R.string.n_no_permission_usageaccess,
                    context.getString(R.string.n_no_permission_usageaccess_body) + " " +
                            context.getString(R.string.n_no_permission_usageaccess_click),
                    new Intent(context, AppUsageAccessScreen.class), 334422, false);
        }

    }

    /**
     * Takes the icon as an Object. On M and later a non-null value must be an Icon, and the
     * platform builder then posts an auto-cancel, non-ongoing notification with it as the small
     * icon. Before M, or when icon is null, the compat builder posts an ongoing notification with
     * the app's own small icon. Both use id 684254, so a notification for one package replaces one
     * for another.
     */
    public static void showAppNotification(final Context context, final String appPackageName, final Object icon) {
        final Resources resources = context.getResources();
        final PackageManager packageManager = context.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before M the type is never checked, and the icon is ignored because the M-only
            // branch below is skipped.
            if (icon != null && icon instanceof Icon == false) {
                throw new InvalidParameterException("Small icon is invalid object");
            }
        }

        String appName = "";
        Bitmap bitmap = null;
        // For the large icon the app logo is tried first, and the app icon is used when there is
        // no logo. An unknown package leaves appName empty and falls back to the launcher icon.
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appPackageName, 0);
            // Concatenating with "" turns the CharSequence label into a String.
            appName = "" + packageManager.getApplicationLabel(applicationInfo);
            bitmap = drawableToBitmap(packageManager.getApplicationLogo(applicationInfo));
            if (bitmap == null) {
                bitmap = drawableToBitmap(packageManager.getApplicationIcon(applicationInfo));
            }
        } catch (final PackageManager.NameNotFoundException e) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher);
        }

        // %appname% is replaced literally, not with String.format. With an unknown package it
        // becomes an empty string, so the text is left with a gap where the name would go.
        final String tickerMessage = resources.getString(R.string.n_newMessageReplySum).replace("%appname%", appName);
        final String title = resources.getString(R.string.n_newMessageReply).replace("%appname%", appName);

        final int notificationType = 684254;
        // A package without a launch activity gets a notification that opens nothing.
        final Intent launchIntent = packageManager.getLaunchIntentForPackage(appPackageName);
        final PendingIntent pendingIntent = launchIntent == null ? null : PendingIntent.getActivity(context, notificationType, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && icon != null) {
            Notification.Builder biggerNotificationBuilder = new Notification.Builder(context);
            biggerNotificationBuilder
                    .setContentIntent(pendingIntent)
                    .setSmallIcon((Icon) icon)
                    .setLargeIcon(bitmap)
                    .setTicker(tickerMessage)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(tickerMessage)
                    .setOngoing(false);
            biggerNotificationBuilder.setStyle(new Notification.BigTextStyle().bigText(tickerMessage));

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationType, biggerNotificationBuilder.build());
        } else {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(notificationIcon())
                    .setLargeIcon(bitmap)
                    .setTicker(tickerMessage)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setContentText(tickerMessage)
                    .setAutoCancel(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(tickerMessage));
            }

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationType, builder.build());
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap as it is. Any other drawable is drawn into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(final Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables with no intrinsic size, which report -1 as a ColorDrawable does, get a 1x1
        // bitmap, because createBitmap rejects zero or negative sizes.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // Bounds have to be set before draw. A drawable's default bounds are empty, and drawing
        // with them would leave the bitmap blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Posts an InboxStyle test notification under id 223344 and cancels it half a second later.
     * The tap target is an empty Intent with request code 0.
     */
    public static void showCalibrationNotification(final Context context) {
        final int notificationId = 223344;
        final NotificationCompat.Builder calibrationBuilder = new NotificationCompat.Builder(context);
        final Resources resources = context.getResources();
        calibrationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0))
                .setSmallIcon(notificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContentTitle("This is a test message for calibration")
                .setContentText("No content")
                .setTicker("Calibrating...")
                .setStyle(new NotificationCompat.InboxStyle()
                        .setBigContentTitle("Line 1")
                        .addLine("Line 2"));

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, calibrationBuilder.build());
        // The sleep blocks the calling thread for 500 ms between posting and cancelling.
        SystemClock.sleep(500);
        notificationManager.cancel(notificationId);
    }

    /**
     * The OK button's empty listener leaves only the dialog's default dismiss-on-click. show()
     * needs a context that can host a window, such as an Activity.
     */
    public static void showAlert(final Context context, final String title, final String msg) {
        SmsTalkSettings.logDebug("SMS Talk UIUtils", "Building AlertBox " + title);
        final AlertDialog.Builder alertBoxBuilder = new AlertDialog.Builder(context);
        alertBoxBuilder.setMessage(msg);
        alertBoxBuilder.setTitle(title);
        alertBoxBuilder.setNeutralButton(context.getString(R.string.b_okay), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });
        alertBoxBuilder.show();

    }

    /**
     * The dialog is returned unshown, and the caller shows and dismisses it. setCancelable(false)
     * ignores Back and touches outside the dialog.
     */
    public static ProgressDialog createProgressDialog(final Context context, final String title) {
        final ProgressDialog progressBar = new ProgressDialog(context);
        progressBar.setCancelable(false);
        progressBar.setMessage(title);

        return progressBar;
    }

    public static void showStatusToast(final Context context, final boolean active, final boolean showSoundFx, final boolean showNotification) {
        SmsTalkSettings.logDebug("SMS Talk UIUtils", "Showing toast that status has changed");
        if (active) {
            showToast(context, context.getString(R.string.toast_active));
        } else {
            showToast(context, context.getString(R.string.toast_deactive));
        }

        if (showSoundFx) {
            SmsTalkSettings.logDebug("SMS Talk UIUtils", "And we are playing the sound as well");
            try {
                // Any playback failure is ignored, so the status notification step below still
                // runs.
                AudioUtils.playRawResource(context, R.raw.nowactive, AudioManager.STREAM_NOTIFICATION);
            } catch (Exception ex) {
            }
        }

        if (showNotification) {
            SmsTalkSettings.logDebug("SMS Talk UIUtils", "And why not processing the notification");
            // Posts the status notification when active and removes it when inactive, both using
            // notificationId().
            if (active) {
                showStatusNotification(context);
            } else {
                cancelStatusNotification(context);
            }
        }
    }

    public static void showToast(final Context context, final int stringResource) {
        showToast(context, context.getString(stringResource));
    }

    public static void showToast(final Context context, final String msg) {
        // Posting to the main looper lets services and background threads show a toast. The toast
        // appears after this method returns.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public static void ensureStatusService(final Context context, final boolean force) {
        // With force the service is started even when it already runs. startService on a running
        // service delivers another start command instead of creating a second instance.
        if (force || !PackageUtils.isServiceRunning(context, StatusService.class.getName())) {
            context.startService(new Intent(context, StatusService.class));
        }
    }

    public static void stopStatusService(final Context context) {
        context.stopService(new Intent(context, StatusService.class));
    }

    private static int notificationId() {
        // Fixed id shared by showStatusNotification and cancelStatusNotification, so the two
        // always refer to the same notification.
        return 87798765;
    }

    /**
     * When ensureActivation is true, it shows a toast, removes any earlier prompt notification
     * with id 5435412, and opens this app's details settings screen straight away. Otherwise it
     * posts an ongoing notification whose tap opens that screen, with the same string as ticker
     * and title, and also shows the toast.
     */
    public static void showPermissionPrompt(final Context context, boolean ensureActivation) {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        final int myId = 5435412;

        if (ensureActivation) {
            UiUtils.showToast(context, context.getString(R.string.cb_activate_permissions));
            UiUtils.cancelNotification(context, myId);
            context.startActivity(intent);
        } else {
            UiUtils.showNotification(context, context.getString(R.string.cb_activate_permissions_ti), context.getString(R.string.cb_activate_permissions_ti),
                    context.getString(R.string.cb_activate_permissions_sum),
                    intent, myId, false, false, false);
            UiUtils.showToast(context, context.getString(R.string.cb_activate_permissions));
        }
    }

    public static void showStatusNotification(final Context context) {
        // The status notification uses the same string for ticker and body, is dismissed on tap,
        // and opens MainActivity.
        UiUtils.notifyHighPriority(context, R.string.l_statusbar_ongoing, R.string.app_name_long, R.string.l_statusbar_ongoing,
                new Intent(context.getApplicationContext(), MainActivity.class), notificationId());
    }

    public static void cancelStatusNotification(final Context context) {
        cancelNotification(context, notificationId());
    }

    /**
     * The value "unset" keeps the system locale. new Locale(language) expects a language code, and
     * equality also compares country. So with "de" and a default of de_DE the two differ, and the
     * update still runs.
     */
    public static void setLanguage(Context context, String language) {
        if (language.equals("unset")) {
            return;
        }

        Locale locale = new Locale(language);

        Locale currentLocale = Locale.getDefault();
        if (currentLocale == null || !currentLocale.equals(locale)) {
            // Before N the legacy field config.locale is set. N and later use
            // Configuration.setLocale.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                setLocaleLegacy(context, locale);
            } else {
                setLocaleNewApi(context, locale);
            }
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.N)
    private  static Context setLocaleNewApi(Context context, Locale locale) {
        Locale.setDefault(locale);


        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // The given context's resources switch too, as on older versions
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());

        // setLanguage discards the returned context. The change takes effect through
        // Locale.setDefault and updateConfiguration on the passed context's resources.
        context = context.createConfigurationContext(configuration);
        return context;
    }

    private  static Context setLocaleLegacy(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Changes the Configuration object from getConfiguration in place, then applies it
        // together with the current display metrics.
        config.locale = locale;
        resources.updateConfiguration(config, dm);
        return context;
    }
}
