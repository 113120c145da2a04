package de.caltalin.smstalk.Activities;

import a.a.a.d;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.c;
import android.view.MenuItem;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.PhoneUtils;

import java.io.File;

public class AboutActivity extends c {

    private d tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The version label is a fixed string rather than read from the package, so it changes
        // only when edited here.
        String versionText = "Version 3.5.1.1";
        b.a.a.a_2 builder = new b.a.a.a_2(this);
        builder.a(false)
                .a(R.drawable.ic_launcher)
                .a(new b.a.a.c()
                        .a(versionText))
                .a(buildShareItem())
                .b("de.caltalin.smstalk")
                .a("smsmycarandme")
                .a(buildLicencesItem())
                .c("https://www.company.example/en/privacypolicy.html", "Privacy Policy")
                .c("Have a safe trip - always!");

        setContentView(builder.a());

        SmsTalkSettings.logDebug("SMS Talk About", "Started activity");
        tracker = new d(this, SmsTalkSettings.getAppId());
        tracker.a();
        tracker.a("START: About");

        f().a(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected menu item closes the screen and is reported as handled.
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.a();
    }

    @Override
    public void onPause() {
        tracker.b();
        super.onPause();
    }

    /**
     * Builds the contact entry. It is a send intent with a fixed subject and the support address,
     * and its body is PhoneUtils.buildDebugReport(this, false).
     */
    b.a.a.c buildShareItem() {
        b.a.a.c feedbackItem = new b.a.a.c();
        feedbackItem.a(getString(R.string.l_contact));
        feedbackItem.a(Integer.valueOf(R.drawable.about_icon_email));
        feedbackItem.b(Integer.valueOf(R.color.about_item_icon_color));

        // The report is built when the About screen opens, not when the entry is tapped, so it
        // reflects the state at that moment.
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

        SmsTalkSettings.logError("SMS Talk About", PhoneUtils.buildDebugReport(this, false));


        feedbackItem.a(grpIntent);
        return feedbackItem;
    }

    /**
     * Builds the licences entry, which opens OpenSourceLicences inside the app.
     */
    b.a.a.c buildLicencesItem() {
        b.a.a.c licencesItem = new b.a.a.c();
        licencesItem.a("Open Source Licences");
        licencesItem.a(Integer.valueOf(R.drawable.about_icon_copy_right));
        licencesItem.b(Integer.valueOf(R.color.about_item_icon_color));
        licencesItem.c(Integer.valueOf(android.R.color.white));

        licencesItem.a(new Intent(this, OpenSourceLicences.class));
        return licencesItem;
    }
}
