/*
 * Decides when to ask for a store rating and shows the dialog that records the answer. It keeps a
 * launch counter, a first-launch time and a dontshowagain flag in the private apprater
 * preferences. countLaunch raises the counter on each call, and showIfDue reads it and opens the
 * dialog once both thresholds are met. The dialog's buttons tag an event and commit the editor
 * handed over from showIfDue.
 */
package de.caltalin.smstalk.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import analytics.tracking.events.EventLogger;
import de.caltalin.smstalk.R;

public class AppRater {
	
	public static void showIfDue(final Context context, final EventLogger tracker, SmsTalkSettings settings) {
		
    	final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE); 
    	
    	// No prompt appears while debugMode, vibrateOnSend or premiumBuild is set, or after the
    	// user chose rate or never, which sets dontshowagain.
    	if (!prefs.getBoolean("dontshowagain", false) && !settings.debugMode
    			&& !settings.vibrateOnSend && !settings.premiumBuild) { 
    	
    		SharedPreferences.Editor editor = prefs.edit(); 
    		
    		// Get launch counter
    		long launch_count = prefs.getLong("launch_count", 0);
    		
    	    // Get date of first launch
    	    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    	    // A stored 0 means no first launch was recorded yet, so the current time is stored and
    	    // this call measures the wait from now.
    	    if (date_firstLaunch == 0) {
    	        date_firstLaunch = System.currentTimeMillis();
    	        editor.putLong("date_firstlaunch", date_firstLaunch);
    	    }
    	    
    	    // Wait at least 14 days and 25 launches before prompting
    	    if (launch_count >= 25) {
	    	    // The wait is 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms, which still fits in an
	    	    // int. For example, after 30 launches but only 10 days nothing is shown.
	    	    if (System.currentTimeMillis() >= date_firstLaunch + 
	    	            (14 * 24 * 60 * 60 * 1000)) {
	    	        showDialog(context, editor, tracker);
	    	    }
    	    }
    	    
    	    // Save new values to the SharedPreferences
    	    editor.apply();
      	}
		
	}
	
	public static void countLaunch(final Context context) {
		
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		
    	if (!prefs.getBoolean("dontshowagain", false)) { 
    	
    		SharedPreferences.Editor editor = prefs.edit(); 
    		
    		// Increment launch counter
    		long launch_count = prefs.getLong("launch_count", 0) + 1;
    		editor.putLong("launch_count", launch_count);
    	
    	    // Get date of first launch
    	    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    	    if (date_firstLaunch == 0) {
    	        editor.putLong("date_firstlaunch", System.currentTimeMillis());
    	    }
    	    
    	    // Save new values to the SharedPreferences
    	    editor.apply();
      	}
		
	}
	
	/**
	 * All three buttons share the editor passed in. Rate and never set dontshowagain, so later
	 * showIfDue and countLaunch calls do nothing. Remind later only commits and leaves the counter
	 * and date unchanged, so the dialog returns on the next due check.
	 */
	public static void showDialog(final Context context, final SharedPreferences.Editor editor,
			final EventLogger tracker) {  
	    
		DialogInterface.OnClickListener rateClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        if (editor != null) {
			    	tracker.tagEvent("EVENT: App Rating Click", "Button", "Rate");
		            editor.putBoolean("dontshowagain", true);
		            editor.commit();
		        }
		        
		        dialog.dismiss();

				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=de.caltalin.smstalk")));
			}
		};
		
		DialogInterface.OnClickListener neverClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        if (editor != null) {
			    	tracker.tagEvent("EVENT: App Rating Click", "Button", "Never");
		            editor.putBoolean("dontshowagain", true);
		            editor.commit();
		        }
		        
		        dialog.dismiss();
			}
		};
		
		DialogInterface.OnClickListener laterClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        if (editor != null) {
			    	tracker.tagEvent("EVENT: App Rating Click", "Button", "RemindLater");
		            editor.commit();
		        }
		        
		        dialog.dismiss();
			}
		};
		
        // Build and show the rating dialog
        AlertDialog.Builder ratedialog = new AlertDialog.Builder(context)
        .setTitle(R.string.apprater_rate)
        .setMessage(R.string.apprater_pleaserate)
        .setPositiveButton(R.string.apprater_rate, rateClickListener)
        .setNegativeButton(R.string.apprater_remindlater, laterClickListener)
        .setNeutralButton(R.string.apprater_never, neverClickListener)
        .setOnCancelListener(null);
        ratedialog.create().show();
	    
	}
    
}
