/*
 * Sends an automatic reply, either as an SMS to a phone number or through the reply action of
 * another app's notification. Each instance is built for one of the two cases and opens its
 * EventLogger in the constructor. Use it in the order shouldReply, sendReply, release: sendReply
 * throws until shouldReply has run, and release closes the logger. For notifications, the
 * constructor searches the notification's actions for one whose title contains the contact name or
 * a reply word and that has RemoteInputs; NotificationReply later fills that input with the reply
 * text and fires the action's PendingIntent.
 */
package de.caltalin.smstalk.libs;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import analytics.tracking.events.EventLogger;
import de.caltalin.smstalk.libs.phone.ContactUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplySender {

    /**
     * shouldReply sets this flag, and sendReply refuses to run while it is false, so the settings
     * and limit checks cannot be skipped.
     */
    private boolean checked = false;
    /**
     * Only the SMS constructor sets recipient and only the notification constructor sets
     * replyContainer; isSms tells sendReply which of the two to use.
     */
    private Recipient recipient = null;
    private final boolean isSms;
    private ReplyContainer replyContainer = null;
    private EventLogger tracker;

    private final Context context;
    private final SmsTalkSettings settings;

    /**
     * Constructor for non-SMS reply
     *
     * @param notification
     *          Current notification (will be replied to)
     * @param settings
     *          The current settings
     * @param name
     *          Name of the contact
     * @param altName
     *          Alternative name w/description
     * @param context
     *          Context
     */
    public ReplySender(final StatusBarNotification notification, final SmsTalkSettings settings, final String name,
                       final String altName, final Context context) {
        this.context = context;

        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Creating IM Reply container");

        this.settings = settings;
        this.isSms = false;

        this.initTracker();

        // The action lookup happens here, so a notification without a usable reply action still
        // builds a sender, whose sendReply then returns false.
        this.replyContainer = new ReplyContainer(notification, name, altName, context);
    }

    /**
     * Constructor for SMS reply
     * @param address
     *          Address of the contact
     * @param settings
     *          The current settings
     * @param context
     *          Context
     */
    public ReplySender(final String address, final SmsTalkSettings settings, final Context context) {
        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Creating SMS Reply container");

        this.context = context;

        this.settings = settings;
        this.isSms = true;

        this.initTracker();

        // The second argument is the auto-reply text, not a contact name, so Recipient.name holds
        // the message that sendSms later passes to PhoneUtils.sendSms.
        this.recipient = new Recipient(address, settings.autoReply.text);
    }

    /**
     * Both constructors call this, so every instance holds an open logger until release is called.
     */
    private void initTracker() {
        this.tracker = new EventLogger(this.context, SmsTalkSettings.getAppId());
        this.tracker.open();
    }

    public void release() {
        this.tracker.close();
    }

    /**
     * Decides from the auto-reply settings whether this message gets a reply, and marks the sender
     * as checked even when it returns false.
     */
    public boolean shouldReply() {
        this.checked = true;
        int replymode = this.settings.autoReply.mode;

        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Mode: " + replymode);
        SmsTalkSettings.logDebug("SMS Talk ReplySender", "isSmsReply: " + this.isSms);

        // Mode 3 replies to both kinds, mode 2 only to SMS and mode 1 only to notification
        // replies; any other value sends nothing.
        if (replymode == 3
                || (this.isSms && replymode == 2)
                || (!this.isSms && replymode == 1)) {

            SmsTalkSettings.logDebug("SMS Talk ReplySender", "User wants us to reply");

            /* IM's have no onlyContacts since we do not have the contact-number */
            if (this.settings.autoReply.onlyContacts && this.isSms) {
                if (!ContactUtils.isContact(this.recipient.address, this.context)) {
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Not a contact");
                    return false;
                }
            }

            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Autoreply on");

            // checkLimit runs, and so counts this reply, only when limitReplies is on. Because it
            // runs last, a reply already rejected by the contact check is not counted.
            if (this.settings.autoReply.limitReplies && !this.checkLimit(this.context)) {
                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Limit is reached");
                return false;
            }

            return true;
        }

        SmsTalkSettings.logDebug("SMS Talk ReplySender", "We don't want to send a reply.");

        return false;
    }

    /**
     * Allows at most five replies per five-minute window (1000*60*5 = 300,000 ms) that opens with
     * the first reply; the window start is stored under 28 and the count under 29. Example:
     * replies at 0, 1, 2, 3 and 4 minutes raise the count from 1 to 5. A sixth at 4.5 minutes
     * finds 5 and is refused without changing the stored values. One at 6 minutes falls outside
     * the window and starts a new one with count 1.
     */
    private boolean checkLimit(Context context) {
        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Checking if Limit is reached");
        PrefStore prefStore = new PrefStore(context, 5);
        long currentTime = System.currentTimeMillis();
        long prefTime = prefStore.getLong(28);
        SmsTalkSettings.logDebug("SMS Talk ReplySender", (currentTime - prefTime) + " <- TIME");

        if (currentTime - prefTime < 1000*60*5) {
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Within 5 minutes"); //first SMS within the last 5 minutes
            Integer howmany = prefStore.getInteger(29);
            if (howmany >= 5) { // 5 replies were already sent within the last 5 minutes
                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Limit reached");
                this.tracker.tagEvent("EVENT: Autoreply Limit reached");
                return false;
            }
            else {
                Integer newHowmany = howmany + 1;
                prefStore.setValue(29, newHowmany);
                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Set howMany to " + newHowmany);
            }
        }
        else { //Received SMS is first within the last 5 minutes
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "First SMS within 5 minutes");
            prefStore.setValue(28, currentTime); //save current time
            prefStore.setValue(29, 1); //save howmany, 1 because of the first reply
        }
        return true;
    }

    /**
     * Must follow shouldReply; it does not repeat the checks, it only dispatches to the SMS or
     * notification path the constructor chose.
     */
    public boolean sendReply() {
        if (!this.checked) {
            throw new IllegalStateException("No check was run yet for sending reply");
        }

        if (this.isSms) {
            return this.sendSms();
        } else {
            return this.sendNotificationReply();
        }
    }

    /**
     * send SMS reply
     * @return
     *          Returns if SMS was sent or not
     */
    private boolean sendSms() {
        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Let's send an SMS!");

        // A reply goes out only when the reply text is non-blank and PhoneUtils accepts the
        // address as a valid number; otherwise false is returned and no event is tagged.
        if (this.recipient != null && this.recipient.isKnownContact()) {
            PhoneUtils.sendSms(this.recipient.address, this.recipient.name);
            this.tracker.tagEvent("EVENT: Autoreply sent");

            return true;
        }

        return false;
    }

    /**
     * send non SMS reply (via RemoteInput)
     * @return
     *          returns true if message was sent
     */
    private boolean sendNotificationReply() {
        // The platform RemoteInput used by sendNative does not exist up to KitKat, so this path
        // returns false on those versions, even for Wear actions.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return false;
        }

        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Let's send a non-SMS reply!");

        if (this.replyContainer == null || !this.replyContainer.hasReply()) {
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Container or extract is null");
            return false;
        }

        SmsTalkSettings.logDebug("SMS Talk ReplySender", "We have a valid container:");
        // The event is tagged before sending, so it is recorded even when the PendingIntent send
        // later fails.
        this.tracker.tagEvent("EVENT: NON-SMS Autoreply sent");

        return this.replyContainer.reply.send(this.context, this.settings.autoReply.text);
    }

    /**
     * Fallback used when the notification carries no native actions. It reads the actions of the
     * notification's WearableExtender, applies the same matching as findReplyAction, and returns a
     * Wear-backed NotificationReply or null.
     */
    private static NotificationReply findWearReplyAction(final StatusBarNotification notification, List<String> toSearchFor) {
        List<NotificationCompat.Action> wearActions = new NotificationCompat.WearableExtender(notification.getNotification()).getActions();

        if(wearActions != null) {
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Wow, that worked! Continuing...");

            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Found " + wearActions.size() + " actions.");

            //Loop through all wear-specific actions
            for(NotificationCompat.Action action : wearActions) {
                if(action != null) {
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Found action: " + action.title.toString());
                }

                if(action == null || action.getRemoteInputs() == null) {
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Remote action was null :/");
                    continue;
                }

                //Loop through all important keywords
                for (String keyword : toSearchFor) {
                    // Case-insensitive substring match of the trimmed keyword in the action title.
                    // Actions are checked in order and each tries every keyword, so the first
                    // action that matches any keyword wins; a title "Reply" matches even when the
                    // contact name comes first in the list.
                    if (action.title.toString().toLowerCase().contains(keyword.toLowerCase().trim())) {
                        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Found keyword " + String.valueOf(keyword));

                        if(action.getRemoteInputs() == null) {
                            //action seems to have no remote Inputs ffs
                            SmsTalkSettings.logDebug("SMS Talk ReplySender", "No remote Inputs ffs");
                            continue;
                        }

                        SmsTalkSettings.logDebug("SMS Talk ReplySender", "We found everything we needed");

                        Icon icon = null;

                        // Notification.getSmallIcon exists only from Marshmallow on; older
                        // versions pass a null icon to NotificationReply.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            icon = notification.getNotification().getSmallIcon();
                        }

                        return new NotificationReply(action, notification.getPackageName(), icon);
                    } else {
                        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Keyword " + keyword + " was not found!");
                    }
                }
            }
        } else {
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Nope, still null :/");
        }

        return null;
    }

    /**
     * Find the reply action and RemoteInput from a notification object
     *
     * @param notification
     *          Object of notification
     * @param toSearchFor
     *          Important keywords
     * @return
     */
    public static NotificationReply findReplyAction(final StatusBarNotification notification,
                                                    final List<String> toSearchFor, final Context context) {
        // A null notification or keyword list gives null, the same result as finding no matching
        // action.
        if (notification == null || toSearchFor == null) {
            return null;
        }

        // Only a null actions array falls back to the Wear extender; an empty array loops zero
        // times and returns null without trying Wear.
        Notification.Action[] actions = notification.getNotification().actions;
        if(actions == null) {
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Actions are null, trying Wear...");
            return findWearReplyAction(notification, toSearchFor);
        }

        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Native method worked, no need for Wear...");

        SmsTalkSettings.logDebug("SMS Talk ReplySender", "Found " + actions.length + " actions.");

        for (Notification.Action action : actions) {
            if(action != null) {
                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Found action: " + action.title.toString());
            }

            // Actions without RemoteInputs cannot carry typed text, so they are skipped before any
            // keyword is compared.
            if(action == null || action.getRemoteInputs() == null) {
                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Remote action was null :/");
                continue;
            }

            for (String keyword : toSearchFor) {
                // Same matching rule as the Wear variant: the first action whose lowercased title
                // contains any trimmed, lowercased keyword is returned.
                if (action.title.toString().toLowerCase().contains(keyword.toLowerCase().trim())) {
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Found keyword " + String.valueOf(keyword));

                    if(action.getRemoteInputs() == null) {
                        //action seems to have no remote Inputs ffs
                        SmsTalkSettings.logDebug("SMS Talk ReplySender", "No remote Inputs ffs");
                        continue;
                    }

                    Icon icon = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        icon = notification.getNotification().getSmallIcon();
                    }

                    return new NotificationReply(action, notification.getPackageName(), icon);
                } else {
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Keyword " + keyword + " was not found!");
                }
            }
        }

        return null;
    }

    /**
     * Holds the SMS target; the SMS constructor fills name with the auto-reply text.
     */
    private static class Recipient {
        public final String address;
        public final String name;

        public Recipient(String address, String name) {
            this.address = address;
            this.name = name;
        }

        /**
         * True only when the stored text is non-blank and the address passes
         * PhoneUtils.isNumberValid; otherwise sendSms sends nothing.
         */
        public boolean isKnownContact() {
            return ((this.name != null && ! this.name.trim().isEmpty())
                    && PhoneUtils.isNumberValid(this.address));
        }

    }

    /**
     * The reply action is looked up at construction, so the notification's actions are read once,
     * when the ReplySender is created, not when sendReply runs.
     */
    private static class ReplyContainer {
        private final String name;
        private NotificationReply reply = null;

        public ReplyContainer(final StatusBarNotification notification, final String name,
                              final String altName, final Context context) {
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Creating container, name: " + name + ", altName: " + altName);

            this.name = name;

            // Keyword order is the contact name, altName, altName without its counter suffix, then
            // reply words in English, German, French and Italian.
            List<String> importantKeywords = new ArrayList<String>();
            importantKeywords.add(this.name);

            if(altName != null) {
                importantKeywords.add(altName);
                // Removes a bracketed count suffix, so "Team chat (2 new messages)" becomes "Team
                // chat" and can match an action titled with the bare name.
                importantKeywords.add(altName.replaceAll("\\s+\\(\\d+\\s+(?:[A-z]+)\\s+(?:[A-z]+)\\)", ""));
            }

            //Always add those words
            importantKeywords.add("Reply");
            importantKeywords.add("Antworten");
            importantKeywords.add("répondre");
            importantKeywords.add("rispondere");

            this.reply = findReplyAction(notification, importantKeywords, context);
            if(this.reply == null) {
                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Great, extract is null -.-");
            }
        }

        public boolean hasReply() {
            return (this.reply != null);
        }
    }

    /**
     * Model for Actions
     */
    public static class NotificationReply {
        private final boolean isWear;
        public final NotificationCompat.Action wearAction;
        public final Notification.Action action;
        public final Object icon;
        public final String packageName;

        public NotificationReply(final NotificationCompat.Action wearAction,
                                 final String packageName, Object icon) {
            this.isWear = true;
            this.wearAction = wearAction;
            this.action = null;
            this.packageName = packageName;
            this.icon = icon;
        }

        public NotificationReply(final Notification.Action action,
                                 final String packageName, Object icon) {
            this.isWear = false;
            this.wearAction = null;
            this.packageName = packageName;
            this.action = action;
            this.icon = icon;
        }

        public boolean send(final Context context, String text) {
            return this.isWear ? this.sendWear(context, text) : this.sendNative(context, text);
        }

        /**
         * Prepares the intent to send for sending it to the non-sms-app
         *
         * @param context
         *      Context
         * @param text
         *      Text to send
         * @return
         *      Result of success
         */
        private boolean sendWear(final Context context, final String text) {
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Sending the reply-intent now; Cycling through inputs. Using WEAR version");

            // Puts the text under the first RemoteInput's result key, attaches the results to a
            // fresh Intent and fires the action's PendingIntent with it. Only the first input is
            // used, because the loop returns on its first pass; an action with zero inputs yields
            // false.
            android.support.v4.app.RemoteInput[] inputs = this.wearAction.getRemoteInputs();

            for (int i = 0; i < inputs.length; i++) {
                android.support.v4.app.RemoteInput remoteIn = inputs[i];

                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Got a RemoteInput: " + remoteIn.getLabel().toString());
                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Resultkey: " + remoteIn.getResultKey());

                // A new Intent and Bundle per input keep the result limited to this input's key;
                // addResultsToIntent places the bundle where the target app reads RemoteInput
                // results.
                Intent replyIntent = new Intent();
                Bundle replyBundle = new Bundle();
                replyBundle.putCharSequence(remoteIn.getResultKey(), text);
                android.support.v4.app.RemoteInput.addResultsToIntent(this.wearAction.getRemoteInputs(), replyIntent, replyBundle);

                // Any exception from send is logged and reported as false, and then no
                // confirmation notification is shown.
                try {
                    this.wearAction.actionIntent.send(context, 0, replyIntent);
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Intent sent.");
                } catch (Exception e) {
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Well that didn't work out...");
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", PhoneUtils.stackTraceToString(e));
                    e.printStackTrace();
                    return false;
                }

                // The confirmation notification is shown only after send returned without an
                // exception.
                UiUtils.showAppNotification(context, this.packageName, this.icon);
                return true; //loop is useless for now, return after first try
            }
            return false;
        }

        /**
         * Prepares the intent to send for sending it to the non-sms-app
         *
         * @param context
         *      Context
         * @param text
         *      Text to send
         * @return
         *      Result of success
         */
        private boolean sendNative(final Context context, final String text) {
            SmsTalkSettings.logDebug("SMS Talk ReplySender", "Sending the reply-intent now; Cycling through inputs. Using NATIVE version");

            // Same steps as sendWear, using the platform RemoteInput and Notification.Action
            // types; the KitKat guard in sendNotificationReply keeps this code off versions
            // without them.
            RemoteInput[] inputs = this.action.getRemoteInputs();

            for (int i = 0; i < inputs.length; i++) {
                RemoteInput remoteIn = inputs[i];

                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Got a RemoteInput: " + remoteIn.getLabel().toString());
                SmsTalkSettings.logDebug("SMS Talk ReplySender", "Resultkey: " + remoteIn.getResultKey());

                Intent replyIntent = new Intent();
                Bundle replyBundle = new Bundle();
                replyBundle.putCharSequence(remoteIn.getResultKey(), text);
                RemoteInput.addResultsToIntent(action.getRemoteInputs(), replyIntent, replyBundle);

                try {
                    this.action.actionIntent.send(context, 0, replyIntent);
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Intent sent.");
                } catch (Exception e) {
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", "Well that didn't work out...");
                    SmsTalkSettings.logDebug("SMS Talk ReplySender", PhoneUtils.stackTraceToString(e));
                    e.printStackTrace();
                    return false;
                }

                UiUtils.showAppNotification(context, this.packageName, this.icon);
                return true; //loop is useless for now, return after first try
            }
            return false;
        }
    }
}
