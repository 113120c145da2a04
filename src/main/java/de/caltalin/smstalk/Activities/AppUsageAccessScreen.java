/*
 * Shows a screen asking for usage access, with one button that opens the system usage-access
 * settings and one that writes a preference and closes. The settings button first asks
 * PackageUtils for an intent with false; if no activity can resolve it, it asks again with true.
 * When an intent comes back, it is launched and this screen closes; otherwise a toast reports the
 * failure. An event logger is created and opened in onCreate, then closed and reopened as the
 * activity pauses and resumes.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.SmsTalkSettings;

public class AppUsageAccessScreen extends Activity {

    private EventLogger tracker;

    @Override
    public void onResume() {
        super.onResume();

        this.tracker.open();
    }

    @Override
    public void onPause() {
        // Pairs with the open in onResume, so the logger is closed whenever the screen leaves the
        // foreground.
        this.tracker.close();

        super.onPause();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SmsTalkSettings.logDebug("SMS Talk AppUsageScreen", "Started activity");
        setContentView(R.layout.appusageaccess);
        tracker = new EventLogger(this, SmsTalkSettings.getAppId());
        tracker.open();

        final Button buttonUseSettings = (Button) findViewById(R.id.appusagesettings);
        final Button buttonDont = (Button) findViewById(R.id.appusagedontshow);
        final TextView askText = (TextView) findViewById(R.id.appusagetv);

        // The message resource is treated as HTML, so markup in it is rendered as styled text
        // rather than shown literally.
        askText.setText(toSpanned(getString(R.string.l_appusageperm_act)));

        buttonUseSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = PackageUtils.getUsageAccessIntent(false);

                if (!IntentUtils.isIntentResolvable(AppUsageAccessScreen.this, intent)) {
                    intent = PackageUtils.getUsageAccessIntent(true);
                }

                if (intent != null) {
                    // setFlags replaces any flags the intent already carries rather than adding to
                    // them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(AppUsageAccessScreen.this, R.string.toast_couldnotopensettings, Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonDont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final PrefStore prefs = new PrefStore(AppUsageAccessScreen.this, 0);
                // Writes false for setting 96 in the store opened with 0, then closes without
                // opening the settings.
                prefs.setValue(96, false);
                AppUsageAccessScreen.this.finish();
            }
        });
    }

    /**
     * Converts an HTML string to styled text, using the mode-taking fromHtml from API 24 (N) on
     * and the single-argument form on older releases.
     */
    public static Spanned toSpanned(String string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        } //else, fall back to the deprecated method (below API level 24).
        return Html.fromHtml(string);
    }
}
