/*
 * Shows the bundled open source licence page from the app's assets in a WebView with JavaScript
 * and zoom enabled and form data saving off; any exception from loading is ignored.
 */
package de.caltalin.smstalk.Activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.caltalin.smstalk.R;

public class OpenSourceLicences extends Activity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);
		WebView wv = (WebView) findViewById(R.id.webView1);
		WebSettings mySettings = wv.getSettings();
		mySettings.setSaveFormData(false);
		mySettings.setJavaScriptEnabled(true);
		mySettings.setSupportZoom(true);
		try {
			wv.loadUrl("file:///android_asset/open_source_licenses.html");
		} catch (Exception e) {
		}
	}
}
