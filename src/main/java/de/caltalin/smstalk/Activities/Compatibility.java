/*
 * Shows how other installed apps relate to this one, as a list of preferences that each link to an
 * install page or show an info alert. onCreate loads compatibility_screen, bindPreferences looks
 * up every preference by key into fields, and updatePreferenceStates then chooses each one's
 * summary, enabled state and click action; this order is needed because the second step uses the
 * fields filled by the first. Recommended apps get an install link when missing and are disabled
 * as installed when present. Apps whose presence needs attention are disabled as not installed
 * when missing and show a resolve alert when present. Clicks are logged through the tracker.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.PhoneUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;

import java.util.Locale;

public class Compatibility extends BasePreferenceActivity{
	/**
	 * Filled by bindPreferences from compatibility_screen keys; a key missing from that XML leaves
	 * its field null.
	 */
	private Preference carHomePref;
	private Preference carDashboardPref;
	private Preference goSmsPref;
	private Preference powerAmpPref;
	private Preference customCarHomePref;
	private Preference carHomeUltraPref;
	private Preference cardockPref;
	private Preference handcentPref;
	private Preference suggestPref;
	private Preference samsungPref;
	private Preference jarvisPref;
	private Preference ttsPref;
	private Preference carEntertainmentPref;
	private Preference pansiPref;
	private Preference goneMadPref;
	private Preference kakaoPref;
	private Preference taskerPref;
	private Preference btMonoPref;
	private Preference ninjaSmsPref;
	private EventLogger tracker;
	
	@Override
	public void onResume()
	{
		super.onResume();
		this.tracker.open();		
	}
	
	@Override
	public void onPause()
	{
		this.tracker.close();
		super.onPause();	
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SmsTalkSettings.logDebug("SMS Talk Comp", "Creating");
		
		setContentView(R.layout.prefscreen);

		// Set up tracker
		this.tracker = new EventLogger(this, SmsTalkSettings.getAppId());
		this.tracker.open();
		
		// Load the preferences
		addPreferencesFromResource(R.xml.compatibility_screen);
		
		// Customize the action bar
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.cmp_header);
		
		// Init and bind the controls
		this.bindPreferences();
		
		// Set the summaries and actions
		this.updatePreferenceStates();
		
		// Application started
	    this.tracker.tagEvent("START: Comp Center");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) 
			Compatibility.this.finish();
		
		return true;
	}
	
	private void bindPreferences(){
		// Setup preferences
		PreferenceManager pm =  getPreferenceManager();
		
		// Binding preference for later use
		carHomePref = pm.findPreference("clink_carhome");
		carDashboardPref = pm.findPreference("clink_cardashboard");
		goSmsPref = pm.findPreference("clink_gosms");		
		powerAmpPref = pm.findPreference("clink_poweramp");	
		customCarHomePref = pm.findPreference("clink_customcarh");
		carHomeUltraPref = pm.findPreference("clink_carhultra");
		cardockPref = pm.findPreference("clink_cardockh");
		handcentPref = pm.findPreference("clink_handscent");
		suggestPref = pm.findPreference("clink_suggest");
		samsungPref = pm.findPreference("clink_samsung");
		jarvisPref = pm.findPreference("clink_jarvis");
		ttsPref = pm.findPreference("clink_ivona");
		// Above LOLLIPOP_MR1, i.e. Android 6.0 and up, the entry is retitled; the same threshold
		// picks the install target in updatePreferenceStates and the package checked in
		// isAppInstalled, so title, link and check always agree.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) //android version is 6.0 or higher
			ttsPref.setTitle("GoogleTTS");
		carEntertainmentPref = pm.findPreference("clink_carentertainment");
		pansiPref = pm.findPreference("clink_pansi");
		goneMadPref = pm.findPreference("clink_gonemad");
		kakaoPref = pm.findPreference("clink_kakao");
		taskerPref = pm.findPreference("clink_tasker");
		btMonoPref = pm.findPreference("clink_btmono");
		ninjaSmsPref = pm.findPreference("clink_ninjasms");
	}
	
	/**
	 * The first three entries are recommended apps: present means disabled with the installed
	 * summary, missing means an install link. The car dashboard entry instead shows the resolve
	 * alert when present and the install link when missing. Every later app entry is disabled with
	 * the not-installed summary when missing and shows the resolve alert when present.
	 */
	private void updatePreferenceStates(){	
		
		if(isAppInstalled(iCarhomeId)){
			setInstalledState(carHomePref, true);
		} else {
			setInstallAction(carHomePref, carHomePackage);
		}
		
		if(isAppInstalled(iSmsTalkLocaleId)){
			setInstalledState(taskerPref, true);
		} else {
			// This package name is repeated in isAppInstalled, so both places must change
			// together.
			setInstallAction(taskerPref, "com.example.smstalklocale");
		}
		
		if(isAppInstalled(iIvonaId)) { 
			setInstalledState(ttsPref, true);
		} else {
			String ttsPackage;
			// Example: on API 23 the install link targets googleTtsPackage, on API 22
			// ivonaTtsPackage.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) //android version is 6.0 or higher
				ttsPackage = googleTtsPackage;
			else
				ttsPackage = ivonaTtsPackage;
			setInstallAction(ttsPref, ttsPackage);
		}
		
		if(isAppInstalled(iCarDashId)){
			setResolveAction(carDashboardPref, "Car Dashboard", R.string.cmp_cardash);
		} else {
			// The link targets the free package, although isAppInstalled also accepts a second
			// package as installed.
			setInstallAction(carDashboardPref, carDashboardPackage);
		}
		
		if(!isAppInstalled(iGoSmsId))
			setInstalledState(goSmsPref, false);
		else
			setResolveAction(goSmsPref, "Go SMS", R.string.cmp_gosms);
				
		if(!isAppInstalled(iPowerAmpId))
			setInstalledState(powerAmpPref, false);
		else 
			setResolveAction(powerAmpPref, "PowerAmp", R.string.cmp_poweramp);
		
		if(!isAppInstalled(iCustomCarId))
			setInstalledState(customCarHomePref, false);
		else 
			setResolveAction(customCarHomePref, "Custom Car Home", R.string.cmp_customcarh);
		
		if(!isAppInstalled(iCarHomeUltra))
			setInstalledState(carHomeUltraPref, false);
		else
			setResolveAction(carHomeUltraPref, "Car Home Ultra", R.string.cmp_carhultra);
		
		if(!isAppInstalled(iNinjaSMSId))
			setInstalledState(ninjaSmsPref, false);
		else
			setResolveAction(ninjaSmsPref, "NinjaSMS", R.string.cmp_ninjasms);
		
		if(!isAppInstalled(iCarDockId))
			setInstalledState(cardockPref, false);
		else
			setResolveAction(cardockPref, "Car Dock Home", R.string.cmp_cardockh);
		
		if(!isAppInstalled(iHandcentId))
			setInstalledState(handcentPref, false);
		else
			setResolveAction(handcentPref, "Handcent SMS", R.string.cmp_handcent);
		
		if(!isAppInstalled(iPansiSmsId))
			setInstalledState(pansiPref, false);
		else
			setResolveAction(pansiPref, "Pansi SMS", R.string.cmp_pansi);

		if(!isAppInstalled(iJarvisId))
			setInstalledState(jarvisPref, false);
		else
			setResolveAction(jarvisPref, "Jarvis", R.string.cmp_jarvis);

		if(!isAppInstalled(iGoneMadId))
			setInstalledState(goneMadPref, false);
		else
			setResolveAction(goneMadPref, "GoneMAD", R.string.cmp_gonemad);
		
		if(!isAppInstalled(iBTmonoId))
			setInstalledState(btMonoPref, false);
		else
			setResolveAction(btMonoPref, "BTmono", R.string.cmp_btmono);

		if(!isAppInstalled(iKakaoId))
			setInstalledState(kakaoPref, false);
		else
			setResolveAction(kakaoPref, "KakaoTalk", R.string.cmp_kakao);

		// Set dynamic summaries
		if(Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung"))
		{
			samsungPref.setEnabled(true);
			samsungPref.setSummary(R.string.cmp_samsprob);
			samsungPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	            public boolean onPreferenceClick(Preference preference) {
	            	Compatibility.this.tracker.tagEvent("EVENT: Compatibility Click", "InfoBox", preference.getKey());	            	
	            	UiUtils.showAlert(Compatibility.this, getString(R.string.cmp_samsung),
	            					  getString(R.string.cmp_samsungbody) + "\n\n" +
	            					  getString(R.string.cmp_samsungbody_pt2));	            	
	        		// Returning false leaves the preference's default click handling in place.
	        		return false;
	            }
	         });
		} else {
			samsungPref.setEnabled(false);
			samsungPref.setSummary(R.string.cmp_notsams);
		}
		carEntertainmentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	Compatibility.this.tracker.tagEvent("EVENT: Compatibility Click", "InfoBox", preference.getKey());	            	
            	UiUtils.showAlert(Compatibility.this, getString(R.string.cmp_carsystems_header),
            					  getString(R.string.cmp_carsystems_body));	            	
        		return false;
            }
         });
		
		// Opens an app chooser for an email whose body has the debug report from PhoneUtils
		// appended to the fixed text.
		suggestPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	Compatibility.this.tracker.tagEvent("EVENT: Compatibility Click", "InfoBox", preference.getKey());	            	
            	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            	emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  getString(R.string.cmp_emailheader));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  getString(R.string.cmp_emailbody) + PhoneUtils.buildDebugReport(Compatibility.this, false));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                startActivity(Intent.createChooser(emailIntent, getString(R.string.c_sendmail)));
        		return false;
            }
         });
		
	}
	
	/**
	 * The alert body is built once here as part one, a space, the app name, part two, then the
	 * app-specific message; for "Jarvis" that is cmp_resolvebody_p1, " Jarvis", cmp_resolvebody_p2
	 * and cmp_jarvis, and the alert title is the app name.
	 */
	private void setResolveAction(Preference pref, final String appName, int messageResId){
		pref.setEnabled(true);
		pref.setSummary(R.string.cmp_cresolve);
		
		final String body = getString(R.string.cmp_resolvebody_p1) + " " + appName + getString(R.string.cmp_resolvebody_p2) +
			  			    getString(messageResId);
		
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	Compatibility.this.tracker.tagEvent("EVENT: Compatibility Click", "InfoBox", preference.getKey());
            	UiUtils.showAlert(Compatibility.this, appName, body);
        		return false;
            }
         });
	}
	
	/**
	 * The entry is always disabled; state only chooses between the installed and not-installed
	 * summary.
	 */
	private void setInstalledState(Preference target, Boolean state){
		if(state)
			target.setSummary(R.string.cmp_isti);
		else
			target.setSummary(R.string.cmp_noti);	
		target.setEnabled(false);
	}
	
	/**
	 * Enables the entry and, on click, logs an "Install" event, unlike the "InfoBox" events of the
	 * alert entries, before opening the store page for packName.
	 */
	private void setInstallAction(Preference pref, final String packName){
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	Compatibility.this.tracker.tagEvent("EVENT: Compatibility Click", "Install", preference.getKey());
            	IntentUtils.openPlayStore(Compatibility.this, packName);	
            	return false;
            }
         });
		pref.setSummary(R.string.cmp_clicki);
		pref.setEnabled(true);		
	}
	
	/**
	 * Maps an app id to one or two package names and reports whether any of them is installed; an
	 * id without a case returns false.
	 */
	private Boolean isAppInstalled(Integer appId)
	{
		Boolean installed = false;
		
		switch (appId) {
			case iCarhomeId:
				installed = PackageUtils.isPackageInstalled(this, carHomePackage);
				break;
			case iCarDashId:
				// Either the free or the second package counts as installed.
				installed = PackageUtils.isPackageInstalled(this, carDashboardPackage) || PackageUtils.isPackageInstalled(this, "net.mandaria.cardashboardpro");
				break;
			case iGoSmsId:
				installed = PackageUtils.isPackageInstalled(this, "com.jb.gosms");
				break;
			case iPowerAmpId:
				installed = PackageUtils.isPackageInstalled(this, "com.maxmpz.audioplayer");
				break;
			case iCustomCarId:
				installed = PackageUtils.isPackageInstalled(this, "com.bigfwoosh.customcarhome") || PackageUtils.isPackageInstalled(this, "com.bigfwoosh.customcarhomedonate");
				break;
			case iCarHomeUltra:
				installed = PackageUtils.isPackageInstalled(this, "spinninghead.carhome");
				break;
			case iCarDockId:
				installed = PackageUtils.isPackageInstalled(this, "net.cwfk.ig88.carhome3");
				break;
			case iHandcentId:
				installed = PackageUtils.isPackageInstalled(this, "com.handcent.nextsms");
				break;
			case iIvonaId:
				// Uses the same API threshold as bindPreferences and updatePreferenceStates.
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) //android version is 6.0 or higher
					installed = PackageUtils.isPackageInstalled(this, "com.google.android.tts");
				else
					installed = PackageUtils.isPackageInstalled(this, "com.ivona.tts");
				break;
			case iPansiSmsId:
				installed = PackageUtils.isPackageInstalled(this, "com.pansi.msg");
				break;
			case iGoneMadId:
				installed = PackageUtils.isPackageInstalled(this, "gonemad.gmmp");
				break;
			case iKakaoId:
				installed = PackageUtils.isPackageInstalled(this, "com.kakao.talk");
				break;
			case iSmsTalkLocaleId:
				installed = PackageUtils.isPackageInstalled(this, "com.example.smstalklocale");
				break;
			case iJarvisId:
				installed = PackageUtils.isPackageInstalled(this, "com.demarco.jarvis");
				break;
			case iBTmonoId:
				installed = PackageUtils.isPackageInstalled(this, "com.bedoig.BTmono") || PackageUtils.isPackageInstalled(this, "com.bedoig.BTmono_Donate");
				break;
			case iNinjaSMSId:
				installed = PackageUtils.isPackageInstalled(this, "com.ninja.sms");
				break;
		}
		return installed;
	}
	
	// Ids of the apps checked by isAppInstalled
	private final int iCarhomeId = 1;
	private final int iCarDashId = 2;
	private final int iGoSmsId = 3;
	private final int iPowerAmpId = 4;
	private final int iCustomCarId = 5;
	private final int iCarHomeUltra = 6;
	private final int iCarDockId = 7;
	private final int iHandcentId = 8;
	private final int iJarvisId = 9;
	private final int iIvonaId = 10;
	private final int iPansiSmsId = 11;
	private final int iGoneMadId = 12;
	private final int iKakaoId = 13;
	private final int iSmsTalkLocaleId = 15;
	private final int iBTmonoId = 16;
	private final int iNinjaSMSId = 17;
	
	/**
	 * Used both for the installed check and as the install link target.
	 */
	private final String carHomePackage = "com.google.android.carhome";
	private final String carDashboardPackage = "net.mandaria.cardashboardfree";
	private final String ivonaTtsPackage = "com.ivona.tts";
	private final String googleTtsPackage = "com.google.android.tts";
}
