/*
 * Branches once in onCreate. With no plug-in package, a dialog is shown whose dismissal ends the
 * activity. With voice control already configured, recognition starts at once. Otherwise an app
 * picker is opened for a result, and onActivityResult stores the pick before starting recognition.
 * Any result from VcCommunication ends the activity, and onDestroy releases its service when one
 * was made.
 */
package de.caltalin.smstalk.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.VcCommunication;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;

/**
 * Voice control: asks for the app that voice commands go to, if none is stored yet, then opens the
 * voice plug-in's recognition with the voice settings. Without a plug-in it offers its store page.
 */
public class VCBridge extends AppCompatActivity {

	/**
	 * Package names of the two voice plug-ins; ONLINE is also the one offered in the store dialog.
	 */
	private static final String ONLINE = "de.caltalin.smstalkvc_online";
	private static final String OFFLINE = "de.caltalin.smstalkvc_offline";

	private SmsTalkSettings settings;
	private VcCommunication voiceControl;

	/**
	 * Every result ends the activity; only a failed communication first shows a toast.
	 */
	private final VcCommunication.ResultListener resultListener = new VcCommunication.ResultListener() {
		@Override
		public void onResult(VcCommunication.VcResult result) {
			if (result == VcCommunication.VcResult.CommunicationFailed) {
				Toast.makeText(VCBridge.this, R.string.pd_noStatus, Toast.LENGTH_LONG).show();
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new SmsTalkSettings(this);
		// Either installed plug-in is enough to skip the dialog.
		if (!PackageUtils.isPackageInstalled(this, ONLINE) && !PackageUtils.isPackageInstalled(this, OFFLINE)) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.t_needinstallvc)
					.setPositiveButton(R.string.b_okay, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							IntentUtils.openPlayStore(VCBridge.this, ONLINE);
						}
					})
					.setNegativeButton(R.string.b_cancel, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					})
					.show();
		} else if (settings.voiceConfig.enabled) {
			startVoiceControl();
		} else {
			// Request code 0 is not checked when the result comes back.
			startActivityForResult(new Intent(this, InstalledAppsLister.class), 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A pick counts only when hasPickedApp accepts the result code and data; a result without
		// data ends the activity.
		if (data != null && InstalledAppsLister.hasPickedApp(data, resultCode)) {
			SmsTalkSettings.storeSmsTarget(true, data.getStringExtra("packagename"),
					String.valueOf(data.getCharSequenceExtra("appname")), this);
			// Settings are read again so voiceConfig holds the target that was just stored before
			// startVoiceControl reads its bundle.
			settings = new SmsTalkSettings(this);
			startVoiceControl();
		} else {
			finish();
		}
	}

	private void startVoiceControl() {
		voiceControl = new VcCommunication(this, resultListener);
		// The online plug-in is chosen whenever it is installed, even when the offline one is
		// installed too.
		voiceControl.startRecActivity(PackageUtils.isPackageInstalled(this, ONLINE), settings.voiceConfig.bundle);
	}

	@Override
	protected void onDestroy() {
		// Still null when the activity ended without starting recognition, as on the dialog path
		// or after a cancelled pick.
		if (voiceControl != null) {
			voiceControl.releaseService();
		}
		super.onDestroy();
	}
}
