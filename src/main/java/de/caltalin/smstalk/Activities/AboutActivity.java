/*
 * Builds a fixed about screen from a chain of AboutPage elements and makes it the content view: a
 * version label, a contact item, store and social links, a licences entry and a privacy link. The
 * contact item carries a send intent whose body is a debug report from PhoneUtils. An EventLogger
 * is created in onCreate, logs one start event, and is then opened and closed across resume and
 * pause. Any action bar item simply finishes the activity.
 */
package de.caltalin.smstalk.Activities;

import analytics.tracking.events.EventLogger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import de.caltalin.smstalk.R;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.PhoneUtils;

import java.io.File;

public class AboutActivity extends AppCompatActivity {

    private EventLogger tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String versionText = "Version 3.5.1.1";
        AboutPage builder = new AboutPage(this);
        // Items are added in a fixed sequence: version label, contact, store link, social link,
        // licences, website. The description and image sit outside the item list.
        builder.isRTL(false)
                .setImage(R.drawable.ic_launcher)
                .addItem(new Element()
                        .setTitle(versionText))
                .addItem(buildShareItem())
                .addPlayStore("de.caltalin.smstalk")
                .addFacebook("smsmycarandme")
                .addItem(buildLicencesItem())
                .addWebsite("https://www.company.example/en/privacypolicy.html", "Privacy Policy")
                .setDescription("Have a safe trip - always!");

        setContentView(builder.create());

        SmsTalkSettings.logDebug("SMS Talk About", "Started activity");
        // The tracker is opened here and again in onResume, which always follows onCreate, so on
        // first start open runs twice before the first close in onPause.
        tracker = new EventLogger(this, SmsTalkSettings.getAppId());
        tracker.open();
        tracker.tagEvent("START: About");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item is never inspected, so the up arrow enabled in onCreate and any other
        // menu item both close the screen.
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.open();
    }

    @Override
    public void onPause() {
        tracker.close();
        super.onPause();
    }

    Element buildShareItem() {
        Element feedbackItem = new Element();
        feedbackItem.setTitle(getString(R.string.l_contact));
        feedbackItem.setIconDrawable(R.drawable.about_icon_email);
        feedbackItem.setIconTint(R.color.about_item_icon_color);

        // The send intent gets a subject, the debug report as its text and a single recipient in
        // an array, and is attached to the element at the end of this method.
        Intent grpIntent = new Intent(Intent.ACTION_SEND);
        grpIntent.setType("plain/text");
        grpIntent.putExtra(Intent.EXTRA_SUBJECT,
                "SMS, my Car and Me Request");
        grpIntent.putExtra(Intent.EXTRA_TEXT,
                PhoneUtils.buildDebugReport(this, false));

        grpIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});

        File logfile = new File( getExternalFilesDir(null) + "/smstalk_log.txt" );
        if( logfile.exists() ) {
        }

        // The report is built a second time here for the error log, so each call to this method
        // builds it twice.
        SmsTalkSettings.logError("SMS Talk About", PhoneUtils.buildDebugReport(this, false));


        feedbackItem.setIntent(grpIntent);
        return feedbackItem;
    }

    Element buildLicencesItem() {
        Element licencesItem = new Element();
        licencesItem.setTitle("Open Source Licences");
        licencesItem.setIconDrawable(R.drawable.about_icon_copy_right);
        licencesItem.setIconTint(R.color.about_item_icon_color);
        licencesItem.setIconNightTint(android.R.color.white);

        // Explicit intent to the OpenSourceLicences activity inside this app, so no chooser is
        // involved.
        licencesItem.setIntent(new Intent(this, OpenSourceLicences.class));
        return licencesItem;
    }
}
