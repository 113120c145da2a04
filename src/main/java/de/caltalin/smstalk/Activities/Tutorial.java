/*
 * Runs a six-page first-start wizard in a ViewPager: welcome, permissions, activation options,
 * Bluetooth, apps and finish. The page fragments report choices through the three listener
 * interfaces this activity implements, and those callbacks only set fields. Nothing is stored
 * until saveSettingsAndFinish writes them through PrefStore; it runs from the finish page's
 * callback or the back key on the last page. Permission state is kept in requiredGranted and
 * allGranted, set in onCreate and refreshed after a permission result. The page-change listener
 * uses it to keep the user off the activation page until the required permissions are granted.
 */
package de.caltalin.smstalk.Activities;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.Activities.tutorial.ActivationPage;
import de.caltalin.smstalk.Activities.tutorial.ActivationPage.OnOptionCheckedListener;
import de.caltalin.smstalk.Activities.tutorial.AppsPage;
import de.caltalin.smstalk.Activities.tutorial.BluetoothPage;
import de.caltalin.smstalk.Activities.tutorial.BluetoothPage.OnBluetoothChangeListener;
import de.caltalin.smstalk.Activities.tutorial.FinishPage;
import de.caltalin.smstalk.Activities.tutorial.FinishPage.OnFinishListener;
import de.caltalin.smstalk.Activities.tutorial.PermissionsPage;
import de.caltalin.smstalk.Activities.tutorial.WelcomePage;
import de.caltalin.smstalk.libs.PrefStore;
import de.caltalin.smstalk.libs.SmsTalkSettings;
import de.caltalin.smstalk.libs.phone.PackageUtils;
import de.caltalin.smstalk.libs.phone.PermissionUtils;

import java.util.ArrayList;

public class Tutorial extends AppCompatActivity implements OnOptionCheckedListener,
										  OnBluetoothChangeListener, OnFinishListener {
	/**
	 * Computed in onCreate and refreshed after a permission result; the permission names are
	 * passed to the permissions page as arguments.
	 */
	ArrayList<PermissionUtils.PermissionSpec> missingPermissions;
	TutorialPagerAdapter adapter;
	private boolean bluetoothEnabled = false;
	private boolean alwaysOption = false;
	/**
	 * These are the values saved when a checkbox is never touched; only the car option starts
	 * enabled.
	 */
	private boolean carOption = true;
	private boolean btOption = false;
	private boolean hsOption = false;
	private boolean navOption = false;
	private boolean neverOption = false;
	ViewPager pager = null;
	/**
	 * allGranted can only be true when requiredGranted is, because every place that sets it either
	 * combines the two with && or sets both to true.
	 */
	boolean allGranted = false;
	boolean requiredGranted = false;

	@Override
	public void onBackPressed() {
		// Back never leaves the first page, saves and closes on the last page, and otherwise steps
		// back one page; indices 0 and 5 must match the adapter's page order.
		if (pager != null) {
			int currentPage = pager.getCurrentItem();

			switch (currentPage) {
				case 0:
					// do nothing, it's first page
					break;
				case 5:
					// save and finish
					saveSettingsAndFinish();
					finish();
					break;
				default:
					// go to previous page
					pager.setCurrentItem(currentPage - 1);
					break;
			}
		}
	}

	/**
	 * Static and given the coordinator as an argument, so it needs no Tutorial instance; the
	 * snackbar text is centered.
	 */
	public static void showSnackbarHint(CoordinatorLayout coordinator, int messageID) {
		SmsTalkSettings.logDebug("SMS Talk Tutorial v2", "Showing Snackbar Hint");

		// Actual message
		Snackbar snackbar = Snackbar.make(coordinator, messageID, Snackbar.LENGTH_SHORT);
		TextView textView = (TextView) snackbar.getView().findViewById(
				R.id.snackbar_text);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		snackbar.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SmsTalkSettings.logDebug("SMS Talk Tutorial v2", "Creating");

		// Content
		setContentView(R.layout.tutorial_v2_layout);

		// Adapter
		adapter = new TutorialPagerAdapter(getSupportFragmentManager());

		// Check for permissions
		missingPermissions = PermissionUtils.getMissingPermissions(this);
		// When nothing is missing, both flags are set directly; otherwise both are queried, and
		// allGranted also requires the required permissions.
		if (missingPermissions.size() > 0) {
			requiredGranted = PermissionUtils.hasAllRequiredPermissions(this);
			allGranted = requiredGranted && PermissionUtils.hasAllOptionalPermissions(this);
		} else {
			requiredGranted = true;
			allGranted = true;
		}

		// Relate to view
		pager = (ViewPager) findViewById(R.id.pager);

		// Register listener to react to swipe action
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(

				) {
			@Override
			public void onPageSelected(int position) {
				SmsTalkSettings.logDebug("SMS Talk Tutorial v2", "Selecting page " + position);

				// Don't allow skipping the permissions page
				if (position == 2 && !allGranted && !requiredGranted) {
					SmsTalkSettings.logDebug("SMS Talk Tutorial v2", "Not all permissions granted yet!");
					pager.setCurrentItem(1);
				}

				// All permissions granted, show hint
				if (position == 1 && allGranted && PackageUtils.hasUsageStatsAccess(Tutorial.this)) {
					Tutorial.showSnackbarHint((CoordinatorLayout) findViewById(R.id.coordinator_tutorial), R.string.tutorial_activation_hint_snack_all_granted);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// nil
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// nil
			}
		});

		// Set up adapter
		pager.setAdapter(adapter);

		// Show hint
		Tutorial.showSnackbarHint((CoordinatorLayout) findViewById(R.id.coordinator_tutorial), R.string.dlg_checkingLicense);
	}

	/**
	 * Checks the status of the mandatory and optional permissions and sets the corresponding class
	 * fields
	 */
	public void refreshPermissions() {
		SmsTalkSettings.logDebug("SMS Talk Tutorial v2", "Cheking permissions");

		// Same derivation as in onCreate, but always queried, even when nothing is missing.
		requiredGranted = PermissionUtils.hasAllRequiredPermissions(this);
		allGranted = requiredGranted && PermissionUtils.hasAllOptionalPermissions(this);

		missingPermissions = PermissionUtils.getMissingPermissions(this);
	}

	@Override
	public void onOptionChecked(int id, boolean isChecked) {
		// Each case maps one checkbox to the field that saveSettingsAndFinish stores; other ids
		// are ignored.
		switch (id) {
			case R.id.checkBox_always:
				alwaysOption = isChecked;
				break;
			case R.id.checkBox_bt:
				btOption = isChecked;
				break;
			case R.id.checkBox_car:
				carOption = isChecked;
				break;
			case R.id.checkBox_hs:
				hsOption = isChecked;
				break;
			case R.id.checkBox_nav:
				navOption = isChecked;
				break;
			case R.id.checkBox_never:
				neverOption = isChecked;
				break;
		}
	}

	@Override
	public void onBluetoothChanged(boolean isEnabled) {
		bluetoothEnabled = isEnabled;
	}

	@Override
	public void onFinish() {
		saveSettingsAndFinish();
	}

	/**
	 * Takes a String resource id and returns the uppercased String
	 */
	private String getUpperText(int id) {
		// toUpperCase without a Locale uses the device's default locale for case mapping.
		return getString(id).toUpperCase();
	}


	/**
	 * Called with the result of a permission request.
	 *
	 * @see AppCompatActivity#onRequestPermissionsResult(int, String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		SmsTalkSettings.logDebug("SMS Talk Tutorial v2", "Received the Permission Result");

		// requestCode and the result arrays are never read; the flags are queried again, so the
		// outcome reflects the current grant state.
		refreshPermissions();

		CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.coordinator_tutorial);
		// These views are found through the activity's view hierarchy, so they must be on screen
		// when the result arrives.
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.viewFlipper2);
		Button button = (Button) findViewById(R.id.tutorial_permission_button);

		if (requiredGranted) {
			SmsTalkSettings.logDebug("SMS Talk Tutorial v2", "All set");

			// Update button text
			button.setText(R.string.tutorial_perm_grantpermbutton2);

			// Show image
			flipper.showNext();

			// Show hint
			showSnackbarHint(coordinator, R.string.tutorial_activation_hint_snack_granted);

			// Skip ahead if usage access is granted too
			if (PackageUtils.hasUsageStatsAccess(this)) {
				// When usage-stats access is granted too, the button is disabled and the pager
				// jumps to the activation page; the page-change listener lets this through because
				// requiredGranted is now true.
				button.setEnabled(false);
				pager.setCurrentItem(2);
			}
		} else {
			SmsTalkSettings.logDebug("SMS Talk Tutorial v2", "Still missing");

			// Man dat fehlt noch
			showSnackbarHint(coordinator, R.string.tutorial_activation_hint_snack_denied);
		}
	}

	/**
	 * Save the settings and close.
	 */
	private void saveSettingsAndFinish() {
		// New preferences
		PrefStore prefStore = new PrefStore(this, 0);

		// Values (bluetooth enabled and autostart was configured during tutorial)
		prefStore.setValue(20, bluetoothEnabled);
		prefStore.setValue(33, alwaysOption);
		prefStore.setValue(34, carOption);
		prefStore.setValue(35, btOption);
		prefStore.setValue(36, hsOption);
		prefStore.setValue(82, navOption);
		prefStore.setValue(37, neverOption);

		// Always stored as false
		prefStore.setValue(63, false);

		// This finish call is what closes the wizard when the finish page reports done through
		// onFinish.
		finish();
	}


	/**
	 * Adapter class with a specific method, called whenever a page is requested, for which the
	 * corresponding {@link Fragment} is created.
	 */
	public class TutorialPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Each page is created once with the adapter, and getItem returns the same instance every
		 * time, so the listeners set in the constructor stay attached to these pages.
		 */
		private final WelcomePage welcomePage = new WelcomePage();
		private final PermissionsPage permissionsPage = new PermissionsPage();
		private final ActivationPage activationPage = new ActivationPage();
		private final BluetoothPage bluetoothPage = new BluetoothPage();
		private final AppsPage appsPage = new AppsPage();
		private final FinishPage finishPage = new FinishPage();

		/**
		 * Constructor for the adapter. Sets listener.
		 */
		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);

			// Listeners for option
			activationPage.setListener(Tutorial.this);

			// Listener for bluetooth
			bluetoothPage.setListener(Tutorial.this);

			// Detect done
			finishPage.setListener(Tutorial.this);
		}

		@Override
		public int getCount() {
			// Must match the cases in getPageTitle and getItem, and the last-page index 5 in
			// onBackPressed.
			return 6;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0 to 5 keep this fallback title.
			String current = "NIL";

			switch (position) {
				case 0:
					current = getUpperText(R.string.tutorial_header_welcome);
					break;
				case 1:
					current = getUpperText(R.string.tutorial_header_permissions);
					break;
				case 2:
					current = getUpperText(R.string.cat_activation);
					break;
				case 3:
					current = "BLUETOOTH";
					break;
				case 4:
					current = "APPS";
					break;
				case 5:
					current = getUpperText(R.string.tutorial_header_finish);
					break;
			}

			return current;
		}

		// Returns the Fragment associated with the specified position.
		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 5 fall back to the welcome page.
			Fragment current = welcomePage;

			switch (position) {
				case 0:
					current = welcomePage;
					break;
				case 1:
					Bundle extras = new Bundle();

					current = permissionsPage;
					// Holds the names of the permissions missing when the pager asks for this
					// page, under the "nope" key.
					extras.putStringArray("nope", PermissionUtils.toPermissionNames(missingPermissions));

					current.setArguments(extras);
					break;
				case 2:
					current = activationPage;
					break;
				case 3:
					current = bluetoothPage;
					break;
				case 4:
					current = appsPage;
					break;
				case 5:
					current = finishPage;
					break;
			}

			return current;
		}
	}
}
