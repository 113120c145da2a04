/*
 * Speaks new mail from one of the mail apps listed in MailApp. onHandleIntent waits, turns the
 * sender into a contact name and asks getMessageText for the matching inbox row from that app's
 * message content provider. It then hands the subject or preview, with the speech settings carried
 * in the extras, to TTSQueue as a MessageType.K9 bundle. If no text is found, the notification
 * volume is set back to the saved level and an error toast is shown.
 */
package de.caltalin.smstalk.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.TtsManager;
import de.caltalin.smstalk.libs.phone.AudioUtils;
import de.caltalin.smstalk.libs.phone.ContactUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;

public class K9IService extends IntentService {

    /**
     * Each constant's packageName is the prefix of its content provider authority; valueOf at the
     * "emailtype" extra must match a constant name exactly or it throws IllegalArgumentException.
     */
    public enum MailApp {
        K9("com.fsck.k9"), KAITEN("com.kaitenmail"),
        KAITENFREE("com.kaitenmail.adsupported");

        public final String packageName;

        private MailApp(String pkgName) {
            packageName = pkgName;
        };
    }

    public K9IService() {
        super("K9IService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        // IntentService runs this on its worker thread, so the two-second wait does not block the
        // UI thread before the provider is queried.
        SystemClock.sleep(2000);
        String author = contactName(bundle.getString("from"));
        String subject = bundle.getString("subj");
        Uri uri = Uri.parse(bundle.getString("uri"));
        // Defaults apply when the extra is absent: notification volume 2 and ask mode 0.
        int lastVol = bundle.getInt("lastvol", 2);
        int askMode = bundle.getInt("ask_mode", 0);
        boolean onlySubject = bundle.getBoolean("onlysubject", false);
        MailApp mailApp = MailApp.valueOf(bundle.getString("emailtype"));
        String msg = getMessageText(this, uri, mailApp, onlySubject);
        boolean detect = bundle.getBoolean("detectlang", false);
        String defLang = bundle.getString("defaultLang");
        boolean recheck = bundle.getBoolean("recheck", false);

        // Null when the query fails, permission is denied, the inbox is empty or no row matches
        // the uri; the notification stream is then reset to lastVol.
        if (msg == null) {
            AudioUtils.setStreamVolume(AudioManager.STREAM_NOTIFICATION, lastVol,
                    false, this);

            String text = getString(R.string.l_error_toast).replace("%msg%",
                    "K9/Kaiten");
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

        } else {
            Intent speakerIntent = new Intent(this, TTSQueue.class);
            final TtsManager.BundleBuilder bBundle = new TtsManager.BundleBuilder(author, msg,
                    TtsManager.MessageType.K9);
            bBundle.setAskMode(askMode);
            bBundle.setLastVol(lastVol);
            bBundle.setDefaultLang(defLang);
            bBundle.setGuessLang(detect);
            bBundle.setRecheck(recheck);
            bBundle.setMessageSubject(subject);
            speakerIntent.putExtras(bBundle.build());
            startService(speakerIntent);
        }

    }

    private String contactName(String from) {
        String email;
        try {
            email = from.substring(from.lastIndexOf("<") + 1,
                    from.lastIndexOf(">"));

            if (email == null)
                return from;

        } catch (IndexOutOfBoundsException e) {
            // Sender has no <address> part
            return from;
        }

        from = ContactUtils.getContactNameByEmail(email, this);
        return from;
    }

    /**
     * Returns the subject or the preview of the inbox row whose uri column equals messageUri.
     * Returns null when nothing can be read.
     */
    private String getMessageText(Context context, Uri messageUri,
            MailApp apptype, boolean onlySubject) {
        Uri k9 = Uri.parse("content://" + apptype.packageName
                + ".messageprovider/inbox_messages/");
        String[] projection = { "_id", "preview", "uri", "subject" };
        Cursor c;

        try {
            // Sorted by _id descending, so the scan starts at the newest messages.
            c = context.getContentResolver().query(k9, projection, null, null,
                    "_id DESC");

            if (c == null)
                return null;

        } catch (SecurityException e) {
            // Without read access to the provider, a notification about the missing mail
            // permission is posted. The null result then makes onHandleIntent show its error
            // toast.
            final int id = R.string.n_no_permission_for_mail_body;
            UiUtils.notifyOngoing(context, id, R.string.n_no_permission_for_mail,
                    R.string.n_no_permission_for_mail_body, new Intent(), 654,
                    false);
            e.printStackTrace();
            return null;
        }

        // An empty inbox returns null; the cursor is closed on every return path.
        if (c.getCount() < 1) {
            c.close();
            return null;
        }

        c.moveToFirst();

        do {
            String uri = c.getString(c.getColumnIndex("uri"));
            // The first row whose uri string equals messageUri exactly decides the result; the
            // onlySubject flag picks the subject column over the preview.
            if (uri.equals(messageUri.toString())) {
                String msg = null;

                if (onlySubject)
                    msg = c.getString(c.getColumnIndex("subject"));
                else
                    msg = c.getString(c.getColumnIndex("preview"));
                c.close();
                return msg;
            }
        } while (c.moveToNext());

        c.close();
        return null;
    }
}
