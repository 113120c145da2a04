/*
 * Sets an SMS as read some time after it was handled. An intent needs both "number" and "body"
 * extras. A task is then posted to run five seconds later; it searches the unread SMS inbox and
 * flags one matching message as read.
 */
package de.caltalin.smstalk.Services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import de.caltalin.smstalk.libs.SmsTalkSettings;

public class MarkAsRead extends IntentService {
    /**
     * Created while the service is constructed on the main thread, so posted tasks run on the main
     * looper even after onHandleIntent has returned.
     */
    private final Handler handler = new Handler();

    public MarkAsRead() {
        super("MarkAsRead");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        // Without both extras the intent is ignored and nothing is scheduled.
        if (bundle.containsKey("body") && bundle.containsKey("number"))
            scheduleMarkAsRead(bundle.getString("number"),
                    bundle.getString("body"));
    }

    private void scheduleMarkAsRead(final String number, final String body) {
        // Marks the message as read after a delay, via the service's handler
        class MarkReadTask implements Runnable {
            private String number;
            private String body;

            MarkReadTask(String number, String body) {
                this.number = number;
                this.body = body;
            }

            @Override
            public void run() {
                markMessageAsRead(MarkAsRead.this, number, body);
            }
        }

        handler.postDelayed(new MarkReadTask(number, body), 5000);
    }

    private void markMessageAsRead(Context context, String number, String body) {
        // Query database for message with body starting with text
        Uri uri = Uri.parse("content://sms/inbox");
        String[] reqCols = new String[] { "_id", "address", "read", "body",
                "date" };
        ContentResolver cr = context.getContentResolver();
        // Only unread rows, newest first, so the first match is the most recent unread message
        // from that sender.
        Cursor c = cr.query(uri, reqCols, "read=0", null, "date DESC");
        while (c.moveToNext()) {
            SmsTalkSettings.logDebug("SMS Talk MarkAsRead",
                    c.getString(c.getColumnIndex("body")));
            // The address must equal number exactly, and the stored body only has to start with
            // the given text. A shortened body passed in still matches.
            if (c.getString(c.getColumnIndex("address")).equals(number)) {
                SmsTalkSettings.logDebug("SMS Talk MarkAsRead", "First one");
                if (c.getString(c.getColumnIndex("body")).startsWith(body)) {
                    SmsTalkSettings.logDebug("SMS Talk MarkAsRead",
                            "Second one");
                    String msg_id = c.getString(c.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    values.put("read", true);
                    // Updates the single row with this _id and stops, so at most one message is
                    // marked per request; if nothing matches, no row changes.
                    context.getContentResolver().update(
                            Uri.parse("content://sms/inbox"), values,
                            "_id=" + msg_id, null);
                    c.close();
                    return;
                }
            }
        }
        c.close();
    }
}
