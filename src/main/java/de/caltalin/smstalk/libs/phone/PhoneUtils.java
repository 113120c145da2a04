/*
 * Groups static Android helpers: phone-state and connectivity checks, Base64 and MD5 string
 * helpers, SMS sending, automatic answering of a ringing call, and a plain-text debug report. Call
 * answering runs through acceptCall. It holds a wake lock and tries, in turn, a media-button
 * broadcast, a shell key event and a reflective telephony answer, judging each by whether
 * isRinging has turned false after a spin wait. If all three fail on newer platform levels, a root
 * shell command is tried and its outcome is classified through isRinging and isIdle; a rejection
 * or no effect writes the other accept method to a preference. buildDebugReport stitches build
 * fields, per-package lines from describeApp and the three settings dumps into one string.
 */
package de.caltalin.smstalk.libs.phone;

import analytics.tracking.events.EventLogger;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class PhoneUtils
{
    /**
     * Outcome of tryRootAnswer: ERROR when the shell run throws or the phone had already stopped
     * ringing, NO_EFFECT when it still rings after the wait, and CALL_REJECTED or CALL_ACCEPTED
     * when ringing stopped and the state became idle or not idle.
     */
    private enum CallResult
    {
        ERROR,
        NO_EFFECT,
        CALL_REJECTED,
        CALL_ACCEPTED
    }

    // Returns true while the phone is idle, i.e. no call is active
    public static boolean isIdle(Context context)
    {
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Is the user calling someone?");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True only for CALL_STATE_IDLE, so both ringing and off-hook count as not idle;
        // tryRootAnswer relies on this after ringing has stopped to tell an ended call from an
        // answered one.
        Boolean b = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "User is in call: " + (b ? "false" : "true"));
        return b;
    }

    /**
     * Reads the call state afresh on every call with nothing cached, which lets the answer
     * attempts poll it after each of their waits.
     */
    public static boolean isRinging(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The accept methods below treat "not ringing" as their success signal.
        Boolean b = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Phone ringing: " + b.toString());
        return b;
    }

    public static boolean isFileReadable(File targetFile)
    {
        // Both checks run at call time, so a false result does not tell a missing file from an
        // unreadable one.
        return (targetFile.exists() && targetFile.canRead());
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active; that case is mapped to false
        // instead of throwing.
        if (networkInfo != null)
            return networkInfo.isConnected();
        return false;
    }

    public static boolean isPreKitKat()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isWifiConnected(Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null)
        {
            // Both conditions must hold: a connected mobile network gives false, and so does a
            // Wi-Fi network that is still connecting.
            return (networkInfo.getState() == NetworkInfo.State.CONNECTED && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return false;

    }

    public static boolean hasSystemFeature(Context context, String feature)
    {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    public static boolean isInCarMode(Context context)
    {
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Is in carmode?");
        UiModeManager uimanager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Only the car mode type counts; normal, desk or television modes all give false.
        if (uimanager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR)
            return true;
        else
            return false;
    }

    public static String decodeBase64(String s)
    {
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception is
        // not caught here. Only the charset lookup below is guarded, falling back to the empty
        // string if UTF-8 were unsupported.
        byte[] decodedData = Base64.decode(s, Base64.DEFAULT);
        String output = "";
        try
        {
            output = new String(decodedData, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return output;
    }

    public static String decodeReversedBase64(String s)
    {
        // Decodes first, then reverses the decoded text, so a payload whose decoded text is "abc"
        // comes back as "cba".
        return reverse(decodeBase64(s));
    }

    public static String reverse(String originalString)
    {
        // StringBuffer.reverse keeps surrogate pairs in order, so characters outside the basic
        // plane survive the reversal intact.
        return new StringBuffer(originalString).reverse().toString();
    }

    public static boolean isScreenOn(Context context)
    {
        boolean screenOn = false;
        // From KITKAT_WATCH on, the screen counts as on if any display reports a state other than
        // STATE_OFF, so dozing or unknown states count as on. Older levels fall back to
        // PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // screen on
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }

        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Blocks the calling thread through several spin waits: up to 500 ms after each failing early
     * attempt, then 3000 ms, then the root command and a further 5500 ms. acceptMethod goes
     * unchanged into the root shell command and is the value that fallbackReject swaps.
     */
    public static void acceptCall(Context context, int acceptMethod)
    {

            // The tracker is opened here and closed on every path below. A new
            // branch must also close it.
            EventLogger logger = new EventLogger(context, SmsTalkSettings.getAppId());
            logger.open();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Wake up
            @SuppressWarnings("deprecation")
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "CallAccepter");

            wakeLock.acquire();
            // Attempts are chained by else-if, so a later one runs only when every earlier one
            // left the phone ringing. Each attempt does its own wait and ringing check before
            // returning.
            if (tryMediaButton(context))
            {

                // Each success branch tags three events under its method label, recording device,
                // platform level and both together, then closes the logger and releases the wake
                // lock.
                logger.tagEvent("STATUS: CallAccept Success Method1", "Device", Build.MANUFACTURER + " " + Build.PRODUCT);
                logger.tagEvent("STATUS: CallAccept Success Method1", "SDK", "" + Build.VERSION.SDK_INT);
                logger.tagEvent("STATUS: CallAccept Success Method1", "Device + SDK", Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.VERSION.SDK_INT);
                logger.close();
                wakeLock.release();
            }
            else if (tryKeyEventShell(context))
            {

                logger.tagEvent("STATUS: CallAccept Success Method2", "Device", Build.MANUFACTURER + " " + Build.PRODUCT);
                logger.tagEvent("STATUS: CallAccept Success Method2", "SDK", "" + Build.VERSION.SDK_INT);
                logger.tagEvent("STATUS: CallAccept Success Method2", "Device + SDK", Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.VERSION.SDK_INT);
                logger.close();
                wakeLock.release();
            }
            else if (tryTelephonyAnswer(context))
            {

                logger.tagEvent("STATUS: CallAccept Success Method3", "Device", Build.MANUFACTURER + " " + Build.PRODUCT);
                logger.tagEvent("STATUS: CallAccept Success Method3", "SDK", "" + Build.VERSION.SDK_INT);
                logger.tagEvent("STATUS: CallAccept Success Method3", "Device + SDK", Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.VERSION.SDK_INT);
                logger.close();
                wakeLock.release();
            }
            else
            {
                // If the call stops ringing during this 3000 ms pause, tryRootAnswer returns
                // ERROR, which reaches the default case and neither tags anything nor changes the
                // stored method.
                busyWait(3000);
                // Only Android 5.0 and higher
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                {
                    SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Alright, we got Android 5.0, it's getting tricky now! Trying root");

                    CallResult cres = tryRootAnswer(context, acceptMethod);
                    // ERROR falls to the default case: no event is tagged and the stored accept
                    // method is left as it is.
                    switch(cres) {

                        // A phone still ringing after the root command also swaps the stored
                        // method for the next call, but no event is tagged.
                        case NO_EFFECT:
                            fallbackReject(acceptMethod, context);
                            break;
                        case CALL_REJECTED:
                            logger.tagEvent("STATUS: CallAccept Success Method4_REJECT" + acceptMethod, "Device", Build.MANUFACTURER + " " + Build.PRODUCT);
                            logger.tagEvent("STATUS: CallAccept Success Method4_REJECT" + acceptMethod, "SDK", "" + Build.VERSION.SDK_INT);
                            logger.tagEvent("STATUS: CallAccept Success Method4_REJECT" + acceptMethod, "Device + SDK", Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.VERSION.SDK_INT);
                            logger.tagEvent("STATUS: CallAccept Success Method4_REJECT", "Method", "" + acceptMethod);
                            // Switch the stored accept method for the next call
                            fallbackReject(acceptMethod, context);
                            break;
                        case CALL_ACCEPTED:
                            logger.tagEvent("STATUS: CallAccept Success Method4_ACCEPT" + acceptMethod, "Device", Build.MANUFACTURER + " " + Build.PRODUCT);
                            logger.tagEvent("STATUS: CallAccept Success Method4_ACCEPT" + acceptMethod, "SDK", "" + Build.VERSION.SDK_INT);
                            logger.tagEvent("STATUS: CallAccept Success Method4_ACCEPT" + acceptMethod, "Device + SDK", Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.VERSION.SDK_INT);
                            logger.tagEvent("STATUS: CallAccept Success Method4_ACCEPT", "Method", "" + acceptMethod);
                            break;
                        default:
                            break;
                    }
                }
                // On platform levels at or below KITKAT this branch only waits, then releases the
                // lock and closes the logger with nothing tagged.
                wakeLock.release();
                logger.close();
            }
    }

    /**
     * Toggles between two accept methods: 5 becomes 6, and any other value, including 6 or an
     * unexpected number, becomes 5. The chosen value is then written through PrefStore.
     */
    private static void fallbackReject(int acceptMethod, Context context)
    {
        int method_change = 0;
        // If method 5 was picked, use method 6
        if (acceptMethod == 5)
        {
            method_change = 6;
        } else
        // Otherwise use method 5
        {
            method_change = 5;
        }
        PrefStore fallback = new PrefStore(context, 8);
        fallback.setValue(104, method_change);
    }

    private static boolean tryTelephonyAnswer(Context context)
    {
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Trying TelephonyManager, will likely fail");

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
            {
                // Looks up answerRingingCall by reflection on the runtime class and invokes it
                // with no arguments. Any exception, such as a missing method or a refused
                // permission, yields false without the ringing check.
                Method m = telephonyManager.getClass().getMethod(
                        "answerRingingCall");
                m.invoke(telephonyManager);
                SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Oh wow, looks like it worked!");
            }
            else {
                SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Oh, even that service is null");
                return false;
            }
        }
        catch (Exception e)
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Yeah that didn't work");
            return false;
        }
        // Reached only after the invoke returned normally; success is judged by ringing having
        // stopped 500 ms later, not by the invoke itself.
        busyWait(500);
        if (!isRinging(context))
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "That worked!");
            return true;
        }
        else
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Na, still ringing");
            return false;
        }
    }

    private static CallResult tryRootAnswer(Context context, int acceptMethod)
    {
        // NO_EFFECT survives only when the command ran without throwing and the phone is still
        // ringing after the wait.
        CallResult ret = CallResult.NO_EFFECT;
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Trying to overpower it with root");

        // Only try if still ringing
        if (isRinging(context))
        {
            try
            {
                // acceptMethod becomes the numeric argument of the command line. Any exception
                // from the run maps to ERROR and skips the wait.
                thirdparty.root.shell.ShellExec.run("service call phone " + acceptMethod, 10000);
            }
            catch (Exception e)
            {
                SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "NOPE, error");
                return CallResult.ERROR;
            }

            // Waits 5500 ms (1500 * 3 + 1000) before judging the result.
            busyWait(1500 * 3 + 1000);

            if (!isRinging(context))
            {
                SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Well we aren't ringing anymore");

                // Not ringing and idle means the call ended, which counts as a rejection. Not
                // ringing and not idle means off-hook, which counts as accepted.
                if (isIdle(context))
                {
                    SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Oops, we accidentally rejected the call");
                    ret = CallResult.CALL_REJECTED;
                }
                else
                {
                    SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Phew, that worked");
                    ret = CallResult.CALL_ACCEPTED;
                }
            }
            else
            {
                SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Na, still ringing");
            }
        }
        else
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "We aren't ringing anymore, exiting");
            ret = CallResult.ERROR;
        }
        return ret;
    }

    /**
     * Spins on the wall clock without sleeping, blocking the caller and keeping a core busy. With
     * <=, ms = 500 started at t = 1000 exits only once the clock reads 1501 or later.
     */
    private static void busyWait(int ms)
    {
        long t = System.currentTimeMillis();
        while (System.currentTimeMillis() <= t + ms)
        {
            ;
        }
    }

    private static boolean tryKeyEventShell(Context context)
    {
        // Runs the input tool as a separate process to inject the headset-hook key code, with no
        // root. Exec or waitFor failures return false; the exit status is never read, so the
        // ringing check alone decides success.
        boolean ret = false;
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Trying runtime method");
        try
        {
            // Waits for the command to finish, then frees the process and its streams. The 500 ms
            // wait below follows before the ringing check.
            Process keyEvent = Runtime.getRuntime().exec(
                    "input keyevent "
                            + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
            keyEvent.waitFor();
            keyEvent.destroy();
        }
        catch (Exception e)
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Yeah that didn't work");
            return false;
        }
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Keycode was sent, but it might not work on post 5.0");
        busyWait(500);
        if (!isRinging(context))
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "That worked!");
            ret = true;
        }
        else
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Na, still ringing");
        }

        return ret;
    }

    private static boolean tryMediaButton(Context context)
    {
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Trying answering with fake headset button");
        // Starts from true and becomes false only if the phone is still ringing after 500 ms; the
        // broadcasts themselves report no failure here.
        boolean ret = true;
        Intent downButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        Intent upButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK));

        // Down is sent before up so receivers see one full press. Both are ordered broadcasts,
        // delivered only to receivers that hold CALL_PRIVILEGED.
        context.sendOrderedBroadcast(downButtonIntent,
                "android.permission.CALL_PRIVILEGED");
        context.sendOrderedBroadcast(upButtonIntent,
                "android.permission.CALL_PRIVILEGED");

        busyWait(500);

        if (!isRinging(context))
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "That worked!");
        }
        else
        {
            SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Na, still ringing");
            ret = false;
        }
        return ret;
    }

    public static void sendSms(String targetPhoneNumber, String message)
    {
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Sending SMS");
        SmsManager smsManager = SmsManager.getDefault();

        // divideMessage splits text longer than one SMS into parts. These go out as one multipart
        // message with no sent or delivery intents, so the outcome is never reported back.
        ArrayList<String> parts = smsManager.divideMessage(message);
        smsManager.sendMultipartTextMessage(targetPhoneNumber, null, parts,
                null, null);
    }

    public static boolean isNumberValid(String targetPhoneNumber)
    {
        boolean ret = true;
        SmsTalkSettings.logDebug("SMS Talk PhoneUtils", "Is number valid?");
        // Null or shorter than 7 characters is rejected before the platform check: "12345" is
        // false without calling isGlobalPhoneNumber, while "+4912345" is passed on to it.
        if (targetPhoneNumber != null && targetPhoneNumber.length() >= 7)
        {
            ret = PhoneNumberUtils.isGlobalPhoneNumber(targetPhoneNumber);
        }
        else
        {
            ret = false;
        }

        return ret;
    }

    public static String stackTraceToString(Exception e)
    {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        // Closing the PrintStream flushes it into the buffer. toString then decodes the bytes with
        // the platform default charset.
        ps.close();

        return baos.toString();
    }

    public static String md5(String s)
    {
        String ret;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text can hash differently
            // on devices whose default differs.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            ret = hexString.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            // If MD5 is unavailable the input itself is returned unhashed, so the result is then
            // not a 32-character hex string.
            ret = s;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds one report line such as "Name: true, SigMatch, PermGranted, HostPermDenied", or
     * "Name: false" when the package is absent. Signature and permission checks run only for an
     * installed package. The permission pair is checked for both the other package and this app,
     * and only when permission is non-null.
     */
    private static String describeApp(String appName, String packageName, String otherPackageName, Context context, String permission)
    {
        StringBuilder stringBuilder = new StringBuilder();
        boolean installed = PackageUtils.isPackageInstalled(context, otherPackageName);
        stringBuilder.append(appName).append(": ").append(installed);
        if (installed)
        {
            if (PackageUtils.hasMatchingSignatures(context, packageName, otherPackageName))
                stringBuilder.append(", SigMatch");
            else
                stringBuilder.append(", SigDiff");
            if (permission != null)
            {
                if (PackageUtils.hasPermission(context, otherPackageName, permission))
                    stringBuilder.append(", PermGranted");
                else
                    stringBuilder.append(", PermDenied");

                if (PackageUtils.hasPermission(context, packageName, permission))
                    stringBuilder.append(", HostPermGranted");
                else
                    stringBuilder.append(", HostPermDenied");
            }
        }
        stringBuilder.append("\n");
        return stringBuilder.toString();
    }

    /**
     * Appends in a fixed order: optional header, app name and release info, per-package lines,
     * usage-stats and root flags, Build fields, installer, then the settings dump and an optional
     * footer. shortVersion drops only the header and footer blocks.
     */
    public static String buildDebugReport(Context context, boolean shortVersion)
    {
        String packageName = context.getPackageName();
        StringBuilder stringBuilder = new StringBuilder();
        if (!shortVersion)
        {
            stringBuilder.append("\n\n\n\n\n");
            stringBuilder.append(context.getString(R.string.mail_customrom)).append("\n");
            stringBuilder.append("--------------------\n");
            stringBuilder.append(context.getString(R.string.mail_dontedit)).append("\n");
        }
        stringBuilder.append("\n")
                     .append(context.getString(R.string.app_name)).append(" v").append(117)
                     .append(" (").append("PlayStore").append(")\n");
        // The German locale and UTC zone make the release date and the creation time print the
        // same way whatever the device locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        stringBuilder.append(PackageUtils.getVersionName(context) + " @ " + sdf.format(SmsTalkSettings.releaseDate) + " UTC\n");
        Date now = new Date(System.currentTimeMillis());
        stringBuilder.append("Log creation: ").append(sdf.format(now)).append(" UTC\n");
        stringBuilder.append(PackageUtils.getAppSourceDir(context)).append("\n");
        stringBuilder.append(packageName).append("\n\n");

        stringBuilder.append(describeApp("Online VC", packageName, "de.caltalin.smstalkvc_online", context, "de.caltalin.smstalkvc_online.PERMISSION.RECEIVE"));
        stringBuilder.append(describeApp("Offline VC", packageName, "de.caltalin.smstalkvc_offline", context, "de.caltalin.smstalkvc_offline.PERMISSION.RECEIVE"));
        stringBuilder.append(describeApp("Language Plugin", packageName, "de.caltalin.smstalklanguage", context, "de.caltalin.smstalklanguage.PERMISSION.RECOGNIZE"));
        stringBuilder.append(describeApp("Tasker Plugin", packageName, "de.caltalin.smstalklocale", context, null));

        stringBuilder.append(describeApp("K9", packageName, "com.fsck.k9", context, "com.fsck.k9.permission.READ_MESSAGES"));
        stringBuilder.append(describeApp("Kaiten", packageName, "com.kaitenmail", context, "com.kaitenmail.permission.READ_MESSAGES"));
        stringBuilder.append(describeApp("KaitenFree", packageName, "com.kaitenmail.adsupported", context, "com.kaitenmail.adsupported.permission.READ_MESSAGES"));
        stringBuilder.append(describeApp("Go SMS", packageName, "com.jb.gosms", context, null));
        stringBuilder.append(describeApp("WhatsApp", packageName, "com.whatsapp", context, null));

        stringBuilder.append("Usagestats: ").append(PackageUtils.hasUsageStatsAccess(context)).append("\n");

        // Root is judged only by a su binary at this one path; a su binary installed elsewhere
        // reports false.
        File file = new File("/system/xbin/su");
        stringBuilder.append("Rooted: ").append(file.exists()).append("\n");

        stringBuilder.append("\nBOARD: ").append(Build.BOARD).append("\n");
        stringBuilder.append("BRAND: ").append(Build.BRAND).append("\n");
        // Certificate text sits between BRAND and DEVICE and is appended as returned, with no
        // newline added here.
        stringBuilder.append(PackageUtils.getCertificateInfo(context));
        stringBuilder.append("DEVICE: ").append(Build.DEVICE).append("\n");
        stringBuilder.append("DISPLAY: ").append(Build.DISPLAY).append("\n");
        stringBuilder.append("FINGERPRINT: ").append(Build.FINGERPRINT).append("\n");
        stringBuilder.append("HOST: ").append(Build.HOST).append("\n");
        stringBuilder.append("ID: ").append(Build.ID).append("\n");
        stringBuilder.append("MANUFACTURER: ").append(Build.MANUFACTURER).append("\n");
        stringBuilder.append("MODEL: ").append(Build.MODEL).append("\n");
        stringBuilder.append("PRODUCT: ").append(Build.PRODUCT).append("\n");
        stringBuilder.append("TAGS: ").append(Build.TAGS).append("\n");
        stringBuilder.append("TIME: ").append(Build.TIME).append("\n");
        stringBuilder.append("TYPE: ").append(Build.TYPE).append("\n");
        stringBuilder.append("USER: ").append(Build.USER).append("\n");
        stringBuilder.append("VERSION.CODENAME: ").append(Build.VERSION.CODENAME).append("\n");
        stringBuilder.append("VERSION.INCREMENTAL: ").append(Build.VERSION.INCREMENTAL).append("\n");
        stringBuilder.append("VERSION.RELEASE: ").append(Build.VERSION.RELEASE).append("\n");
        stringBuilder.append("VERSION.SDK_INT: ").append(Build.VERSION.SDK_INT).append("\n");
        // The installer package name is printed under the VENDOR label, followed by a blank line
        // before the settings dump.
        stringBuilder.append("VENDOR: ").append(PackageUtils.getInstallerPackageName(context)).append("\n\n");

        stringBuilder.append(buildSettingsReport(context));

        if (!shortVersion)
        {
            stringBuilder.append("\n\n");
            stringBuilder.append("--------------------\n");
            stringBuilder.append("\n\n");
        }
        return stringBuilder.toString();
    }

    public static String buildSettingsReport(Context context)
    {
        StringBuilder stringBuilder = new StringBuilder();
        // System, secure and shared-preference dumps, in that order, separated by blank lines.
        stringBuilder.append(dumpSystemSettings(context)).append("\n\n");
        stringBuilder.append(dumpSecureSettings(context)).append("\n\n");
        stringBuilder.append(dumpSharedPreferences(context));
        return stringBuilder.toString();
    }

    private static String dumpSystemSettings(Context context)
    {
        StringBuilder systemSettings = new StringBuilder();
        Field[] systemFields = Settings.System.class.getFields();

        for (Field field : systemFields)
        {
            // Each public, non-deprecated String constant of Settings.System is read as a settings
            // key: its value is the key looked up, and its field name is what gets printed. Unset
            // settings (null) and reads that throw are skipped silently.
            if (!field.isAnnotationPresent(Deprecated.class) && field.getType() == String.class)
            {
                try
                {
                    String fieldValue = Settings.System.getString(context.getContentResolver(), (String) field.get(null));

                    if (fieldValue != null)
                    {
                        systemSettings.append(field.getName()).append("=").append(fieldValue).append("\n");
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }
        // Ringer mode and three stream volumes from AudioUtils are appended after the reflected
        // settings.
        systemSettings.append("RINGERMODE=" + AudioUtils.getRingerMode(context) + "\n");
        systemSettings.append("STREAM_RING=" + AudioUtils.getStreamVolume(AudioManager.STREAM_RING, context) + "\n");
        systemSettings.append("STREAM_NOTIFICATION=" + AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION, context) + "\n");
        systemSettings.append("STREAM_MUSIC=" + AudioUtils.getStreamVolume(AudioManager.STREAM_MUSIC, context) + "\n");

        return systemSettings.toString();
    }

    private static String dumpSharedPreferences(Context context)
    {
        StringBuilder sharedPrefsList = new StringBuilder();
        // The TreeMap orders files alphabetically by name, so the report does not follow the
        // array's order.
        Map<String, SharedPreferences> sharedPrefs = new TreeMap<String, SharedPreferences>();
        String[] prefsName =
        {
                "main_prefs", "incoming_calls", "bt_devices", "vc_prefs",
                "buffer_values", "sms_receiver", "bt_selector", "text_rep",
                "calibration", "blacklist"
        };
        if (prefsName != null)
        {
            for (String s : prefsName)
            {
                sharedPrefs.put(s, context.getSharedPreferences(s, Context.MODE_PRIVATE));
            }
        }
        for (String keyName : sharedPrefs.keySet())
        {
            sharedPrefsList.append(keyName).append("\n");
            SharedPreferences prefsObject = sharedPrefs.get(keyName);
            if (prefsObject != null)
            {
                Map<String, ?> keyValuePairs = prefsObject.getAll();
                // A file with no entries prints "empty"; a name that has no stored file also reads
                // back with no entries and prints the same.
                if (keyValuePairs != null && keyValuePairs.size() > 0)
                {
                    String[] keyValPairs = new String[keyValuePairs.size()];

                    int i = 0;
                    for (String key : keyValuePairs.keySet())
                    {
                        // Values are printed through toString, so a stored string set appears in
                        // its collection form.
                        keyValPairs[i++] = key + "=" + keyValuePairs.get(key).toString() + "\n";
                    }

                    // Sorting whole "key=value" lines mostly orders by key, e.g. "a=2" before
                    // "b=1". Where one key prefixes another, '=' is compared against the next
                    // character of the longer key.
                    Arrays.sort(keyValPairs);

                    for (String pair : keyValPairs)
                    {
                        sharedPrefsList.append(pair);
                    }
                }
                else
                {
                    sharedPrefsList.append("empty\n");
                }
            }
            else
            {
                sharedPrefsList.append("null\n");
            }
            sharedPrefsList.append("\n");
        }
        return sharedPrefsList.toString();
    }

    private static String dumpSecureSettings(Context context)
    {
        // Only names on this list are printed, matched against the upper-cased field name. Every
        // other eligible constant is still read before the filter discards it.
        List<String> whiteListedSettings = Arrays.asList("ACCESSIBILITY_ENABLED",
                "BACKUP_ENABLED",
                "ENABLED_ACCESSIBILITY_SERVICES",
                "ENABLED_INPUT_METHODS",
                "ENABLED_NOTIFICATION_LISTENERS",
                "INSTALL_NON_MARKET_APPS",
                "SMS_DEFAULT_APPLICATION",
                "TTS_DEFAULT_LOCALE",
                "TTS_DEFAULT_SYNTH",
                "VOICE_RECOGNITION_SERVICE");
        StringBuilder secureSettings = new StringBuilder();
        Field[] systemFields = Settings.Secure.class.getFields();

        for (Field field : systemFields)
        {
            // Fields whose names start with WIFI_AP are skipped before any read is attempted.
            if (!field.isAnnotationPresent(Deprecated.class) && field.getType() == String.class && isNotWifiApSetting(field))
            {
                try
                {
                    String fieldValue = Settings.Secure.getString(context.getContentResolver(), (String) field.get(null));

                    if (fieldValue != null && whiteListedSettings.contains(field.getName().toUpperCase()))
                    {
                        secureSettings.append(field.getName()).append("=").append(fieldValue).append("\n");
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }
        return secureSettings.toString();
    }

    private static boolean isNotWifiApSetting(Field field)
    {
        // A null field also returns false, so it is treated like a Wi-Fi AP setting and skipped.
        return field != null && !field.getName().startsWith("WIFI_AP");
    }
}
