/*
 * Turns a mail broadcast into a start of K9IService. It gives up unless e-mail readout is on, the
 * intent carries a data URI and ActiveChecker reports active after check(). It then finds the mail
 * app whose package-prefixed action matches, and reads sender and subject from extras named after
 * that same package. The mail URI, the current notification volume and the language and ask
 * settings are passed along with them.
 */
package de.caltalin.smstalk.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.AudioUtils;

/**
 * Hands a new K-9 or Kaiten mail to K9IService when e-mail readout is on and the app is active.
 */
public class MailReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ActiveChecker checker = new ActiveChecker(context);
		SmsTalkSettings settings = checker.getSettings();
		// The cheap tests run before check(); the data URI is needed later as the "uri" extra.
		if (!settings.features.email || intent.getData() == null) {
			return;
		}
		checker.check();
		if (!checker.isActive()) {
			return;
		}
		// K9 is kept when no action matches.
		K9IService.MailApp mailApp = K9IService.MailApp.K9;
		for (K9IService.MailApp app : K9IService.MailApp.values()) {
			// The loop does not stop at a match, so the last matching app wins; each app's action
			// carries its own package prefix.
			if (intent.getAction().equals(app.packageName + ".intent.action.EMAIL_RECEIVED")) {
				mailApp = app;
			}
		}
		// For an app whose package is P, the extras read are P.intent.extra.FROM and
		// P.intent.extra.SUBJECT.
		String extra = mailApp.packageName + ".intent.extra.";
		Intent mail = new Intent(context, K9IService.class);
		mail.putExtra("from", intent.getStringExtra(extra + "FROM"));
		mail.putExtra("subj", intent.getStringExtra(extra + "SUBJECT"));
		mail.putExtra("uri", intent.getData().toString());
		mail.putExtra("emailtype", mailApp.name());
		// The notification volume at arrival is recorded before anything is spoken.
		mail.putExtra("lastvol", AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION, context));
		mail.putExtra("ask_mode", settings.askMode);
		mail.putExtra("detectlang", settings.languageConfig.detectLanguage);
		mail.putExtra("defaultLang", settings.languageConfig.locale);
		mail.putExtra("recheck", settings.recheckLanguage);
		context.startService(mail);
	}
}
