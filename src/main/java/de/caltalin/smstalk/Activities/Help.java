/*
 * Shows a bundled HTML help page whose name comes from the "open_file" intent extra, loaded from
 * the app's assets in a WebView with JavaScript and zoom on and form data saving off. The tracker
 * is opened on create and resume and closed on pause.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.SmsTalkSettings;

@SuppressLint("SetJavaScriptEnabled")
public class Help extends Activity {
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SmsTalkSettings.logDebug("SMS Talk Help", "Started activity");
		
		// Sets the layout
		setContentView(R.layout.helpview);
		
		// Setup tracker
		this.tracker = new EventLogger(this, SmsTalkSettings.getAppId());
		this.tracker.open();
		
		// Report that the help screen has been started
	    this.tracker.tagEvent("START: Help");
	    
		WebView browser = (WebView) findViewById(R.id.webView1);
	    WebSettings browserSettings = browser.getSettings();

	    browserSettings.setSaveFormData(false);
	    browserSettings.setJavaScriptEnabled(true);
	    browserSettings.setSupportZoom(true);
	    SmsTalkSettings.logDebug("SMS Talk Help", "Loading File");
	    try{
	    	// With no extras on the intent, getExtras() returns null and the exception is caught,
	    	// so the WebView stays empty.
	    	String lang = getIntent().getExtras().getString("open_file");
	    	browser.loadUrl("file:///android_asset/" + lang + ".html");
	    }
	    catch(Exception e){
	    	// Don't open any page;
	    }
	}
}
