package de.caltalin.smstalk.libs;

import android.content.Context;
import android.media.AudioManager;

import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.BtUtils;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.PermissionUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;

/**
 * Decides from settings and device state whether the app should be active right now, and in which
 * mode. isActive() may only be called after check().
 */
public class ActiveChecker {

    public enum ActiveMode {
        ALWAYS,
        CARMODE,
        NAVIGATION,
        HEADSET,
        BLUETOOTH,
        NONE
    }

    private boolean active = false;
    private boolean checked = false;
    private ActiveMode mode = ActiveMode.NONE;
    private SmsTalkSettings settings;
    private final Context context;

    public ActiveChecker(final Context context) {
        settings = new SmsTalkSettings(context);
        this.context = context;
    }

    public void reloadSettings() {
        this.settings = new SmsTalkSettings(this.context);
    }

    public ActiveMode getMode() {
        return mode;
    }

    /**
     * Performs the actual activity check
     */
    public void check() {
        // Reset first so every early return below leaves the result inactive. checked is set even
        // then, so isActive() does not throw after an aborted check.
        active = false;
        mode = ActiveMode.NONE;
        checked = true;

        if (isTempDisabled()) {
            SmsTalkSettings.logDebug(
                    "SMS Talk isActiveClass",
                    "Warning: Temp disabled! Aborting...");
            return;
        }

        if (isFirstStart()) {
            SmsTalkSettings.logDebug(
                    "SMS Talk isActiveClass",
                    "Is first start. Aborting...");
            return;
        }

        if (!PermissionUtils.hasAllRequiredPermissions(context)) {
            SmsTalkSettings.logDebug(
                    "SMS Talk isActiveClass",
                    "Not all permissions are granted. Aborting...");
            // Shows a permission prompt as a side effect of the check.
            UiUtils.showPermissionPrompt(context, false);
            return;
        }

        if (isNeverAsk()) {
            SmsTalkSettings.logDebug("SMS Talk isActiveClass", "[0] = 4. isActive=false");
            return;
        } else {
            SmsTalkSettings.logDebug("SMS Talk isActiveClass", "Not set to NEVER, continue...");

            // Silent-on-mute overrides every activation mode, including ALWAYS.
            if (isSilentWanted()) {
                SmsTalkSettings.logDebug(
                        "SMS Talk isActiveClass",
                        "User wants the phone to remain silent, aborting");

                return;
            }

            // from now on we're checking the other settings
            if (isAlwaysActive()) {
                active = true;
                SmsTalkSettings.logDebug("SMS Talk isActiveClass", "User likes being always active. isActive=true");

                mode = ActiveMode.ALWAYS;

                return;
            }

            if(isCarModeActive()) {
                SmsTalkSettings.logDebug("SMS Talk isActiveClass", "User likes CarMode and we are active. isActive=true");
                mode = ActiveMode.CARMODE;
                active = true;

                return;
            }

            if(isNavigationActive()) {
                SmsTalkSettings.logDebug("SMS Talk isActiveClass", "User likes Navigation and we are active. isActive=true");
                mode = ActiveMode.NAVIGATION;
                active = true;

                return;
            }

            if(isHeadsetActive()) {
                SmsTalkSettings.logDebug("SMS Talk isActiveClass", "User likes wired Headsets and we are active. isActive=true");

                mode = ActiveMode.HEADSET;

                active = true;
                return;
            }

            // Last in line. Its check writes preferences and may send a broadcast, so that happens
            // only when no other mode matched.
            if(isBluetoothActive()) {
                SmsTalkSettings.logDebug("SMS Talk isActiveClass", "User likes Bluetooth and we are active. isActive=true");
                mode = ActiveMode.BLUETOOTH;
                active = true;

                return;
            }

            SmsTalkSettings.logDebug("SMS Talk isActiveClass", "We are not active so isActive=false.");
        }
    }

    /**
     * Checks whether TempDisable is true
     * @return TRUE or FALSE
     */
    public boolean isTempDisabled() {
        return this.settings.tempDisabled;
    }

    /**
     * Checks whether the user never wants us to be active
     * @return TRUE or FALSE
     */
    public boolean isNeverAsk() {
        return this.settings.flags.activeNever;
    }

    /**
     * Checks if it is the first start
     * @return TRUE or FALSE
     */
    public boolean isFirstStart() {
        return this.settings.firstRun;
    }

    /**
     * Checks settings and current ringer and returns if we (even if active) should be inactive to
     * silence the phone
     * @return TRUE or FALSE
     */
    public boolean isSilentWanted() {
        if(this.settings.silentOnMute) {
            int ringerMode = AudioUtils.getRingerMode(this.context);

            if (ringerMode == AudioManager.RINGER_MODE_SILENT
                    || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether AlwaysActive is set
     * @return TRUE or FALSE
     */
    public boolean isAlwaysActive() {
        return this.settings.flags.activeAlways;
    }

    /**
     * Checks if the current activity is a navigation system
     * @return TRUE or FALSE
     */
    public boolean isNavigationActive() {
        boolean result = false;

        if (this.settings.flags.activeNavigation) {
            String[] navigationSystems = new String[]{
                    "com.google.android.maps.*",
                    "com.google.android.apps.maps.*",
                    "com.google.android.marvin.intersectionexplorer.*",
                    "com.waze.MainActivity",
                    "com.sygic.aura.SygicNaviActivity",
                    "com.crittermap.backcountrynavigator.BackCountryActivity",
                    "com.tomtom.*",
                    "com.navigon.*",
                    "com.mapfactor.navigator.map.MapActivity",
                    "com.mapquest.android.ace.MainActivity",
                    "com.route66.maps5.*",
                    "cz.aponia.bor3.BorApplication",
                    "geolife.android.navigationsystem.NavigationSystem",
                    "com.google.android.projection.gearhead.*",
            };

            // Only consulted when navigation activation is enabled in the settings.
            if (PackageUtils.isAnyTopActivity(this.context, navigationSystems)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks settings and if we are in carmode to find out if we are active or not.
     * @return TRUE or FALSE
     */
    public boolean isCarModeActive() {
        // Car mode counts if the system reports it or if one of the listed car apps is the top
        // activity.
        return this.settings.flags.activeCarMode && (PhoneUtils.isInCarMode(this.context) || this.isCarAppRunning());
    }

    /**
     * Checks whether one of the known car apps is running
     * @return TRUE or FALSE
     */
    private boolean isCarAppRunning() {
        String[] carSystems = new String[]{

                "com.nezdroid.cardashdroid.*",
                "com.vlingo.client.car.CarActivity"
        };

        if (PackageUtils.isAnyTopActivity(this.context, carSystems)) {
            return true;
        }

        return false;
    }

    /**
     * Checks settings and if we are active with headsets
     * @return TRUE or FALSE
     */
    public boolean isHeadsetActive() {
        return this.settings.flags.activeHeadset && AudioUtils.isHeadsetConnected(this.context);
    }

    /**
     * Checks settings, checks current Bluetooth status and returns if we are active with Bluetooth
     * connected
     * @return TRUE or FALSE
     */
    public boolean isBluetoothActive() {
        return this.settings.flags.activeBluetooth && ActiveChecker.updateServiceState(this.context, this.settings.showNotificationIcon);
    }

    /**
     * Am I active?
     * @return TRUE or FALSE
     */
    public boolean isActive() {
        if(!checked) {
            // Guards against reading the default false before any check has run.
            throw new IllegalStateException("No check was run yet");
        }

        return this.active;
    }

    /**
     * Returns the already loaded settings.
     * A reloadSettings() is needed to get the current ones
     * @return SmsTalkSettings
     */
    public SmsTalkSettings getSettings() {
        return this.settings;
    }

    /**
     * Checks settings, checks if any BT device is connected and that is enough to set the flag
     * @param context
     * 			Context
     * @param showOverlay
     * 			show notification if not started
     * @return active
     * 			Future status of active
     */
    private static boolean updateServiceState(Context context, boolean showOverlay) {
        // Bluetooth alone is not enough: the result is true only if flag 1 in store 2 was already
        // true. When Bluetooth is off, that flag is cleared, string array 62 is emptied, and a
        // running StatusService is told to reload.
        boolean active = false;
        PrefStore prefStore = new PrefStore(context, 2);

        boolean everBeenActive = prefStore.getBoolean(1);

        if (BtUtils.isBluetoothActive()) {
            active = everBeenActive;
        } else {
            if (everBeenActive) {
                prefStore.setValue(1, false);
                prefStore.setValue(62, new String[] {});
            }

            // Let a running status service reload its configuration
            if (PackageUtils.isServiceRunning(
                    context,
                    "de.caltalin.smstalk.Services.StatusService")) {
                IntentUtils.sendBroadcast(context, "de.caltalin.smstalk.RELOADCONFIG");

                // The status service is only ensured when the overlay is enabled and the service
                // was already running.
                if (showOverlay) {
                    UiUtils.ensureStatusService(context, false);
                }
            }
        }

        return active;
    }

    /**
     * Calculates and saves if it is in active state
     * @param context
     * @param value
     */
    public static void storeActiveFlag(Context context, boolean value) {
        // Store the inverted flag
        PrefStore prefStore = new PrefStore(context, 0);
        // Stored inverted, so passing true writes false to key 77. The time under key 79 is
        // written only when value is false, that is when key 77 becomes true.
        prefStore.setValue(77, !value);

        //Save the time for later
        if(!value)
            prefStore.setValue(79, System.currentTimeMillis());
    }
}
