/*
 * Robolectric tests for the settings layer. They check that values set on PrefScreen preferences
 * reach SmsTalkSettings fields, how PrefStore keeps arrays, numbers, lists and maps, and how
 * ActiveChecker picks its mode from stored flags and the simulated phone state. They also check
 * that Bluetooth device selection and the status notification follow these settings. The check
 * helper rewrites six flags to false before it sets the ones a case needs, so each result depends
 * only on the given numbers and the device state.
 */
package de.caltalin.smstalk;

import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import de.caltalin.smstalk.Activities.BluetoothSelector;
import de.caltalin.smstalk.Activities.PrefScreen;
import de.caltalin.smstalk.Services.BtConnectReceiver;
import de.caltalin.smstalk.Services.StatusService;
import de.caltalin.smstalk.libs.ActiveChecker;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import static de.caltalin.smstalk.Phone.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void tearDown() {
		Phone.reset();
	}

	/**
	 * Opens PrefScreen on the page named by the "screen" extra, so the tests can edit its
	 * preferences directly.
	 */
	private static PrefScreen screen(String name) {
		Intent intent = new Intent(app(), PrefScreen.class).putExtra("screen", name);
		return Robolectric.buildActivity(PrefScreen.class, intent).setup().get();
	}

	@Test
	public void settingWrittenByItsScreenReachesTheFieldTheCodeReads() {
		Phone.setUp();
		PrefScreen interact = screen("SCREEN_INTERACT");
		((ListPreference) interact.findPreference("auto_reply_v2")).setValue("2");
		((ListPreference) interact.findPreference("accept_ask_seconds")).setValue("20");
		((CheckBoxPreference) interact.findPreference("read_callerid")).setChecked(true);
		PrefScreen activation = screen("SCREEN_SMSEMAILGUI");
		((CheckBoxPreference) activation.findPreference("readout_whatsapp")).setChecked(true);
		((CheckBoxPreference) activation.findPreference("readout_email")).setChecked(true);
		PrefScreen tts = screen("SCREEN_TTS");
		((ListPreference) tts.findPreference("lang_TTS")).setValue("de_DE");

		// A new SmsTalkSettings built after the writes reads them back: "2" and "20" arrive as
		// ints, the check boxes as booleans, and "de_DE" as the locale.
		SmsTalkSettings settings = new SmsTalkSettings(app());
		assertEquals(2, settings.autoReply.mode);
		assertEquals(20, settings.acceptAskSeconds);
		assertTrue(settings.readCallerId);
		assertTrue(settings.features.whatsApp);
		assertTrue(settings.features.email);
		assertEquals("de_DE", settings.languageConfig.locale);
	}

	@Test
	public void storeKeepsOrderDuplicatesAndDefaults() {
		PrefStore voice = new PrefStore(app(), 3);
		// An array that was never written reads as empty, not null. An array holding empty strings
		// comes back with the same length and order.
		assertEquals(0, voice.getStringArray(92).length);
		voice.setValue(92, new String[] { "0", "", "" });
		assertArrayEquals(new String[] { "0", "", "" }, voice.getStringArray(92));

		PrefStore main = new PrefStore(app(), 0);
		main.setValue(51, "3");
		// The string "3" reads back as the Integer 3 through getInteger.
		assertEquals(Integer.valueOf(3), main.getInteger(51));
		assertEquals(main.getLongRaw(67), main.getLong(67));
		// A list keeps its order on the way through setList and getStringList.
		main.setList(66, new ArrayList<>(Arrays.asList("de", "en")));
		assertEquals(Arrays.asList("de", "en"), main.getStringList(66));

		HashMap<String, String> words = new HashMap<>();
		words.put("lol", "laughing");
		words.put("brb", "be right back");
		new PrefStore(app(), 6).putMap(55, 54, words);
		// The map round trip uses the same two keys for writing and reading.
		assertEquals(words, new PrefStore(app(), 6).getMap(55, 54));
	}

	/**
	 * Every call starts with Phone.setUp and sets the flags 33, 34, 35, 36, 82 and 37 to false
	 * (new boolean[6] holds six falses). It then turns on only the given flags and runs a fresh
	 * check.
	 */
	private static ActiveChecker check(int... modes) {
		Phone.setUp();
		new PrefStore(app(), 0).setBooleans(new int[] { 33, 34, 35, 36, 82, 37 }, new boolean[6]);
		for (int mode : modes) {
			new PrefStore(app(), 0).setValue(mode, true);
		}
		ActiveChecker checker = new ActiveChecker(app());
		checker.check();
		return checker;
	}

	@Test
	public void whenToShowFlagsDecideTheActiveMode() {
		// Flag 33 alone gives ALWAYS. Flag 37 alone is inactive, and so is 36 while no headset is
		// plugged in.
		assertEquals(ActiveChecker.ActiveMode.ALWAYS, check(33).getMode());
		assertFalse(check(37).isActive());
		assertFalse(check(36).isActive());

		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		// With a wired headset on, flag 36 gives HEADSET.
		ActiveChecker headset = check(36);
		assertTrue(headset.isActive());
		assertEquals(ActiveChecker.ActiveMode.HEADSET, headset.getMode());

		// Flag 34 is inactive until car mode is enabled, and then it gives CARMODE.
		assertFalse(check(34).isActive());
		((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
		assertEquals(ActiveChecker.ActiveMode.CARMODE, check(34).getMode());
	}

	@Test
	public void firstRunAndTemporaryDisableKeepTheAppInactive() {
		Phone.setUp();
		// True under key 63 in store 0 keeps the checker inactive. Start.java sets the same key to
		// false to start as if the tutorial were done.
		new PrefStore(app(), 0).setValue(63, true);
		ActiveChecker checker = new ActiveChecker(app());
		checker.check();
		assertFalse(checker.isActive());

		Phone.setUp();
		// The second case stores the active flag as false, then builds a new checker.
		ActiveChecker.storeActiveFlag(app(), false);
		checker = new ActiveChecker(app());
		checker.check();
		assertFalse(checker.isActive());
	}

	private static void connect(String address) {
		// Delivers ACTION_ACL_CONNECTED for the device with this address straight to a new
		// BtConnectReceiver.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		new BtConnectReceiver().onReceive(app(), new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Test
	public void chosenBluetoothDevicesGateBluetoothActivation() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		HashMap<String, String> chosen = new HashMap<>();
		chosen.put("00:11:22:33:44:55", "Car kit");
		// Chosen devices are kept as an address-to-name map in store 7 under keys 76 and 75.
		new PrefStore(app(), 7).putMap(76, 75, chosen);

		// A device that is not in the chosen map leaves flag 35 inactive.
		connect("66:77:88:99:AA:BB");
		assertFalse(check(35).isActive());

		connect("00:11:22:33:44:55");
		ActiveChecker checker = check(35);
		assertEquals(ActiveChecker.ActiveMode.BLUETOOTH, checker.getMode());
		// The next started service is checked by its short class name with ".Services." removed,
		// which must give BTService.
		assertEquals("BTService", shadowOf(app()).getNextStartedService().getComponent().getShortClassName()
				.replace(".Services.", ""));

		// Once the adapter is off, flag 35 is inactive and store 2 reads false under key 1.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		assertFalse(check(35).isActive());
		assertFalse(new PrefStore(app(), 2).getBoolean(1));
	}

	@Test
	public void bluetoothSelectorAddsAConnectedDeviceAndClearsTheRecordWhenTheLastIsRemoved() {
		Phone.setUp();
		BluetoothSelector selector = Robolectric.buildActivity(BluetoothSelector.class).setup().get();
		selector.findViewById(R.id.fab).performClick();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Car kit");
		// After the fab click, an ACL connection broadcast for a named device adds it as the first
		// preference. Leaving with back saves it into the address-to-name map.
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
		assertEquals("Car kit", selector.getPreferenceScreen().getPreference(0).getTitle().toString());
		selector.onBackPressed();
		assertEquals("Car kit", BluetoothSelector.loadDevices(app()).get("00:11:22:33:44:55"));

		// Store 2 is prefilled with true under key 1 and the address under key 62. Removing the
		// only device and leaving clears both, as the asserts show.
		PrefStore connected = new PrefStore(app(), 2);
		connected.setValue(1, true);
		connected.setValue(62, new String[] { "00:11:22:33:44:55" });
		selector = Robolectric.buildActivity(BluetoothSelector.class).setup().get();
		selector.getListView().getOnItemLongClickListener().onItemLongClick(selector.getListView(), null, 0, 0);
		selector.onBackPressed();
		assertTrue(BluetoothSelector.loadDevices(app()).isEmpty());
		assertFalse(connected.getBoolean(1));
		assertEquals(0, connected.getStringArray(62).length);
	}

	@Test
	public void statusNotificationFollowsTheActiveState() {
		Phone.setUp();
		// Starts StatusService with flags 0 and start id 1, after which notification 87798765 is
		// expected to be present.
		Robolectric.buildService(StatusService.class).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager)
				app().getSystemService(Context.NOTIFICATION_SERVICE));
		assertNotNull(notifications.getNotification(87798765));

		// After setActive with false, idling the main looper lets the notification be removed
		// before the check.
		SmsTalkSettings.setActive(app(), false, false, false);
		ShadowLooper.idleMainLooper();
		assertEquals(null, notifications.getNotification(87798765));
	}
}
