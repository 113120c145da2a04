/*
 * Builds one of several settings screens inside a single preference activity, choosing the screen
 * from the "screen" extra of its launch intent and opening sub-screens by starting a new instance
 * of itself with a different extra. onCreate loads the matching preference XML into the private
 * "main_prefs" file and wires clicks through bindScreenLink, which launches a screen, shows a
 * dialog or opens an outside activity. The when-to-show, language, email and volume dialogs keep
 * their working state in fields, which the dialog builder, its item-toggle handler and its button
 * listener all share, so each dialog must be created before its toggle handler can run. Messenger
 * readout checkboxes are not saved directly: their change listener starts AppChecker for a result,
 * and onActivityResult sets the box. Several actions end by restarting the activity so the screen
 * reloads from stored values.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.ActivationChecker;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.VcCommunication;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;
import de.caltalin.smstalk.libs.wrappers.DependentListPreference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Titles on some screens go through getSupportActionBar, so the BasePreferenceActivity superclass
 * must provide a support action bar.
 */
public class PrefScreen extends BasePreferenceActivity {
    /**
     * Assigned in onCreate before any preference lookup; every findPreference call in the setup
     * helpers and listeners goes through it.
     */
    private PreferenceManager preferenceManager;
    /**
     * Most recently created when-to-show dialog; onWhenItemToggled reads its list view to uncheck
     * rows, so it is only usable after showWhenDialog has run.
     */
    private AlertDialog whenDialog;
    /**
     * Most recently created language dialog; onLangItemToggled uses its list view the same way.
     */
    private AlertDialog langDialog;
    /**
     * Looping test sound for the volume dialog; null when no sound is active, and stopTestSound
     * always resets it to null after releasing it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Opened in onCreate and onResume and closed in onPause, so each visible period of the screen
     * has one open session.
     */
    private EventLogger tracker;
    /**
     * Selection written by the when-to-show OK button; it holds six flags in the same order as the
     * six store keys in whenDialogListener.
     */
    private boolean[] whenSelection;
    /**
     * Selection written by the language OK button; index 0 stands for the entry that disables
     * language detection.
     */
    private boolean[] langSelection;
    /**
     * Music stream volume captured when the volume dialog opens; OK, Cancel and Back all restore
     * it, so moving the bar only previews the level.
     */
    private int volumeStream = 0;
    private SmsTalkSettings settings;
    /**
     * Set before sending the user to install the language add-on; the next onResume then restarts
     * the screen so the detect-language link is bound again according to whether the add-on is now
     * installed.
     */
    private boolean reloadOnResume = false;
    /**
     * Default SMS app package, found in setupAppReadouts(false) and read later by the readout
     * listener; null when there is no default or it has not been looked up yet.
     */
    private String smsAppPackage = null;

    @Override
    public void onResume() {

        super.onResume();

        // A pending reload restarts the screen instead of reopening the tracker; the new instance
        // opens its own tracker in onCreate.
        if (reloadOnResume) {
            reloadOnResume = false;
            restartScreen();
        } else {
            tracker.open();
        }
    }

    /**
     * Unlike setTitle in the other branches, this writes straight to the support action bar and
     * takes a plain string rather than a resource id.
     */
    private void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onPause() {
        // Every pause reports a data change, so the backup service can pick up any preference
        // edits made on this screen.
        BackupManager backupManager = new BackupManager(this);
        backupManager.dataChanged();

        tracker.close();
        super.onPause();
    }
    /**
     * SCREEN_ constants travel as the "screen" string extra and are parsed back with valueOf, so
     * renaming one changes what callers must send; ITEM_ constants are only click actions handled
     * inside bindScreenLink.
     */
    public enum Destination {
        SCREEN_MENU,
        SCREEN_TTS,
        SCREEN_AUDIO,
        SCREEN_INTERACT,
        SCREEN_SMSEMAILGUI,
        SCREEN_LANGUAGE,
        SCREEN_DEBUG,
        ITEM_BTSELECTOR,
        ITEM_MAILME,
        ITEM_WHENTOSHOW,
        ITEM_VOLUMECHANGE,
        ITEM_ANDROIDTTSSETTINGS,
        ITEM_ENABLEEMAIL,
        ITEM_TRANSLATELINK,
        ITEM_DETECTLANG,
        ITEM_DETECTLANGINSTALL
    }

    private void restartScreen(){
        // Nothing is removed from the relaunch intent, so the same screen and all its extras come
        // back.
        restartActivity(null);
    }

    // reloads this screen without animation, optionally dropping one extra
    private void restartActivity(String carryOver){
        // Reusing the current intent keeps the "screen" extra and any others; dropping carryOver,
        // such as "showlist", stops the restarted screen from repeating a one-time action.
        Intent i = getIntent();
        if (carryOver != null) i.removeExtra(carryOver);
        // Suppressing the transition both before and after finish removes the exit animation as
        // well as the enter animation, so the reload looks like an in-place refresh.
        overridePendingTransition(0, 0);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);

        startActivity(i);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are read fresh on every creation, which is why a restart is enough to show
        // values stored by the dialogs.
        super.onCreate(savedInstanceState);
        SmsTalkSettings.logDebug("SMS Talk PrefScreen", "Creating");
        settings = new SmsTalkSettings(this);

        // The GUI language is applied before setContentView so the inflated layout and preference
        // titles use it.
        UiUtils.setLanguage(getBaseContext(), settings.guiLanguage);
        setContentView(R.layout.prefscreen);
        tracker = new EventLogger(this, SmsTalkSettings.getAppId());
        tracker.open();

        SmsTalkSettings.logDebug("SMS Talk PrefScreen", "Setting Menu");

        preferenceManager = getPreferenceManager();
        // The file name and mode must be set before addPreferencesFromResource so the XML
        // preferences read and write "main_prefs" and not the default file.
        preferenceManager.setSharedPreferencesName("main_prefs");
        preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

        // Without the extra, or with a null string, the menu screen is shown; a string that is not
        // a Destination name makes valueOf throw IllegalArgumentException.
        Destination enumScreen = Destination.SCREEN_MENU;
        if (getIntent().hasExtra("screen")) {
            String scr = getIntent().getExtras().getString("screen");
            if (scr != null) enumScreen = Destination.valueOf(scr);
        }
        tracker.tagEvent("START: " + "Prefscreen enum",  "Screen#", enumScreen.name());

        switch (enumScreen) {

            case SCREEN_AUDIO:
                setTitle(R.string.l_audiosets);
                addPreferencesFromResource(R.xml.pref_audio);
                bindScreenLink("link_volume_to_use", Destination.ITEM_VOLUMECHANGE);
                // Without the Bluetooth feature, both the Bluetooth and speaker options are locked
                // off and show the no-telephony summary.
                if (!PhoneUtils.hasSystemFeature(this, PackageManager.FEATURE_BLUETOOTH)) {
                    CheckBoxPreference btpref = (CheckBoxPreference) preferenceManager.findPreference("use_bt");
                    btpref.setEnabled(false);
                    btpref.setChecked(false);
                    btpref.setSummary(R.string.t_notelephony);
                    CheckBoxPreference speakpref = (CheckBoxPreference) preferenceManager.findPreference("use_speakers");
                    speakpref.setEnabled(false);
                    speakpref.setChecked(false);
                    speakpref.setSummary(R.string.t_notelephony);
                }
                break;

            case SCREEN_TTS:
                setTitle(R.string.l_whattosay);
                addPreferencesFromResource(R.xml.pref_tts);
                setupTtsPreferences();
                bindScreenLink("link_ttssettings", Destination.ITEM_ANDROIDTTSSETTINGS);
                // The same link gets one of two actions: the detection dialog when the language
                // add-on package is installed, or an app store page that also sets reloadOnResume.
                if (PackageUtils.isPackageInstalled(this, "de.caltalin.smstalklanguage")) {
                    bindScreenLink("link_detect_lang_TTS", Destination.ITEM_DETECTLANG);
                }else {
                    bindScreenLink("link_detect_lang_TTS", Destination.ITEM_DETECTLANGINSTALL);
                }
                break;

            case SCREEN_INTERACT:
                setTitle(R.string.l_interact);
                addPreferencesFromResource(R.xml.pref_interact);
                setupAskMode();
                // With true, only the accept_calls checkbox is routed through the AppChecker flow.
                setupAppReadouts(true);
                Preference statusIcon = preferenceManager.findPreference("show_notification_icon");
                // Returning true lets the new value save itself, and the status service is started
                // or stopped at once instead of waiting for a reload.
                statusIcon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean show = (Boolean) newValue;
                        if (show) {
                            UiUtils.ensureStatusService(PrefScreen.this, false);
                        } else {
                            UiUtils.stopStatusService(PrefScreen.this);
                        }
                        return true;
                    }
                });
                // Below API 20 the auto-reply list gets a shorter set of entries and values, and
                // the current mode is set again so the list selects a value that exists in the new
                // set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    DependentListPreference autoReply = (DependentListPreference) preferenceManager.findPreference("auto_reply_v2");
                    autoReply.setEntries(getResources().getStringArray(R.array.cb_autoreply_lowsdk));
                    autoReply.setEntryValues(getResources().getStringArray(R.array.cb_autoreply_vals_lowsdk));
                    autoReply.setSummary(R.string.autoreply_old_phone);
                    autoReply.setValue(settings.autoReply.mode + "");
                }
                // On devices without telephony, unless the debug override is on, call pickup,
                // auto-reply and caller-ID readout are locked off, and auto-reply is forced to
                // "0".
                if (!PhoneUtils.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY) && !settings.overrideTelephony) {
                    CheckBoxPreference phonepref = (CheckBoxPreference) preferenceManager.findPreference("accept_calls");
                    phonepref.setEnabled(false);
                    phonepref.setChecked(false);
                    phonepref.setSummary(R.string.t_notelephony);
                    DependentListPreference autoReply = (DependentListPreference) preferenceManager.findPreference("auto_reply_v2");
                    autoReply.setEnabled(false);
                    autoReply.setValue("0");
                    autoReply.setSummary(R.string.t_notelephony);
                    CheckBoxPreference readCallerid = (CheckBoxPreference) preferenceManager.findPreference("read_callerid");
                    readCallerid.setEnabled(false);
                    readCallerid.setSummary(R.string.t_notelephony);
                    readCallerid.setChecked(false);
                }
                break;

            case SCREEN_SMSEMAILGUI:
                // The title joins two strings with " / ", the same text the menu gives its link to
                // this screen.
                setActionBarTitle(
                        getString(R.string.cat_activation) +
                        " / " +
                        getString(R.string.cat_activation_kind));

                addPreferencesFromResource(R.xml.pref_smsmailgui);
                bindScreenLink("link_when_to_show", Destination.ITEM_WHENTOSHOW);
                bindScreenLink("readout_email", Destination.ITEM_ENABLEEMAIL);
                bindScreenLink("link_selective_bt", Destination.ITEM_BTSELECTOR);

                CheckBoxPreference enablePref = (CheckBoxPreference) preferenceManager.findPreference("mark_read");
                boolean noMarkAvail = false;
                // From API 18 mark-as-read is always locked off with its own summary; noMarkAvail
                // keeps the telephony branch below from overwriting that summary.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    enablePref.setSummaryOff(R.string.l_markasread_l_newphone);
                    enablePref.setEnabled(false);
                    enablePref.setChecked(false);
                    noMarkAvail = true;
                }
                if (!PhoneUtils.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY) && !settings.overrideTelephony) {
                    enablePref = (CheckBoxPreference) preferenceManager.findPreference("readout_sms");

                    enablePref.setSummaryOff(R.string.t_notelephony);

                    enablePref.setEnabled(false);
                    enablePref.setChecked(false);

                    if (!noMarkAvail) {
                        enablePref = (CheckBoxPreference) preferenceManager.findPreference("mark_read");
                        enablePref.setSummaryOff(R.string.t_notelephony);

                        enablePref.setEnabled(false);
                        enablePref.setChecked(false);
                    }
                }
                // The selective Bluetooth link stays visible but cannot be clicked while Bluetooth
                // activation is off.
                if (!settings.flags.activeBluetooth) {
                    Preference btPref = preferenceManager.findPreference("link_selective_bt");
                    btPref.setEnabled(false);
                }

                // The "showlist" extra opens the when-to-show dialog at once by calling the click
                // listener bound at the top of this case, so that binding must come first; extras
                // exist here because this case is only reached through the "screen" extra.
                if (getIntent().getExtras().getBoolean("showlist", false)) {
                    Preference pref = preferenceManager.findPreference("link_when_to_show");
                    pref.getOnPreferenceClickListener().onPreferenceClick(null);
                }

                // In tutorial mode the activation-key category is removed from the screen and the
                // title names only the content choice.
                if (getIntent().getExtras().getBoolean("isTutorial_v2", false)) {
                    setActionBarTitle(getString(R.string.cat_select_content));
                    PreferenceCategory pref2 = (PreferenceCategory) preferenceManager.findPreference("cat_activation_key");
                    PreferenceScreen prefs = (PreferenceScreen) findPreference("preference_screen_smsmail");
                    prefs.removePreference(pref2);
                }

                // The result arrives later through activationListener.
                new ActivationChecker(this, activationListener).check("de.bu11ing.smsta1k");
                // With false, the SMS readout and each messenger readout get their icons and the
                // AppChecker flow.
                setupAppReadouts(false);
                break;
            case SCREEN_LANGUAGE:
                setActionBarTitle("Language");

                addPreferencesFromResource(R.xml.pref_language);
                bindScreenLink("link_tts", Destination.SCREEN_TTS);
                bindScreenLink("link_translate", Destination.ITEM_TRANSLATELINK);
                break;
            case SCREEN_DEBUG:
                setTitle(R.string.l_debug);
                addPreferencesFromResource(R.xml.pref_debug);

                // The telephony override matters only on devices without telephony, so on phones
                // it is forced off and locked.
                if (PhoneUtils.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY)) {
                    CheckBoxPreference overridePref = (CheckBoxPreference) preferenceManager.findPreference("debug_override_telephony");
                    overridePref.setChecked(false);
                    overridePref.setEnabled(false);
                }
                break;
            case SCREEN_MENU:
                setTitle(R.string.b_more);
                addPreferencesFromResource(R.xml.pref_mainscreen);
                bindScreenLink("link_tts", Destination.SCREEN_TTS);

                bindScreenLink("link_audio", Destination.SCREEN_AUDIO);
                bindScreenLink("link_interact", Destination.SCREEN_INTERACT);

                bindScreenLink("link_contactme", Destination.ITEM_MAILME);
                bindScreenLink("link_language", Destination.SCREEN_LANGUAGE);
                bindScreenLink("link_smsemail", Destination.SCREEN_SMSEMAILGUI);

                // The title is set in code because it joins two string resources.
                Preference smsEmailLink =  preferenceManager.findPreference("link_smsemail");
                smsEmailLink.setTitle(getString(R.string.cat_activation)
                        + " / " + getString(R.string.cat_activation_kind));

                bindScreenLink("link_debug", Destination.SCREEN_DEBUG);
                break;
        }
    }

    /**
     * Only result code 325 writes true under store key 68; any other result leaves the store
     * unchanged.
     */
    private ActivationChecker.ActivationListener activationListener = new ActivationChecker.ActivationListener() {

        @Override
        public void onActivationResult(int result) {
            if (result == 325) {
                new PrefStore(PrefScreen.this, 0).setValue(68, true);
            }
        }
    };

    /**
     * phoneoptions picks between the call-pickup checkbox and the readout checkboxes; both paths
     * share one listener that tells the apps apart by preference key.
     */
    private void setupAppReadouts(boolean phoneoptions) {
        // Unchecking always saves at once. Checking starts AppChecker and returns false, so the
        // box stays unchecked until onActivityResult sets it from the result code; request codes
        // 100 to 109 each map back to one key there, so adding an app means editing both places.
        Preference.OnPreferenceChangeListener readoutListener = new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isChecked = (Boolean) newValue;
                if (!isChecked) return true;

                Intent intent = new Intent(PrefScreen.this, AppChecker.class);

                // These starting values match the readout_gtalk branch, and each key branch below
                // replaces all three.
                String packageName = "com.google.android.gsf";
                AppChecker.MessengerApp appName = AppChecker.MessengerApp.GTalk;
                int requestCode = 100;

                // A readout_sms change also saves directly when smsAppPackage is null; the package
                // checked is whatever setupAppReadouts stored earlier.
                if (preference.getKey().equals("readout_sms")) {
                    // only these SMS apps go through the app check
                    if (smsAppPackage == null || (!smsAppPackage.equals("com.google.android.apps.messaging") && !smsAppPackage.equals("com.verizon.messaging.vzmsgs")))
                        return true;
                    requestCode = 109;
                    appName = AppChecker.MessengerApp.Wifi_SMS;
                    packageName = smsAppPackage;
                }

                if (preference.getKey().equals("readout_gtalk")) {

                    packageName = "com.google.android.gsf";
                    appName = AppChecker.MessengerApp.GTalk;
                    requestCode = 100;
                }

                if (preference.getKey().equals("readout_whatsapp")) {

                    packageName = "com.whatsapp";
                    appName = AppChecker.MessengerApp.WhatsApp;
                    requestCode = 102;
                }

                if (preference.getKey().equals("readout_kakao")) {

                    packageName = "com.kakao.talk";
                    appName = AppChecker.MessengerApp.KakaoTalk;
                    requestCode = 101;
                }

                if (preference.getKey().equals("readout_facebook")) {

                    packageName = "com.facebook.orca";
                    appName = AppChecker.MessengerApp.Facebook;
                    requestCode = 103;
                }

                if (preference.getKey().equals("readout_gvoice")) {

                    packageName = "com.google.android.apps.googlevoice";
                    appName = AppChecker.MessengerApp.GVoice;
                    requestCode = 104;
                }

                if (preference.getKey().equals("readout_threema")) {

                    packageName = "ch.threema.app";
                    appName = AppChecker.MessengerApp.Threema;
                    requestCode = 105;
                }

                if (preference.getKey().equals("readout_telegram")) {

                    packageName = "org.telegram.messenger";
                    appName = AppChecker.MessengerApp.Telegram;
                    requestCode = 106;
                }

                if (preference.getKey().equals("readout_viber")) {

                    packageName = "com.viber.voip";
                    appName = AppChecker.MessengerApp.Viber;
                    requestCode = 108;

                }

                // Call pickup has no app to check, so a null package extra is sent along with the
                // CallAccept name.
                if (preference.getKey().equals("accept_calls")) {

                    packageName = null;
                    appName = AppChecker.MessengerApp.CallAccept;
                    requestCode = 107;
                }

                // AppChecker receives the enum name as a string and the package, which may be
                // null.
                intent.putExtra("appname", appName.name());
                intent.putExtra("package", packageName);

                startActivityForResult(intent, requestCode);

                // Refusing the change here is what holds the box unchecked while the check runs.
                return false;
            }
        };


        if (phoneoptions) {
            preferenceManager.findPreference("accept_calls").setOnPreferenceChangeListener(readoutListener);
        } else {
            // The default SMS package is looked up once, when this screen is built; the listener
            // reads the stored value later.
            smsAppPackage = PackageUtils.getDefaultSmsPackage(this);
            if (smsAppPackage != null) {
                preferenceManager.findPreference("readout_sms").setIcon(PackageUtils.getAppIcon(this, smsAppPackage));
            } else {
                // With no default SMS app, a generic icon is used instead.
                preferenceManager.findPreference("readout_sms").setIcon(R.mipmap.ic_generic_sms);
            }

            preferenceManager.findPreference("readout_sms").setOnPreferenceChangeListener(readoutListener);

            // The email readout gets only an icon here; its click is handled by bindScreenLink
            // with ITEM_ENABLEEMAIL, bound earlier in onCreate.
            preferenceManager.findPreference("readout_email").setIcon(PackageUtils.getAppIconWithFallback(this, "com.kaitenmail.adsupported", new String[]{"com.kaitenmail", "com.fsck.k9"}));

            preferenceManager.findPreference("readout_gtalk").setOnPreferenceChangeListener(readoutListener);
            // Each fallback icon lookup tries the first package and then the listed alternatives.
            preferenceManager.findPreference("readout_gtalk").setIcon(PackageUtils.getAppIconWithFallback(this, "com.google.android.talk", new String[]{"com.google.android.gsf"}));

            preferenceManager.findPreference("readout_whatsapp").setOnPreferenceChangeListener(readoutListener);
            preferenceManager.findPreference("readout_whatsapp").setIcon(PackageUtils.getAppIconWithFallback(this, "com.whatsapp", new String[]{"com.gbwhatsapp"}));

            preferenceManager.findPreference("readout_kakao").setOnPreferenceChangeListener(readoutListener);
            preferenceManager.findPreference("readout_kakao").setIcon(PackageUtils.getAppIcon(this, "com.kakao.talk"));

            preferenceManager.findPreference("readout_facebook").setOnPreferenceChangeListener(readoutListener);
            preferenceManager.findPreference("readout_facebook").setIcon(PackageUtils.getAppIconWithFallback(this, "com.facebook.orca", new String[]{"com.facebook.katana", "com.android.chrome"}));

            preferenceManager.findPreference("readout_gvoice").setOnPreferenceChangeListener(readoutListener);
            preferenceManager.findPreference("readout_gvoice").setIcon(PackageUtils.getAppIcon(this, "com.google.android.apps.googlevoice"));

            preferenceManager.findPreference("readout_threema").setOnPreferenceChangeListener(readoutListener);
            preferenceManager.findPreference("readout_threema").setIcon(PackageUtils.getAppIconWithFallback(this, "ch.threema.app", new String[]{"ch.threema.app.work"}));

            preferenceManager.findPreference("readout_viber").setOnPreferenceChangeListener(readoutListener);
            preferenceManager.findPreference("readout_viber").setIcon(PackageUtils.getAppIcon(this, "com.viber.voip"));

            preferenceManager.findPreference("readout_telegram").setOnPreferenceChangeListener(readoutListener);
            preferenceManager.findPreference("readout_telegram").setIcon(PackageUtils.getAppIconWithFallback(this, "org.telegram.messenger", new String[]{"org.telegram.android.beta", "org.telegram.android"}));
        }
    }

    private void setupAskMode() {

        // With ask mode 0 the timeout and default-answer options stay disabled until a different
        // mode is picked.
        if (settings.askMode == 0) {
            preferenceManager.findPreference("accept_ask_seconds").setEnabled(false);
            preferenceManager.findPreference("askmode_default").setEnabled(false);
        }

        // Whether the voice component is installed is read once, when the screen is built, and the
        // listener uses that captured value.
        Boolean vcInstalled = PackageUtils.isPackageInstalled(this, "de.caltalin.smstalkvc_offline");
        preferenceManager.findPreference("accept_ask_mode").setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The change is refused by default; only the non-voice branch lets the list
                    // save itself, while voice modes are stored later through saveAskMode.
                    Boolean changeValue = false;
                    String value = (String) newValue;
                    String[] vals = PrefScreen.this.getResources().getStringArray(R.array.cb_askmode_conf_vals);
                    // Modes are compared by position in cb_askmode_conf_vals: positions 2 and 3
                    // need the voice component, and position 0 disables the dependent options.
                    if (value.equals(vals[2]) || value.equals(vals[3])) {

                        // voice modes need the offline voice component; the value is saved once it is available
                        if (!vcInstalled) {
                            Toast.makeText(PrefScreen.this, R.string.t_needinstallvc, Toast.LENGTH_LONG).show();
                        } else {
                            // checkInstall reports back through the callback; Installed and
                            // FinishedInstall store the mode and restart, while both failure
                            // results only show a toast and store nothing.
                            new VcCommunication(PrefScreen.this, new VcCommunication.ResultListener() {

                                @Override
                                public void onResult(VcCommunication.VcResult result) {
                                    switch (result) {
                                        case Installed:
                                            saveAskMode(value);
                                            break;
                                        case FinishedInstall:
                                            Toast.makeText(PrefScreen.this, R.string.pd_nowInstalled, Toast.LENGTH_SHORT).show();
                                            saveAskMode(value);
                                            break;
                                        case InstallFailed:
                                            Toast.makeText(PrefScreen.this, R.string.pd_notInstalled, Toast.LENGTH_LONG).show();
                                            break;
                                        case CommunicationFailed:
                                            Toast.makeText(PrefScreen.this, R.string.pd_noStatus, Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            }).checkInstall();
                        }
                    } else {
                        // For example, choosing vals[1] enables both dependent options and saves,
                        // while choosing vals[0] disables them and saves.
                        Boolean enable = !value.equals(vals[0]);
                        preferenceManager.findPreference("accept_ask_seconds").setEnabled(enable);
                        preferenceManager.findPreference("askmode_default").setEnabled(enable);
                        changeValue = true;
                    }

                    return changeValue;
                }
            });
    }

    private void saveAskMode(String askMode) {
        // Writes the chosen mode under key 51 and restarts, because the list refused the change
        // and would otherwise still show the old value.
        PrefStore store = new PrefStore(this, 0);
        store.setValue(51, askMode);
        restartScreen();
    }

    /**
     * Sets up the spoken-text template checks and fills the TTS language list from the device's
     * locales.
     */
    private void setupTtsPreferences() {
        EditTextPreference ettsPref = (EditTextPreference) preferenceManager.findPreference("text_to_speak");
        // Returning false from the click lets the default edit dialog open after the hint toast
        // shown at the top of the screen.
        ettsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Toast toast = Toast.makeText(PrefScreen.this, R.string.l_TTS_toast, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                return false;
            }
        });

        ettsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String ttsString = String.valueOf(newValue);
                // The template must contain %b or %s; for example "New message" is rejected and
                // key 15 is reset to its default, while "Message from %s" is accepted and saved.
                if (!ttsString.contains("%b") && !ttsString.contains("%s")) {
                    Toast.makeText(PrefScreen.this, R.string.warning_novariable, Toast.LENGTH_LONG).show();
                    PrefStore store = new PrefStore(PrefScreen.this, 0);
                    store.setValue(15, store.getStringDefault(15));
                    return false;
                }
                return true;
            }
        });

        ListPreference lanPref = (ListPreference) preferenceManager.findPreference("lang_TTS");

        // Only locales whose string form is under six characters are listed, such as "de" or
        // "en_US" but not "en_US_POSIX"; names are in US English, and the TreeMap sorts them and
        // keeps one code for each duplicate name, the last one put.
        Locale[] locales = Locale.getAvailableLocales();
        TreeMap<String, String> langCodes = new TreeMap<String, String>();

        for (int i = 0; i < locales.length; i++) {
            if (locales[i].toString().length() < 6) {
                langCodes.put(locales[i].getDisplayName(new Locale("en", "US")), locales[i].toString());
            }
        }

        // Entries come from the map's sorted keys and values are looked up by those same keys, so
        // each entry and value share an index.
        CharSequence[] entries = new CharSequence[langCodes.size()];
        langCodes.keySet().toArray(entries);

        CharSequence[] entryValues = new CharSequence[langCodes.size()];
        lanPref.setEntries(entries);

        for (int i = 0; i < entries.length; i++) {
            entryValues[i] = langCodes.get(entries[i]);
        }

        lanPref.setEntryValues(entryValues);
        String sysLang = Locale.getDefault().toString();
        // For example "de_de" becomes "de_DE" when not found; substring(0, 3) keeps the underscore
        // and only the two-letter country is upper-cased.
        if (!langCodes.containsValue(sysLang) && sysLang.length() == 5) {
            sysLang = sysLang.substring(0, 3) + sysLang.substring(3, 5).toUpperCase(new Locale("en", "US")); //upper-case the country part
        }
        lanPref.setDefaultValue(sysLang);

        PrefStore store = new PrefStore(this, 0);
        // When the stored language matches the system one ignoring case, the list value is
        // replaced by the list's own spelling, so the right entry is selected.
        if (store.getString(14).equalsIgnoreCase(sysLang)) {
            lanPref.setValue(sysLang);
        }
    }

    /**
     * The passed array is the one the dialog shows and the toggle handler changes; langSelection
     * starts as a separate copy and is replaced after every tap.
     */
    private void showLanguageDialog(final boolean[] selection) {
        String[] languageNames = getResources().getStringArray(R.array.cb_langselect);
        langSelection = selection.clone();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.l_detectlang_h);
        builder.setMultiChoiceItems(languageNames, selection, new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // This single-item update is overwritten right away by the full copy that
                // onLangItemToggled stores.
                langSelection[which] = isChecked;
                onLangItemToggled(selection, which);
            }
        });

        // Both buttons share one listener, which acts only on the positive button; Cancel just
        // closes the dialog and nothing is stored.
        builder.setPositiveButton(getString(R.string.b_okay), langDialogListener);
        builder.setNegativeButton(getString(R.string.b_cancel), langDialogListener);
        // langDialog is assigned before show so the toggle handler can reach the list view on the
        // first tap.
        langDialog = builder.create();
        langDialog.show();
    }

    /**
     * The key must exist in the preference XML loaded for the current screen; each click is
     * handled by the switch on destinationScreen and is always reported as consumed.
     */
    private void bindScreenLink(String element, final Destination destinationScreen) {
        Preference link = preferenceManager.findPreference(element);

        link.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                switch (destinationScreen) {
                    case ITEM_MAILME:
                        // The link is disabled while the mail intent is built and enabled again
                        // once the chooser has been started.
                        preference.setEnabled(false);

                        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SMS, my Car and Me Request");
                        // The mail body is a debug report built by PhoneUtils, and the same report
                        // is also written to the error log below.
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, PhoneUtils.buildDebugReport(PrefScreen.this, false));
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@sms-app.example"});

                        File file = new File(getExternalFilesDir(null) + "/smstalk_log.txt");
                        if (file.exists()) {
                        }
                        startActivity(Intent.createChooser(intent, getString(R.string.c_sendmail)));
                        preference.setEnabled(true);
                        SmsTalkSettings.logError("SMS Talk PrefScreen", PhoneUtils.buildDebugReport(PrefScreen.this, false));
                        break;
                    // Screen links start a new instance with the "screen" extra on top of this
                    // one, so Back returns to the screen that opened it.
                    case SCREEN_AUDIO:
                        Intent intentaudio = new Intent(PrefScreen.this, PrefScreen.class);
                        intentaudio.putExtra("screen", Destination.SCREEN_AUDIO.name());
                        startActivity(intentaudio);
                        break;

                    case SCREEN_TTS:
                        Intent intenttrans = new Intent(PrefScreen.this, PrefScreen.class);
                        intenttrans.putExtra("screen", Destination.SCREEN_TTS.name());
                        startActivity(intenttrans);
                        break;
                    case SCREEN_INTERACT:
                        Intent intentranswer = new Intent(PrefScreen.this, PrefScreen.class);
                        intentranswer.putExtra("screen", Destination.SCREEN_INTERACT.name());
                        startActivity(intentranswer);
                        break;
                    case SCREEN_SMSEMAILGUI:
                        Intent intentsmsgui = new Intent(PrefScreen.this, PrefScreen.class);
                        intentsmsgui.putExtra("screen", Destination.SCREEN_SMSEMAILGUI.name());
                        startActivity(intentsmsgui);
                        break;
                    case SCREEN_MENU:
                        Intent intentmenu = new Intent(PrefScreen.this, PrefScreen.class);
                        intentmenu.putExtra("screen", Destination.SCREEN_MENU.name());
                        startActivity(intentmenu);
                        break;
                    case ITEM_VOLUMECHANGE:
                        showVolumeDialog();
                        break;
                    case ITEM_BTSELECTOR:
                        Intent intentbtselect = new Intent(PrefScreen.this, BluetoothSelector.class);
                        startActivity(intentbtselect);
                        break;

                    case ITEM_WHENTOSHOW:
                        // whenSelection is the copy written on OK. The dialog itself edits the
                        // array returned by flags.toArray.
                        whenSelection = settings.flags.toArray().clone();
                        showWhenDialog(settings.flags.toArray());
                        break;
                    case ITEM_TRANSLATELINK:
                        // The translation page is opened through IntentUtils rather than a plain
                        // intent.
                        IntentUtils.openUrl(PrefScreen.this, "http://www.getlocalization.com/smsmycarandme/", false);
                        break;
                    case SCREEN_LANGUAGE:
                        Intent intenttellme = new Intent(PrefScreen.this, PrefScreen.class);
                        intenttellme.putExtra("screen", Destination.SCREEN_LANGUAGE.name());
                        startActivity(intenttellme);
                        break;

                    case ITEM_ENABLEEMAIL:
                        // The checkbox has already toggled when this runs, so only a change to
                        // checked asks for confirmation; emailDialogListener then decides the
                        // final state.
                        if (((CheckBoxPreference) preference).isChecked()) {
                            showEmailDialog();
                        }
                        break;
                    case ITEM_ANDROIDTTSSETTINGS:
                        openTtsSettings();
                        break;
                    case ITEM_DETECTLANG:
                        // The dialog opens with one flag for each language value, taken from the
                        // current settings.
                        showLanguageDialog(loadLanguageSelection());
                        break;
                    case SCREEN_DEBUG:
                        Intent intentdebug= new Intent(PrefScreen.this, PrefScreen.class);
                        intentdebug.putExtra("screen", Destination.SCREEN_DEBUG.name());
                        startActivity(intentdebug);
                        break;
                    case ITEM_DETECTLANGINSTALL:
                        // The restart on return lets the link switch to the detection dialog if
                        // the add-on was installed meanwhile.
                        reloadOnResume = true;
                        IntentUtils.openPlayStore(PrefScreen.this, "de.caltalin.smstalklanguage");
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Returns one flag per cb_langselect_val entry, true where the configured language list
     * contains that value.
     */
    private boolean[] loadLanguageSelection() {
        final String[] languageValues = getResources().getStringArray(R.array.cb_langselect_val);
        boolean[] selection = new boolean[languageValues.length];

        for (int i = 0; i < selection.length; i++) {
            selection[i] = settings.languageConfig.languages.contains(languageValues[i]);
        }
        return selection;
    }
    /**
     * The OK button appears only when one of the three listed mail packages is installed;
     * otherwise an install button takes its place, so the readout cannot be confirmed without a
     * mail app.
     */
    private void showEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dlg_experimentalemail);

        builder.setNegativeButton(R.string.b_cancel, emailDialogListener);

        if (!PackageUtils.isPackageInstalled(this, "com.fsck.k9") && !PackageUtils.isPackageInstalled(this, "com.kaitenmail") && !PackageUtils.isPackageInstalled(this, "com.kaitenmail.adsupported")) {
            builder.setNeutralButton(R.string.b_installk9, emailDialogListener);
        } else {
            builder.setPositiveButton(R.string.b_okay, emailDialogListener);
        }
        builder.setTitle(R.string.l_reademail);
        // Back or a tap outside counts as cancel
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                emailDialogListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        builder.show();
    }

    /**
     * The box is unchecked first and only OK checks it again, so Cancel, Back and the install
     * button all leave email readout off.
     */
    private DialogInterface.OnClickListener emailDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int id) {
            CheckBoxPreference pref = (CheckBoxPreference) preferenceManager.findPreference("readout_email");
            pref.setChecked(false);
            switch (id) {

                case DialogInterface.BUTTON_POSITIVE:
                    pref.setChecked(true);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    // The install button opens the app store page for a mail client; the readout
                    // stays off until the user returns and confirms.
                    IntentUtils.openPlayStore(PrefScreen.this, "com.kaitenmail.adsupported");
                    break;
            }
        }
    };

    /**
     * The passed array is the one the dialog draws and the toggle handler changes; whenSelection
     * holds the copy that OK writes.
     */
    private void showWhenDialog(final boolean[] selection) {
        String[] whentoshow_vals = getResources().getStringArray(R.array.cb_Entries);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.l_active));
        builder.setMultiChoiceItems(whentoshow_vals, selection, new DialogInterface.OnMultiChoiceClickListener() {

            @Override

            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The copy taken at the end of onWhenItemToggled replaces this single-item update.
                whenSelection[which] = isChecked;
                onWhenItemToggled(selection, which);
            }
        });
        // The dialog is built in full before being assigned to whenDialog, which the toggle
        // handler needs.
        SmsTalkSettings.logDebug("SMS Talk PrefScreen", "Showing Dialog WHEN");

        builder.setPositiveButton(getString(R.string.b_okay), whenDialogListener);
        builder.setNegativeButton(getString(R.string.b_cancel), whenDialogListener);

        whenDialog = builder.create();
        whenDialog.show();
    }

    // items 0 and 5 exclude all others; item 5 is checked when nothing else is
    private void onWhenItemToggled(boolean[] selections, int index) {
        // For example, tapping row 5 to uncheck it clears rows 0 to 4, then finds none of them
        // checked and sets row 5 back, so it cannot be cleared directly; ticking row 2 clears rows
        // 0 and 5, and row 5 stays off. The loop bound of 6 assumes six rows.
        boolean newval;

        if (index == 0 || index == 5) {
            for (int i = 0; i < 6; i++) {
                if (i != index) {
                    selections[i] = false;
                    whenDialog.getListView().setItemChecked(i, false);
                }
            }
        } else {
            selections[0] = false;
            whenDialog.getListView().setItemChecked(0, false);
            selections[5] = false;
            whenDialog.getListView().setItemChecked(5, false);
        }

        if (selections[0] || selections[1] || selections[2] || selections[3] || selections[4]) {
            newval = false;
        } else {
            newval = true;
        }

        selections[5] = newval;
        whenDialog.getListView().setItemChecked(5, newval);
        // The stored copy then matches the dialog exactly, including any rows changed by the rules
        // above.
        whenSelection = selections.clone();
    }
    // item 0 excludes all others and is checked when nothing else is
    private void onLangItemToggled(boolean[] selections, int index) {
        // newval ends true only when no row after 0 is checked; for example, unticking the last
        // checked language turns row 0 back on, so one row is always checked.
        boolean newval = true;
        int langlevel = selections.length;

        if (index == 0) {
            for (int i = 0; i < langlevel; i++) {
                if (i != index) {
                    selections[i] = false;
                    langDialog.getListView().setItemChecked(i, false);
                }
            }
        } else {
            selections[0] = false;
            langDialog.getListView().setItemChecked(0, false);
        }

        for(int i = 1; i < langlevel; i++) {
            if (selections[i]) {
                newval = false;
                break;
            }
        }
        selections[0] = newval;
        langDialog.getListView().setItemChecked(0, newval);
        // langSelection now holds the full corrected state that the OK button reads.
        langSelection = selections.clone();
    }

    /**
     * Tries the system TTS settings screen by component name, then by action, and shows a toast
     * only when both launches fail.
     */
    private void openTtsSettings() {
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings");
        Intent intenttts = new Intent();
        intenttts.addCategory(Intent.CATEGORY_LAUNCHER);
        intenttts.setComponent(cn);
        intenttts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intenttts);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception tts) {
                Toast.makeText(PrefScreen.this, R.string.no_ttssettings, Toast.LENGTH_LONG).show();
            }
        }
    }

    private DialogInterface.OnClickListener langDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                PrefStore store = new PrefStore(PrefScreen.this, 0);

                String[] languageValues = getResources().getStringArray(R.array.cb_langselect_val);
                ArrayList<String> langlist = new ArrayList<>();
                boolean isok = true;

                // When row 0 is checked, the single value "disabled" is stored instead of any
                // languages.
                if (langSelection[0]) {
                    langlist.add("disabled");
                }
                else {
                    for (int i = 1; i < langSelection.length; i++) {
                        if (langSelection[i]) {
                            langlist.add(languageValues[i]);
                        }
                    }
                    // Picking exactly one language is rejected with a toast and nothing is stored;
                    // for example, two checked languages store a list of those two values under
                    // key 66.
                    if (langlist.size() == 1) {
                        Toast.makeText(PrefScreen.this, R.string.e_onlyonelangsel, Toast.LENGTH_LONG).show();
                        isok = false;
                    }
                }

                if (isok) {
                    store.setList(66, langlist);
                }
                // The restart happens even when the choice was rejected, so the dialog's changes
                // are dropped and the stored list is shown again.
                restartScreen();
            }
        }
    };

    private DialogInterface.OnClickListener whenDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int which) {

            // The six flags are written in dialog row order, so the order of this key array must
            // match the cb_Entries entries.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                PrefStore store = new PrefStore(PrefScreen.this, 0);

                store.setBooleans(new int[]{33,
                                34,
                                35,
                                36,
                                82,
                                37},
                        whenSelection);

                // A hint appears when the first row's flag is set; a second note appears when the
                // fourth or fifth row is set while key 105 is false.
                if (store.getBoolean(33)) {
                    Toast.makeText(PrefScreen.this, getString(R.string.t_widgethint), Toast.LENGTH_LONG).show();
                }
                if ((store.getBoolean(82) || store.getBoolean(36)) && !store.getBoolean(105)) {
                    Toast.makeText(PrefScreen.this, getString(R.string.widget_savingres), Toast.LENGTH_LONG).show();
                }
                // Dropping "showlist" keeps the restarted screen from reopening this dialog;
                // refreshServiceState still runs, because finish does not end the current method.
                restartActivity("showlist");
                refreshServiceState();
            }
        }

    };

    /**
     * Builds a volume dialog where dragging the bar previews the music stream volume live; only
     * the checkbox (key 41) and bar position (key 42) are stored, and the device volume is always
     * restored afterwards.
     */
    private void showVolumeDialog() {
        final Dialog d = new Dialog(PrefScreen.this);
        final PrefStore prefs = new PrefStore(PrefScreen.this, 0);

        LayoutInflater inflater = (LayoutInflater) PrefScreen.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.seekbar, (ViewGroup) findViewById(R.id.sb_root));
        d.setContentView(layout);

        final CheckBox usevolcb = (CheckBox) layout.findViewById(R.id.sb_usevol);
        final SeekBar  volsb = (SeekBar) layout.findViewById(R.id.sb_volumesb);
        ((Button) layout.findViewById(R.id.sb_ok)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mediaPlayer != null) {
                    stopTestSound();
                }
                // The bar position is saved as a preference, and the device volume then goes back
                // to the level captured when the dialog opened.
                prefs.setValue(41, usevolcb.isChecked());
                prefs.setValue(42, volsb.getProgress());
                AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, volumeStream, false, PrefScreen.this);
                d.dismiss();
            }
        });

        ((Button) layout.findViewById(R.id.sb_cancel)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    stopTestSound();
                }
                // Cancel stores nothing and only stops the sound and restores the volume.
                AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, volumeStream, false, PrefScreen.this);
                d.dismiss();
            }
        });

        // Back and taps outside take this path, which restores the volume just like Cancel.
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mediaPlayer != null) {
                    stopTestSound();
                }
                AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, volumeStream, false, PrefScreen.this);
            }
        });

        // The bar range matches the music stream's maximum, so a progress value maps to a stream
        // level one-to-one.
        volsb.setMax(AudioUtils.getStreamMaxVolume(AudioManager.STREAM_MUSIC, this));
        // The progress is set before the change listener is attached, so loading the stored value
        // does not change the device volume.
        volsb.setProgress(prefs.getInteger(42));

        volsb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                return;
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // Touching the bar starts the looping test sound unless it is already playing.
                if (mediaPlayer == null) {
                    playTestSound();
                } else {
                    if (!mediaPlayer.isPlaying()) {
                        playTestSound();
                    }
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int newvol, boolean arg2) {
                // Each move sets the music stream volume at once, which makes the test sound
                // follow the bar.
                AudioUtils.setStreamVolume(AudioManager.STREAM_MUSIC, newvol, false, PrefScreen.this);
            }
        });

        usevolcb.setChecked(prefs.getBoolean(41));
        // When the checkbox is checked the bar is disabled, and it is enabled again when the box
        // is cleared.
        volsb.setEnabled(!usevolcb.isChecked());

        usevolcb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                volsb.setEnabled(!arg1);
            }
        });

        // Captured after the stored progress was loaded without a listener, so this is the volume
        // the device had before the dialog.
        volumeStream = AudioUtils.getStreamVolume(AudioManager.STREAM_MUSIC, this);
        d.setTitle(R.string.l_usemediavol);

        d.show();
    }

    private void playTestSound() {
        // No test sound is played while music is already playing; then the bar changes only the
        // volume.
        if (!AudioUtils.isMusicPlaying(this)) {
            Uri notificationsound = null;
            // The default ringtone is preferred, with the notification sound as a fallback when no
            // ringtone URI is returned.
            notificationsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (notificationsound == null) {
                notificationsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            try {

                // A player that did not start is replaced, so it is released first
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();


                mediaPlayer.setDataSource(PrefScreen.this, notificationsound);
                // Playing on the music stream with looping makes the sound react to the same
                // stream the bar controls for as long as the bar is held.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                // After an IOException the new player stays assigned but was never started, so the
                // next touch replaces it.
                e.printStackTrace();
            }
        }
    }

    private void stopTestSound() {
        // Callers check for null first; this releases the player and clears the field so the next
        // play creates a fresh one.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK checks the box; cancel or any other result leaves it unchecked.
        boolean settingValue = false;
        if (resultCode == RESULT_OK) {
            settingValue = true;
        }
        // Each request code maps back to the key that started it in the readout listener; unknown
        // codes are ignored, and setChecked saves the new value.
        switch (requestCode) {
            case 100:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_gtalk")).setChecked(settingValue);
                break;
            case 101:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_kakao")).setChecked(settingValue);
                break;
            case 102:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_whatsapp")).setChecked(settingValue);
                break;
            case 103:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_facebook")).setChecked(settingValue);
                break;
            case 104:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_gvoice")).setChecked(settingValue);
                break;
            case 105:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_threema")).setChecked(settingValue);
                break;
            case 106:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_telegram")).setChecked(settingValue);
                break;
            case 107:
                ((CheckBoxPreference) preferenceManager.findPreference("accept_calls")).setChecked(settingValue);
                break;
            case 108:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_viber")).setChecked(settingValue);
                break;
            case 109:
                ((CheckBoxPreference) preferenceManager.findPreference("readout_sms")).setChecked(settingValue);
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The GUI language is applied again after each configuration change so a reset locale does
        // not switch the screen's language.
        UiUtils.setLanguage(getBaseContext(), settings.guiLanguage);
        SmsTalkSettings.logDebug("SMS Talk PrefScreen", "Orientation Change");
    }

    private void refreshServiceState() {

        // Settings are reloaded from storage because the when-to-show flags were just written.
        settings = new SmsTalkSettings(this);
        String broadcast;
        // An active state sends the active broadcast; otherwise the inactive broadcast is sent and
        // the status notification is cancelled.
        if (settings.flags.active) {
            broadcast = "de.caltalin.smstalk.ISACTIVE";
        } else {
            broadcast = "de.caltalin.smstalk.ISNOTACTIVE";
            UiUtils.cancelStatusNotification(this);
        }

        SmsTalkSettings.logDebug("SMS Talk PrefScreen", "Send broadcast");
        IntentUtils.sendBroadcast(this, broadcast);
        // A reload-config broadcast is always sent after the state broadcast.
        IntentUtils.sendBroadcast(this, "de.caltalin.smstalk.RELOADCONFIG");
        UiUtils.showUsageAccessWarning(this, settings);

        // The status service is kept in line with the stored notification-icon setting.
        if (settings.showNotificationIcon) {
            UiUtils.ensureStatusService(this, false);
        } else {
            UiUtils.stopStatusService(this);
        }
    }
}
