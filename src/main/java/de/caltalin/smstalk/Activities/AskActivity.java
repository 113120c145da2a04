/*
 * Shows a full-screen yes/no prompt, even over the lock screen, and reports the answer by
 * broadcasting de.caltalin.smstalk.ASKUSER_YES or ASKUSER_NO before closing itself. Both buttons
 * share one listener that picks the action from the clicked view's id, and the back key goes to
 * the same listener as a No answer. A receiver registered in onCreate for
 * de.caltalin.smstalk.KILL_ASKACT lets other components close the prompt without an answer;
 * onDestroy unregisters it.
 */
package de.caltalin.smstalk.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.phone.IntentUtils;
import de.caltalin.smstalk.libs.SmsTalkSettings;

public class AskActivity extends Activity {

    /**
     * Kept as fields so the shared listener can disable both buttons, whichever one was pressed.
     */
    private Button yesButton, noButton;

    /**
     * receive the kill order
     *
     */
    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            SmsTalkSettings.logDebug("SMS Talk AskActivity", "Received Intent, stopping service");
            AskActivity.this.finish();
        }
    };



    /**
     * react on both buttons via this listener and send a broadcast telling
     * which one was clicked
     *
     */
    private View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Any view other than the yes button counts as No, which is what lets the back-key
            // path reuse this listener.
            String action =  v.getId() == R.id.bask_yes ?
                    "de.caltalin.smstalk.ASKUSER_YES" :
                    "de.caltalin.smstalk.ASKUSER_NO";

            IntentUtils.sendBroadcastSimple(AskActivity.this, action);

            // turn both buttons "off"
            yesButton.setBackgroundColor(0x55555555);
            noButton.setBackgroundColor(0x55555555);
            // Disabled buttons no longer receive clicks, so a second tap that arrives before the
            // activity is gone cannot broadcast another answer.
            yesButton.setEnabled(false);
            noButton.setEnabled(false);
            AskActivity.this.finish();
        }
    };




    /**
     * Create the layout and set up everything.
     *
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SmsTalkSettings.logDebug("SMS Talk AskActivity", "Creating...");

        setContentView(R.layout.askread);

        // initialize some stuff
        yesButton = (Button) findViewById(R.id.bask_yes);
        noButton = (Button) findViewById(R.id.bask_no);

        // init functions
        yesButton.setOnClickListener(answerClickListener);
        noButton.setOnClickListener(answerClickListener);

        // so we can close it via intent
        IntentFilter filterKill = new IntentFilter();
        filterKill.addAction("de.caltalin.smstalk.KILL_ASKACT");

        SmsTalkSettings.logDebug("SMS Talk AskActivity", "Registering Receiver");

        IntentUtils.registerReceiver(this, filterKill, killReceiver);

        // Always on.
        final Window window = getWindow();
        // Together these flags let the prompt light the screen, keep it lit and show above or
        // dismiss the keyguard, so it can be answered without unlocking.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }


    @Override
    public void onBackPressed() {
        // Does not call super; the listener broadcasts the No answer and then finishes the
        // activity itself.
        answerClickListener.onClick(findViewById(R.id.bask_no));
    }


    @Override
    public void onDestroy() {
        SmsTalkSettings.logDebug("SMS Talk AskActivity", "Unregistering receiver");

        // Matches the registration in onCreate, so the receiver does not outlive the activity.
        IntentUtils.unregisterReceiver(this, killReceiver);

        super.onDestroy();
    }
}
