package de.caltalin.smstalk.libs;

import android.content.Context;

import de.caltalin.smstalk.libs.phone.PackageUtils;

import licensing.LicenceServer;

/**
 * Checks a package's licence and reports a result code to its listener: 121 when the package is
 * not installed, 325 when it is installed but is not this app, 819 when the licence service says
 * this app was paid for and 0 when it was not.
 */
public class ActivationChecker {

	public static final int RESULT_UNPAID = 0;
	public static final int RESULT_NOT_INSTALLED = 121;
	public static final int RESULT_OTHER_PACKAGE = 325;
	public static final int RESULT_PAID = 819;

	public interface ActivationListener {
		void onActivationResult(int result);
	}

	private final Context context;
	private final ActivationListener listener;

	public ActivationChecker(Context context, ActivationListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void check(String packageName) {
		int result;
		if (!PackageUtils.isPackageInstalled(context, packageName)) {
			result = RESULT_NOT_INSTALLED;
		} else if (!packageName.equals(context.getPackageName())) {
			result = RESULT_OTHER_PACKAGE;
		} else if (LicenceServer.isPaid(context, packageName)) {
			result = RESULT_PAID;
		} else {
			result = RESULT_UNPAID;
		}
		listener.onActivationResult(result);
	}
}
