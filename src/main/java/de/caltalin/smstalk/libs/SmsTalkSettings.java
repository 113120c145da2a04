/*
 * Loads the app's settings from several PrefStore instances into one object, and fixes
 * inconsistent values while it reads them, writing the fixes back. The constructor first reads
 * store 0 for mode flags, language, audio, reply and feature settings. It then runs
 * migrateSettings when the stored schema version is below 117, reads store 3 for voice-command
 * settings and reads store 8 for calibration values. Package-installed checks turn off options
 * whose helper packages are absent. Static helpers write single settings back and parse locale
 * strings, and the nested classes are plain holders that the constructor fills.
 */
package de.caltalin.smstalk.libs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SmsTalkSettings {

	public static final String versionPrefix = "3.5.1.1".substring(0, 3);
	public static final Date releaseDate = new Date(1521289276571L);

	public static String getAppId() {
		return "YOUR_APP_ID";
	}

	public static boolean isLicensed() {
		return false;
	}

	/**
	 * On API 16 and later every result gets the "Jb" suffix. fullname prepends a package name and
	 * a slash, and mainPackage picks which package that is. When fullname is false both branches
	 * return the same class name. For example, mainPackage false and fullname true on API 18 give
	 * "de.caltalin.smstalkdemo/de.caltalin.smstalk.Services.InstantMessengerJb".
	 */
	public static String getServiceName(boolean fullname, boolean mainPackage) {
		final String suffix = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? "Jb" : "";
		if (mainPackage) {
			if (fullname) {
				return "de.caltalin.smstalk/de.caltalin.smstalk.Services.InstantMessenger" + suffix;
			}
			return "de.caltalin.smstalk.Services.InstantMessenger" + suffix;
		}
		if (fullname) {
			return "de.caltalin.smstalkdemo/de.caltalin.smstalk.Services.InstantMessenger" + suffix;
		}
		return "de.caltalin.smstalk.Services.InstantMessenger" + suffix;
	}

	public final int modeCode;
	public FlagSet flags;
	public FeatureFlags features;

	public final String packageName;
	public LanguageConfig languageConfig;
	public final int mediaVolume;
	public final boolean muteNotificationSound;
	public final boolean exclusiveAudioFocus;
	public final boolean restoreMusicVolume;
	public final boolean useBluetooth;
	public final boolean useSpeakers;
	public final boolean useMediaVolume;
	public final String guiLanguage;
	public boolean firstRun;
	public final int askDelay;
	public final boolean vibrate;
	public final boolean replyEnabled;
	public ServiceConfig autoReply;
	public VoiceConfig voiceConfig;
	public final boolean readAloud;
	public int askMode;
	public final boolean confirmSend;
	public final boolean showSender;
	public final boolean debugLog;
	public final boolean readEmailSubject;
	public final boolean showNotificationIcon;
	public final int acceptAskSeconds;
	public final boolean askDefaultYes;
	public final boolean storeHistory;
	public final boolean forwardForward;
	public final boolean forwardCalls;
	public final boolean replaceUrls;
	public final boolean speakNumber;
	public final boolean checkUpdates;
	public final boolean spaceOutNumbers;
	public final boolean signMessages;
	public final boolean removeEmojis;
	public final boolean recheckLanguage;
	public final boolean skipWhatsAppOpen;
	public final boolean tempDisabled;
	public final boolean vibrateOnSend;
	public final boolean premiumBuild;
	public final boolean debugMode;
	public final long installTime;
	public final boolean showUsageWarning;
	public final boolean overrideTelephony;
	public final boolean silentOnMute;
	public final boolean exchangeSenderName;
	public final boolean readCallerId;

	public final boolean markRead;

	public int senderView;
	public int messageView;
	public int acceptMethod;

	/**
	 * Steps are cumulative, so a store at version 50 runs every block. It runs after the fields
	 * were read, so except for languageConfig.textToSpeak, changes show up in fields on the next
	 * construction. It ends by stamping 117 so it runs once.
	 */
	private void migrateSettings(int currentVersion, PrefStore prefs,
			Context context) {
		// Appends the placeholder only when it is missing, so "New message" becomes "New message:
		// %b" and a format that already has it is left alone.
		if (currentVersion < 56) {
			final int id = 15;
			String currentformat = prefs.getString(id);
			if (!currentformat.contains("%b")) {
				currentformat = currentformat + ": %b";
				languageConfig.textToSpeak = currentformat;
				prefs.setValue(id, currentformat);
			}
		}
		// disable beta modes
		if (currentVersion < 80 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Only runs on API 18 and later. The constructor reads these keys into
			// features.facebook, whatsApp, gvoice, kakaoTalk and gtalk, and it has already read
			// them for this instance.
			prefs.setValue(81, false);
			prefs.setValue(60, false);
			prefs.setValue(85, false);
			prefs.setValue(59, false);
			prefs.setValue(58, false);
		}
		// Turns a boolean in the voice store into a full three-entry SMS target record, pointing
		// at the Google search package.
		if (currentVersion < 87) {
			PrefStore voice = new PrefStore(context, 3);
			boolean smssource = voice.getBoolean(88);
			if (smssource) {
				storeSmsTarget(true,
						"com.google.android.googlequicksearchbox", "Google Now",
						context);
			}
		}
		if (currentVersion < 107) {
			// Stores the mode as the string "2" or "0" because the constructor reads key 109 with
			// Integer.parseInt.
			if (prefs.getBoolean(26)) {
				prefs.setValue(109, "2");
			} else {
				prefs.setValue(109, "0");
			}
			// disable on KitKat and later
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Key 86 is the one the constructor reads as markRead.
				if (prefs.getBoolean(86)) {
					prefs.setValue(86, false);
				}
			}
		}
		if (currentVersion < 111) {
			// Keys 18 and 97 are read as exclusiveAudioFocus and skipWhatsAppOpen, so these steps
			// switch them off once for stores older than 111 and 114.
			if (prefs.getBoolean(18)) {
				prefs.setValue(18, false);
			}
		}
		if (currentVersion < 114) {
			if (prefs.getBoolean(97)) {
				prefs.setValue(97, false);
			}
		}
		// Stamping the current version last means that a store at 117 or above never enters this
		// method again.
		prefs.setValue(31, 117);
	}

	/**
	 * The order matters. Fields are read from store 0 before migration, so migrated values other
	 * than textToSpeak only appear on a later construction. The voice store is read after
	 * migration, so the SMS target that migration writes is seen at once.
	 */
	public SmsTalkSettings(Context context) {
		final PrefStore prefs = new PrefStore(context, 0);

		this.modeCode = prefs.getInteger(89);
		this.flags = new FlagSet();

		this.flags.activeAlways = prefs.getBoolean(33);
		this.flags.activeCarMode = prefs.getBoolean(34);
		this.flags.activeBluetooth = prefs.getBoolean(35);
		this.flags.activeHeadset = prefs.getBoolean(36);
		this.flags.activeNavigation = prefs.getBoolean(82);
		this.flags.activeNever = prefs.getBoolean(37);

		// These are the four situational modes that conflict with either of the two absolute
		// modes.
		boolean hasBadModeFlags = flags.activeCarMode || flags.activeBluetooth || flags.activeNavigation
				|| flags.activeHeadset;

		// activeAlways and activeNever may not coexist with any of the other four modes. If they do,
		// activeNever wins over activeAlways, the other four are cleared, and the result is written
		// back so the next read is already consistent.
		if ((flags.activeAlways || flags.activeNever) && hasBadModeFlags) {
			// The local array shadows the flags field, which is why the field is reached through
			// this.flags in this block. For example, activeAlways true and activeCarMode true
			// write true to key 33 and false to the other five keys.
			int[] flags = { 33, 34, 35, 36, 82, 37 };
			boolean[] values = { false, false, false, false, false, false };
			if (this.flags.activeNever) {
				values[5] = true;
				this.flags.activeAlways = false;
			} else {
				values[0] = true;
				this.flags.activeNever = false;
			}
			this.flags.activeCarMode = values[1] = false;
			this.flags.activeBluetooth = values[2] = false;
			this.flags.activeHeadset = values[3] = false;
			this.flags.activeNavigation = values[4] = false;
			prefs.setBooleans(flags, values);
		}
		// active is always the inverse of activeNever after the normalisation above.
		this.flags.active = !this.flags.activeNever;
		this.packageName = context.getPackageName();

		// Read static settings from SharedPreferences
		languageConfig = new LanguageConfig();
		features = new FeatureFlags();

		languageConfig.speechRate = prefs.getInteger(43);
		languageConfig.speakDelay = prefs.getInteger(32);
		languageConfig.askQuestion = prefs.getString(48);
		languageConfig.textToSpeak = prefs.getString(15);
		languageConfig.locale = prefs.getString(14);
		languageConfig.languages = prefs.getStringList(66);
		// check if languages were deactivated or language plugin is
		// missing
		if (languageConfig.languages.contains("disabled")
				|| languageConfig.languages.size() <= 1
				|| !PackageUtils.isPackageInstalled(context,
						"de.caltalin.smstalklanguage")) {
			// A stored list that holds "disabled", has one entry or fewer, or comes with no
			// language package installed is replaced by a single "disabled" entry, and detection
			// is turned off. For example, a list holding only "de" ends up as ["disabled"].
			languageConfig.languages = new ArrayList<String>();
			languageConfig.languages.add("disabled");
			languageConfig.detectLanguage = false;
		} else {
			languageConfig.detectLanguage = true;
		}
		mediaVolume = prefs.getInteger(42);
		muteNotificationSound = prefs.getBoolean(16);
		exclusiveAudioFocus = prefs.getBoolean(18);
		restoreMusicVolume = prefs.getBoolean(17);
		useBluetooth = prefs.getBoolean(20);
		useSpeakers = prefs.getBoolean(44);
		useMediaVolume = prefs.getBoolean(41);
		guiLanguage = prefs.getString(52);
		showUsageWarning = prefs.getBoolean(96);
		overrideTelephony = prefs.getBoolean(115);
		silentOnMute = prefs.getBoolean(116);
		exchangeSenderName = prefs.getBoolean(117);
		readCallerId = prefs.getBoolean(118);
		firstRun = prefs.getBoolean(63);
		final int askModeStored = prefs.getInteger(51);
		if ((askModeStored == 3 || askModeStored == 2)
				&& !PackageUtils.isPackageInstalled(context,
						"de.caltalin.smstalkvc_offline")) {
			// Modes 2 and 3 need the offline voice package. Without it, askMode falls back to 1 in
			// memory only, and the stored value stays unchanged.
			askMode = 1;
		} else {
			askMode = askModeStored;
		}
		debugLog = false;
		askDelay = prefs.getInteger(39);
		vibrate = prefs.getBoolean(22);
		replyEnabled = prefs.getBoolean(112);

		autoReply = new ServiceConfig();

		// The reply mode is stored as a string. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException, which aborts the constructor.
		autoReply.mode = Integer.parseInt(prefs
				.getString(109));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			// these modes need API level 20
			if (autoReply.mode == 1) {
				// Each mode is remapped to the one below it, so a stored 3 on API 19 becomes 2 and
				// a stored 1 becomes 0. The stored value is not rewritten.
				autoReply.mode = 0;
			}
			if (autoReply.mode == 3) {
				autoReply.mode = 2;
			}
		}
		autoReply.onlyContacts = prefs.getBoolean(38);
		autoReply.limitReplies = prefs.getBoolean(30);
		autoReply.text = prefs.getString(27);
		// A text that is empty or only whitespace falls back to the preference default.
		if (autoReply.text.trim().length() == 0) {
			autoReply.text = prefs.getStringDefault(27);
		}

		readAloud = prefs.getBoolean(21);
		confirmSend = prefs.getBoolean(19);
		showSender = prefs.getBoolean(74);
		readEmailSubject = prefs.getBoolean(93);
		showNotificationIcon = prefs.getBoolean(105);
		acceptAskSeconds = prefs.getInteger(50);
		askDefaultYes = prefs.getBoolean(49);
		storeHistory = prefs.getBoolean(53);
		forwardForward = prefs.getBoolean(57);
		forwardCalls = prefs.getBoolean(56);
		markRead = prefs.getBoolean(86);
		replaceUrls = prefs.getBoolean(84);
		speakNumber = prefs.getBoolean(72);
		checkUpdates = prefs.getBoolean(83);
		spaceOutNumbers = prefs.getBoolean(80);
		signMessages = prefs.getBoolean(87);
		removeEmojis = prefs.getBoolean(108);
		recheckLanguage = prefs.getBoolean(73);
		skipWhatsAppOpen = prefs.getBoolean(97);
		// reset outdated pending checks on start
		if (prefs.getLong(79) < System.currentTimeMillis()
				- (5 * 60 * 1000)
				&& prefs.getBoolean(77)) {
			tempDisabled = false;
			prefs.setValue(77, false);
		} else {
			tempDisabled = prefs.getBoolean(77);
		}

		features.email = prefs.getBoolean(47);
		features.sms = prefs.getBoolean(46);
		features.gtalk = prefs.getBoolean(58);
		features.kakaoTalk = prefs.getBoolean(59);
		features.whatsApp = prefs.getBoolean(60);
		features.facebook = prefs.getBoolean(81);
		features.gvoice = prefs.getBoolean(85);
		features.threema = prefs.getBoolean(90);
		features.telegram = prefs.getBoolean(91);
		features.viber = prefs.getBoolean(106);

		vibrateOnSend = prefs.getBoolean(69);
		premiumBuild = (prefs.getInteger(71) == (409 + 410));
		debugMode = prefs.getBoolean(68);

		// equals compares the two Long values by content, where == on boxed Longs would compare
		// references. When they match on a run that is not the first, the current time is recorded
		// once as the install time and then reused on later reads.
		if (!this.firstRun
				&& prefs.getLong(67).equals(
						prefs.getLongRaw(67))) {
			installTime = System.currentTimeMillis();
			prefs.setValue(67, installTime);
		} else {
			installTime = prefs.getLong(67);
		}
		if ((askMode == 2 || askMode == 3)
				&& !PackageUtils.isPackageInstalled(context,
						"de.caltalin.smstalkvc_offline")) {
			askMode = 0;
			prefs.setValue(51, "0");
		}

		final int currentVersion = prefs.getInteger(31);
		// A version of -1 is stamped straight to 117 without running any migration step. Only
		// values from 0 to 116 migrate.
		if (currentVersion == -1) {
			prefs.setValue(31, 117);
		} else if (currentVersion < 117) {
			migrateSettings(currentVersion, prefs, context);
		}

		final PrefStore voice = new PrefStore(context, 3);
		voiceConfig = new VoiceConfig();
		voiceConfig.lang = voice.getString(10);
		// Each recognizer is on only when its store flag is set and its package is installed.
		if (voice.getBoolean(2)) {
			voiceConfig.online = PackageUtils.isPackageInstalled(context,
					"de.caltalin.smstalkvc_online");
		} else {
			voiceConfig.online = false;
		}
		if (voice.getBoolean(3)) {
			voiceConfig.offline = PackageUtils.isPackageInstalled(context,
					"de.caltalin.smstalkvc_offline");
		} else {
			voiceConfig.offline = false;
		}
		final String[] smstalkSourceArray = voice
				.getStringArray(92);
		// use SMS Talk as Voice Command Source?
		if (smstalkSourceArray.length != 3) {
			voiceConfig.enabled = false;
		} else {
			if (smstalkSourceArray[0].equals("1")) {
				voiceConfig.enabled = true;
				voiceConfig.target = smstalkSourceArray[1];
				voiceConfig.targetName = smstalkSourceArray[2];
			} else {
				voiceConfig.enabled = false;
			}
		}
		// on Uninstall
		if (!PackageUtils.isPackageInstalled(context, voiceConfig.target)) {
			voiceConfig.enabled = false;
		}
		voiceConfig.ask = voice.getBoolean(5);
		voiceConfig.activeSecs = voice.getString(6);
		voiceConfig.reply1 = voice.getString(7);
		// Each reply, like autoReply.text, falls back to the preference default when it is empty
		// or only whitespace.
		if (voiceConfig.reply1.trim().length() == 0) {
			voiceConfig.reply1 = voice.getStringDefault(7);
		}
		voiceConfig.reply2 = voice.getString(8);
		if (voiceConfig.reply2.trim().length() == 0) {
			voiceConfig.reply2 = voice.getStringDefault(8);
		}
		voiceConfig.reply3 = voice.getString(9);
		if (voiceConfig.reply3.trim().length() == 0) {
			voiceConfig.reply3 = voice.getStringDefault(9);
		}
		voiceConfig.intro = voice.getBoolean(45);

		if (voiceConfig.online
				&& !PackageUtils.isPackageInstalled(context,
						"de.caltalin.smstalkvc_online")) {
			voiceConfig.online = false;
			voice.setValue(2, false);
		}
		if (voiceConfig.offline
				&& !PackageUtils.isPackageInstalled(context,
						"de.caltalin.smstalkvc_offline")) {
			voiceConfig.offline = false;
			voice.setValue(3, false);
		}

		// The bundle is built after every fallback and package check, so it carries the final
		// values.
		voiceConfig.bundle = buildVoiceBundle(voiceConfig.lang,
				voiceConfig.ask, voiceConfig.activeSecs, voiceConfig.reply1,
				voiceConfig.reply2, voiceConfig.reply3, voiceConfig.intro);

		final PrefStore calibration = new PrefStore(context, 8);

		// These values are read from store 8, which storeCalibrationResult writes.
		senderView = calibration.getInteger(95);
		messageView = calibration.getInteger(94);
		acceptMethod = calibration.getInteger(104);
	}

	/**
	 * Note the parameter order: the sender goes to key 95 and the message to key 94. Non-numeric
	 * input throws NumberFormatException.
	 */
	public static void storeCalibrationResult(Context context, String message, String sender) {
		final PrefStore calibration = new PrefStore(context, 8);
		calibration.setValue(95, Integer.parseInt(sender));
		calibration.setValue(94, Integer.parseInt(message));
	}

	/**
	 * Packs the voice settings under "vc_" keys, and vc_speak is always false.
	 */
	private Bundle buildVoiceBundle(String language, boolean ask,
			String activeSecs, String r1, String r2, String r3, boolean intro) {
		final Bundle data = new Bundle();
		data.putString("vc_lang", language);
		data.putBoolean("vc_ask", ask);
		data.putString("vc_activeSecs", activeSecs);
		data.putString("vc_reply1", r1);
		data.putString("vc_reply2", r2);
		data.putString("vc_reply3", r3);
		data.putBoolean("vc_intro", intro);
		data.putBoolean("vc_speak", false);
		return data;
	}

	/**
	 * The input is trimmed and then split on underscores. For example, "de_DE_POSIX" gives
	 * language de, country DE and variant POSIX, "en" gives language en with no country, and "en_"
	 * gives an empty country. null and "default" in any letter case return Locale.getDefault().
	 */
	public static Locale parseLocale(String localeString) {
		// return the parsed locale if available or the default one

		logDebug("SMS Talk Settings", "Locale from String");

		Locale locale;

		int pos1;
		if (localeString == null) {
			return Locale.getDefault();
		}

		localeString = localeString.trim();
		if (localeString.toLowerCase(Locale.US).equals("default")) {
			return Locale.getDefault();
		}

		pos1 = localeString.indexOf('_');
		if (pos1 == -1) {
			return new Locale(localeString, "");
		}

		String language = localeString.substring(0, pos1);
		final int pos2 = localeString.indexOf('_', pos1 + 1);
		if (pos2 == -1) {
			final String country = localeString.substring(pos1 + 1);
			locale = new Locale(language, country);
		} else {
			final String country = localeString.substring(pos1 + 1, pos2);
			String variant = localeString.substring(pos2 + 1);
			locale = new Locale(language, country, variant);
		}
		return locale;
	}

	/**
	 * The toast is shown first, then keys 33 and 37 are written as opposites, then the broadcast
	 * goes out. The four situational keys are left untouched, and the next construction clears any
	 * of them that are still set, because one of the absolute modes is then always true.
	 */
	public static void setActive(Context context, boolean active,
			boolean playSound, boolean showNotification) {
		UiUtils.showStatusToast(context, active, playSound,
				showNotification);
		final PrefStore prefs = new PrefStore(context, 0);
		if (active) {
			prefs.setValue(33, true);
			prefs.setValue(37, false);
		} else {
			prefs.setValue(33, false);
			prefs.setValue(37, true);
		}
		IntentUtils.sendBroadcast(context, "de.caltalin.smstalk.TELLMEABOUTIT");
	}

	public static void logError(String from, String message) {
	}

	public static void logDebug(String from, String message) {
	}

	/**
	 * Writes a three-entry record in every case, which matches the length check in the
	 * constructor. Disabling stores "0" with two empty strings.
	 */
	public static void storeSmsTarget(boolean enabled, String target,
			String targetName, Context context) {
		final PrefStore voice = new PrefStore(context, 3);

		String[] smstalkSourceArray = new String[3];
		if (enabled) {
			smstalkSourceArray[0] = "1";
			smstalkSourceArray[1] = target;
			smstalkSourceArray[2] = targetName;
		} else {
			smstalkSourceArray[0] = "0";
			smstalkSourceArray[1] = "";
			smstalkSourceArray[2] = "";
		}
		voice.setValue(92, smstalkSourceArray);
	}

	/**
	 * A holder for the speech settings. The constructor fills it, and migrateSettings may update
	 * textToSpeak.
	 */
	public static class LanguageConfig {
		public String askQuestion;
		public int speechRate;
		public int speakDelay;
		public String textToSpeak;
		public String locale;
		public boolean detectLanguage;
		public ArrayList<String> languages;
	}

	/**
	 * A holder for auto-reply settings. The constructor may lower mode on older API levels.
	 */
	public static class ServiceConfig {
		public int mode;
		public boolean onlyContacts;
		public boolean limitReplies;
		public String text;
	}

	/**
	 * A holder for the voice-command settings, and bundle is built from the other fields by
	 * buildVoiceBundle.
	 */
	public static class VoiceConfig {

		public String lang;
		public boolean online;
		public boolean offline;
		public boolean enabled;
		public String target;
		public String targetName;
		public boolean ask;
		public String activeSecs;
		public String reply1;
		public String reply2;
		public String reply3;
		public boolean intro;
		public Bundle bundle;

	}

	/**
	 * The fields are boxed and stay null until the constructor assigns all of them. The
	 * constructor derives active from activeNever after it normalises the flags.
	 */
	public static class FlagSet {
		public Boolean activeAlways;
		public Boolean activeCarMode;
		public Boolean activeBluetooth;
		public Boolean activeHeadset;
		public Boolean activeNavigation;
		public Boolean activeNever;
		public Boolean active;

		public boolean[] toArray() {
			// The Boolean fields are unboxed here, so a null flag throws NullPointerException. The
			// order matches the key array used in the constructor, and active is left out.
			return new boolean[] { activeAlways, activeCarMode, activeBluetooth, activeHeadset, activeNavigation, activeNever };
		}
	}

	/**
	 * Each field is copied directly from one boolean preference in store 0 by the constructor.
	 */
	public static class FeatureFlags {
		public boolean email;
		public boolean sms;
		public boolean gtalk;
		public boolean kakaoTalk;
		public boolean whatsApp;
		public boolean facebook;
		public boolean threema;
		public boolean gvoice;
		public boolean telegram;
		public boolean viber;

		/**
		 * sms and email do not count toward this result.
		 */
		public boolean hasAnyFeature() {
			return gtalk || kakaoTalk || whatsApp || facebook || gvoice
					|| threema || telegram || viber;
		}
	}
}
