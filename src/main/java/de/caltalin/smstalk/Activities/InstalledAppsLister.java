/*
 * Lets the user pick one launchable installed app and hands its package name and label back to the
 * calling screen. On create, an AppLoadTask is started: onPreExecute shows a progress dialog,
 * doInBackground fills the shared apps list and adapter off the UI thread, and onPostExecute
 * attaches the adapter and closes the dialog. A click reads apps at the clicked position, which
 * lines up with the rows because the adapter is built from that same sorted list. Callers test the
 * returned intent with hasPickedApp.
 */
package de.caltalin.smstalk.Activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.AppListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstalledAppsLister extends ListActivity {
	private PackageManager packageManager = null;
	/**
	 * Written by the background task and read on the UI thread by clicks; null until loading has
	 * finished, so no row exists to click before then.
	 */
	private List<ApplicationInfo> apps = null;
	private AppListAdapter adapter = null;
	private AppLoadTask loadTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.applister);
		TextView tvHeadline = (TextView) findViewById(R.id.textview_header);
		tvHeadline.setText(R.string.appch_select);
		this.packageManager = getPackageManager();
		loadTask = new AppLoadTask();
		loadTask.execute();
	}

	@Override
	protected void onDestroy() {
		// A list still loading is not shown any more, and its dialog goes with the screen
		loadTask.cancel(false);
		if (loadTask.progressDialog != null) {
			loadTask.progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ApplicationInfo appInfo = this.apps.get(position);
		// The starting intent is reused as the result, so any extras the caller put in come back
		// along with the two added here.
		Intent returnIntent = getIntent();

		returnIntent.putExtra("packagename", appInfo.packageName);
		returnIntent.putExtra("appname", appInfo.loadLabel(this.packageManager));
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public static boolean hasPickedApp(Intent data, int resultCode) {
		// Both extras must be present along with RESULT_OK; a cancelled pick returns no data, so
		// it is rejected by the result code before data is read.
		return resultCode == RESULT_OK && data.hasExtra("appname") && data.hasExtra("packagename");
	}

	/**
	 * Keeps only packages that have a launch intent; a package whose lookup throws is logged and
	 * left out instead of ending the whole load.
	 */
	private List<ApplicationInfo> filterLaunchable(List<ApplicationInfo> apps) {
		List<ApplicationInfo> finalApps = new ArrayList<>();
		for (ApplicationInfo app : apps) {
			try {
				if (packageManager.getLaunchIntentForPackage(app.packageName) != null) {
					finalApps.add(app);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return finalApps;
	}

	private class AppLoadTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;

		@Override
		protected Void doInBackground(Void... params) {
			// GET_META_DATA makes the returned entries carry their meta-data bundles.
			apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			apps = filterLaunchable(apps);

			// Sorts by String.compareTo on the labels, which is case-sensitive: a label starting
			// with "Z" (code 90) comes before one starting with "a" (code 97).
			Collections.sort(apps, new Comparator<ApplicationInfo>() {
				@Override
				public int compare(ApplicationInfo i1, ApplicationInfo i2) {
					return i1.loadLabel(packageManager).toString()
							.compareTo(i2.loadLabel(packageManager).toString());
				}
			});
			adapter = new AppListAdapter(InstalledAppsLister.this, R.layout.apklist_item, apps);

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			setListAdapter(adapter);
			// Runs only when the task was not cancelled, so after onDestroy has cancelled it the
			// dialog is closed there instead.
			this.progressDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts, which is why progressDialog is
			// set before onDestroy or onPostExecute can read it.
			this.progressDialog = ProgressDialog.show(InstalledAppsLister.this,
					null,
					InstalledAppsLister.this.getText(R.string.appch_loading));
			super.onPreExecute();
		}

		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
}
