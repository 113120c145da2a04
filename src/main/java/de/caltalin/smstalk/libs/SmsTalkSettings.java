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

	/**
	 * Keeps the first three characters, "3.5".
	 */
	public static final String versionPrefix = "3.5.1.1".substring(0, 3);
	public static final Date releaseDate = new Date(1521289276571L);

	public static String getAppId() {
		return "YOUR_APP_ID";
	}

	public static boolean isLicensed() {
		return false;
	}

	public static String getServiceName(boolean fullname, boolean android41) {
		// On API 16 and above the service class name carries the "Jb" suffix.
		final String fix = Build.VERSION.SDK_INT >= 16 ? "Jb" : "";
		if (android41) {
			if (fullname) {
				return "de.caltalin.smstalk/de.caltalin.smstalk.Services.InstantMessenger" + fix;
			}
			return "de.caltalin.smstalk.Services.InstantMessenger" + fix;
		}
		if (fullname) {
			return "de.caltalin.smstalkdemo/de.caltalin.smstalk.Services.InstantMessenger" + fix;
		}
		return "de.caltalin.smstalk.Services.InstantMessenger" + fix;
	}

	public final int modeCode;
	public FlagSet flags;
	public FeatureFlags features;

	public final String packageName;
	public LanguageConfig languageConfig;
	public final int pollInterval;
	public final boolean hasTelephony;
	public final boolean useNetwork;
	public final boolean useSms;
	public final boolean showNotice;
	public final boolean keepAlive;
	public final boolean autoStart;
	public final String serviceName;
	public boolean firstRun;
	public final int retryLimit;
	public final boolean vibrate;
	public final boolean replyEnabled;
	public ServiceConfig serviceConfig;
	public VoiceConfig voiceConfig;
	public final boolean readAloud;
	public int voiceMode;
	public final boolean confirmSend;
	public final boolean showSender;
	public final boolean debugLog;
	public final boolean showTime;
	public final boolean quietHours;
	public final int maxSegments;
	public final boolean allowBlocked;
	public final boolean storeHistory;
	public final boolean forwardForward;
	public final boolean forwardCalls;
	public final boolean prefixReply;
	public final boolean speakNumber;
	public final boolean confirmDelete;
	public final boolean muteAlerts;
	public final boolean signMessages;
	public final boolean autoReply;
	public final boolean shortcuts;
	public final boolean readReceipts;
	public final boolean pendingCheck;
	public final boolean vibrateOnSend;
	public final boolean premiumBuild;
	public final boolean debugMode;
	public final long installTime;
	public final boolean silentMode;
	public final boolean overrideTelephony;
	public final boolean silentOnMute;
	public final boolean exchangeSenderName;
	public final boolean readCallerId;

	public final boolean extraFlag;

	public int versionCodeA;
	public int versionCodeB;
	public int versionCodeC;

	/**
	 * Steps are cumulative, so a store at version 50 runs every block. It runs after the fields
	 * were read, so except for languageConfig.format, changes show up in fields on the next
	 * construction. It ends by stamping 117 so it runs once.
	 */
	private void migrateSettings(int currentVersion, PrefStore notifications,
			Context context) {
		if (currentVersion < 56) {
			final int id = 15;
			String currentformat = notifications.getString(id);
			// The contains check keeps this from appending twice. For example, "New SMS" becomes
			// "New SMS: %b".
			if (!currentformat.contains("%b")) {
				currentformat = currentformat + ": %b";
				languageConfig.format = currentformat;
				notifications.setValue(id, currentformat);
			}
		}
		// disable beta modes
		if (currentVersion < 80 && Build.VERSION.SDK_INT >= 18) {
			notifications.setValue(81, false);
			notifications.setValue(60, false);
			notifications.setValue(85, false);
			notifications.setValue(59, false);
			notifications.setValue(58, false);
		}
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
			// Stored as a string because the constructor reads key 109 with Integer.parseInt. A
			// non-numeric value there throws NumberFormatException.
			if (notifications.getBoolean(26)) {
				notifications.setValue(109, "2");
			} else {
				notifications.setValue(109, "0");
			}
			// disable on KitKat and later
			if (Build.VERSION.SDK_INT >= 19) {
				if (notifications.getBoolean(86)) {
					notifications.setValue(86, false);
				}
			}
		}
		if (currentVersion < 111) {
			if (notifications.getBoolean(18)) {
				notifications.setValue(18, false);
			}
		}
		if (currentVersion < 114) {
			if (notifications.getBoolean(97)) {
				notifications.setValue(97, false);
			}
		}
		notifications.setValue(31, 117);
	}

	public SmsTalkSettings(Context context) {
		final PrefStore notifications = new PrefStore(context, 0);

		this.modeCode = notifications.getInteger(89);
		this.flags = new FlagSet();

		this.flags.flagA = notifications.getBoolean(33);
		this.flags.flagB = notifications.getBoolean(34);
		this.flags.flagC = notifications.getBoolean(35);
		this.flags.flagD = notifications.getBoolean(36);
		this.flags.flagE = notifications.getBoolean(82);
		this.flags.flagF = notifications.getBoolean(37);

		boolean hasBadModeFlags = flags.flagB || flags.flagC || flags.flagE
				|| flags.flagD;

		// flagA and flagF may not coexist with any of flagB to flagE. If they do, flagF wins over
		// flagA, flagB to flagE are cleared, and the result is written back so the next read is
		// already consistent.
		if ((flags.flagA || flags.flagF) && hasBadModeFlags) {
			// The key array and the values array are parallel, so index i of one must stay matched
			// with index i of the other. This local shadows the field, which is why the field is
			// reached through this.flags below.
			int[] flags = { 33, 34, 35, 36, 82, 37 };
			boolean[] values = { false, false, false, false, false, false };
			if (this.flags.flagF) {
				values[5] = true;
				this.flags.flagA = false;
			} else {
				values[0] = true;
				this.flags.flagF = false;
			}
			this.flags.flagB = values[1] = false;
			this.flags.flagC = values[2] = false;
			this.flags.flagD = values[3] = false;
			this.flags.flagE = values[4] = false;
			notifications.setBooleans(flags, values);
		}
		// flagG is always the inverse of flagF after the normalisation above.
		this.flags.flagG = !this.flags.flagF;
		this.packageName = context.getPackageName();

		// Read static settings from SharedPreferences
		languageConfig = new LanguageConfig();
		features = new FeatureFlags();

		languageConfig.index = notifications.getInteger(43);
		languageConfig.defaultIndex = notifications.getInteger(32);
		languageConfig.name = notifications.getString(48);
		languageConfig.format = notifications.getString(15);
		languageConfig.locale = notifications.getString(14);
		languageConfig.languages = notifications.getStringList(66);
		// check if languages were deactivated or language plugin is
		// missing
		if (languageConfig.languages.contains("disabled")
				|| languageConfig.languages.size() <= 1
				|| !PackageUtils.isPackageInstalled(context,
						"de.caltalin.smstalklanguage")) {
			languageConfig.languages = new ArrayList<String>();
			languageConfig.languages.add("disabled");
			languageConfig.ready = false;
		} else {
			languageConfig.ready = true;
		}
		pollInterval = notifications.getInteger(42);
		hasTelephony = notifications.getBoolean(16);
		useNetwork = notifications.getBoolean(18);
		useSms = notifications.getBoolean(17);
		showNotice = notifications.getBoolean(20);
		keepAlive = notifications.getBoolean(44);
		autoStart = notifications.getBoolean(41);
		serviceName = notifications.getString(52);
		silentMode = notifications.getBoolean(96);
		overrideTelephony = notifications.getBoolean(115);
		silentOnMute = notifications.getBoolean(116);
		exchangeSenderName = notifications.getBoolean(117);
		readCallerId = notifications.getBoolean(118);
		firstRun = notifications.getBoolean(63);
		final int voiceModeStored = notifications.getInteger(51);
		// Modes 2 and 3 need the offline voice package. Without it the in-memory mode becomes 1,
		// and the stored value is left as is here.
		if ((voiceModeStored == 3 || voiceModeStored == 2)
				&& !PackageUtils.isPackageInstalled(context,
						"de.caltalin.smstalkvc_offline")) {
			voiceMode = 1;
		} else {
			voiceMode = voiceModeStored;
		}
		debugLog = false;
		retryLimit = notifications.getInteger(39);
		vibrate = notifications.getBoolean(22);
		replyEnabled = notifications.getBoolean(112);

		serviceConfig = new ServiceConfig();

		serviceConfig.mode = Integer.parseInt(notifications
				.getString(109));
		// Below API 20, mode 1 falls back to 0 and mode 3 falls back to 2.
		if (Build.VERSION.SDK_INT < 20) {
			// these modes need API level 20
			if (serviceConfig.mode == 1) {
				serviceConfig.mode = 0;
			}
			if (serviceConfig.mode == 3) {
				serviceConfig.mode = 2;
			}
		}
		serviceConfig.ignoreErrors = notifications.getBoolean(38);
		serviceConfig.autoStartService = notifications.getBoolean(30);
		serviceConfig.name = notifications.getString(27);
		// A name that is empty or only whitespace falls back to the preference default.
		if (serviceConfig.name.trim().length() == 0) {
			serviceConfig.name = notifications.getStringDefault(27);
		}

		readAloud = notifications.getBoolean(21);
		confirmSend = notifications.getBoolean(19);
		showSender = notifications.getBoolean(74);
		showTime = notifications.getBoolean(93);
		quietHours = notifications.getBoolean(105);
		maxSegments = notifications.getInteger(50);
		allowBlocked = notifications.getBoolean(49);
		storeHistory = notifications.getBoolean(53);
		forwardForward = notifications.getBoolean(57);
		forwardCalls = notifications.getBoolean(56);
		extraFlag = notifications.getBoolean(86);
		prefixReply = notifications.getBoolean(84);
		speakNumber = notifications.getBoolean(72);
		confirmDelete = notifications.getBoolean(83);
		muteAlerts = notifications.getBoolean(80);
		signMessages = notifications.getBoolean(87);
		autoReply = notifications.getBoolean(108);
		shortcuts = notifications.getBoolean(73);
		readReceipts = notifications.getBoolean(97);
		// reset outdated pending checks on start
		if (notifications.getLong(79) < System.currentTimeMillis()
				- (5 * 60 * 1000)
				&& notifications.getBoolean(77)) {
			pendingCheck = false;
			notifications.setValue(77, false);
		} else {
			pendingCheck = notifications.getBoolean(77);
		}

		features.optionB = notifications.getBoolean(47);
		features.optionA = notifications.getBoolean(46);
		features.optionC = notifications.getBoolean(58);
		features.optionD = notifications.getBoolean(59);
		features.optionE = notifications.getBoolean(60);
		features.optionF = notifications.getBoolean(81);
		features.optionG = notifications.getBoolean(85);
		features.optionH = notifications.getBoolean(90);
		features.optionI = notifications.getBoolean(91);
		features.optionJ = notifications.getBoolean(106);

		vibrateOnSend = notifications.getBoolean(69);
		// premiumBuild is true only when key 71 holds 819.
		premiumBuild = (notifications.getInteger(71) == (409 + 410));
		debugMode = notifications.getBoolean(68);

		// Stamps the install time only on a non-first run whose getLong(67) equals getLongRaw(67),
		// and persists it so later constructions take the else branch and reuse the stored value.
		if (!this.firstRun
				&& notifications.getLong(67).equals(
						notifications.getLongRaw(67))) {
			installTime = System.currentTimeMillis();
			notifications.setValue(67, installTime);
		} else {
			installTime = notifications.getLong(67);
		}
		if ((voiceMode == 2 || voiceMode == 3)
				&& !PackageUtils.isPackageInstalled(context,
						"de.caltalin.smstalkvc_offline")) {
			voiceMode = 0;
			notifications.setValue(51, "0");
		}

		// A value of -1 is treated as a fresh store: it is stamped with 117 and no migration runs.
		// Keep 117 here, on the next line and at the end of migrateSettings in step.
		final int currentVersion = notifications.getInteger(31);
		if (currentVersion == -1) {
			notifications.setValue(31, 117);
		} else if (currentVersion < 117) {
			migrateSettings(currentVersion, notifications, context);
		}

		final PrefStore voice = new PrefStore(context, 3);
		voiceConfig = new VoiceConfig();
		voiceConfig.lang = voice.getString(10);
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

		voiceConfig.bundle = buildVoiceBundle(voiceConfig.lang,
				voiceConfig.ask, voiceConfig.activeSecs, voiceConfig.reply1,
				voiceConfig.reply2, voiceConfig.reply3, voiceConfig.intro);

		final PrefStore versionlocal = new PrefStore(context, 8);

		versionCodeA = versionlocal.getInteger(95);
		versionCodeB = versionlocal.getInteger(94);
		versionCodeC = versionlocal.getInteger(104);
	}

	/**
	 * Note the parameter order: A goes to key 95 and B to key 94. Non-numeric input throws
	 * NumberFormatException.
	 */
	public static void storeVersionCodes(Context context, String B, String A) {
		final PrefStore versionLocal = new PrefStore(context, 8);
		versionLocal.setValue(95, Integer.parseInt(A));
		versionLocal.setValue(94, Integer.parseInt(B));
	}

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
	 * Splits on the first two underscores. "en" gives ("en", ""), "en_US" gives ("en", "US"), and
	 * "de_DE_X_Y" gives variant "X_Y". Null or "default" in any case, trimmed, gives the default
	 * locale.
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
	 * Keys 33 and 37 are always written as opposites, which keeps the exclusivity the constructor
	 * enforces. The broadcast goes out after both writes.
	 */
	public static void setVoiceEnabled(Context context, boolean enableOtrGroupTalk,
			boolean hideToast, boolean receiveDirect) {
		UiUtils.showStatusToast(context, enableOtrGroupTalk, hideToast,
				receiveDirect);
		final PrefStore notifications = new PrefStore(context, 0);
		if (enableOtrGroupTalk) {
			notifications.setValue(33, true);
			notifications.setValue(37, false);
		} else {
			notifications.setValue(33, false);
			notifications.setValue(37, true);
		}
		IntentUtils.sendBroadcast(context, "de.caltalin.smstalk.TELLMEABOUTIT");
	}

	public static void logError(String from, String message) {
	}

	public static void logDebug(String from, String message) {
	}

	public static void storeSmsTarget(boolean enabled, String target,
			String targetName, Context context) {
		final PrefStore voice = new PrefStore(context, 3);

		// Always three entries, even when disabled, so the constructor's length check accepts it.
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

	public static class LanguageConfig {
		public String name;
		public int index;
		public int defaultIndex;
		public String format;
		public String locale;
		public boolean ready;
		public ArrayList<String> languages;
	}

	public static class ServiceConfig {
		public int mode;
		public boolean ignoreErrors;
		public boolean autoStartService;
		public String name;
	}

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

	public static class FlagSet {
		public Boolean flagA;
		public Boolean flagB;
		public Boolean flagC;
		public Boolean flagD;
		public Boolean flagE;
		public Boolean flagF;
		public Boolean flagG;

		public boolean[] toArray() {
			// The Boolean fields are unboxed here, so a null flag throws NullPointerException. The
			// order matches the key array used in the constructor, and flagG is left out.
			return new boolean[] { flagA, flagB, flagC, flagD, flagE, flagF };
		}
	}

	public static class FeatureFlags {
		public boolean optionB;
		public boolean optionA;
		public boolean optionC;
		public boolean optionD;
		public boolean optionE;
		public boolean optionF;
		public boolean optionH;
		public boolean optionG;
		public boolean optionI;
		public boolean optionJ;

		/**
		 * optionA and optionB do not count toward this result.
		 */
		public boolean hasAnyFeature() {
			return optionC || optionD || optionE || optionF || optionG
					|| optionH || optionI || optionJ;
		}
	}
}
