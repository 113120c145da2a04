/*
 * Decides whether a notification from a supported messenger should be read aloud, pulls the sender
 * and message text out of it, and queues that text for speech. Each constructor filters by package
 * and then runs processNotification. That method gets the text from the ticker, from the extras
 * Bundle on KitKat and later, or from the RemoteViews actions by reflection on older versions, and
 * sends it through one branch per messenger. The branches build a sender/message/enum map with
 * parseNotificationDetailed or buildMessageMap, drop repeats using hashes kept in PrefStore, and
 * hand the map to submitMessage, which starts the TTSQueue service. Fields set while parsing and
 * submitting (lastSender, lastSenderAlias, isGroupMessage, rootPending) carry state into later
 * steps of the same instance, such as the auto-reply in the Bundle constructor.
 */
package de.caltalin.smstalk.libs;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import de.caltalin.smstalk.Activities.BlacklistActivity;
import de.caltalin.smstalk.Activities.TextReplacement;
import de.caltalin.smstalk.R;
import de.caltalin.smstalk.Services.ReadOutMessage;
import de.caltalin.smstalk.Services.TTSQueue;
import de.caltalin.smstalk.libs.phone.ContactUtils;
import de.caltalin.smstalk.libs.phone.NotificationToggle;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;
import de.caltalin.smstalk.libs.phone.WhatsAppVoiceFinder;

import analytics.tracking.events.EventLogger;
import thirdparty.root.shell.ShellExec;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static de.caltalin.smstalk.libs.SmsTalkSettings.logDebug;
import static de.caltalin.smstalk.libs.SmsTalkSettings.logError;

public class NotificationProcessor {

    private static final String TAG = "SMS Talk InstantMessengerProcessing";

    /**
     * Appended to the trimmed message text before hashing in isDuplicateMessage. Changing it makes
     * the stored hash stop matching once, so the next message is not treated as a duplicate.
     */
    private static final String MESSAGE_SALT = "#randomsalt#SALT_PLACEHOLDER";

    private final Context context;

    /**
     * Set lazily. processNotification fills it from ActiveChecker or creates it for calibration,
     * and the Bundle constructor creates it only if it is still null. buildMessageMap reads
     * senderView and messageView from it, so it must be set before that method runs.
     */
    private SmsTalkSettings settings = null;

    /**
     * Set to true by extractNotificationTexts after it sends the notification's PendingIntent with
     * root available. submitMessage clears it for any submission that is not WhatsApp and
     * otherwise kills WhatsApp before starting speech. The WhatsApp duplicate branch also reads
     * it.
     */
    private boolean rootPending = false;

    /**
     * Sender and optional alias of the last message that submitMessage actually queued for speech.
     * The Bundle constructor passes them to ReplySender and then resets them to null.
     */
    private String lastSender = null;
    private String lastSenderAlias = null;

    /**
     * Set by parseNotificationDetailed for WhatsApp when the sender part holds " @ ". The Bundle
     * constructor reads it to skip the auto-reply and then clears it.
     */
    private boolean isGroupMessage = false;

    /**
     * Matching is done on the lower-cased package name, so "Com.WhatsApp" is accepted. Passing
     * here does not mean the message is read: processNotification also needs the matching feature
     * flag in settings.
     */
    public static boolean isSupportedPackage(String packageName) {
        // Includes this app's own package, so the calibration notification handled by the
        // RemoteViews constructor gets past this check.
        final ArrayList<String> supportedPackages = new ArrayList<>(Arrays.asList(
                "com.whatsapp",
                "com.gbwhatsapp",
                "com.kakao.talk",
                "com.google.android.gsf",
                "com.google.android.talk",
                "com.facebook.orca",
                "com.android.chrome",
                "com.google.android.apps.googlevoice",
                "ch.threema.app",
                "ch.threema.app.work",
                "org.telegram.messenger",
                "org.telegram.android.beta",
                "org.telegram.android",
                "com.verizon.messaging.vzmsgs",
                "com.google.android.apps.messaging",
                "com.viber.voip",
                "de.caltalin.smstalk"));

        boolean supported = supportedPackages.contains(packageName.toLowerCase());

        if (supported)
            logDebug(TAG, packageName + " is supported, continue...");
        else
            logError(TAG, packageName + " is not supported, stopping...");

        return supported;
    }

    /**
     * Entry for notifications that come as RemoteViews, with no extras Bundle passed on. A
     * notification from this app's own packages continues only when its ticker is the calibration
     * text, which processNotification then stores as calibration data on versions before KitKat.
     */
    public NotificationProcessor(Context context, String packageName, String tickerText,
                                 RemoteViews remoteView, PendingIntent pendingIntent, boolean ongoing, boolean clearable) {
        this.context = context;

        if (packageName.equalsIgnoreCase("de.caltalin.smstalk") || packageName.equalsIgnoreCase("de.caltalin.smstalkdemo")) {
            // isCalibrationMessage calls equals on tickerText, so on this route the app's own
            // notifications need a non-null ticker.
            if (!isCalibrationMessage(tickerText)) {
                return;
            }
        }

        if (!isSupportedPackage(packageName))
            return;

        // The return value is ignored on this route, so no auto-reply follows.
        processNotification(packageName, tickerText, pendingIntent, remoteView, null, ongoing, clearable);
    }

    /**
     * Entry for notifications delivered with an extras Bundle and a StatusBarNotification. When
     * processNotification reports that a message was handed to speech, this constructor may send
     * an automatic reply through ReplySender. The reply uses lastSender and lastSenderAlias, which
     * submitMessage recorded during that same call.
     */
    public NotificationProcessor(Context context, String packageName, String tickerText,
                                 Bundle extras, PendingIntent pendingIntent, boolean ongoing, boolean clearable,
                                 StatusBarNotification sbn) {
        this.context = context;

        // Own notifications are never processed here
        if (packageName.equalsIgnoreCase("de.caltalin.smstalk") || packageName.equalsIgnoreCase("de.caltalin.smstalkdemo")) {
            return;
        }

        if (!isSupportedPackage(packageName))
            return;

        // Attempt read out
        if (processNotification(packageName, tickerText, pendingIntent, null, extras, ongoing, clearable)) {

            // Read-out was possible

            if (settings == null)
                settings = new SmsTalkSettings(context);

            // Preparation for auto-reply
            logDebug(TAG, "Message was read out, let's try to reply if the user wants us to.");

            // isGroupMessage was set while this notification was parsed. It is cleared here so it
            // does not carry over into later use of this instance.
            if (isGroupMessage) {
                // We ignore group messages.
                logDebug(TAG, "Seems to be a group, we won't reply to that.");
                isGroupMessage = false;
            } else {
                // Actual reply, only in app modes 1 and 3
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && (settings.autoReply.mode == 1
                        | settings.autoReply.mode == 3)) {
                    ReplySender sender = new ReplySender(sbn, settings, lastSender, lastSenderAlias, context);
                    if (sender.shouldReply()) {
                        sender.sendReply();
                    }
                    // release runs whether or not a reply was sent.
                    sender.release();
                }
                lastSender = null;
                lastSenderAlias = null;
            }
        } else {
            // Message was not read out
            logDebug(TAG, "Looks like the message was not read out.");
        }

    }

    /**
     * Builds a "Title: text" string from the extras when the notification has no ticker. The text
     * comes from android.text or, if that is absent, from the last entry of android.textLines.
     * Example: title "Anna" with lines ["hi", "see you"] gives "Anna: see you". Without a title
     * only the text is returned, and it returns null when neither text key holds anything.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String extractTextFromBundle(Bundle extras) {
        logDebug(TAG, "Ticker Text = null, getting from Bundle.");
        CharSequence extractedText = extras.getCharSequence("android.text");
        if (extractedText == null) {
            logDebug(TAG, "Extra Text = null, getting from EXTRA_TEXT_LINES.");
            CharSequence[] lines = extras.getCharSequenceArray("android.textLines");
            if (lines != null && lines.length > 0) {
                extractedText = lines[lines.length - 1];
            }
        }
        if (extractedText == null) {
            logDebug(TAG, "Still null, returning null");
            return null;
        }
        String extractedTitle = extras.getString("android.title");
        if (extractedTitle == null) {
            logDebug(TAG, "Extra Title = null, returning only Ticker");
            return "" + extractedText;
        }
        logDebug(TAG, "Returning \"" + extractedTitle + ": " + extractedText + "\"");
        return extractedTitle + ": " + extractedText;
    }

    /**
     * Returns true only when one branch's submitMessage started the speech service, and the Bundle
     * constructor treats that as "read out". A missing ticker is rebuilt from the extras on KitKat
     * and later, and processing stops if that fails. The calibration notification is never counted
     * as read.
     */
    private boolean processNotification(String packageName, String tickerText, PendingIntent pendingIntent,
                                        RemoteViews remoteView, Bundle extras, boolean ongoing, boolean clearable) {

        // Runs before any filtering, so it receives every notification passed in, including ones
        // dropped below.
        onNotificationReceived(packageName, tickerText, pendingIntent, remoteView, extras, ongoing, clearable);

        // Before KitKat there is no extras fallback, so a missing ticker ends processing.
        if (tickerText == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                logDebug(TAG, "Ticker Text Null, <19");
                return false;
            } else {
                tickerText = extractTextFromBundle(extras);
                if (tickerText == null) {
                    logDebug(TAG, "Ticker Text still null!");
                    return false;
                }
            }
        } // We have the valid ticker text, let's start processing

        // Matches only the main app package together with the exact calibration text.
        if (packageName.equalsIgnoreCase("de.caltalin.smstalk") && tickerText.equals("Calibrating...")) {
            logDebug(TAG, "Got the calibration message");
            // Calibration records which RemoteViews text positions hold the sender and the
            // message. On KitKat and later extractNotificationTexts returns null, so those
            // positions are never used and the message is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                logDebug(TAG, "Ignoring on API 19+");
                return false;
            } else {

                // Settings are loaded here because buildMessageMap reads them, and the
                // ActiveChecker branch that normally sets them does not run on this path.
                this.settings = new SmsTalkSettings(context);

                HashMap<String, String> messageHm = buildMessageMap(extractNotificationTexts(false, pendingIntent, remoteView), true, TtsManager.MessageType.TEST);

                if (messageHm == null)
                    return false;

                // The result is stored but false is still returned, so the calibration
                // notification itself is never spoken.
                SmsTalkSettings.storeCalibrationResult(context, messageHm.get("message"), messageHm.get("sender"));
                return false;
            }
        } else {
            // When ActiveChecker reports the app as inactive, nothing is read. Otherwise its
            // settings become the instance settings for every later step.
            ActiveChecker activeChecker = new ActiveChecker(context);
            activeChecker.check();

            if (!activeChecker.isActive()) {
                return false;
            }

            settings = activeChecker.getSettings();

            // With debugLog on, a notification that is neither ongoing nor clearable is treated as
            // muted and skipped.
            if (settings.debugLog && !ongoing && !clearable) {
                logDebug(TAG, "Looks like a muted message");
                return false;
            }

            // Opened here and closed at the end of this branch, with no return statement in
            // between.
            EventLogger eventLogger = new EventLogger(context, SmsTalkSettings.getAppId());
            eventLogger.open();

            // Becomes the method's result. If it is still false at the end, the state that
            // NotificationToggle saved is restored.
            boolean statusbarToggled = false;
            NotificationToggle statusbarHandler = new NotificationToggle(context, settings.muteNotificationSound, eventLogger);

            // The package checks below are separate ifs, but each package name matches only one of
            // them, so at most one branch runs per notification.
            if ((packageName.equalsIgnoreCase("com.whatsapp") || packageName.equalsIgnoreCase("com.gbwhatsapp")) && settings.features.whatsApp) {
                logDebug(TAG, "Seems like a WHATSAPP message");

                // Prepare the opened app for it

                String packageActid = "com.whatsapp.Conversation";
                // startsWith is applied to the top activity name. Before Lollipop only the
                // conversation activity counts as open; from Lollipop on any activity under the
                // WhatsApp package counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    packageActid = "com.whatsapp";

                // With skipWhatsAppOpen on, a message that arrives while WhatsApp is in front and
                // the screen is on is not read.
                if (settings.skipWhatsAppOpen && PackageUtils.getTopActivityName(context).startsWith(packageActid)
                        && PhoneUtils.isScreenOn(context)) {
                    statusbarHandler.restore();
                    statusbarToggled = false;
                    logDebug(TAG, "WA is open, disregarding message");
                } else {
                    // Passed on as sendPendingIntent, so only before Jelly Bean can extraction
                    // send the PendingIntent under root and set rootPending.
                    boolean reflectionNeeded = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;

                    HashMap<Integer, String> processedExtract = null;

                    // Before KitKat the texts come from the RemoteViews by reflection. From KitKat
                    // on the extras are parsed and submitted directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        processedExtract = extractNotificationTexts(reflectionNeeded, pendingIntent, remoteView);
                        statusbarToggled = true;
                    } else {
                        statusbarToggled = submitMessage(settings, extractMessageFromBundle(extras, tickerText, TtsManager.MessageType.WHATSAPP), statusbarHandler.getSavedState(), extras);
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        // A VALID result means validateNotification has already stored the message
                        // hash. That is why submitMessage skips its own repeat check before
                        // KitKat.
                        ValidationResult result = validateNotification(processedExtract, TtsManager.MessageType.WHATSAPP);
                        switch (result) {
                            case VALID:
                                logDebug(TAG, "OH YEAH it is valid!");
                                statusbarToggled = submitMessage(settings, buildMessageMap(processedExtract, false, TtsManager.MessageType.WHATSAPP), statusbarHandler.getSavedState(), extras);
                                break;
                            case NULLPOINTER:
                                logDebug(TAG, "Damn Nullpointer");
                            case DUPLICATE:
                                logDebug(TAG, "Just a Duplicate");
                                // When extraction sent the PendingIntent under root, WhatsApp is
                                // killed after a 500 ms wait, because nothing is read out in this
                                // case.
                                if (rootPending) {
                                    SystemClock.sleep(500);
                                    ReadOutMessage.killWhatsApp();
                                }
                                statusbarToggled = false;
                                break;
                        }
                    }

                }
            }

            // Chrome notifications are read only when the Facebook feature is on. The flow mirrors
            // the WhatsApp branch, but it never sends the PendingIntent.
            if (packageName.equalsIgnoreCase("com.android.chrome") && settings.features.facebook) {
                statusbarToggled = true;
                logDebug(TAG, "Seems like a FACEBOOK CHROME message");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                    HashMap<Integer, String> processedExtract = extractNotificationTexts(false, pendingIntent, remoteView);
                    ValidationResult result = validateNotification(processedExtract, TtsManager.MessageType.FACEBOOK_CHROME);
                    switch (result) {
                        case VALID:
                            logDebug(TAG, "OH YEAH it is valid!");
                            statusbarToggled = submitMessage(settings, buildMessageMap(processedExtract, false, TtsManager.MessageType.FACEBOOK_CHROME), statusbarHandler.getSavedState(), extras);
                            break;
                        case NULLPOINTER:
                            logDebug(TAG, "Damn Nullpointer");
                            statusbarToggled = false;
                            break;
                        case DUPLICATE:
                            logDebug(TAG, "Just a Duplicate");
                            statusbarToggled = false;
                            break;
                    }
                } else {
                    statusbarToggled = submitMessage(settings, extractMessageFromBundle(extras, tickerText, TtsManager.MessageType.FACEBOOK_CHROME), statusbarHandler.getSavedState(), extras);

                }

            }

            // GTalk, Verizon and Google Messages read the ticker and catch repeats with
            // isDuplicateMessage, which keeps one time/hash pair shared by all three. isNewMessage
            // returns true for these types, so submitMessage adds no second check.
            if ((packageName.equalsIgnoreCase("com.google.android.gsf") || packageName.equalsIgnoreCase("com.google.android.talk")) && settings.features.gtalk) {

                if (!isDuplicateMessage(tickerText, context)) {
                    logDebug(TAG, "Seems like a GTALK message");

                    statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.GTALK), statusbarHandler.getSavedState(), extras);
                }
            }

            // The Facebook Messenger ticker is parsed without any repeat check, because
            // isNewMessage treats FACEBOOK as new every time.
            if (packageName.equalsIgnoreCase("com.facebook.orca") && settings.features.facebook) {

                logDebug(TAG, "Seems like a FACEBOOK message");

                statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.FACEBOOK), statusbarHandler.getSavedState(), extras);
            }

            if (packageName.equalsIgnoreCase("com.verizon.messaging.vzmsgs") && settings.features.sms) {
                if (!isDuplicateMessage(tickerText, context)) {
                    logDebug(TAG, "Seems like a VERIZON message");

                    statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.VERIZON_MSG), statusbarHandler.getSavedState(), extras);
                }
            }

            if (packageName.equalsIgnoreCase("com.google.android.apps.messaging") && settings.features.sms) {
                if (!isDuplicateMessage(tickerText, context)) {
                    logDebug(TAG, "Seems like a ANDROID WIFI message");

                    statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.ANDROID_WIFIMSG), statusbarHandler.getSavedState(), extras);
                }
            }

            if (packageName.equalsIgnoreCase("com.kakao.talk") && settings.features.kakaoTalk) {

                logDebug(TAG, "Seems like a Kakaotalk message (someone is actually using that?)");

                statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.KAKAOTALK), statusbarHandler.getSavedState(), extras);
            }

            if (packageName.equalsIgnoreCase("com.viber.voip") && settings.features.viber) {

                logDebug(TAG, "Seems like a VIBER message");

                statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.VIBER), statusbarHandler.getSavedState(), extras);
            }

            // Google Voice repeats are caught only on KitKat and later, by isNewMessage inside
            // submitMessage.
            if (packageName.equalsIgnoreCase("com.google.android.apps.googlevoice") && settings.features.gvoice) {

                logDebug(TAG, "Seems like a GVOICE message");

                statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.GVOICE), statusbarHandler.getSavedState(), extras);
            }

            // A Threema ticker containing "...." is not used as the text. Before KitKat the
            // extracted views replace it, and from KitKat on the extras do.
            if ((packageName.equalsIgnoreCase("ch.threema.app") || packageName.equalsIgnoreCase("ch.threema.app.work")) && settings.features.threema) {
                statusbarToggled = true;

                logDebug(TAG, "Seems like a THREEMA message");

                if (!tickerText.contains("....")) {
                    logDebug(TAG, "We can use the ticker");
                    statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.THREEMA), statusbarHandler.getSavedState(), extras);
                } else {
                    logDebug(TAG, "We cannot use the ticker");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        HashMap<Integer, String> processedExtract = extractNotificationTexts(false, pendingIntent, remoteView);
                        ValidationResult result = validateNotification(processedExtract, TtsManager.MessageType.THREEMA);
                        switch (result) {
                            case VALID:
                                logDebug(TAG, "OH YEAH it is valid!");
                                HashMap<String, String> processedExtractHM = buildMessageMap(processedExtract, false, TtsManager.MessageType.THREEMA);
                                if (processedExtractHM == null) {
                                    logDebug(TAG, "processedExtract is null, this shouldn't happen oO");
                                    statusbarToggled = false;
                                } else {
                                    // The sender is the ticker up to its first colon, so "Bob:
                                    // hey...." gives "Bob". A ticker without a colon becomes the
                                    // sender as a whole.
                                    processedExtractHM.put("sender", ((tickerText + ":").split(":")[0]));
                                    statusbarToggled = submitMessage(settings, processedExtractHM, statusbarHandler.getSavedState(), extras);
                                }
                                break;
                            // When view extraction yields nothing usable, the ticker is still read
                            // even though it is shortened.
                            case NULLPOINTER:
                                logDebug(TAG, "Damn Nullpointer");
                                statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.THREEMA), statusbarHandler.getSavedState(), extras);
                                break;
                            case DUPLICATE:
                                logDebug(TAG, "Just a Duplicate");
                                statusbarToggled = false;
                                break;
                        }
                    } else {
                        statusbarToggled = submitMessage(settings, extractMessageFromBundle(extras, tickerText, TtsManager.MessageType.THREEMA), statusbarHandler.getSavedState(), extras);
                    }
                }
            }

            // The Telegram ticker is used only before KitKat and only when it is not shortened
            // with "...". On KitKat and later the extras are parsed instead.
            if (isTelegramPackage(packageName) && settings.features.telegram) {

                statusbarToggled = true;

                logDebug(TAG, "Seems like a TELEGRAM message");

                if (!tickerText.contains("...") && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    logDebug(TAG, "We can use the ticker");
                    statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.TELEGRAM), statusbarHandler.getSavedState(), extras);
                } else { // Telegram says the string is trimmed (...), let's extract it...
                    logDebug(TAG, "We cannot use the ticker");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        HashMap<Integer, String> processedExtract = extractNotificationTexts(false, pendingIntent, remoteView);
                        ValidationResult result = validateNotification(processedExtract, TtsManager.MessageType.TELEGRAM);
                        switch (result) {
                            case VALID:
                                logDebug(TAG, "OH YEAH it is valid!");
                                HashMap<String, String> processedExtractHM = buildMessageMap(processedExtract, false, TtsManager.MessageType.TELEGRAM);
                                // The sender is taken from the ticker up to its first colon, as in
                                // the Threema branch.
                                processedExtractHM.put("sender", ((tickerText + ":").split(":")[0]));
                                statusbarToggled = submitMessage(settings, processedExtractHM, statusbarHandler.getSavedState(), extras);
                                break;
                            case NULLPOINTER:
                                logDebug(TAG, "Damn Nullpointer");
                                statusbarToggled = submitMessage(settings, parseNotification(tickerText, TtsManager.MessageType.TELEGRAM), statusbarHandler.getSavedState(), extras);
                                break;
                            case DUPLICATE:
                                logDebug(TAG, "Just a Duplicate");
                                statusbarToggled = false;
                                break;
                        }
                    } else {
                        statusbarToggled = submitMessage(settings, extractMessageFromBundle(extras, tickerText, TtsManager.MessageType.TELEGRAM), statusbarHandler.getSavedState(), extras);
                    }
                }
            }

            // Nothing was read, so the state that NotificationToggle saved is put back.
            if (!statusbarToggled) {
                statusbarHandler.restore();
            }

            eventLogger.close();
            return statusbarToggled;
        }
    }

    private boolean isCalibrationMessage(String text) {
        return text.equals("Calibrating...");
    }

    // Same message text within 5 seconds counts as a duplicate
    private boolean isDuplicateMessage(String tickerText, Context context) {
        // Appending ":" before splitting makes parts.length greater than 1 only when some text
        // follows the first colon. A ticker without such text is never a duplicate and leaves the
        // stored values unchanged.
        String[] parts = ((tickerText + ":").split(":"));
        if (parts.length > 1) {
            // For example, "Anna: hi" has parts[0] = "Anna", so the text starts at index 6 and is
            // "hi".
            String message = tickerText.substring(parts[0].length() + 2);
            // Only the message text is hashed, not the sender. The time and hash slots are shared
            // by every ticker type that calls this method, so the same text from two senders, or
            // from GTalk and then Verizon, within 5 seconds counts once.
            PrefStore ps = new PrefStore(context, 4);
            // Example: the same text at 0 s and at 3 s is a duplicate, but at 0 s and at 6 s it is
            // not, and the 6 s copy becomes the new reference. A duplicate does not refresh the
            // stored time, so the window is measured from the first copy.
            if ((System.currentTimeMillis() - ps.getLong(101)) < 5000) {
                String messageHash = PhoneUtils.md5(message.trim() + MESSAGE_SALT);
                String lastMessageHash = ps.getString(100);

                if (messageHash.equals(lastMessageHash)) {
                    logDebug(TAG, "Received same message within 5 seconds");
                    return true;
                } else {
                    ps.setValue(101, System.currentTimeMillis());
                    ps.setValue(100, PhoneUtils.md5(message.trim() + MESSAGE_SALT));
                }
            } else {
                ps.setValue(101, System.currentTimeMillis());
                ps.setValue(100, PhoneUtils.md5(message.trim() + MESSAGE_SALT));
            }
        }
        return false;
    }

    private boolean isTelegramPackage(String packageName) {
        return packageName.equalsIgnoreCase("org.telegram.messenger")
                || packageName.equalsIgnoreCase("org.telegram.android")
                || packageName.equalsIgnoreCase("org.telegram.android.beta");
    }

    /**
     * Turns the extras into a message map, or returns null when there is nothing to read. With
     * more than one entry in android.textLines, Telegram takes the first line and every other type
     * takes the last. Otherwise android.text is used, with the ticker passed as senderText as a
     * fallback when that text is null or blank. The title and people extras help identify the
     * sender.
     */
    private HashMap<String, String> extractMessageFromBundle(Bundle extras, String senderText, TtsManager.MessageType type) {
        HashMap<String, String> messageHm = null;

        boolean isTelegram = type.equals(TtsManager.MessageType.TELEGRAM);

        logDebug(TAG, "Reading CharSequence!");
        CharSequence[] lines = extras.getCharSequenceArray("android.textLines");
        // Parse multiple rows
        if (lines != null && lines.length > 1) {
            logDebug(TAG, "Lines object is populated");
            if (!isTelegram) {
                messageHm = parseNotificationDetailed("" + lines[lines.length - 1], type,
                        extras.getString("android.title"), extras.getStringArray("android.people"));
            } else {
                messageHm = parseNotificationDetailed("" + lines[0], type,
                        extras.getString("android.title"), extras.getStringArray("android.people"));
            }
            // Parse single rows
        } else if (!(type.equals(TtsManager.MessageType.WHATSAPP) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isSingleWhatsAppSummary(extras))) {
            logDebug(TAG, "Lines object is empty, trying Text Element");
            CharSequence line = extras.getCharSequence("android.text");
            if (isValidText(line, type)) {
                // Telegram text holding several messages separated by blank lines is skipped,
                // which leaves the map null.
                if (!type.equals(TtsManager.MessageType.TELEGRAM) || isSingleTelegramMessage(line)) {
                    messageHm = parseNotificationDetailed("" + line, type,
                            extras.getString("android.title"), extras.getStringArray("android.people"));
                }
                // Use ticker text
            } else {
                logDebug(TAG, "Text Element invalid, falling back to TickerText.");
                // The ticker is parsed without title or people, so the sender can only come from a
                // "Sender: text" form or from the messenger's name.
                messageHm = parseNotification(senderText, type);
            }
        } else {
            logDebug(TAG, "Lines object is empty for multiple messages, ignoring this WA message");
        }

        return messageHm;
    }

    // Checks whether the summary text marks a single WhatsApp message ("1 " near its start)
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isSingleWhatsAppSummary(Bundle extras) {
        // Example: "1 new message" starts with "1 " and passes, while "5 new messages" fails. The
        // marker may also appear further in, as long as it starts before index 4.
        boolean retVal = false;

        logDebug(TAG, "Checking if only WA message...");

        // The API level is checked again here because @TargetApi only marks the API level and does
        // not guard the call at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            CharSequence summaryCS = extras.getCharSequence("android.summaryText");
            logDebug(TAG, "Got summary: " + summaryCS);
            if (summaryCS != null) {
                String summary = summaryCS.toString();

                if (summary.startsWith("1 ")) {
                    logDebug(TAG, "Summary starts with startmarker!");
                    retVal = true;
                } else if (summary.contains("1 ")) {
                    logDebug(TAG, "Index of start marker: " + summary.indexOf("1 "));
                    if (summary.indexOf("1 ") < 4) {
                        logDebug(TAG, "Index of start marker acceptable. Returning true");
                        retVal = true;
                    }
                } else {
                    logDebug(TAG, "Summary does not contain startmarker!");
                }
            }
        }
        return retVal;
    }

    /**
     * Returns false when the text looks like several Telegram messages: more than two lines, where
     * the number of blank lines equals (lines - 1) / 2. Example: "a\n\nb\n\nc" has 5 lines and 2
     * blanks, and (5 - 1) / 2 = 2, so it counts as several. "a\nb\nc" has no blanks and counts as
     * one. Text of one or two lines always counts as one.
     */
    private boolean isSingleTelegramMessage(CharSequence line) {
        boolean retVal = true;
        // split drops trailing empty strings, so blank lines at the end are not counted.
        String[] itemizedLine = ("" + line).split("\\r?\\n");
        if (itemizedLine.length > 2) {
            // We have Telegram empty lines as indicator
            int counter = 0;
            for (int i = 0; i < itemizedLine.length; i++) {
                boolean extraCheck = itemizedLine[i].trim().isEmpty();
                if (extraCheck) {
                    counter++;
                }
            }

            if (counter == ((itemizedLine.length - 1) / 2)) {
                logDebug(TAG, "Detected multiple Telegram messages, aborting");
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Null text or text made only of whitespace is invalid.
     */
    private boolean isValidText(CharSequence line, TtsManager.MessageType type) {
        boolean retVal = true;
        if (line == null) {
            retVal = false;
        } else if (("" + line).trim().isEmpty()) {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Looks for a usable contact name in the android.people entries, in order. A "tel:" entry
     * counts only when ContactUtils returns something other than the number itself, and a contacts
     * lookup URI counts when a name is found for it. Returns null when no entry gives a name, so a
     * number without a matching contact never becomes the sender here.
     */
    private String findSenderName(String[] people) {
        String sender = null;
        if (people != null) {
            for (String person : people) {
                // Phone number
                if (person.startsWith("tel:")) {
                    logDebug(TAG, "Nice, we got a number");
                    // Drops the 4-character "tel:" prefix.
                    String number = person.substring(4);
                    if (PhoneUtils.isNumberValid(number)) {
                        logDebug(TAG, "And it's even valid!");
                        sender = ContactUtils.getContactNameOrNumber(number, context);
                        if (!sender.equals(number)) {
                            logDebug(TAG, "Found the contact name, using this one now");
                            return sender;
                        }
                    }
                }

                // People object (Contact URI)
                if (person.startsWith("content://com.android.contacts/contacts/lookup/")) {
                    logDebug(TAG, "Looks like we got a contact URI");
                    Uri contactUri = null;
                    try {
                        contactUri = Uri.parse(person);
                    } catch (NullPointerException e) {
                        logDebug(TAG, "Looks like that wasn't an URI after all");
                    }
                    if (contactUri != null) {
                        sender = ContactUtils.getContactNameByUri(contactUri, context);
                        if (sender != null) {
                            logDebug(TAG, "Found the contact, got the name. That was easy.");
                            return sender;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Used for ticker text, which has no title or people to help identify the sender.
     */
    private HashMap<String, String> parseNotification(String message, TtsManager.MessageType type) {
        return parseNotificationDetailed(message, type, null, null);
    }

    /**
     * Builds the sender/message/enum map from one text line plus an optional title and people, and
     * sets isGroupMessage for WhatsApp. For the messenger types in the first case group, a
     * "Sender: message" form is trusted only when the part before the colon contains the contact
     * name, contains the title, or matches a phone contact. Otherwise the sender comes from
     * people, then the title, then the unconfirmed split, then the messenger's name. KakaoTalk is
     * split at the first colon, and types not listed return null.
     */
    private HashMap<String, String> parseNotificationDetailed(String message, TtsManager.MessageType type,
                                                              String extraTitle, String[] people) {


        HashMap<String, String> messageHm = null;

        String[] parts = null;
        logDebug(TAG, "Processing now!");
        logDebug(TAG, "Got message: " + message);

        if (extraTitle != null) {
            logDebug(TAG, "Got extraTitle: " + extraTitle);
            // A title equal to the messenger's label, ignoring case, says nothing about the
            // sender, so it is dropped.
            if (extraTitle.equalsIgnoreCase(type.getLabel())) {
                logDebug(TAG, "Na extraTitle is the name of messenger, let's ignore that one.");
                extraTitle = null;
            }
        }

        String sender = null;
        boolean processingSucceeded;

        if (people != null) {
            sender = findSenderName(people);
            logDebug(TAG, "Found sender contact: " + sender);
        }

        messageHm = new HashMap<String, String>();

        switch (type) {
            case WHATSAPP:
            case FACEBOOK:
            case VIBER:
            case GVOICE:
            case FACEBOOK_CHROME:
            case VERIZON_MSG:
            case ANDROID_WIFIMSG:
            case THREEMA:
            case TELEGRAM:
            case GTALK:
                String[] crudeNotification = splitCrudeNotification(message, type.equals(TtsManager.MessageType.WHATSAPP));

                processingSucceeded = false;

                if (crudeNotification != null) {
                    logDebug(TAG, "We might have a crude notification, confirming by checking sender string");

                    if (sender != null && crudeNotification[0].contains(sender)) {
                        logDebug(TAG, "Name was found in text");
                        processingSucceeded = true;
                    }
                    if (!processingSucceeded && extraTitle != null && crudeNotification[0].contains(extraTitle)) {
                        logDebug(TAG, "Extra Title was found in text");
                        processingSucceeded = true;
                    }
                    // Runs even after a match above. A contact found for the trimmed prefix is
                    // enough on its own to confirm the split.
                    String phoneId = ContactUtils.getContactIdByPhone(context, crudeNotification[0].trim());
                    if (phoneId != null) {
                        logDebug(TAG, "Parsed name was found as a contact!");
                        processingSucceeded = true;
                    }
                }

                if (processingSucceeded) {
                    // Yes, it was a crude notification
                    logDebug(TAG, "It was indeed a crude notification");
                    // When people gave a contact name, it stays the sender and the prefix from the
                    // text becomes sender_alias. Example: people name "Anna" with text "Anna
                    // (work): hi" gives sender "Anna", alias "Anna (work)" and message "hi".
                    messageHm.put("message", crudeNotification[1]);

                    if (sender != null) {
                        messageHm.put("sender", sender);
                        messageHm.put("sender_alias", crudeNotification[0]);
                    } else {
                        sender = crudeNotification[0];
                        messageHm.put("sender", sender);
                    }
                    if (type == TtsManager.MessageType.WHATSAPP) {
                        // Whether we are dealing with a group message or not is returned by the
                        // split method. Only applies to WhatsApp as only WhatsApp has the "@".
                        isGroupMessage = Boolean.parseBoolean(crudeNotification[2]);
                    }
                } else {
                    // Nope, not a crude notification.
                    logDebug(TAG, "Could not confirm that it is a crude notification, falling back to peopleInfo, extraTitle or messenger name...");
                    // The full text becomes the message here, because no split was confirmed.
                    if (sender != null) {
                        messageHm.put("sender", sender);
                        messageHm.put("message", message);
                        if (hasText(extraTitle)) {
                            messageHm.put("sender_alias", extraTitle);
                        }
                    } else if (hasText(extraTitle)) {
                        messageHm.put("sender", extraTitle);
                        messageHm.put("message", message);

                        // For a WhatsApp group title such as "Anna @ Family", the sender becomes
                        // "Anna" and the group flag is set.
                        if (type == TtsManager.MessageType.WHATSAPP && extraTitle.contains(" @ ")) {
                            logDebug(TAG, "Seems to be a Group, let's try to find the real sender");
                            isGroupMessage = true;
                            String newSender = extraTitle.substring(0, extraTitle.indexOf(" @ "));
                            messageHm.put("sender", newSender);
                            logDebug(TAG, "New sender: " + newSender);
                        }
                    } else {
                        // When the text has no colon, or its prefix holds the escaped character
                        // also tested by isWhatsAppVoiceMessage, the messenger's name becomes the
                        // sender. The enum name is used, except for the three types given readable
                        // names below.
                        if (crudeNotification == null || crudeNotification[0].contains("\uD83C\uDFA4")) {
                            logDebug(TAG, "I give up, let's use the Messenger's name instead");
                            messageHm.put("sender", type.name());
                            if (type == TtsManager.MessageType.GTALK) {
                                messageHm.put("sender", "Google Talk");
                            }
                            if (type == TtsManager.MessageType.GVOICE) {
                                messageHm.put("sender", "Google Voice");
                            }
                            if (type == TtsManager.MessageType.FACEBOOK) {
                                messageHm.put("sender", "Facebook");
                            }
                            messageHm.put("message", message);
                        } else {
                            logDebug(TAG, "At this point is probably better to assume that this is a crude notification, we did not detect a micChar.");
                            // Otherwise the unconfirmed split is used as it is.
                            messageHm.put("message", crudeNotification[1]);
                            messageHm.put("sender", crudeNotification[0]);

                            if (type == TtsManager.MessageType.WHATSAPP) {
                                // Whether we are dealing with a group message or not is returned by the
                                // split method. Only applies to WhatsApp as only WhatsApp has the "@".
                                isGroupMessage = Boolean.parseBoolean(crudeNotification[2]);
                            }
                        }
                    }
                }
                // submitMessage reads this back with MessageType.valueOf, so it must be the enum
                // name.
                messageHm.put("enum", type.name());

                break;
            case KAKAOTALK:
                // It simply has "kakaosender: message"
                parts = (message + ":").split(":");
                // KakaoTalk text is split at its first colon. Text with nothing after a colon is
                // read whole, with "KakaoTalk" as the sender.
                String kakaoSender = parts[0];
                if (parts.length > 1) {
                    messageHm.put("sender", kakaoSender.substring(0, kakaoSender.length() - 1));
                    messageHm.put("message", message.substring(kakaoSender.length() + 2));
                } else {
                    messageHm.put("sender", "KakaoTalk");
                    messageHm.put("message", message);
                }
                messageHm.put("enum", type.name());
                break;
            default:
                logDebug(TAG, "Ouch, could not process message!");
                messageHm = null;
        }
        return messageHm;
    }

    /**
     * Splits "Sender: message" at the first colon, skipping the colon and the one character after
     * it. Returns [sender, message, flag], where the flag is "true" only when checkGroupMessage is
     * set and the sender holds " @ ". Returns null when there is no colon. Example: "Anna @
     * Family: hi" gives ["Anna @ Family", "hi", "true"] for WhatsApp.
     */
    private String[] splitCrudeNotification(String notificationText, boolean checkGroupMessage) {
        String[] result = null;

        if (!notificationText.contains(":")) {
            // No text
            logDebug(TAG, "Not a crude notification");
            return result;
        } else {
            final String seperator = ":";
            final String[] seperated = notificationText.split(seperator);
            logDebug(TAG, "We might have a crude notification");
            String crudeNotificationSender;
            String crudeNotificationMessage;
            String isGroupMessage = "false";

            crudeNotificationSender = seperated[0];
            if (checkGroupMessage && crudeNotificationSender.contains(" @ ")) {
                isGroupMessage = "true";
            }
            // This expects the first instance of the seperator.
            try {
                // Text that ends right after the colon, such as "Anna:", puts the start index past
                // the end and throws, so null is returned.
                crudeNotificationMessage = notificationText.substring(crudeNotificationSender.length() + 2);
            } catch (StringIndexOutOfBoundsException e) {
                return result;
            }
            logDebug(TAG, "Found name: " + crudeNotificationSender);
            logDebug(TAG, "Found message: " + crudeNotificationMessage);
            logDebug(TAG, "Might be groupmessage: " + isGroupMessage);

            result = new String[3];
            result[0] = crudeNotificationSender;
            result[1] = crudeNotificationMessage;
            result[2] = isGroupMessage;
            return result;
        }
    }

    private boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Only on Lollipop and later does text that starts with the escaped character and ends with
     * ")" count as a WhatsApp voice note.
     */
    private boolean isWhatsAppVoiceMessage(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && message.startsWith("\uD83C\uDFA4") && message.endsWith(")")) {
            logDebug(TAG, "Detected WA Voice message!");
            return true;
        }
        return false;
    }

    /**
     * Hands one message map to speech. It may swap a voice-note text for the audio file, and it
     * drops repeats (KitKat and later), blacklisted or empty messages, and echoes of the
     * auto-reply text. It applies text replacements and then starts TTSQueue with the message and
     * the speech settings, forwarding lastVol unchanged in the bundle. Returns true only when the
     * service was started, and false for a null map.
     */
    private boolean submitMessage(SmsTalkSettings settings, HashMap<String, String> messageHm, int lastVol, Bundle extras) {
        boolean retValue = false;

        if (messageHm == null) {
            logDebug(TAG, "messageHm is NULL! Aborting...");
        } else {
            // valueOf throws for a missing or unknown name, but every map passed in from
            // processNotification carries "enum".
            TtsManager.MessageType type = TtsManager.MessageType.valueOf(messageHm.get("enum"));
            String message = messageHm.get("message");
            String sender = messageHm.get("sender");

            // Fixing WhatsApp Voice Messages
            if (isWhatsAppVoiceMessage(message)) {
                String voiceNoteLocation = WhatsAppVoiceFinder.findVoiceFileUri();

                if (voiceNoteLocation != null && PhoneUtils.isFileReadable(new File(voiceNoteLocation.replace("file://", "")))) {
                    message = voiceNoteLocation;
                    type = TtsManager.MessageType.WHATSAPP_VOICE;
                } else if (voiceNoteLocation == null) {
                    logDebug(TAG, "Location is NULL, cannot play file.");
                } else {
                    // File is unreadable
                    logDebug(TAG, "Location is unreadable, cannot play file.");
                    UiUtils.showToast(context, R.string.toast_whatsappvm_unreadable);
                }
            }

            // Check if it is a duplicate message
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || isNewMessage(message, sender, type)) {
                logDebug(TAG, "Let's submit that bugger!");

                // While rootPending is still set for a WhatsApp message, an ongoing notification
                // built with WhatsApp's launch intent is shown. Any other submission clears
                // rootPending first.
                if (type.equals(TtsManager.MessageType.WHATSAPP) && rootPending) {
                    UiUtils.notifyOngoing(context, R.string.n_newWhatsApp_title, R.string.n_newWhatsApp,
                            R.string.n_newWhatsApp_title, PackageUtils.getLaunchIntent(context, "com.whatsapp"), 587, false);
                } else {
                    rootPending = false;
                }

                // Submitting message
                Intent i = new Intent(context, TTSQueue.class);

                // The blacklist check in the next branch sees the original text, before any
                // replacements are applied.
                if (message == null) {
                    logDebug(TAG, "MESSAGE is NULL! Aborting... FFS that shouldn't happen!");
                } else if (!BlacklistActivity.isMessageAllowed(context, sender, message, extras)) {
                    // Blocked, don't do anything.
                } else {
                    // The user's text replacements, then the text replacement menu's options.
                    message = TextReplacement.applyReplacements(message, context);
                    if (settings.removeEmojis) {
                        message = TextReplacement.stripEmojis(message);
                    }
                    if (settings.replaceUrls) {
                        message = TextReplacement.replaceUrls(message);
                    }

                    // Checked after the replacements, so a message reduced to nothing by emoji
                    // removal is dropped. A message equal to the auto-reply text, ignoring case
                    // and outer spaces, is not read either.
                    if (message.trim().isEmpty()) {
                        logDebug(TAG, "Empty message, discarding");
                    } else if (message.toLowerCase().trim().equals(settings.autoReply.text.trim().toLowerCase())) {
                        logDebug(TAG, "Message equals Autoreply text, discarding");
                    } else {
                        logDebug(TAG, "Sender: " + sender + " Message: " + message);
                        // Recorded only for messages that are actually queued. The Bundle
                        // constructor uses them for the auto-reply.
                        lastSender = sender;
                        lastSenderAlias = messageHm.get("sender_alias");
                        TtsManager.BundleBuilder builder = new TtsManager.BundleBuilder(sender, message, type);

                        builder.setAskMode(settings.askMode);
                        builder.setLastVol(lastVol);
                        builder.setGuessLang(settings.languageConfig.detectLanguage);
                        builder.setDefaultLang(settings.languageConfig.locale);
                        builder.setRecheck(settings.recheckLanguage);
                        builder.setRootAvailable(rootPending);

                        i.putExtras(builder.build());

                        logDebug(TAG, "STARTING TTSQUEUE");
                        // WhatsApp is killed and then 500 ms pass before the service starts.
                        if (rootPending) {
                            ReadOutMessage.killWhatsApp();
                            SystemClock.sleep(500);
                        }
                        context.startService(i);
                        retValue = true;
                    }
                }
            } else {
                // Oops we got a duplicate
                logDebug(TAG, "Oops we got a duplicate");
            }

        }
        return retValue;
    }

    /**
     * Reads the texts of a RemoteViews by reflection, and only before KitKat (it returns null on
     * KitKat and later). It finds the mActions field, reads each action's value and type fields,
     * and collects the non-empty values of type 9 or 10 actions under ids 0, 1, 2 and so on, in
     * action order. Those ids are the positions that settings.senderView, settings.messageView and
     * calibration refer to. If sendPendingIntent is set and root is available, it sends the
     * PendingIntent and sets rootPending, even when reading fails.
     */
    public HashMap<Integer, String> extractNotificationTexts(boolean sendPendingIntent, PendingIntent pendingIntent, RemoteViews parsedRemoteView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            logDebug(TAG, "WARNING! extractNotifications() was called for API >= 19!");
            return null;
        }

        try {
            RemoteViews remoteView = parsedRemoteView;
            Class<? extends RemoteViews> remoteViewsClass = remoteView.getClass();
            // Create a new map for all messages and reset ID counter
            HashMap<Integer, String> CollectorArray = new HashMap<Integer, String>();
            int textID = 0;

            Field[] fields = remoteViewsClass.getDeclaredFields();
            logDebug(TAG, "Number of fields: " + fields.length);
            // When the runtime class declares no fields, the superclass is searched instead.
            if (fields.length == 0) {
                Class superClass = remoteViewsClass.getSuperclass();
                fields = superClass.getDeclaredFields();
            }

            for (int outerCount = 0; outerCount < fields.length; ++outerCount) {
                logDebug(TAG, "OuterField #" + outerCount + ": " + fields[outerCount].getName());
                if (fields[outerCount].getName().equals("mActions")) {
                    Object actionsObj = null;

                    fields[outerCount].setAccessible(true);
                    actionsObj = fields[outerCount].get(remoteView);
                    ArrayList actions;

                    if (actionsObj instanceof ArrayList) {
                        logDebug(TAG, "Regular ArrayList");
                        actions = (ArrayList) actionsObj;
                    } else if (actionsObj instanceof CopyOnWriteArrayList) {
                        logDebug(TAG, "Found CopyOnWriteArrayList");
                        // A CopyOnWriteArrayList is copied into an ArrayList so that both list
                        // kinds go through the same loop.
                        actions = new ArrayList((CopyOnWriteArrayList) actionsObj);
                    } else {
                        logDebug(TAG, "Neither ArrayList nor CopyOnWriteArrayList! Exiting.");
                        return null;
                    }

                    for (Object action : actions) {
                        Field[] actionFields = action.getClass().getDeclaredFields();
                        logDebug(TAG, "---- Accessing new object ----");
                        // Fields are looked up by name on whatever action class is present. An
                        // action that lacks either field is skipped.
                        Integer type = null;
                        Object value = null;
                        for (Field innerField : actionFields) {
                            innerField.setAccessible(true);
                            logDebug(TAG, "InnerField " + innerField.getName() + ": " + innerField.get(action));
                            if (innerField.getName().equals("value")) {
                                value = innerField.get(action);
                            } else if (innerField.getName().equals("type")) {
                                type = innerField.getInt(action);
                            }
                        }
                        if ((type != null) && (value != null)) {
                            if ((type == 9) || (type == 10)) {
                                if (!value.toString().equals("")) {
                                    logDebug(TAG, "Found one! ID: " + textID);
                                    CollectorArray.put(textID, value.toString());
                                    textID++;
                                }
                            }
                        }
                    }
                    // Exceptions while checking for root or sending the intent are logged and
                    // ignored, so the collected texts are still returned.
                    try {
                        if (sendPendingIntent && ShellExec.isRootAvailable()) {
                            rootPending = true;
                            pendingIntent.send();
                        }


                    } catch (Exception e) {
                        logDebug(TAG, "Exception with Roottools. Haha, we don't care anyway.");
                        e.printStackTrace();
                    }
                    return CollectorArray;
                }
            }
        } catch (Exception e) {
            logDebug(TAG, "Exception. DAMN. Hopefully the Stacktrace knows what went wrong.");
            logDebug(TAG, PhoneUtils.stackTraceToString(e));
            e.printStackTrace();
        }
        // Reached when reflection threw or no mActions field was found. The PendingIntent is still
        // sent if that was requested.
        logDebug(TAG, "So that's where the NPE came from...");
        try {
            if (sendPendingIntent && ShellExec.isRootAvailable()) {
                rootPending = true;
                pendingIntent.send();
            }
        } catch (Exception e) {
            logDebug(TAG, "Exception with Roottools. Haha, we don't care anyway.");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns the collected view texts into a sender/message map, returning null for a null
     * collection or fewer than two entries. Because it reads settings, settings must be set first.
     * For calibration it instead looks for the two known test strings and returns their ids as
     * text, or null if either string is missing.
     */
    private HashMap<String, String> buildMessageMap(HashMap<Integer, String> processedExtract, boolean isCalibration, TtsManager.MessageType type) {

        logDebug(TAG, "Processing Complex Notification");
        HashMap<String, String> messages = null;
        if (processedExtract != null) {
            logDebug(TAG, "Ha, collection is not null!");
            messages = new HashMap<String, String>();
            if (processedExtract.size() >= 2) {
                int senderView = settings.senderView;
                int messageView = settings.messageView;

                // Configured positions beyond the collection fall back to the first entry as
                // sender and the last as message. Example: with 3 entries and messageView 5, the
                // sender is 0 and the message is 2.
                if (senderView > (processedExtract.size() - 1) ||
                        messageView > (processedExtract.size() - 1)) {
                    senderView = 0;
                    messageView = processedExtract.size() - 1;
                }

                // Threema and Telegram use fixed positions: 2 entries give 0 and 1, more than 3
                // give 0 and 3, and exactly 3 keep the message position chosen above with sender
                // 0.
                if (type.equals(TtsManager.MessageType.THREEMA)) {
                    if (processedExtract.size() == 2) {
                        senderView = 0;
                        messageView = 1;
                    } else if (processedExtract.size() > 3) {
                        senderView = 0;
                        messageView = 3;
                    } else {
                        senderView = 0;
                    }
                }

                if (type.equals(TtsManager.MessageType.TELEGRAM)) {
                    if (processedExtract.size() == 2) {
                        senderView = 0;
                        messageView = 1;
                    } else if (processedExtract.size() > 3) {
                        senderView = 0;
                        messageView = 3;
                    } else {
                        senderView = 0;
                    }
                }
                if (!isCalibration) {

                    int senderID = senderView;
                    int messageID = messageView;

                    // exchangeSenderName swaps the two positions.
                    if (settings.exchangeSenderName) {
                        logDebug(TAG, "We are exchanging Sender / Name. And it has even more than one entry!");
                        senderID = messageView;
                        messageID = senderView;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (!(type.equals(TtsManager.MessageType.THREEMA))
                                && !(type.equals(TtsManager.MessageType.TELEGRAM))) {

                            // From Jelly Bean on, other messengers with more than 3 entries take
                            // the highest id as the message, overriding the configured or swapped
                            // position. Ids run from 0 without gaps, so with 5 entries that is 4.
                            if (processedExtract.size() > 3) {
                                // Use the highest ID as message
                                int highestId = -1;
                                for (int id : processedExtract.keySet()) {
                                    if (id > highestId) {
                                        highestId = id;
                                    }
                                }
                                messageID = highestId;
                            }
                        }
                    }
                    String extractedSender = processedExtract.get(senderID);
                    String extractedMessage = processedExtract.get(messageID);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // When the sender view shows only "WhatsApp", the message view holds
                        // "Sender: text", which is split at the first colon. Example: "Anna: hi"
                        // gives sender "Anna" and message "hi".
                        if (extractedSender.trim().equalsIgnoreCase("WhatsApp")) {
                            String[] parseCrudeNotification = (extractedMessage + ":").split(":");
                            if (parseCrudeNotification.length > 1) {
                                extractedSender = parseCrudeNotification[0];
                                extractedMessage = extractedMessage.substring(extractedSender.length() + 2);
                            }
                        }
                    }


                    logDebug(TAG, "More than one entry!");
                    messages.put("sender", extractedSender);

                    logDebug(TAG, "Sender: " + extractedSender + "(" + senderID + ")");
                    messages.put("message", extractedMessage);
                    logDebug(TAG, "Message: " + extractedMessage + "(" + messageID + ")");
                    messages.put("enum", type.name());
                } else {
                    logDebug(TAG, "This is a calibration.");
                    // Both calibration strings must be present, otherwise calibration fails.
                    if (!(processedExtract.containsValue("Line 1")) || !(processedExtract.containsValue("This is a test message for calibration"))) {
                        logDebug(TAG, "Calibration FAILED!");
                        return null;
                    } else {
                        for (Map.Entry<Integer, String> pair : processedExtract.entrySet()) {

                            if (pair.getValue().equals("This is a test message for calibration")) {
                                messages.put("sender", "" + pair.getKey());
                            }
                            if (pair.getValue().equals("Line 1")) {
                                messages.put("message", "" + pair.getKey());
                            }
                        }
                        logDebug(TAG, "Calibrated.");
                        return messages;
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return messages;
    }

    /**
     * Has no body. processNotification calls it first, with the raw notification data.
     */
    private void onNotificationReceived(String packageName, String tickerText, PendingIntent pendingIntent,
                                        RemoteViews remoteView, Bundle extras, boolean ongoing, boolean clearable) {


    }

    /**
     * Classifies the extracted view texts: NULLPOINTER when no usable map could be built, VALID
     * when isNewMessage finds a new hash, and DUPLICATE otherwise. A VALID result has already
     * stored the hash for that message.
     */
    private ValidationResult validateNotification(HashMap<Integer, String> processedExtract, TtsManager.MessageType type) {

        logDebug(TAG, "Validating Whatsapp");

        // The map built here is thrown away, and callers rebuild it from the same collection when
        // the result is VALID.
        HashMap<String, String> processedExtractHM = buildMessageMap(processedExtract, false, type);
        if ((processedExtract == null) || (processedExtractHM == null)) {
            logDebug(TAG, "Nope, message or values are null");
            return ValidationResult.NULLPOINTER;
        } else if (isNewMessage(processedExtractHM.get("message"), processedExtractHM.get("sender"), type)) {
            return ValidationResult.VALID;
        } else {
            return ValidationResult.DUPLICATE;
        }
    }

    /**
     * Compares the hash of the message followed by the sender with the hash stored for the type,
     * and stores the new hash when they differ. Only the last message of each type is kept, so in
     * the sequence A, B, A the third counts as new. Types other than the five listed below count
     * as new and store nothing.
     */
    private boolean isNewMessage(String message, String sender, TtsManager.MessageType type) {
        boolean retValue = true;
        // A null message or sender is joined as the text "null" rather than causing a failure.
        final String messageHash = PhoneUtils.md5(message + sender);
        final PrefStore ps = new PrefStore(context, 4);

        int prefId;
        switch (type) {
            case WHATSAPP:
                prefId = 78;
                break;
            case GVOICE:
                prefId = 107;
                break;
            case FACEBOOK_CHROME:
                prefId = 99;
                break;
            case THREEMA:
                prefId = 98;
                break;
            case TELEGRAM:
                prefId = 102;
                break;
            default:
                return true;
        }

        if (!(ps.getString(prefId).equals(messageHash))) {
            ps.setValue(prefId, messageHash);
            logDebug(TAG, "Not a duplicate.");
        } else {
            logDebug(TAG, "This is a duplicate.");
            retValue = false;
        }
        return retValue;
    }

    /**
     * Result of validateNotification: no usable map, a repeat, or a new message.
     */
    enum ValidationResult {
        NULLPOINTER, DUPLICATE, VALID
    }
}
