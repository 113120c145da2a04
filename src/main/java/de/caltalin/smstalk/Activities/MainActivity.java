/*
 * Runs the app's home screen: it applies the chosen interface language, wires the main buttons to
 * the other screens, and on any run after the first checks services, package signatures, updates,
 * notification access and permissions. The config test saves the music volume, sends a sample
 * message to the TTSQueue service and disables the test button until testReceiver gets a
 * broadcast, which enables the button again and restores the volume. Background work is done by
 * two AsyncTasks whose results become toasts on the UI thread. An event logger is opened in
 * onCreate and onResume and closed and flushed in onPause.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.Services.BtCompatService;
import de.caltalin.smstalk.Services.TTSQueue;
import de.caltalin.smstalk.libs.ActivationChecker;
import de.caltalin.smstalk.libs.AppRater;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.PermissionUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends AppCompatActivity {
	private SmsTalkSettings settings;
	private EventLogger eventLogger;
	/**
	 * True while a test is running; the test button's listener ignores clicks until testReceiver
	 * sets it back through setTestButtonState(true).
	 */
	private Boolean testDisabled = false;
	@SuppressWarnings("unused")
	private int requestCode = -1;
	private boolean permissionsChecked = false;
	/**
	 * Stores each activation result in slot 71 of PrefStore 0, writing only when the value differs
	 * from the stored one; a result of 121 is never stored.
	 */
	private ActivationChecker.ActivationListener settingListener = new ActivationChecker.ActivationListener() {
		@Override
		public void onActivationResult(int result) {
			if (result != 121) {
				PrefStore store = new PrefStore(MainActivity.this, 0);
				Integer last = store.getInteger(71);
				// Compares an Integer with an int, so the stored value is unboxed; this comparison
				// only works if slot 71 already holds a value.
				if (last != result) {
					store.setValue(71, result);
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		this.eventLogger.open();
	}

	@Override
	public void onPause() {
		this.eventLogger.close();
		this.eventLogger.flush();
		// Each pause tells the platform backup service that data may have changed, so settings
		// edited on this screen can be backed up.
		BackupManager backupManager = new BackupManager(this);
		backupManager.dataChanged();
		super.onPause();
	}

	@SuppressLint("SetTextI18n")
	private void initText() {
	}

	/**
	 * The snackbar stays until dismissed; an action button labelled appchecker_clickHerev2 is
	 * added only when a listener is given.
	 */
	private void showSnackbar(int text, View.OnClickListener onClickListener) {
		Snackbar bar = Snackbar.make(findViewById(R.id.coordinator_main), text, Snackbar.LENGTH_INDEFINITE);
		if (onClickListener != null) {
			bar.setAction(R.string.appchecker_clickHerev2, onClickListener);
		}
		TextView tv = (TextView)bar.getView().findViewById(R.id.snackbar_text);
		// Allows up to ten lines so longer warnings are not cut to the snackbar's default height.
		tv.setMaxLines(10);
		bar.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.settings = new SmsTalkSettings(this);
		// The language is set before setContentView so the layout is inflated with the chosen
		// locale's strings.
		UiUtils.setLanguage(this.getBaseContext(), settings.guiLanguage);
		setContentView(R.layout.main);
		this.eventLogger = new EventLogger(this, SmsTalkSettings.getAppId());
		this.eventLogger.open();
		initText();
		// Closes the screen before any event is tagged or any check is run when isLicensed() is
		// true on a non-debuggable build.
		if (SmsTalkSettings.isLicensed() && !PackageUtils.isDebuggable(this)) {
			finish();
			return;
		}

		this.eventLogger.tagEvent("START: Main App");

		// On the first run only the tutorial is started; the checks below wait for a later launch,
		// and the tutorial's result reaches onActivityResult, which wires the buttons without an
		// ActivationChecker.
		if (this.settings.firstRun) {
			Intent intent = new Intent(MainActivity.this, Tutorial.class);
			startActivityForResult(intent, 0);
		} else {
			if (settings.useBluetooth) {
				// BtCompatService is started only on API level 17 and higher, and only when
				// Bluetooth use is enabled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					Intent intent = new Intent(MainActivity.this, BtCompatService.class);
					startService(intent);
				}
			}
			if (this.settings.showNotificationIcon) {
				UiUtils.ensureStatusService(this, false);
			}
			UiUtils.showUsageAccessWarning(this, settings);
			new PackageCheckTask().execute();
			// The update check runs only when checkUpdates is set and Wi-Fi is connected.
			if (this.settings.checkUpdates && PhoneUtils.isWifiConnected(this)) {
				new UpdateCheckTask().execute();
			}
			// The ActivationChecker is passed only here, so the activation check runs once per
			// onCreate and not on configuration changes or returns from child screens.
			setupButtons(new ActivationChecker(this, settingListener));
			AppRater.countLaunch(this);
			AppRater.showIfDue(this, eventLogger, settings);
			checkNotificationListener();
			if (!PermissionUtils.hasAllRequiredPermissions(this)) {
				UiUtils.showPermissionPrompt(this, false);
			}
		}
	}

	private void checkNotificationListener() {
		// Runs only when some feature is enabled and the device is at API level 18 or higher, the
		// first level with notification listeners.
		if (settings.features.hasAnyFeature() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			String enabledListeners = null;
			try {
				enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
			} catch (Exception e) {}
			// If the secure setting cannot be read or is null, no warning is shown; the match is
			// case-insensitive, so both strings are lowercased first.
			if (enabledListeners != null) {
				if (!enabledListeners.toLowerCase().contains("de.caltalin.smstalk/de.caltalin.smstalk.Services.NotificationListener".toLowerCase())) {
					showSnackbar(R.string.appchecker_notiListenerNotActive_lay, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast toast = Toast.makeText(MainActivity.this,
									R.string.appchecker_toast_Check, Toast.LENGTH_LONG);
							toast.show();
							startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 0);
						}
					});
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A new layout is inflated, so every button listener must be set again; null skips a
		// second activation check.
		this.setContentView(R.layout.main);
		setupButtons(null);
		super.onConfigurationChanged(newConfig);
		UiUtils.setLanguage(this.getBaseContext(), settings.guiLanguage);
		initText();
	}

	@Override
	public void onDestroy() {
		SmsTalkSettings.logDebug("SMS Talk Activity", "Unregistered receiver test onDestroy");
		try {
			IntentUtils.unregisterReceiver(MainActivity.this, testReceiver);
		} catch (IllegalArgumentException ex) {
			SmsTalkSettings.logDebug("SMS Talk Activity", "Could not unregister receiver test");
		}
		super.onDestroy();
	}

	private void runConfigTest() {
		if (!PermissionUtils.hasAllRequiredPermissions(this)) {
			SmsTalkSettings.logDebug("SMS Talk Activity", "Not all permissions are granted. Aborting...");
			UiUtils.showPermissionPrompt(this, true);
		} else {
			setTestButtonState(false);
			this.eventLogger.tagEvent("START: Conf Test");
			SmsTalkSettings.logDebug("SMS Talk Activity", "Lets test the config");
			// The notification volume is read now and passed to the speech request as its last
			// volume.
			Integer returnVol = AudioUtils.getStreamVolume(AudioManager.STREAM_NOTIFICATION, this);
			String testString;
			String senderName;
			PrefStore store = new PrefStore(this, 4);
			// The music volume is saved in slot 24 of PrefStore 4 before speaking, and
			// testReceiver restores it from that slot when restoreMusicVolume is set.
			store.setValue(24, AudioUtils.getStreamVolume(AudioManager.STREAM_MUSIC, this));
			// The locale prefix picks the sample text and sender; both "id" and "in" select the
			// same pair, and any other locale falls back to the English pair.
			if (settings.languageConfig.locale.startsWith("de")) {
				testString = " Es funktioniert!";
				senderName = "Herr Müller";
			} else if (settings.languageConfig.locale.startsWith("ko")) {
				testString = " 그것은 노력하고 있습니다!";
				senderName = "Kim";
			} else if (settings.languageConfig.locale.startsWith("id") || settings.languageConfig.locale.startsWith("in")) {
				testString = " Hal ini bekerja!";
				senderName = "Sukarno";
			} else if (settings.languageConfig.locale.startsWith("es")) {
				testString = "Se está trabajando!";
				senderName = "Alejandro";
			} else if (settings.languageConfig.locale.startsWith("it")) {
				testString = " Stà funzionando!";
				senderName = "Francesco";
			} else if (settings.languageConfig.locale.startsWith("fr")) {
				testString = " Il fonctionne!";
				senderName = "Guillaume";
			} else {
				testString = " It is working!";
				senderName = "Joe";
			}

			Intent tts = new Intent(this, TTSQueue.class);
			TtsManager.BundleBuilder builder = new TtsManager.BundleBuilder(senderName, testString, TtsManager.MessageType.TEST);
			builder.setAskMode(settings.askMode);
			builder.setLastVol(returnVol);
			builder.setGuessLang(settings.languageConfig.detectLanguage);
			builder.setDefaultLang(settings.languageConfig.locale);
			builder.setRecheck(settings.recheckLanguage);
			builder.setPhoneNumber("ISTESTMODE");
			Bundle extras = builder.build();
			tts.putExtras(extras);
			// The receiver waits for either a KILL_IT or a QUEUEPROC broadcast, and whichever
			// comes first ends the test.
			IntentFilter i = new IntentFilter();
			i.addAction("de.caltalin.smstalk.KILL_IT");
			i.addAction("de.caltalin.smstalk.QUEUEPROC");
			SmsTalkSettings.logDebug("SMS Talk Activity", "Registered receiver test");
			// Registered before startService so a broadcast sent soon after the service starts is
			// not missed.
			IntentUtils.registerReceiver(this, i, testReceiver);

			SmsTalkSettings.logDebug("SMS Talk Activity", "Starting service");
			startService(tts);
		}
	}

	/**
	 * Fires once per test: it re-enables the button, restores the saved music volume when
	 * restoreMusicVolume is set, and unregisters itself.
	 */
	private final BroadcastReceiver testReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SmsTalkSettings.logDebug("SMS Talk Activity", "Received broadcast");
			setTestButtonState(true);
			if (settings.restoreMusicVolume) {
				PrefStore store = new PrefStore(MainActivity.this, 4);
				final Integer vol = store.getInteger(24);
				AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, vol, false, MainActivity.this);
			}
			SmsTalkSettings.logDebug("SMS Talk Activity", "Unregistered receiver test onReceive");
			try {
				IntentUtils.unregisterReceiver(MainActivity.this, this);
			} catch (IllegalArgumentException ex) {
				SmsTalkSettings.logDebug("SMS Talk Activity", "Could not unregister receiver test");
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SmsTalkSettings.logDebug("SMS Talk Activity", "Got result: " + resultCode);
		// Settings are reread so the notification icon check and the buttons use the values
		// current after the child screen closes.
		this.settings = new SmsTalkSettings(this);

		if (settings.showNotificationIcon) {
			UiUtils.ensureStatusService(this, true);
		}
		setupButtons(null);
	}

	private void setActionBarStyle() {
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		// Called at the end of each setupButtons, so the title and background are also restored
		// after a configuration change.
		actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.main_background, null));
		actionBar.setTitle(getString(R.string.app_name_long)+" "+SmsTalkSettings.versionPrefix);
	}

	/**
	 * Attaches click listeners to the six main buttons and restyles the action bar; each call
	 * replaces the earlier listeners, and checker may be null to skip the activation check.
	 */
	private void setupButtons(ActivationChecker checker) {
		SmsTalkSettings.logDebug("SMS Talk Activity", "Loading Button Help");
		LinearLayout help = (LinearLayout) findViewById(R.id.Main_Help);
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, HelpOverview.class);
				MainActivity.this.startActivity(intent);
			}
		});
		SmsTalkSettings.logDebug("SMS Talk Activity", "Loading Button More");
		LinearLayout more = (LinearLayout) findViewById(R.id.Main_more);
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, PrefScreen.class);
				SmsTalkSettings.logDebug("SMS Talk Activity", "Start moreprefs");
				MainActivity.this.startActivityForResult(intent, 0);
			}
		});
		SmsTalkSettings.logDebug("SMS Talk Activity", "Loading Button Textrep");
		if (checker != null) {
			checker.check(this.settings.packageName);
		}
		LinearLayout textrep = (LinearLayout) findViewById(R.id.Main_textrep);
		textrep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						TextReplacement.class);
				MainActivity.this.startActivity(intent);
			}
		});
		SmsTalkSettings.logDebug("SMS Talk Activity", "Loading Button Voice Control");
		LinearLayout vc = (LinearLayout) findViewById(R.id.Main_VoiceC);
		vc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, VCBridge.class);
				MainActivity.this.startActivity(intent);
			}
		});
		SmsTalkSettings.logDebug("SMS Talk Activity", "Loading Button Test");
		LinearLayout test = (LinearLayout) findViewById(R.id.Main_Test);
		test.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks while a test is still running do nothing.
				if (!MainActivity.this.testDisabled) {
					MainActivity.this.runConfigTest();
				}
			}
		});
		SmsTalkSettings.logDebug("SMS Talk Activity", "Loading Button Compat");
		LinearLayout save = (LinearLayout) findViewById(R.id.Main_Save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, BlacklistActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});
		SmsTalkSettings.logDebug("SMS Talk Activity", "Setting Header");
		setActionBarStyle();
	}

	private void setTestButtonState(Boolean enable) {
		// Also swaps the background and icon so the disabled state is visible: grey headphones
		// while a test runs, normal ones when enabled.
		this.testDisabled = !enable;
		SmsTalkSettings.logDebug("SMS Talk Activity", "Button Test: " + enable.toString());
		LinearLayout button = (LinearLayout) findViewById(R.id.Main_Test);
		if (enable) {
			button.setBackgroundResource(R.drawable.main_back_transp);
			ImageView tv = (ImageView) findViewById(R.id.mainButtonTest);
			tv.setImageResource(R.drawable.ic_menu_headphones);
		} else {
			button.setBackgroundResource(R.drawable.main_back_transp_disabled);
			ImageView tv = (ImageView) findViewById(R.id.mainButtonTest);
			tv.setImageResource(R.drawable.ic_menu_headphones_grey);
		}
	}

	private class UpdateCheckTask extends AsyncTask<Void, Void, Void> {
		private boolean updateAvailable = false;

		@Override
		protected Void doInBackground(Void... params) {
			// Network access runs on the worker thread; the flag is read in onPostExecute on the
			// UI thread.
			this.updateAvailable = isNewerVersionAvailable();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showUpdateToast();
			super.onPostExecute(result);
		}

		protected void showUpdateToast() {
			if (this.updateAvailable) {
				Toast toast = Toast.makeText(MainActivity.this,
						R.string.t_newupdate, Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		private boolean isNewerVersionAvailable() {
			boolean returnValue = false;
			try {
				URL u = new URL("http://updates.example/currentversion");
				BufferedReader reader = new BufferedReader(new InputStreamReader(u.openStream()));
				// Only the first line is used, and only when it has one to three characters, for
				// example "118" parses to 118 and counts as newer because it is above 117, while
				// "1180" is ignored and returns false.
				String version = reader.readLine();
				if (version == null) {
					reader.close();
					return false;
				} else if (version.length() > 0 && version.length() < 4) {
					try {
						int parsedVers = Integer.parseInt(version);
						returnValue = parsedVers > 117;
					} catch (NumberFormatException e) {
						returnValue = false;
					}
				}
				reader.close();
			} catch (MalformedURLException e) {} catch (IOException e) {
				e.printStackTrace();
			}
			return returnValue;
		}
	}

	private class PackageCheckTask extends AsyncTask<Void, Void, Void> {
		private boolean onlineVcMissing = false;
		private boolean offlineVcMissing = false;
		private boolean languageMissing = false;

		@Override
		protected Void doInBackground(Void... params) {
			// All three signature checks run off the UI thread; each flag means the named
			// package's signature does not match this app's package.
			this.onlineVcMissing = isPackageMissing("de.caltalin.smstalkvc_online");
			this.offlineVcMissing = isPackageMissing("de.caltalin.smstalkvc_offline");
			this.languageMissing = isPackageMissing("de.caltalin.smstalklanguage");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			warnMissing();
			super.onPostExecute(result);
		}

		protected void warnMissing() {
			if (this.onlineVcMissing) {
				showMissingToast("Online VC");
			}
			if (this.offlineVcMissing) {
				showMissingToast("Offline VC");
			}
			if (this.languageMissing) {
				showMissingToast("Language Detection");
			}

		}

		private void showMissingToast(String pkg) {
			// The %PKG% placeholder in e_nosigmatch is replaced with the short label, so one toast
			// appears for each mismatching package.
			Toast toast = Toast.makeText(MainActivity.this,
					MainActivity.this.getString(R.string.e_nosigmatch).replace("%PKG%", pkg), 
					Toast.LENGTH_LONG);
			toast.show();
		}

		private boolean isPackageMissing(String pkg) {
			return !PackageUtils.hasMatchingSignatures(MainActivity.this, MainActivity.this.settings.packageName, pkg);
		}
	}
}
