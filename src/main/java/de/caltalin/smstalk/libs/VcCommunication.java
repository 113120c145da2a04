/*
 * Runs request-and-reply exchanges with a separate package, either its offline or its online
 * variant, over a bound service and Messenger messages, and passes each outcome to a
 * ResultListener as a VcResult. Each public request first checks that both this app and the target
 * package hold the matching receive permission, then binds. It polls every 250 ms until
 * onServiceConnected has set serviceMessenger, and only then sends one request whose replyTo
 * points at a new VcMessageHandler. Every known reply except the not-installed one releases the
 * binding and calls the listener, and timeouts and send failures also end through releaseService.
 */
package de.caltalin.smstalk.libs;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.UiUtils;

/**
 * Both Handler kinds use the Looper of the thread that creates them, so construction and the
 * public calls need a Looper thread. Retries and replies then run on that same thread.
 */
public class VcCommunication {
    /**
     * Null until onServiceConnected, and null again after a disconnect or releaseService; the
     * retry loops take non-null as the signal that a request can be sent.
     */
    private Messenger serviceMessenger = null;
    /**
     * Taken from bindService's return value, set again on connect and cleared only by
     * releaseService; it decides whether unbindService runs and whether a disconnect counts as a
     * failure.
     */
    private boolean serviceBound = false;
    private Context c;
    private ResultListener callback;
    /**
     * One counter serves all three retry loops; each public entry resets it to 0 before its first
     * attempt.
     */
    private int retryCount = 0;
    private final Handler h = new Handler();
    /**
     * Kept in a field because the send may only happen in a delayed retry after startRecActivity
     * has returned; it is not cleared after sending.
     */
    private Bundle actBundle = null;
    /**
     * Shown during the check and install phases; releaseService dismisses whichever is still
     * showing, so every exit path hides them.
     */
    private final ProgressDialog pd_checking;
    private final ProgressDialog pd_installing;

    public VcCommunication(Context c, ResultListener callback) {
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "VcCommunication init");
        this.callback = callback;
        this.c = c;
        pd_checking = UiUtils.createProgressDialog(c, c.getString(R.string.pd_checking));
        pd_installing = UiUtils.createProgressDialog(c, c.getString(R.string.pd_installing));
    }

    public void checkInstall(){
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Starting FSG");
        // Shown before binding, so the permission-failure path, which calls releaseService, hides
        // it again.
        pd_checking.show();
        // A false result means the listener has already received CommunicationFailed, so no retry
        // loop starts.
        if(bindVcService(true)){
            retryCount = 0;
            retryCheckInstall();
        }
    }

    public void startRec(){
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Starting Rec");
        if(bindVcService(true)){
            retryCount = 0;
            retryStartRec();
        }
    }

    public void startRecActivity(boolean online, Bundle b){
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Starting Rec Activity");
        // The flag is inverted because bindVcService takes an offline flag: online true binds the
        // online package, false the offline one.
        if(bindVcService(!online)){
            retryCount = 0;
            // Stored before the first attempt because the message may be sent from a later retry.
            actBundle = b;
            retryStartActivity();
        }
    }

    private boolean bindVcService (boolean offline) {
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Binding service");
        if (!hasPermissions(offline)) {
            // We are missing permissions
            callback.onResult(VcResult.CommunicationFailed);
            // Also dismisses a dialog the caller already showed, such as pd_checking in
            // checkInstall.
            releaseService();
            return false;
        }
        Intent i = new Intent();
        if (offline) {
            i.setAction("de.caltalin.smstalkvc_offline.BINDSERVICE");
            i.setPackage("de.caltalin.smstalkvc_offline");
        }
        else {
            i.setAction("de.caltalin.smstalkvc_online.BINDSERVICE");
            i.setPackage("de.caltalin.smstalkvc_online");
        }
        // bindVcService still returns true when bindService returns false; serviceMessenger then
        // stays null and the caller's retry loop ends in CommunicationFailed.
        serviceBound = c.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        return true;
    }

    private boolean hasPermissions(boolean offline) {
        String permOnline = "de.caltalin.smstalkvc_online.PERMISSION.RECEIVE";
        String permOffline = "de.caltalin.smstalkvc_offline.PERMISSION.RECEIVE";
        String target = "de.caltalin.smstalkvc_online";
        String us = c.getPackageName();
        String perm = permOnline;
        if (offline) {
            target = "de.caltalin.smstalkvc_offline";
            perm = permOffline;
        }
        // Both sides must hold the permission. For offline, this app and the offline package are
        // each checked for the offline receive permission, and either one missing gives false.
        if (PackageUtils.hasPermission(c, us, perm)
                && PackageUtils.hasPermission(c, target, perm))
            return true;
        else
            return false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Service connected");
            serviceBound = true;
            // Once the binder is wrapped, the next retry tick sees a non-null messenger and sends.
            serviceMessenger = new Messenger(boundService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Service disconnected");
            serviceMessenger = null;
            // Failure is reported only while bound. Once releaseService has unbound, a later
            // disconnect stays silent.
            if (serviceBound) {
                callback.onResult(VcResult.CommunicationFailed);
            }
        }
    };

    /**
     * Can be called repeatedly. serviceBound is cleared after unbinding, so a second call skips
     * unbindService, and the dismiss calls are guarded by isShowing. The instance can bind again.
     */
    public void releaseService() {
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "releasing Service");
        // unbindService does not trigger onServiceDisconnected, so the messenger is cleared here
        // directly.
        if (serviceConnection != null && serviceBound) {
            c.unbindService(serviceConnection);
            serviceBound = false;
            serviceMessenger = null;
        }
        if (pd_checking.isShowing())
            pd_checking.dismiss();
        if (pd_installing.isShowing())
            pd_installing.dismiss();
    }

    private Runnable checkRetryRunnable = new Runnable() {
        @Override
        public void run() {
            retryCheckInstall();
        }
    };
    private Runnable startActivityRetryRunnable = new Runnable() {
        @Override
        public void run() {
            retryStartActivity();
        }
    };
    private Runnable startRecRetryRunnable = new Runnable() {
        @Override
        public void run() {
            retryStartRec();
        }
    };

    /**
     * Worked timing: the first call raises retryCount to 1 and schedules another try 250 ms later.
     * If the service is still unconnected, the ninth call raises it to 9 and fails, so the loop
     * waits through 8 delays, about 2 seconds, before reporting CommunicationFailed.
     */
    private void retryCheckInstall() {
        if (serviceMessenger == null) {
            retryCount++;
            if (retryCount < 9) {
                h.postDelayed(checkRetryRunnable, 250);
            }
            else {
                SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Could not check FSG");
                callback.onResult(VcResult.CommunicationFailed);
                releaseService();
            }
        }
        else
            requestInstall();
    }

    private void requestInstall(){
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Asking for install");
        // Request code 2 is sent only here; replyTo routes the service's answers to a new
        // VcMessageHandler on the current thread.
        Message msg = Message.obtain(null, 2);
        msg.replyTo = new Messenger(new VcMessageHandler());
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            callback.onResult(VcResult.CommunicationFailed);
            releaseService();
            e.printStackTrace();
        }
    }

    /**
     * Same 250 ms polling with the shared counter as retryCheckInstall, ending in
     * sendStartActivity.
     */
    private void retryStartActivity() {
        if (serviceMessenger == null) {
            retryCount++;
            if (retryCount < 9) {
                h.postDelayed(startActivityRetryRunnable, 250);
            }
            else {
                SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Could not start activity");
                callback.onResult(VcResult.CommunicationFailed);
                releaseService();
            }
        }
        else
            sendStartActivity();
    }

    private void sendStartActivity() {
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Activity started");
        Message msg = Message.obtain(null, 0);
        msg.setData(actBundle);
        msg.replyTo = new Messenger(new VcMessageHandler());
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            callback.onResult(VcResult.CommunicationFailed);
            releaseService();
            e.printStackTrace();
        }
    }

    /**
     * Same polling again, ending in sendStartRec with request code 1.
     */
    private void retryStartRec() {
        if (serviceMessenger == null) {
            retryCount++;
            if (retryCount < 9) {
                h.postDelayed(startRecRetryRunnable, 250);
            }
            else {
                SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Could not start rec");
                callback.onResult(VcResult.CommunicationFailed);
                releaseService();
            }
        }
        else
            sendStartRec();
    }

    private void sendStartRec() {
        SmsTalkSettings.logDebug("SMS Talk VCInstaller", "Starting rec");
        Message msg = Message.obtain(null, 1);
        msg.replyTo = new Messenger(new VcMessageHandler());
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            callback.onResult(VcResult.CommunicationFailed);
            releaseService();
            e.printStackTrace();
        }
    }

    /**
     * Sent only from the handler's case 1, so the binding opened by checkInstall is still held.
     */
    private void sendInstallStart() {
        Message msg = Message.obtain(null, 3);
        msg.replyTo = new Messenger(new VcMessageHandler());
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            callback.onResult(VcResult.CommunicationFailed);
            releaseService();
            e.printStackTrace();
        }
    }

    private class VcMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_RESULT_IS_INSTALLED");
                    pd_checking.dismiss();
                    // The binding is already released when the listener runs, so the listener sees
                    // an unbound instance.
                    releaseService();
                    callback.onResult(VcResult.Installed);
                    break;
                case 1:
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_RESULT_IS_NOT_INSTALLED");
                    pd_checking.dismiss();
                    // The only reply that keeps the binding: it swaps the checking dialog for the
                    // installing one and sends request 3 over the same connection.
                    pd_installing.show();
                    sendInstallStart();
                    break;
                case 2:
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_RESULT_INSTALL_SUCC");
                    pd_installing.dismiss();
                    releaseService();
                    callback.onResult(VcResult.FinishedInstall);
                    break;
                case 3:
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_RESULT_INSTALL_FAIL");
                    pd_installing.dismiss();
                    releaseService();
                    callback.onResult(VcResult.InstallFailed);
                    break;
                case 9:
                    // Dismisses only the installing dialog; releaseService below hides the
                    // checking one if it is still showing.
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_RESULT_OLD_VERSION");
                    pd_installing.dismiss();
                    releaseService();
                    callback.onResult(VcResult.UpgradeNeeded);
                    break;
                case 5:
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_RESULT_ILLEGAL_ARGUMENTS");
                    // Cases 5 to 8 dismiss no dialog themselves; releaseService hides any that is
                    // still showing.
                    releaseService();
                    callback.onResult(VcResult.IllegalArguments);
                    break;
                case 6:
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_RESULT_ACTIVITY_FINISHED");
                    releaseService();
                    callback.onResult(VcResult.ActivityFinished);
                    break;
                case 7:
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_REC_RESULT_YES");
                    releaseService();
                    callback.onResult(VcResult.RecResult_Yes);
                    break;
                case 8:
                    SmsTalkSettings.logDebug("SMS Talk VCInstaller", "MSG_REC_RESULT_NO");
                    releaseService();
                    callback.onResult(VcResult.RecResult_No);
                    break;
                default:
                    // An unknown code leaves the binding, the dialogs and the listener untouched.
                    super.handleMessage(msg);
            }
        }
    }

    public interface ResultListener {
        public void onResult(VcResult result);
    }

    /**
     * CommunicationFailed covers missing permissions, timeouts, send errors and disconnects while
     * bound; each other value comes from exactly one reply code.
     */
    public enum VcResult {
        Installed,
        FinishedInstall,
        InstallFailed,
        CommunicationFailed,
        UpgradeNeeded,
        RecResult_Yes,
        RecResult_No,
        ActivityFinished,
        IllegalArguments
    }

}
