/*
 * Joins an SMS from the broadcast's parts, names its sender from the contacts and queues it on
 * TTSQueue as a bundle built by TtsManager.BundleBuilder. It then lets ReplySender decide on an
 * automatic reply. The checks go from cheapest to dearest: feature flag and default SMS app, then
 * the parts, then ActiveChecker.check. An inactive app therefore neither queues nor replies.
 */
package de.caltalin.smstalk.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.ReplySender;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.ContactUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;

/**
 * Queues an incoming SMS for reading when SMS readout is on and the app is active, then answers
 * it in the SMS auto-reply modes. The messaging apps whose notifications are read (Google's and
 * Verizon's) are left to the notification listener.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ActiveChecker checker = new ActiveChecker(context);
		SmsTalkSettings settings = checker.getSettings();
		String smsApp = PackageUtils.getDefaultSmsPackage(context);
		if (!settings.features.sms || "com.google.android.apps.messaging".equals(smsApp)
				|| "com.verizon.messaging.vzmsgs".equals(smsApp)) {
			return;
		}
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// A broadcast without parts yields nothing to read.
		if (parts == null || parts.length == 0) {
			return;
		}
		checker.check();
		if (!checker.isActive()) {
			return;
		}
		// All parts of one message come from one sender, so the first part's address stands for
		// all of them.
		String address = parts[0].getOriginatingAddress();
		StringBuilder body = new StringBuilder();
		// A long SMS arrives as several parts; parts "Hello " and "world" give the body "Hello
		// world".
		for (SmsMessage part : parts) {
			body.append(part.getMessageBody());
		}
		TtsManager.BundleBuilder builder = new TtsManager.BundleBuilder(
				ContactUtils.getContactNameOrNumber(address, context), body.toString(), TtsManager.MessageType.SMS);
		builder.setAskMode(settings.askMode);
		builder.setLastVol(AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION, context));
		builder.setGuessLang(settings.languageConfig.detectLanguage);
		builder.setDefaultLang(settings.languageConfig.locale);
		builder.setRecheck(settings.recheckLanguage);
		builder.setPhoneNumber(address);
		context.startService(new Intent(context, TTSQueue.class).putExtras(builder.build()));

		// The reply is decided after the message is queued, and release runs whether or not a
		// reply was sent.
		ReplySender reply = new ReplySender(address, settings, context);
		if (reply.shouldReply()) {
			reply.sendReply();
		}
		reply.release();
	}
}
