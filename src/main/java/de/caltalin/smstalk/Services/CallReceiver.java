package de.caltalin.smstalk.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import de.caltalin.smstalk.libs.ActiveChecker;

/**
 * Has ReadOutCallerId say who is calling while the phone rings, and stop once the call is answered
 * or over, when "read_callerid" is on and the app is active.
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ActiveChecker checker = new ActiveChecker(context);
		if (!checker.getSettings().readCallerId) {
			return;
		}
		Intent callerId = new Intent(context, ReadOutCallerId.class);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
			checker.check();
			if (!checker.isActive()) {
				return;
			}
			callerId.putExtra("number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		} else {
			callerId.putExtra("stopme", true);
		}
		context.startService(callerId);
	}
}
