package de.caltalin.smstalk.libs.phone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

	/**
	 * The Permissions needed to use SMS Talk.
	 * 
	 */
	public static enum PermissionSpec {
		PROCESS_OUTGOING_CALLS("android.permission.PROCESS_OUTGOING_CALLS",
				true, false, null, 1),
		READ_PHONE_STATE(android.Manifest.permission.READ_PHONE_STATE, true,
				false, null, 1),
		SEND_SMS("android.permission.SEND_SMS", true, false, null, 1),
		ACCESS_NETWORK_STATE(android.Manifest.permission.ACCESS_NETWORK_STATE,
				true, false, null, 1),
		RECEIVE_SMS(android.Manifest.permission.RECEIVE_SMS, true, false, null,
				1),
		READ_CONTACTS(android.Manifest.permission.READ_CONTACTS, true, false,
				null, 1),
		MODIFY_AUDIO_SETTINGS(
				android.Manifest.permission.MODIFY_AUDIO_SETTINGS, true, false,
				null, 1),
		BLUETOOTH(android.Manifest.permission.BLUETOOTH, true, false, null, 1),
		RECEIVE_BOOT_COMPLETED(
				android.Manifest.permission.RECEIVE_BOOT_COMPLETED, true, false,
				null, 1),
		WAKE_LOCK("android.permission.WAKE_LOCK", true, false, null, 1),
		BROADCAST_STICKY("android.permission.BROADCAST_STICKY", true, false,
				null, 1),
		READ_SMS(android.Manifest.permission.READ_SMS, true, false, null, 1),
		// Required above Android 4.1
		READ_EXTERNAL_STORAGE(
				android.Manifest.permission.READ_EXTERNAL_STORAGE, true,
				false, null, 16),
		// K9 permission
		K9_READ_MESSAGE("com.fsck.k9.permission.READ_MESSAGES", false, true,
				"com.fsck.k9", 1),
		// Kaiten Permissions
		KAITEN_READ_MESSAGE("com.kaitenmail.permission.READ_MESSAGES", false,
				true, "com.kaitenmail", 1),
		KAITEN_FREE_READ_MESSAGE(
				"com.kaitenmail.adsupported.permission.READ_MESSAGES", false,
				true, "com.kaitenmail.adsupported", 1);

		final String permissionName;
		final boolean required;
		final boolean requiresPackage;
		final String packageName;
		final int minSdkVersion;

		/**
		 * @param required
		 *            If it's required for basic functionality, not linked to
		 *            any 3rdparty packages
		 * @param requiresPackage
		 *            If the permission is only needed if an app requiring it is
		 *            installed
		 * @param packageName
		 *            The 3rd party package
		 * @param minSdk
		 *            Only needed on or above API level minSdk
		 */
		PermissionSpec(String permissionName, boolean required,
				boolean requiresPackage, String packageName, int minSdk) {
			this.permissionName = permissionName;
			this.required = required;
			this.requiresPackage = requiresPackage;
			this.packageName = packageName;
			this.minSdkVersion = minSdk;
		}

	}

	public static boolean hasAllRequiredPermissions(Context c) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (PermissionSpec p : PermissionSpec.values()) {
				if (!p.required)
					continue;
				if (ContextCompat.checkSelfPermission(c,
						p.permissionName) == PackageManager.PERMISSION_DENIED)
					return false;
			}
			return true;
		} else {
			// Auto-True under Android 6
			return true;
		}
	}

	public static boolean hasAllOptionalPermissions(Context c) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (PermissionSpec p : PermissionSpec.values()) {
				if (p.required)
					continue;
				if (p.requiresPackage && !PackageUtils.isPackageInstalled(c, p.packageName))
					continue;
				if (ContextCompat.checkSelfPermission(c,
						p.permissionName) == PackageManager.PERMISSION_DENIED)
					return false;
			}
			return true;
		} else {
			// Auto-True under Android 6
			return true;
		}
	}

	/**
	 * Returns a list with all missing Permissions
	 * 
	 * @param c
	 *            The current context
	 * @return the missing Permissions as an ArrayList of type PermissionSpec
	 */
	public static ArrayList<PermissionSpec> getMissingPermissions(Context c) {
		ArrayList<PermissionSpec> ret = new ArrayList<PermissionSpec>();
		for (PermissionSpec p : PermissionSpec.values()) {
			boolean matchesSdk = true;
			if (p.minSdkVersion > Build.VERSION.SDK_INT)
				matchesSdk = false;
			if (p.requiresPackage) {
				if (!PackageUtils.isPackageInstalled(c, p.packageName))
					matchesSdk = false;
			}
			if (!matchesSdk)
				continue;

			if (ContextCompat.checkSelfPermission(c,
					p.permissionName) == PackageManager.PERMISSION_DENIED) {
				ret.add(p);
			}
		}
		return ret;
	}

	/**
	 * Turns an ArrayList of PermissionSpec into an Array of Permission String
	 * names.
	 * 
	 * @param list
	 *            The list to be converted into Strings
	 * @return The array of Permissions names as String. If `list` is null, this
	 *         will be an empty array.
	 */
	public static String[] toPermissionNames(ArrayList<PermissionSpec> list) {
		if (list == null)
			return new String[] {};
		String[] names = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			names[i] = list.get(i).permissionName;
		}
		return names;
	}

}
