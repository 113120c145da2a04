/*
 * Shows a full-screen stop button, over the lock screen, while a message is being spoken. The
 * sender's photo is looked up from the contact's number, then from the sender address, then from
 * image files found under external storage. A tap or the back key stops the current message, a
 * long press stops all of them, and the hint text shows how many messages are waiting. A receiver
 * registered in onCreate and removed in onDestroy closes the screen on KILL_IT and refreshes the
 * count on UPDATE_QUEUECOUNT.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.phone.ContactUtils;
import de.caltalin.smstalk.libs.phone.IntentUtils;

import java.io.File;
import java.util.ArrayList;

public class StopIt extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SmsTalkSettings.logDebug("SMS Talk StopIt", "Creating...");
		Window window = getWindow();
		// The same bits are given as value and mask, so exactly these five flags are turned on and
		// no other window flags are changed.
		window.setFlags(
				LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| LayoutParams.FLAG_TURN_SCREEN_ON
						| LayoutParams.FLAG_KEEP_SCREEN_ON
						| LayoutParams.FLAG_DISMISS_KEYGUARD
						| LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| LayoutParams.FLAG_TURN_SCREEN_ON
						| LayoutParams.FLAG_KEEP_SCREEN_ON
						| LayoutParams.FLAG_DISMISS_KEYGUARD
						| LayoutParams.FLAG_FULLSCREEN);
		// Registered before the layout is set, so a KILL_IT sent while the screen is still being
		// built is received.
		IntentFilter i = new IntentFilter();
		i.addAction("de.caltalin.smstalk.KILL_IT");
		i.addAction("de.caltalin.smstalk.UPDATE_QUEUECOUNT");
		SmsTalkSettings.logDebug("SMS Talk StopIt", "Registering Receiver");
		IntentUtils.registerReceiver(StopIt.this, i, this.stopReceiver);
		setContentView(R.layout.stopit);
		ImageView iv = (ImageView) findViewById(R.id.stop);
		iv.setOnClickListener(this.touchListener);
		iv.setOnLongClickListener(this.longPressListener);
		SmsTalkSettings.logDebug("SMS Talk StopIt", "Getting extras");
		final Bundle extras = getIntent().getExtras();

		// Volume keys then adjust the stream being spoken on, which is music unless the extras
		// name another one.
		int stream = extras.getInt("what_stream", AudioManager.STREAM_MUSIC);
		setVolumeControlStream(stream);
		// The number of waiting messages; 0 leaves the hint text as it is in the layout.
		int high = extras.getInt("high", 0);

		String phoneNumber = extras.getString("phonenumber");
		String messageSenderName = extras.getString("messageSenderName");
		TtsManager.MessageType type = TtsManager.parseType(extras.getString("typeenum"));
		
		Bitmap myPicture = null;
		
		// The number-based lookup is used only for SMS messages; a type that does not parse gives
		// null and skips it.
		if (type != null && type.equals(TtsManager.MessageType.SMS)) {	
			myPicture = ContactUtils.getContactPhotoByNumber(this, phoneNumber);
		}
		
		if (myPicture == null) {
			myPicture = ContactUtils.getContactPhotoByAddress(this, messageSenderName);
		}
		// The file scan is the last step, used only when both contact lookups return null.
		if (myPicture == null) {
			myPicture = this.loadContactPhoto(messageSenderName);
		}
		if (myPicture != null) {
			iv.setImageBitmap(myPicture);
		}
		showHint(high);
	}

	private View.OnClickListener touchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SmsTalkSettings.logDebug("SMS Talk StopIt", "Received Touch, stopping...");
			StopIt.this.stopAndFinish(false);
		}
	};

	private View.OnLongClickListener longPressListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			SmsTalkSettings.logDebug("SMS Talk StopIt", "Received Long Touch, stopping...");
			StopIt.this.stopAndFinish(true);
			return true;
		}
	};

	/**
	 * Returns the first image whose file name ends with one of the contact's normalized numbers
	 * plus ".jpg"; null when the contact has no numbers, the folder cannot be listed, or nothing
	 * matches.
	 */
	private Bitmap loadContactPhoto(String contactName) {
		ArrayList<String> phoneNumbers = ContactUtils.getPhoneNumbersByName(this, contactName);
		if (phoneNumbers == null) {
			return null;
		}

		String picPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String waProfilePictures = "/WhatsApp/Profile Pictures/";
		File folder = new File(picPath + waProfilePictures);
		ArrayList<File> listFiles = findProfilePictures(folder);

		if (listFiles != null) {
			for (int i = 0; i < phoneNumbers.size(); i++) {
				for (int j = 0; j < listFiles.size(); j++) {
					String number = ContactUtils.normalizeNumber(phoneNumbers.get(i), true);
					// Normalized numbers of four characters or fewer are skipped, so a short
					// number cannot match the end of many unrelated file names.
					if (number.length() > 4 && listFiles.get(j).getName().endsWith(number+".jpg")) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						return BitmapFactory.decodeFile(listFiles.get(j).getAbsolutePath(), options);
					}
				}
			}
			return null;
		}
		return null;
	}

	private ArrayList<File> findProfilePictures(File folder) { 
		ArrayList<File> returnValue = new ArrayList<File>();
		// listFiles returns null when the folder does not exist or cannot be read; the caller
		// treats that null as having no pictures.
		File[] listFiles = folder.listFiles();

		if (listFiles == null) {
			return null;
		}

		for (File file : listFiles) {
			if (file.isDirectory()) {
				// A subfolder that cannot be listed adds nothing
				ArrayList<File> subFolderFiles = findProfilePictures(file);
				if (subFolderFiles != null) {
					returnValue.addAll(subFolderFiles);
				}
			} else {
				// The search goes recursively into every subfolder, but only files ending in
				// ".jpg" are collected.
				if (file.getName().endsWith(".jpg")) {

					returnValue.add(file);

				}
			}
		}

		return returnValue;
	}

	private void showHint(int high) {
		TextView tvhint = (TextView) findViewById(R.id.tv_stophinttop);
		// Exactly one waiting message uses the singular text; for more, the count comes first, for
		// example 3 gives "3 " followed by ed_stophint_cancelMore.
		if (high == 1) {
			tvhint.setText(R.string.ed_stophint_cancelOne);
		} else if (high > 1) {
			tvhint.setText(high + " " + this.getString(R.string.ed_stophint_cancelMore));
		}
	}

	private void stopAndFinish(boolean stopAll) {
		// stopAll is false for a tap and the back key and true for a long press.
		TtsManager.killSpeech(this, stopAll);
		finish();
	}

	private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than KILL_IT is treated as a count update, which matches the two
			// actions in the filter.
			if (intent.getAction().equals("de.caltalin.smstalk.KILL_IT")) {
				SmsTalkSettings.logDebug("SMS Talk StopIt", "Received Intent, stopping service");
				finish();
			} else {
				int high = intent.getIntExtra("high", 0);
				showHint(high);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// The back key stops the current message, like a tap, and does not just close the screen.
		stopAndFinish(false);
	}

	@Override
	public void onDestroy() {
		SmsTalkSettings.logDebug("SMS Talk StopIt", "Unregistering receiver");
		try {
			IntentUtils.unregisterReceiver(this, stopReceiver);
		} catch (IllegalArgumentException e) {
			// Not registered
		}
		super.onDestroy();
	}
}
