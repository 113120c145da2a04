/*
 * Robolectric tests that drive the main screen, the tutorial and the screens reachable from them,
 * then check the activities, services, dialogs and stored settings they produce. Most tests first
 * call Phone.setUp, which grants every permission spec, registers an empty contacts provider,
 * makes the default locale available to the TTS shadow and writes fixed preference values. Tests
 * that skip it see a fresh install. Phone keeps static state (service controllers, noted TTS
 * engines, the engineAnswers switch), so tearDown must reset it after each test, or the next test
 * would reuse another test's services and spoken text.
 */
package de.caltalin.smstalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import de.caltalin.smstalk.Activities.AboutActivity;
import de.caltalin.smstalk.Activities.AppUsageAccessScreen;
import de.caltalin.smstalk.Activities.BlacklistActivity;
import de.caltalin.smstalk.Activities.Compatibility;
import de.caltalin.smstalk.Activities.Help;
import de.caltalin.smstalk.Activities.HelpOverview;
import de.caltalin.smstalk.Activities.InstalledAppsLister;
import de.caltalin.smstalk.Activities.MainActivity;
import de.caltalin.smstalk.Activities.PrefScreen;
import de.caltalin.smstalk.Activities.SamsungCrashed;
import de.caltalin.smstalk.Activities.TextReplacement;
import de.caltalin.smstalk.Activities.Tutorial;
import de.caltalin.smstalk.Activities.VCBridge;
import de.caltalin.smstalk.Services.StatusService;
import de.caltalin.smstalk.libs.ActivationChecker;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.PermissionUtils;

import static de.caltalin.smstalk.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@After
	public void tearDown() {
		Phone.reset();
	}

	/**
	 * Pops the next activity that the given activity started and returns its class name. If
	 * nothing was started, getComponent is called on null and the test fails, so each call
	 * consumes exactly one pending start.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunStartsTheTutorial() {
		// Phone.setUp is not called here, so the app sees a first run and MainActivity hands off
		// to the tutorial during setup().
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Tutorial.class.getName(), started(main));
	}

	@Test
	public void tutorialStoresTheChoicesAndEndsTheFirstRun() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		ViewPager pager = tutorial.findViewById(R.id.pager);
		// The checkboxes sit on later pages, so each page is selected and the main looper idled
		// before its views are looked up.
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		tutorial.findViewById(R.id.checkBox_hs).performClick();
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		tutorial.findViewById(R.id.checkBox_usebt).performClick();
		pager.setCurrentItem(5);
		ShadowLooper.idleMainLooper();
		tutorial.findViewById(R.id.tutorial_finish_button).performClick();

		SmsTalkSettings settings = new SmsTalkSettings(app());
		assertFalse(settings.firstRun);
		assertTrue(settings.useBluetooth);
		// After the two checkbox clicks, six flags are expected, with only positions 1 and 3 true;
		// the string fixes both the count and the positions.
		assertEquals("[false, true, false, true, false, false]", Arrays.toString(settings.flags.toArray()));
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void permissionPageAsksForTheMissingPermissions() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		ViewPager pager = tutorial.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		tutorial.findViewById(R.id.tutorial_permission_button).performClick();
		// The shadow keeps the array that the tutorial passed when it requested permissions; the
		// test only requires that SMS receipt is among them.
		String[] asked = shadowOf(tutorial).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains("android.permission.RECEIVE_SMS"));

		// Every permission is granted before the callback, and the result array holds zeros, which
		// is PERMISSION_GRANTED, so the button must switch to its second label.
		Phone.setUp();
		tutorial.onRequestPermissionsResult(1, asked, new int[asked.length]);
		assertEquals(app().getString(R.string.tutorial_perm_grantpermbutton2),
				((Button) tutorial.findViewById(R.id.tutorial_permission_button)).getText().toString());

		// Denying this permission changes nothing while its package is absent. Once the package is
		// installed, the same denial makes the optional set incomplete, so the check depends on
		// which apps are installed.
		shadowOf(app()).denyPermissions("com.fsck.k9.permission.READ_MESSAGES");
		assertTrue(PermissionUtils.hasAllOptionalPermissions(app()));
		Phone.install("com.fsck.k9");
		assertFalse(PermissionUtils.hasAllOptionalPermissions(app()));
	}

	@Test
	public void buttonsOpenTheirScreens() {
		Phone.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The two arrays are parallel: the button at index i must start the screen at index i.
		// started() consumes each start, so every iteration sees only its own.
		int[] buttons = { R.id.Main_Help, R.id.Main_more, R.id.Main_textrep, R.id.Main_VoiceC, R.id.Main_Save };
		Class<?>[] screens = { HelpOverview.class, PrefScreen.class, TextReplacement.class, VCBridge.class,
				BlacklistActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), started(main));
		}
	}

	@Test
	public void backFromMoreStartsNoStatusServiceWhileTheIconIsOff() {
		Phone.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.Main_more).performClick();
		// Returning RESULT_OK from the preferences screen hands its result back to MainActivity.
		// The loop then drains every pending service start and fails only if StatusService is
		// among them, so it also passes when no service was started.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			assertNotEquals(StatusService.class.getName(), service.getComponent().getClassName());
		}
	}

	@Test
	public void testButtonSpeaksTheTestPhraseAndComesBack() {
		Phone.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The click switches the icon to the grey headphones. Phone.run then starts the requested
		// services, answers the TTS engine's init and idles the loopers until no new service
		// starts. After that, the phrase must have been spoken, double space included, and the
		// normal icon must be back.
		main.findViewById(R.id.Main_Test).performClick();
		ImageView icon = main.findViewById(R.id.mainButtonTest);
		assertEquals(R.drawable.ic_menu_headphones_grey, shadowOf(icon.getDrawable()).getCreatedFromResId());
		Phone.run();
		assertEquals(Arrays.asList("Message from Joe:  It is working!"), Phone.spoken());
		assertEquals(R.drawable.ic_menu_headphones, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void ratingDialogComesOnTheTwentyFifthLaunchAfterTwoWeeks() {
		Phone.setUp();
		// A launch count of 24 plus this launch makes 25, and the first launch is placed 15 days
		// back (15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms), past two weeks, so setup() must show
		// the rating dialog.
		app().getSharedPreferences("apprater", 0).edit().putLong("launch_count", 24)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void licenceCheckNeverReportsPaid() {
		Phone.setUp();
		// Key 71 is preset to RESULT_PAID before launch, yet premiumBuild must still read false
		// after setup.
		new PrefStore(app(), 0).setValue(71, ActivationChecker.RESULT_PAID);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(new SmsTalkSettings(app()).premiumBuild);

		final int[] result = new int[1];
		// The callback stores into a one-element array because a lambda may only capture
		// effectively final locals. The assertions read it right after check returns, so the
		// callback must already have run by then.
		ActivationChecker checker = new ActivationChecker(app(), r -> result[0] = r);
		checker.check("not.installed");
		assertEquals(ActivationChecker.RESULT_NOT_INSTALLED, result[0]);
		// The app's own package is installed, so it gets past the not-installed case and must
		// yield RESULT_UNPAID.
		checker.check(app().getPackageName());
		assertEquals(ActivationChecker.RESULT_UNPAID, result[0]);
	}

	@Test
	public void missingNotificationAccessIsShownForAnEnabledMessenger() {
		// Key 60 is switched on besides the usual setup, and the listener list names only another
		// app. Once the looper has run, the main screen's snackbar must report the missing
		// notification access.
		Phone.setUp(60);
		android.provider.Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
				"com.example.other/com.example.other.Listener");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		TextView bar = main.findViewById(R.id.snackbar_text);
		assertEquals(app().getString(R.string.appchecker_notiListenerNotActive_lay), bar.getText().toString());
	}

	@Test
	public void helpEntriesLeadToHelpCompatibilityAndAbout() {
		Phone.setUp();
		HelpOverview overview = Robolectric.buildActivity(HelpOverview.class).setup().get();
		Class<?>[] screens = { Help.class, Compatibility.class, AboutActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Entries are taken by position, so the overview's order must match the screens array.
			// Each started intent is then used to build its target screen, which checks that the
			// screen sets up with exactly that intent.
			Preference entry = overview.getPreferenceScreen().getPreference(i);
			entry.performClick(overview.getPreferenceScreen());
			Intent intent = shadowOf(overview).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup();
		}
	}

	@Test
	public void compatibilityRowsFollowWhatIsInstalled() {
		Phone.setUp();
		// Only this one extra package is installed, which gives its row the resolve summary. The
		// car-home row, whose package is absent, stays clickable and opens a store page.
		Phone.install("com.jb.gosms");
		Compatibility compatibility = Robolectric.buildActivity(Compatibility.class).setup().get();
		Preference carHome = compatibility.findPreference("clink_carhome");
		assertEquals(app().getString(R.string.cmp_clicki), carHome.getSummary().toString());
		carHome.performClick(compatibility.getPreferenceScreen());
		assertEquals("market://details?id=com.google.android.carhome",
				shadowOf(compatibility).getNextStartedActivity().getDataString());

		assertEquals(app().getString(R.string.cmp_cresolve), compatibility.findPreference("clink_gosms").getSummary().toString());
		// This row must be disabled while its package is absent, unlike the car-home row above.
		assertFalse(compatibility.findPreference("clink_poweramp").isEnabled());

		compatibility.findPreference("clink_suggest").performClick(compatibility.getPreferenceScreen());
		// The suggestion row wraps the mail intent in EXTRA_INTENT, so the action is read from
		// that extra and not from the started intent itself.
		Intent mail = shadowOf(compatibility).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
	}

	@Test
	public void infoScreensLeadToStoreAndSettings() {
		Phone.setUp();
		SamsungCrashed crashed = Robolectric.buildActivity(SamsungCrashed.class).setup().get();
		crashed.findViewById(R.id.sc_button).performClick();
		assertEquals("market://details?id=com.google.android.tts", shadowOf(crashed).getNextStartedActivity().getDataString());

		AppUsageAccessScreen usage = Robolectric.buildActivity(AppUsageAccessScreen.class).setup().get();
		// The don't-show button must persist showUsageWarning as false, read back through a new
		// SmsTalkSettings.
		usage.findViewById(R.id.appusagedontshow).performClick();
		assertFalse(new SmsTalkSettings(app()).showUsageWarning);
	}

	@Test
	public void voiceControlOffersThePluginOrAsksForTheTargetApp() {
		Phone.setUp();
		VCBridge bridge = Robolectric.buildActivity(VCBridge.class).setup().get();
		// The dialog is cast to the support-library AlertDialog because that is the type VCBridge
		// shows here. With no plug-in installed, its positive button leads to the plug-in's store
		// page.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=de.caltalin.smstalkvc_online", shadowOf(bridge).getNextStartedActivity().getDataString());

		final Bundle[] request = new Bundle[1];
		// installPlugin gives the package its RECEIVE permission and binds the action to a
		// Messenger over this handler, so each message the app sends lands in request[0] on the
		// main looper.
		Phone.installPlugin("de.caltalin.smstalkvc_online", "de.caltalin.smstalkvc_online.BINDSERVICE",
				new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				request[0] = msg.getData();
			}
		});
		Phone.install("com.example.assistant");
		bridge = Robolectric.buildActivity(VCBridge.class).setup().get();
		// With the plug-in and a second app installed, VCBridge asks for the target through
		// InstalledAppsLister. The faked result carries packagename and appname, the extras the
		// test supplies for that screen.
		Intent lister = shadowOf(bridge).getNextStartedActivityForResult().intent;
		assertEquals(InstalledAppsLister.class.getName(), lister.getComponent().getClassName());
		shadowOf(bridge).receiveResult(lister, Activity.RESULT_OK,
				new Intent().putExtra("packagename", "com.example.assistant").putExtra("appname", "Assistant"));
		SmsTalkSettings.VoiceConfig voice = new SmsTalkSettings(app()).voiceConfig;
		assertTrue(voice.enabled);
		assertEquals("com.example.assistant", voice.target);
		// The one-second idle lets the bind and the message be delivered. The reply the plug-in
		// receives must equal the one in the stored voice config, and the bridge must stay open.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(voice.bundle.getString("vc_reply1"), request[0].getString("vc_reply1"));
		assertFalse(bridge.isFinishing());
	}

	@Test
	public void appListLeftWhileLoadingLeavesNoDialog() {
		// The executor override swallows every AsyncTask, so the app list never finishes loading
		// and its dialog stays up. Destroying the activity must dismiss that dialog.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<InstalledAppsLister> lister = Robolectric.buildActivity(InstalledAppsLister.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		lister.destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
