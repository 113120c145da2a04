/*
 * Maps numeric keys to SharedPreferences names and defaults, held in two static SparseArrays that
 * are filled once. Each instance wraps one file from FILES, chosen by its index. Reads fall back
 * to the key's default when the file holds no value. Typed getters accept both strings and
 * numbers, because list preferences store text. Lists are saved as JSON array strings, and a map
 * as two lists under two keys. Writers use apply, so a change is seen at once by readers of the
 * same file while the disk write happens later.
 */
package de.caltalin.smstalk.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's settings store. A store index picks one SharedPreferences file, and every setting is
 * reached by its key number, which maps to one key name and one default. Settings that a
 * preference screen shows use the screen's key string as their name, so both read one value.
 */
public class PrefStore {

	/**
	 * The store index is the position here (0 is "main_prefs", 2 is "bt_devices"), so inserting a
	 * name shifts every later store; new files go at the end.
	 */
	private static final String[] FILES = { "main_prefs", "incoming_calls", "bt_devices", "vc_prefs",
			"buffer_values", "sms_receiver", "text_rep", "bt_selector", "calibration", "blacklist" };

	/**
	 * Both tables are indexed by key number alone; nothing ties a key to a store, so callers must
	 * pass the store index that matches the key.
	 */
	private static final SparseArray<String> NAMES = new SparseArray<String>();
	private static final SparseArray<Object> DEFAULTS = new SparseArray<Object>();

	/**
	 * A later call with the same key number replaces the earlier name and default.
	 */
	private static void key(int key, String name, Object defaultValue) {
		NAMES.put(key, name);
		DEFAULTS.put(key, defaultValue);
	}

	static {
		// store 2: Bluetooth activation
		key(1, "bt_active", false);
		// A null default marks a list or map key; getStringList never reads defaults, and
		// getString turns null into "".
		key(62, "bt_connected", null);
		// store 3: voice control
		key(2, "vc_online", false);
		key(3, "vc_offline", false);
		key(5, "vc_ask", true);
		// Numbers kept as text, such as "5", are parsed by getInteger.
		key(6, "vc_active_secs", "5");
		key(7, "vc_reply1", "Read it");
		key(8, "vc_reply2", "Skip it");
		key(9, "vc_reply3", "Stop");
		key(10, "vc_lang", "default");
		key(45, "vc_intro", true);
		key(88, "vc_smssource", false);
		key(92, "vc_sms_target", null);
		// store 0: main settings; the names of the preference screens' settings are their keys
		key(14, "lang_TTS", null);
		key(15, "text_to_speak", "Message from %s: %b");
		key(16, "mute_notification_sound", false);
		key(17, "restore_music_volume", true);
		key(18, "exclusive_audio_focus", false);
		key(19, "confirm_send", false);
		key(20, "use_bt", false);
		key(21, "read_aloud", false);
		key(22, "vibrate", false);
		key(26, "auto_reply", false);
		key(27, "auto_reply_text", "I am driving and will answer later.");
		key(30, "auto_reply_limit", true);
		// -1 stands for a value that has never been written.
		key(31, "settings_version", -1);
		key(32, "speak_delay", "0");
		key(33, "active_always", false);
		key(34, "active_carmode", true);
		key(35, "active_bt", false);
		key(36, "active_headset", false);
		key(37, "active_never", false);
		key(38, "auto_reply_only_contacts", false);
		key(39, "ask_delay", 1);
		key(41, "use_media_volume", true);
		key(42, "media_volume", 10);
		key(43, "speech_rate", "1");
		key(44, "use_speakers", false);
		key(46, "readout_sms", false);
		key(47, "readout_email", false);
		key(48, "ask_question", "Read it?");
		key(49, "askmode_default", false);
		key(50, "accept_ask_seconds", "10");
		key(51, "accept_ask_mode", "0");
		key(52, "lang_GUI", "unset");
		key(53, "store_history", false);
		key(56, "forward_calls", false);
		key(57, "forward_forward", false);
		key(58, "readout_gtalk", false);
		key(59, "readout_kakao", false);
		key(60, "readout_whatsapp", false);
		key(63, "first_run", true);
		key(66, "lang_detect", null);
		// Long defaults let getLongRaw cast to Number and return the value unchanged.
		key(67, "install_time", 0L);
		key(68, "act_flag", false);
		key(69, "sig_flag", false);
		key(71, "act_result", 0);
		key(72, "speak_number", false);
		key(73, "recheck_language", false);
		key(74, "show_sender", false);
		key(77, "temp_disabled", false);
		key(79, "temp_disabled_time", 0L);
		key(80, "space_out_numbers", true);
		key(81, "readout_facebook", false);
		key(82, "active_navigation", false);
		key(83, "check_updates", false);
		key(84, "replace_urls", false);
		key(85, "readout_gvoice", false);
		key(86, "mark_read", false);
		key(87, "sign_messages", false);
		key(89, "mode_code", 0);
		key(90, "readout_threema", false);
		key(91, "readout_telegram", false);
		key(93, "read_email_subject", true);
		key(96, "show_usage_warning", true);
		key(97, "skip_whatsapp_open", false);
		key(105, "show_notification_icon", false);
		key(106, "readout_viber", false);
		key(108, "remove_emojis", false);
		key(109, "auto_reply_v2", "0");
		key(112, "reply_enabled", false);
		key(115, "debug_override_telephony", false);
		key(116, "silent_on_mute", false);
		key(117, "debug_exchange_sender", false);
		key(118, "read_callerid", false);
		// store 4: buffered values
		key(24, "test_music_volume", 0);
		// The hash keys default to empty strings, so getString returns "" before the first write.
		key(78, "hash_whatsapp", "");
		key(98, "hash_threema", "");
		key(99, "hash_facebook", "");
		key(100, "ticker_hash", "");
		key(101, "ticker_time", 0L);
		key(102, "hash_telegram", "");
		key(107, "hash_gvoice", "");
		key(113, "whatsapp_voice_hash", "");
		// store 5: auto-reply counters
		key(28, "reply_window_start", 0L);
		key(29, "reply_count", 0);
		// stores 6 and 7: maps kept as two lists
		key(54, "replacement_values", null);
		key(55, "replacement_keys", null);
		key(75, "device_names", null);
		key(76, "device_addresses", null);
		// store 8: calibration
		key(94, "message_view", 1);
		key(95, "sender_view", 0);
		key(104, "accept_method", 5);
		// store 9: blacklist
		key(114, "filters", null);
	}

	private final SharedPreferences prefs;

	public PrefStore(Context context, int store) {
		// The store must be 0 to 9; any other index throws ArrayIndexOutOfBoundsException.
		prefs = context.getSharedPreferences(FILES[store], Context.MODE_PRIVATE);
	}

	/**
	 * An unregistered key throws at once, so every key has to appear in the static block before it
	 * is read or written.
	 */
	private static String name(int key) {
		final String name = NAMES.get(key);
		if (name == null) {
			throw new IllegalArgumentException("Unknown setting " + key);
		}
		return name;
	}

	private Object raw(int key) {
		// Reading through getAll returns a value of whatever type was stored, so the typed getters
		// below can convert it instead of failing on a type mismatch.
		final Object value = prefs.getAll().get(name(key));
		return value != null ? value : getDefault(key);
	}

	private static Object getDefault(int key) {
		// The TTS language defaults to the device's locale, as its list preference does.
		return key == 14 ? Locale.getDefault().toString() : DEFAULTS.get(key);
	}

	public Boolean getBoolean(int key) {
		final Object value = raw(key);
		// A stored string gives true only for "true" in any case; a Boolean gives its own value; a
		// null or a number gives false.
		return value instanceof String ? Boolean.valueOf((String) value) : Boolean.TRUE.equals(value);
	}

	/**
	 * Lists store their values as strings, so a string is parsed.
	 */
	public Integer getInteger(int key) {
		final Object value = raw(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		// For example, " 10 " gives 10; text that is not a number throws NumberFormatException.
		return Integer.parseInt(String.valueOf(value).trim());
	}

	public Long getLong(int key) {
		final Object value = raw(key);
		// A stored value that is not a number, such as a string, is not parsed: the key's default
		// is returned instead.
		return value instanceof Number ? ((Number) value).longValue() : getLongRaw(key);
	}

	/**
	 * The key's default, the value it holds while it was never written.
	 */
	public Long getLongRaw(int key) {
		// Works only for keys whose default is a Number.
		return ((Number) getDefault(key)).longValue();
	}

	public String getString(int key) {
		final Object value = raw(key);
		// A key with a null default and no stored value gives "".
		return value == null ? "" : String.valueOf(value);
	}

	public String getStringDefault(int key) {
		final Object value = getDefault(key);
		// The stored value is ignored.
		return value == null ? "" : String.valueOf(value);
	}

	public String[] getStringArray(int key) {
		final ArrayList<String> list = getStringList(key);
		// Gives an empty array when nothing is stored.
		return list.toArray(new String[list.size()]);
	}

	public ArrayList<String> getStringList(int key) {
		final ArrayList<String> list = new ArrayList<String>();
		// Reads the file directly, so defaults are bypassed and a key never written gives an empty
		// list.
		final String stored = prefs.getString(name(key), null);
		if (stored == null) {
			return list;
		}
		try {
			final JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException e) {
			SmsTalkSettings.logError("SMS Talk PrefStore", "Unreadable list " + name(key));
		}
		return list;
	}

	public HashMap<String, String> getMap(int keysKey, int valuesKey) {
		final ArrayList<String> keys = getStringList(keysKey);
		final ArrayList<String> values = getStringList(valuesKey);
		final HashMap<String, String> map = new HashMap<String, String>();
		// Entries are paired by position, and the longer list's extra entries are dropped; keys
		// [a, b, c] with values [1, 2] give {a=1, b=2}, and a repeated key keeps its last value.
		for (int i = 0; i < keys.size() && i < values.size(); i++) {
			map.put(keys.get(i), values.get(i));
		}
		return map;
	}

	public void setValue(int key, boolean value) {
		prefs.edit().putBoolean(name(key), value).apply();
	}

	public void setValue(int key, int value) {
		prefs.edit().putInt(name(key), value).apply();
	}

	public void setValue(int key, long value) {
		prefs.edit().putLong(name(key), value).apply();
	}

	public void setValue(int key, String value) {
		prefs.edit().putString(name(key), value).apply();
	}

	public void setValue(int key, String[] values) {
		// An array {"x", "y"} is stored as the text ["x","y"], which getStringList reads back.
		prefs.edit().putString(name(key), new JSONArray(Arrays.asList(values)).toString()).apply();
	}

	public void setList(int key, ArrayList<String> values) {
		setValue(key, values.toArray(new String[values.size()]));
	}

	public void setBooleans(int[] keys, boolean[] values) {
		final SharedPreferences.Editor editor = prefs.edit();
		// All keys go through one editor and one apply; values must be at least as long as keys,
		// or the loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keys.length; i++) {
			editor.putBoolean(name(keys[i]), values[i]);
		}
		editor.apply();
	}

	public void putMap(int keysKey, int valuesKey, HashMap<String, String> map) {
		final ArrayList<String> keys = new ArrayList<String>(map.keySet());
		final ArrayList<String> values = new ArrayList<String>();
		// Values are gathered in the same order as the key list, so position i in both stored
		// lists describes one entry, which getMap relies on.
		for (String k : keys) {
			values.add(map.get(k));
		}
		// The two lists are written by two separate apply calls, one for each key.
		setList(keysKey, keys);
		setList(valuesKey, values);
	}
}
