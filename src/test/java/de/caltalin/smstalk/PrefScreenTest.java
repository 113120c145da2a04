/*
 * Robolectric tests for PrefScreen, which opens the preference screen named by a Destination
 * passed in the "screen" extra. Most tests go through open, click a preference or call its change
 * listener directly, then check toasts, dialogs, started activities, broadcasts and values read
 * back through a new SmsTalkSettings. tearDown resets Phone's static state so service controllers
 * and TTS engines do not carry over.
 */
package de.caltalin.smstalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.caltalin.smstalk.Activities.AppChecker;
import de.caltalin.smstalk.Activities.PrefScreen;
import de.caltalin.smstalk.Services.StatusService;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import static de.caltalin.smstalk.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefScreenTest {

	@After
	public void tearDown() {
		Phone.reset();
	}

	/**
	 * Runs Phone.setUp on every call. Opening a second screen in the same test therefore rewrites
	 * only the keys setUp writes and keeps anything else stored earlier, such as key 91 in
	 * checkTelegram.
	 */
	private static PrefScreen open(PrefScreen.Destination screen) {
		Phone.setUp();
		Intent intent = new Intent(app(), PrefScreen.class).putExtra("screen", screen.name());
		return Robolectric.buildActivity(PrefScreen.class, intent).setup().get();
	}

	/**
	 * Clicks as the preference screen would, then idles the main looper so that dialogs, toasts
	 * and activity starts posted by the handler are in place before the test checks them.
	 */
	private static void click(PrefScreen screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void everyScreenOpensWithItsPreferences() {
		for (PrefScreen.Destination screen : PrefScreen.Destination.values()) {
			// Only names starting with SCREEN_ are opened; other Destination values are skipped.
			// Each opened screen needs at least one preference, and the name serves as the failure
			// message.
			if (screen.name().startsWith("SCREEN_")) {
				assertTrue(screen.name(), open(screen).getPreferenceScreen().getPreferenceCount() > 0);
			}
		}
	}

	@Test
	public void menuLinksOpenTheOtherScreensAndTheContactMail() {
		PrefScreen menu = open(PrefScreen.Destination.SCREEN_MENU);
		// Each pair holds a link key and the Destination name that must appear in the screen extra
		// of the PrefScreen it starts.
		String[][] links = { { "link_tts", "SCREEN_TTS" }, { "link_audio", "SCREEN_AUDIO" },
				{ "link_interact", "SCREEN_INTERACT" }, { "link_smsemail", "SCREEN_SMSEMAILGUI" },
				{ "link_language", "SCREEN_LANGUAGE" }, { "link_debug", "SCREEN_DEBUG" } };
		for (String[] link : links) {
			click(menu, link[0]);
			assertEquals(link[1], shadowOf(menu).getNextStartedActivity().getStringExtra("screen"));
		}
		click(menu, "link_contactme");
		// The contact link wraps the mail intent in EXTRA_INTENT; its body must be non-empty.
		Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
	}

	@Test
	public void templateWithoutPlaceholderIsRefusedAndReset() {
		PrefScreen tts = open(PrefScreen.Destination.SCREEN_TTS);
		Preference template = tts.findPreference("text_to_speak");
		// Key 15 is preset before the change. A value without %s is refused with a toast, after
		// which the template reads back as "Message from %s: %b" rather than the preset. A value
		// containing %s is accepted.
		new PrefStore(app(), 0).setValue(15, "Hi %s");
		assertFalse(template.getOnPreferenceChangeListener().onPreferenceChange(template, "New message"));
		assertEquals(app().getString(R.string.warning_novariable), ShadowToast.getTextOfLatestToast());
		assertEquals("Message from %s: %b", new SmsTalkSettings(app()).languageConfig.textToSpeak);
		assertTrue(template.getOnPreferenceChangeListener().onPreferenceChange(template, "From %s"));
	}

	@Test
	public void ttsScreenListsDeviceLanguagesAndLinksToTheLanguagePlugin() {
		PrefScreen tts = open(PrefScreen.Destination.SCREEN_TTS);
		assertTrue(((ListPreference) tts.findPreference("lang_TTS")).getEntryValues().length > 1);
		// The detection link must open the language plug-in's store page.
		click(tts, "link_detect_lang_TTS");
		assertEquals("market://details?id=de.caltalin.smstalklanguage",
				shadowOf(tts).getNextStartedActivity().getDataString());
	}

	@Test
	public void volumeDialogStoresLevelAndRestoresTheVolume() {
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// The music stream starts at 3. Moving the seek bar to 7 changes the live volume at once,
		// and OK stores 7 with media-volume use off, then puts the stream back to 3.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		PrefScreen screen = open(PrefScreen.Destination.SCREEN_AUDIO);
		click(screen, "link_volume_to_use");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.sb_usevol)).setChecked(false);
		((SeekBar) dialog.findViewById(R.id.sb_volumesb)).setProgress(7);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		dialog.findViewById(R.id.sb_ok).performClick();

		SmsTalkSettings settings = new SmsTalkSettings(app());
		assertFalse(settings.useMediaVolume);
		assertEquals(7, settings.mediaVolume);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Reopening the dialog must show the stored unchecked state.
		click(screen, "link_volume_to_use");
		assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.sb_usevol)).isChecked());
	}

	@Test
	public void whenToShowDialogWritesTheActivationModes() {
		PrefScreen screen = open(PrefScreen.Destination.SCREEN_SMSEMAILGUI);
		click(screen, "link_when_to_show");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Picking item 3 and confirming must leave exactly that flag set among six. The change
		// must be announced by both the ISACTIVE and RELOADCONFIG broadcasts.
		shadowOf(dialog).clickOnItem(3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		SmsTalkSettings settings = new SmsTalkSettings(app());
		assertEquals("[false, false, false, true, false, false]",
				java.util.Arrays.toString(settings.flags.toArray()));
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			sent.add(intent.getAction());
		}
		assertTrue(sent.contains("de.caltalin.smstalk.ISACTIVE"));
		assertTrue(sent.contains("de.caltalin.smstalk.RELOADCONFIG"));
	}

	@Test
	public void tutorialAndShowlistExtrasShapeTheActivationScreen() {
		Phone.setUp();
		Intent intent = new Intent(app(), PrefScreen.class).putExtra("screen", "SCREEN_SMSEMAILGUI")
				.putExtra("isTutorial_v2", true).putExtra("showlist", true);
		PrefScreen screen = Robolectric.buildActivity(PrefScreen.class, intent).setup().get();
		// With both extras, the activation category is removed and the list dialog is already
		// showing once setup ends.
		assertNull(screen.findPreference("cat_activation_key"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Runs one pass of the readout_telegram check. Key 91 is written false before open, and the
	 * listener list names either this app's notification listener or nothing. The click leaves the
	 * box unchecked and opens AppChecker for a result. The box and features.telegram end up true
	 * only if AppChecker's result code is accepted.
	 */
	private static boolean checkTelegram(boolean listenerEnabled) {
		new PrefStore(app(), 0).setValue(91, false);
		PrefScreen screen = open(PrefScreen.Destination.SCREEN_SMSEMAILGUI);
		Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
				listenerEnabled ? "de.caltalin.smstalk/de.caltalin.smstalk.Services.NotificationListener" : "");
		click(screen, "readout_telegram");
		CheckBoxPreference telegram = (CheckBoxPreference) screen.findPreference("readout_telegram");
		assertFalse(telegram.isChecked());

		Intent check = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("Telegram", check.getStringExtra("appname"));
		AppChecker checker = Robolectric.buildActivity(AppChecker.class, check).setup().get();
		// AppChecker finishes on its own after background work. waitFor sleeps 50 ms and idles the
		// main looper up to 200 times, at most 10 s, until the activity is finishing. Its result
		// code is then handed back to the settings screen.
		Phone.waitFor(checker::isFinishing);
		shadowOf(screen).receiveResult(check, shadowOf(checker).getResultCode(), null);
		return telegram.isChecked() && new SmsTalkSettings(app()).features.telegram;
	}

	@Test
	public void readoutIsCheckedOnlyWhenTheAppCheckPasses() {
		// Both passes run in one test. The second one empties the listener list, so the check must
		// fail and the result must be false.
		assertTrue(checkTelegram(true));
		assertFalse(checkTelegram(false));
	}

	@Test
	public void statusIconFollowsItsCheckbox() {
		PrefScreen screen = open(PrefScreen.Destination.SCREEN_INTERACT);
		// Ticking the box must start StatusService at once and store showNotificationIcon.
		click(screen, "show_notification_icon");
		assertEquals(StatusService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(new SmsTalkSettings(app()).showNotificationIcon);
	}

	@Test
	public void voiceAskModeNeedsTheVoicePlugin() {
		PrefScreen screen = open(PrefScreen.Destination.SCREEN_INTERACT);
		ListPreference askMode = (ListPreference) screen.findPreference("accept_ask_mode");
		// Value "2" is refused with a toast while the voice plug-in is absent. Value "1" is
		// accepted and leaves the seconds field enabled.
		assertFalse(askMode.getOnPreferenceChangeListener().onPreferenceChange(askMode, "2"));
		assertEquals(app().getString(R.string.t_needinstallvc), ShadowToast.getTextOfLatestToast());
		assertTrue(askMode.getOnPreferenceChangeListener().onPreferenceChange(askMode, "1"));
		assertTrue(screen.findPreference("accept_ask_seconds").isEnabled());
	}

	@Test
	public void activationScreenFlagsAForeignCopy() {
		open(PrefScreen.Destination.SCREEN_SMSEMAILGUI);
		assertFalse(new SmsTalkSettings(app()).debugMode);
		// debugMode is off after the first open and on after the second, once this package is
		// installed, so opening the activation screen sets it from the installed packages.
		Phone.install("de.bu11ing.smsta1k");
		open(PrefScreen.Destination.SCREEN_SMSEMAILGUI);
		assertTrue(new SmsTalkSettings(app()).debugMode);
	}
}
