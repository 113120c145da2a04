/*
 * Checks whether the messenger app named by the "appname" extra can work on this device and shows
 * the outcome in two status rows, each with an icon, a progress bar and a text. RootCheckTask
 * decides on a background thread whether root is needed and available. Then, on the UI thread, it
 * stores the outcome in rootState and, if allowed to go on, starts AccessibilityServiceTask before
 * KitKat or NotificationListenerTask from KitKat on. The second task reads secure settings,
 * updates row two, and finishes with RESULT_OK only when its own check passed and rootState is
 * granted or not needed. Otherwise a snackbar offers a settings screen, and returning from it
 * reruns startChecks from scratch.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;
import thirdparty.root.shell.ShellExec;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;

import java.util.concurrent.TimeoutException;

public class AppChecker extends AppCompatActivity {

    private EventLogger tracker;
    /**
     * Only showRootCheckResult writes this, and the second task reads it to decide whether the
     * activity may finish. Because the second task starts only from that method, it always sees
     * the current run's root result.
     */
    private RootState rootState = RootState.notNeeded;

    private ProgressBar checkProgress1;
    private ProgressBar checkProgress2;

    private ImageView checkImage1;
    private ImageView checkImage2;

    private TextView checkText1;
    private TextView checkText2;

    /**
     * Filled as a side effect of getSelectedApp; showRootMessage reads it and relies on
     * startChecks having called getSelectedApp first.
     */
    private MessengerApp selectedApp;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        tracker = new EventLogger(this, SmsTalkSettings.getAppId());
        tracker.open();

        SmsTalkSettings.logDebug("SMS Talk AppChecker", "Creating...");

        setContentView(R.layout.appchecker);
        getSupportActionBar().setTitle(R.string.appchecker_title);

        checkImage1 = (ImageView) findViewById(R.id.checkImage1);
        checkImage2 = (ImageView) findViewById(R.id.checkImage2);
        checkText1 = (TextView) findViewById(R.id.checkText1);
        checkText2 = (TextView) findViewById(R.id.checkText2);
        checkProgress1 = (ProgressBar) findViewById(R.id.checkProgess1);
        checkProgress2 = (ProgressBar) findViewById(R.id.checkProgess2);

        startChecks();
    }

    /**
     * Offered on root snackbars that are not errors: it accepts the outcome as OK despite the root
     * warning, shows the not-installed toast if needed, and leaves.
     */
    private final OnClickListener finishListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            showNotInstalledWarning();
            finish();
        }
    };

    /**
     * Used only for the noBusyBox state; it opens the store page for the given package id and logs
     * the click reason.
     */
    private final OnClickListener busyBoxListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            IntentUtils.openPlayStore(AppChecker.this, "stericson.busybox");
            tracker.tagEvent("EVENT: Appchecker Click", "reason", "busybox");
        }
    };

    /**
     * The action label depends on error: the ignore string for error snackbars, the click-here
     * string otherwise. With a null listener no action is added, and because the duration is
     * indefinite the text stays on screen. Up to ten lines are allowed so long explanations are
     * not cut off.
     */
    private void showSnackbar(String text, OnClickListener listener, boolean error) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_coordinator), text, Snackbar.LENGTH_INDEFINITE);
        int resId = error ? R.string.appchecker_toast_ignore : R.string.appchecker_clickHerev2;
        if (listener != null)
            snackbar.setAction(resId, listener);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setMaxLines(10);
        snackbar.show();
    }

    /**
     * Resets both rows to the spinner state and restores their initial texts. Row two's label
     * depends on the platform level, matching which second check will run.
     */
    private void startChecks() {

        checkProgress1.setVisibility(View.VISIBLE);
        checkProgress2.setVisibility(View.VISIBLE);

        checkImage1.setVisibility(View.INVISIBLE);
        checkImage2.setVisibility(View.INVISIBLE);

        checkText1.setText(R.string.appchecker_checkingRoot);
        checkText2.setText(R.string.appchecker_checkingListener);

        if( PhoneUtils.isPreKitKat() )
            checkText2.setText(R.string.appchecker_checkingService);

        // The result is set to cancelled before any check runs, so backing out mid-check reports
        // failure. Only the success paths or finishListener change it to OK.
        setResult(RESULT_CANCELED);
        new RootCheckTask().execute(getSelectedApp());
    }

    /**
     * Maps the "appname" extra to a constant by exact, case-sensitive name; valueOf throws
     * IllegalArgumentException for a name that matches no constant. Returns null when the extra is
     * absent.
     */
    private MessengerApp getSelectedApp() {
        String name = getIntent().getStringExtra("appname");
        if (name == null)
            return null;
        
        selectedApp = MessengerApp.valueOf(name);
        return selectedApp;
    }

    /**
     * Shows the same long toast when the named accessibility service component is enabled. This is
     * called only on the pre-KitKat success path, just before finish.
     */
    private void warnIfTalkBackActive() {
        boolean talkBackEnabled =
                PackageUtils.isAccessibilityServiceEnabled(this,
                        "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService");
        if (talkBackEnabled) {
            Toast.makeText(this, R.string.appchecker_talkBackActive, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.appchecker_talkBackActive, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Warns only when the package from the "package" extra is not installed. For three package
     * ids, listed alternative package ids also count as installed and suppress the warning. A
     * missing extra means no warning at all.
     */
    private void showNotInstalledWarning() {
        String packageName = getIntent().getStringExtra("package");
        if (packageName == null)
            return;

        if (PackageUtils.isPackageInstalled(this, packageName))
            return;

        if (packageName.equals("org.telegram.messenger") &&
                (PackageUtils.isPackageInstalled(this, "org.telegram.android.beta") ||
                        PackageUtils.isPackageInstalled(this, "org.telegram.android")))
            return;

        if (packageName.equals("com.whatsapp") &&
                (PackageUtils.isPackageInstalled(this, "com.gbwhatsapp")))
            return;

        if (packageName.equals("ch.threema.app") &&
                (PackageUtils.isPackageInstalled(this, "ch.threema.app.work")))
            return;

        String appName = getSelectedApp().name();
        if (appName == null) {
            SmsTalkSettings.logDebug("SMS Talk AppChecker", "Appname = null, this shouldn't happen oO");
            return;
        }
        // One constant is replaced by a longer display name before it goes into the toast text.
        if (appName.equals(MessengerApp.Facebook.name())) {
            appName = "Facebook Messenger";
        }
        Toast.makeText(this, getString(R.string.e_app_notinstalled_warning) + " " + appName + " " + getString(R.string.e_app_notinstalled), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the snackbar text from the root state. The three failure states share the p2 text
     * plus an explanation that depends on whether the app is CallAccept. noBusyBox has its own p2
     * and is always treated as an error. For an error, row two is marked as aborted.
     */
    private void showRootMessage(RootState rootState, boolean error) {
        String text = "";
        String whyRootIsNeeded;

        if (selectedApp.equals(MessengerApp.CallAccept))
            whyRootIsNeeded = getString(R.string.appchecker_whyRootCallAccept);
        else
            whyRootIsNeeded = getString(R.string.appchecker_whyRootWhatsApp);

        switch (rootState) {
            case accessDenied:
                text = getString(R.string.appchecker_rootLayout_p1_denied) + " - "
                        + getString(R.string.appchecker_rootLayout_p2) + "\n\n"
                        + whyRootIsNeeded;
                break;
            case notFound:
                text = getString(R.string.appchecker_rootLayout_p1_notFound) + " - "
                        + getString(R.string.appchecker_rootLayout_p2) + "\n\n"
                        + whyRootIsNeeded;
                break;
            case timedOut:
                text = getString(R.string.appchecker_rootLayout_p1_timedOut) + " - "
                        + getString(R.string.appchecker_rootLayout_p2) + "\n\n"
                        + whyRootIsNeeded;
                break;
            case noBusyBox:
                text = getString(R.string.appchecker_rootLayout_p1_noBusyBox) + " - "
                        + getString(R.string.appchecker_rootLayout_p2_noBusyBox);
                error = true;
                break;
        }
        if (error)
            setCheckStatus(CheckStatus.error, PhoneUtils.isPreKitKat() ? R.string.appchecker_checkingService
                    : R.string.appchecker_checkingListener, R.string.appchecker_checkAborted, false);

        // The three-way listener choice works as follows. noBusyBox gets the store link, and other
        // errors get no action. Non-errors get finishListener, so the user can continue anyway.
        // For example, CallAccept on SDK 21 without root gives notFound with error false, which
        // shows finishListener under the ignore label, since error is passed as true here.
        showSnackbar(text, rootState == RootState.noBusyBox ? busyBoxListener : (error ? null : finishListener), true);
    }

    /**
     * Both listeners show the given toast and start a settings screen with request code 0. The
     * flag picks accessibility settings or notification listener settings. Coming back from either
     * screen goes through onActivityResult, which reruns every check.
     */
    private void showAccessibilityHint(final int toastTextId, final int layoutTextId, final boolean accessibility) {
        final OnClickListener listenerAccessibility = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(AppChecker.this, toastTextId, Toast.LENGTH_LONG).show();
                tracker.tagEvent("EVENT: Appchecker Click", "reason", "accessibility");
                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                        0);
            }
        };

        final OnClickListener listenerNotification = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(AppChecker.this, toastTextId, Toast.LENGTH_LONG).show();
                tracker.tagEvent("EVENT: Appchecker Click", "reason", "notificationSettings");
                startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
                        0);

            }
        };

        OnClickListener listener = accessibility ? listenerAccessibility : listenerNotification;
        showSnackbar(getString(layoutTextId), listener, false);
    }

    /**
     * box1 selects row one or row two. The text joins the two strings with three spaces. For
     * progress the spinner is shown and the icon hidden; any other status hides the spinner and
     * shows that status's icon.
     */
    private void setCheckStatus(CheckStatus status, int textResId1, int textResId2,
                                boolean box1) {
        String statusText = getString(textResId1) + "   " + getString(textResId2);
        ImageView imageView;
        TextView textView;
        ProgressBar progressView;
        if (box1) {
            imageView = checkImage1;
            textView = checkText1;
            progressView = checkProgress1;
        } else {
            imageView = checkImage2;
            textView = checkText2;
            progressView = checkProgress2;
        }

        textView.setText(statusText);
        if (status == CheckStatus.progress) {
            imageView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.VISIBLE);

            imageView.setImageResource(status.iconResId);
        }
    }

    /**
     * checkRootAccess runs off the UI thread and only fills rootResult and app.
     * showRootCheckResult runs on the UI thread in onPostExecute and does all the view work.
     */
    private class RootCheckTask extends AsyncTask<MessengerApp, Void, Void> {

        private RootState rootResult;
        private MessengerApp app;

        private RootCheckTask() {
        }

        /**
         * Decision order. An app whose requirement excludes this SDK is notNeeded and is never
         * probed. Otherwise no root gives notFound. Otherwise the access check gives granted or denied,
         * and a TimeoutException gives timedOut.
         */
        protected Void checkRootAccess(MessengerApp... apps) {
            app = apps[0];

            // For example, the BELOW_ANDROID_16 entry on SDK 16 or higher, or CallAccept below SDK
            // 21, skips all shell probing and ends as notNeeded.
            if (app.requirement == RootRequirement.NOTNEEDED
                    || (app.requirement == RootRequirement.BELOW_ANDROID_16 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    || (app.requirement == RootRequirement.ANDROID_50_AND_ABOVE && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                rootResult = RootState.notNeeded;
            } else if (!ShellExec.isRootAvailable()) {
                rootResult = RootState.notFound;
            } else {
                try {
                    if (ShellExec.isAccessGiven())
                        rootResult = RootState.accesGranted;
                    else
                        rootResult = RootState.accessDenied;
                } catch (TimeoutException e) {
                    rootResult = RootState.timedOut;
                }

                // This overrides any earlier result, including a grant. For example, WhatsApp on
                // SDK 15 with access given but no BusyBox ends as noBusyBox. CallAccept is exempt.
                if (!ShellExec.isBusyboxAvailable()) {
                    if (!app.equals(MessengerApp.CallAccept))
                        rootResult = RootState.noBusyBox;
                }
            }

            return null;
        }

        protected void showRootCheckResult(Void result) {
            // This is copied to the activity first, because the follow-up task compares rootState
            // when it decides whether to finish.
            rootState = rootResult;

            CheckStatus errorState;
            boolean goOn = false;
            // For OPTIONAL apps a root problem shows as a warning and checking continues. For
            // every other requirement it shows as an error, and the chain stops after row one
            // unless the result is notNeeded or accesGranted.
            if (app.requirement == RootRequirement.OPTIONAL) {
                errorState = CheckStatus.warning;
                goOn = true;

            } else
                errorState = CheckStatus.error;

            switch (rootResult) {
                case notNeeded:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingRoot,
                            R.string.appchecker_notReq, true);
                    goOn = true;
                    break;
                case accesGranted:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingRoot,
                            R.string.appchecker_rootGranted, true);
                    goOn = true;
                    break;
                case accessDenied:
                    setCheckStatus(errorState, R.string.appchecker_checkingRoot,
                            R.string.appchecker_rootFoundButNotGranted, true);
                    break;
                case notFound:
                    setCheckStatus(errorState, R.string.appchecker_checkingRoot,
                            R.string.appchecker_notFound, true);
                    break;
                case timedOut:
                    setCheckStatus(errorState, R.string.appchecker_checkingRoot,
                            R.string.appchecker_timeOut, true);
                    break;
                case noBusyBox:
                    setCheckStatus(errorState, R.string.appchecker_checkingRoot,
                            R.string.appchecker_noBusyBox, true);
                    break;
            }
            tracker.tagEvent("EVENT: Appchecker ROOT", app.name(), rootResult.name());

            // Every other result explains itself in a snackbar. error is true only for the NEEDED
            // requirement, which no MessengerApp constant declares, so the other requirements get
            // finishListener.
            if (rootResult != RootState.notNeeded && rootResult != RootState.accesGranted)
                showRootMessage(rootResult, app.requirement == RootRequirement.NEEDED);

            // The platform level chooses the second check: before KitKat the accessibility service
            // is checked, from KitKat on the notification listener.
            if (goOn) {
                if (PhoneUtils.isPreKitKat())
                    new AccessibilityServiceTask().execute(app);
                else
                    new NotificationListenerTask().execute(app);
            }
        }

        @Override
        protected Void doInBackground(MessengerApp... params) {
            return this.checkRootAccess(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.showRootCheckResult(result);
        }
    }

    /**
     * Checks whether this app's notification listener component appears in the colon-separated
     * enabled_notification_listeners secure setting, and detects the other build's listener.
     */
    private class NotificationListenerTask extends AsyncTask<MessengerApp, Void, Void> {

        private NotificationListenerState result;
        private MessengerApp app;
        private String thisServiceName;
        private String otherServiceName;

        private NotificationListenerTask() {
        }

        protected Void checkNotificationListener(MessengerApp... apps) {
            // Sleeps one second on the background thread; during the wait row two keeps its
            // spinner.
            SystemClock.sleep(1000);

            thisServiceName = "de.caltalin.smstalk/de.caltalin.smstalk.Services.NotificationListener";
            otherServiceName = "de.caltalin.smstalkdemo/de.caltalin.smstalk.Services.NotificationListener";
            app = apps[0];

            // The decision reads needsAccessibilityService even for the listener check. CallAccept
            // is the only constant with false.
            if (!app.needsAccessibilityService) {
                result = NotificationListenerState.notNeeded;
            } else {
                SmsTalkSettings.logDebug("SMS Talk AppChecker", "thisVersionServiceForChecking=" + thisServiceName);
                SmsTalkSettings.logDebug("SMS Talk AppChecker", "otherVersionServiceForChecking=" + otherServiceName);

                // Now check if app is selected
                result = NotificationListenerState.notSelected;
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

                String settingValue = android.provider.Settings.Secure.getString(
                        getContentResolver(),
                        "enabled_notification_listeners");
                SmsTalkSettings.logDebug("SMS Talk AppChecker", "enabled_notification_listeners=" + settingValue);
                if (settingValue != null) {
                    SmsTalkSettings.logDebug("SMS Talk AppChecker", "Not null!");
                    splitter.setString(settingValue);
                    while (splitter.hasNext()) {
                        String accessibilityService = splitter.next();

                        if (accessibilityService.equalsIgnoreCase(otherServiceName)) {
                            result = NotificationListenerState.otherVersionChecked;
                            SmsTalkSettings.logDebug("SMS Talk AppChecker", "Other version is active");
                            return null;
                        }

                        if (accessibilityService.equalsIgnoreCase(thisServiceName)) {
                            result = NotificationListenerState.selected;
                            SmsTalkSettings.logDebug("SMS Talk AppChecker", "Correct version is selected");
                        }
                    }
                }

                SmsTalkSettings.logDebug("SMS Talk AppChecker", "None selected");

            }

            return null;
        }

        /**
         * The two failure cases mark row two as error and offer the notification listener
         * settings. The last case has no break, but it is the final case, so nothing falls
         * through.
         */
        protected void showNotificationListenerResult(Void result2) {
            boolean goOn = false;

            switch (result) {
                case notNeeded:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingListener,
                            R.string.appchecker_notReq, false);
                    goOn = true;
                    break;
                case selected:
                    // The calibration notification is shown only for one specific messenger
                    // constant on SDK 16 to 18, and only when the listener is active.
                    if (app.equals(MessengerApp.WhatsApp) &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        UiUtils.showCalibrationNotification(AppChecker.this);
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingListener,
                            R.string.appchecker_notiListenerActive, false);
                    goOn = true;
                    break;

                case notSelected:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingListener,
                            R.string.appchecker_notiListenerNotActive_lay, false);
                    showAccessibilityHint(R.string.appchecker_toast_Check,
                            R.string.appchecker_notiListenerNotActive, false);

                    break;

                case otherVersionChecked:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingListener,
                            R.string.appchecker_accessibilityVersionConflict, false);
                    showAccessibilityHint(R.string.appchecker_toast_bothSelected,
                            R.string.appchecker_layoutAcVersionConflict, false);

            }
            tracker.tagEvent("EVENT: Appchecker ACCESSIBILITY", app.name(), result.name());

            // Finishing needs both checks to pass. When the root result was a failure but goOn let
            // this task run, the activity stays open showing the root snackbar.
            if (goOn && (rootState == RootState.accesGranted || rootState == RootState.notNeeded)) {
                setResult(RESULT_OK);
                showNotInstalledWarning();
                finish();
            }
        }

        @Override
        protected Void doInBackground(MessengerApp... apps) {
            return checkNotificationListener(apps);
        }

        @Override
        protected void onPostExecute(Void aResult) {
            showNotificationListenerResult(aResult);
        }
    }

    /**
     * Before KitKat, this checks that Android accessibility is switched on and that this app's
     * service is listed in ENABLED_ACCESSIBILITY_SERVICES. It also detects an installed other
     * build's service.
     */
    private class AccessibilityServiceTask extends AsyncTask<MessengerApp, Void, Void> {

        private AccessibilityState result;
        private MessengerApp app;
        private String thisServiceName;
        private String thisServiceId;
        private String otherServiceName;

        private AccessibilityServiceTask() {
        }

        protected Void checkAccessibilityService(MessengerApp... apps) {
            // Sleeps 1.5 seconds on the background thread before reading settings; row two keeps
            // its spinner meanwhile.
            SystemClock.sleep(1500);

            // The three names come from different flag pairs. thisServiceName is used for the
            // running-service fallback, thisServiceId is compared against list entries, and
            // otherServiceName marks the other build and must be a flattened component name for
            // unflattenFromString.
            thisServiceName = SmsTalkSettings.getServiceName(false, true);
            thisServiceId = SmsTalkSettings.getServiceName(true, true);
            otherServiceName = SmsTalkSettings.getServiceName(true, false);
            app = apps[0];

            if (!app.needsAccessibilityService) {
                result = AccessibilityState.notNeeded;
            } else {

                try {
                    // ACCESSIBILITY_ENABLED equal to 0 ends the check as androidServiceDisabled
                    // before the list is read. If the setting is absent, a running service of this
                    // app counts as selected, otherwise as disabled.
                    int accessibilityEnabled = Settings.Secure.getInt(
                            getContentResolver(),
                            android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
                    if (accessibilityEnabled == 0) {
                        result = AccessibilityState.androidServiceDisabled;
                        return null;
                    }
                } catch (SettingNotFoundException e) {
                    if (PackageUtils.isServiceRunning(AppChecker.this, thisServiceName)) {
                        result = AccessibilityState.serviceSelected;
                        return null;
                    } else {
                        result = AccessibilityState.androidServiceDisabled;
                        return null;
                    }
                }

                // Now check if app is selected
                result = AccessibilityState.serviceNotSelected;
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

                String settingValue = android.provider.Settings.Secure.getString(
                        getContentResolver(),
                        android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    splitter.setString(settingValue);
                    while (splitter.hasNext()) {
                        String accessibilityService = splitter.next();

                        if (accessibilityService.equalsIgnoreCase(otherServiceName)) {
                            // A match on the other version counts only when its package is
                            // installed. Otherwise the scan continues.
                            if (PackageUtils.isPackageInstalled(AppChecker.this,
                                    ComponentName.unflattenFromString(otherServiceName).getPackageName())) {
                                result = AccessibilityState.otherVersionChecked;
                                return null;
                            }

                        }
                        if (accessibilityService.equalsIgnoreCase(thisServiceId))
                            result = AccessibilityState.serviceSelected;
                    }
                }

            }

            return null;
        }

        /**
         * Each failure case marks row two as error and offers accessibility settings. Success also
         * runs the accessibility-service toast check before finishing.
         */
        protected void showAccessibilityResult(Void result2) {
            boolean goOn = false;

            switch (result) {
                case notNeeded:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingService,
                            R.string.appchecker_notReq, false);
                    goOn = true;
                    break;
                case serviceSelected:
                    setCheckStatus(CheckStatus.okay, R.string.appchecker_checkingService,
                            R.string.appchecker_accessibilityServiceActive, false);
                    goOn = true;
                    break;

                case androidServiceDisabled:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingService,
                            R.string.appchecker_accessibilityDisabled, false);
                    showAccessibilityHint(R.string.appchecker_toast_ActivateAndCheck,
                            R.string.appchecker_layoutAcNotActive, true);

                    break;

                case serviceNotSelected:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingService,
                            R.string.appchecker_accessibilityServiceNotActive, false);
                    showAccessibilityHint(R.string.appchecker_toast_Check,
                            R.string.appchecker_layoutAcActive, true);

                    break;

                case otherVersionChecked:
                    setCheckStatus(CheckStatus.error, R.string.appchecker_checkingService,
                            R.string.appchecker_accessibilityVersionConflict, false);
                    showAccessibilityHint(R.string.appchecker_toast_bothSelected,
                            R.string.appchecker_layoutAcVersionConflict, true);

            }
            tracker.tagEvent("EVENT: Appchecker ACCESSIBILITY", app.name(), result.name());

            if (goOn && (rootState == RootState.accesGranted || rootState == RootState.notNeeded)) {
                setResult(RESULT_OK);
                showNotInstalledWarning();
                warnIfTalkBackActive();
                finish();
            }
        }

        @Override
        protected Void doInBackground(MessengerApp... apps) {
            return checkAccessibilityService(apps);
        }

        @Override
        protected void onPostExecute(Void aResult) {
            showAccessibilityResult(aResult);
        }
    }

    /**
     * Row status with its icon. progress holds -1 because setCheckStatus never sets an image for
     * that status.
     */
    private enum CheckStatus {
        progress(-1),
        okay(R.drawable.ic_menu_tick),
        warning(R.drawable.ic_menu_warning),
        error(R.drawable.ic_menu_cancel),
        ;
        public int iconResId;

        private CheckStatus(int iconResId) {
            this.iconResId = iconResId;
        }
    }

    /**
     * How a messenger depends on root. BELOW_ANDROID_16 needs it only below SDK 16, and
     * ANDROID_50_AND_ABOVE only from SDK 21 on. OPTIONAL turns failures into warnings and keeps
     * checking. NEEDED makes the root snackbar an error with no continue action.
     */
    private enum RootRequirement {
        NOTNEEDED,
        OPTIONAL,
        BELOW_ANDROID_16,
        ANDROID_50_AND_ABOVE,
        NEEDED
    }

    /**
     * Outcome of the root check. Only notNeeded and accesGranted allow the activity to finish with
     * RESULT_OK.
     */
    private enum RootState {
        notNeeded,
        accesGranted,
        accessDenied,
        notFound,
        timedOut,
        noBusyBox
    }

    private enum AccessibilityState {
        notNeeded,
        androidServiceDisabled,
        serviceNotSelected,
        serviceSelected,
        otherVersionChecked
    }

    private enum NotificationListenerState {
        notNeeded,
        notSelected,
        selected,
        otherVersionChecked
    }

    /**
     * Any return from a settings screen reruns all checks from the start, whatever the request or
     * result code, and resets the result to cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Check again!
        startChecks();
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.open();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        tracker.close();
        super.onPause();
    }

    /**
     * Supported messengers, each with its root requirement, whether a second check applies, and a
     * numeric code. name() of each constant must equal the "appname" extra for valueOf to find it.
     * The codes 100 to 109 each appear once but not in declaration order (CallAccept holds 107),
     * and this class never reads code.
     */
    public enum MessengerApp {

        GTalk(RootRequirement.NOTNEEDED, true, 100),
        KakaoTalk(RootRequirement.NOTNEEDED, true, 101),
        WhatsApp(RootRequirement.BELOW_ANDROID_16, true, 102),
        Facebook(RootRequirement.NOTNEEDED, true, 103),
        GVoice(RootRequirement.NOTNEEDED, true, 104),
        Threema(RootRequirement.NOTNEEDED, true, 105),
        Telegram(RootRequirement.NOTNEEDED, true, 106),
        Viber(RootRequirement.NOTNEEDED, true, 108),
        Wifi_SMS(RootRequirement.NOTNEEDED, true, 109),
        CallAccept(RootRequirement.ANDROID_50_AND_ABOVE, false, 107);

        public final RootRequirement requirement;
        public final boolean needsAccessibilityService;
        public final int code;

        private MessengerApp(RootRequirement requirement, boolean needsAccessibilityService, int code) {
            this.requirement = requirement;
            this.needsAccessibilityService = needsAccessibilityService;
            this.code = code;
        }
    }

}
