/*
 * Shows a one-button screen; the button passes the package name com.google.android.tts to
 * IntentUtils.openPlayStore and then closes this screen.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.phone.IntentUtils;

public class SamsungCrashed extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_samsung_crashed);
		Button btn = (Button) findViewById(R.id.sc_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IntentUtils.openPlayStore(SamsungCrashed.this, "com.google.android.tts");
				finish();
			}
		});
	}
}
