package de.caltalin.smstalk.libs.phone;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import de.caltalin.smstalk.R;
import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
public class PackageUtils {

	/**
	 * Determines whether a package is installed.
	 * 
	 * @param c
	 * @param packageName
	 * @return true if the package is installed, false otherwise.
	 */
	public static boolean isPackageInstalled(Context c, String packageName) {
		boolean found = false;
		if (packageName != null)
			try {
				c.getPackageManager().getApplicationInfo(packageName, 0);
				SmsTalkSettings.logDebug("SMS Talk PackageUtils", packageName
						+ " found.");
				found = true;
			} catch (PackageManager.NameNotFoundException e) {
				SmsTalkSettings.logDebug("SMS Talk PackageUtils", packageName
						+ " not found.");
			}
		return found;
	}

	/**
	 * Determines whether an app is in debug mode
	 * 
	 * @param c
	 * @return {@code true} if debug mode for the calling package,
	 *         {@code false} otherwise.
	 */
	public static boolean isDebuggable(Context c) {
		ApplicationInfo applicationInfo = c.getApplicationInfo();
		return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Checks whether the given package is installed
	 * 
	 * @return the launch intent. Returns <code>null</code> when the package
	 *         isn't installed or there is no launch intent available.
	 */
	public static Intent getLaunchIntent(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		return pm.getLaunchIntentForPackage(packageName);
	}

	public static String getAppSourceDir(Context context) {
		PackageManager manager = context.getPackageManager();
		List<ApplicationInfo> apps = manager.getInstalledApplications(0);
		for (ApplicationInfo appInfo : apps) {
			if (appInfo.packageName.equals(context.getPackageName())) {
				return appInfo.sourceDir;
			}
		}
		return null;
	}

	public static String getVersionName(Context context) {
		String version = null;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * <p>
	 * Determines whether an accessibility service is enabled (started either
	 * normally or because of being bound).
	 * </p>
	 * 
	 * @param className
	 *            The name of the accessibility service.
	 * 
	 * @return True if the service is enabled, false otherwise.
	 */
	public static boolean isAccessibilityServiceEnabled(Context context,
			String className) {
		final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
				':');
		final String settingValue = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

		if (settingValue != null) {
			splitter.setString(settingValue);
			while (splitter.hasNext()) {
				String componentNameString = splitter.next();
				if (componentNameString.equalsIgnoreCase(className)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Retrieves the install source, returns the String "null" on failure or
	 * when nothing is found.
	 * 
	 * @return Package name or "null"
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String getInstallerPackageName(Context context) {
		String installedFrom = "null";

		PackageManager pm = context.getPackageManager();
		Method m = null;
		try {
			m = PackageManager.class.getMethod(
					PhoneUtils.decodeReversedBase64(""),
					new Class[] { String.class });
			if (m == null) {
				// could not get the method
				return installedFrom;
			}
		} catch (NoSuchMethodException e) {
			return installedFrom;
		}
		Object retobj = null;
		try {
			retobj = m.invoke(pm, new Object[] { context.getPackageName() });
			if (retobj != null) {
				installedFrom = (String) retobj;
				if (installedFrom == null)
					installedFrom = "null";
			} else {
				installedFrom = "null";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			installedFrom = "null";
		}
		return installedFrom;
	}

	public static int getVersionCode(Context c, String packageName) {
		SmsTalkSettings.logDebug("SMS Talk PackageUtils",
				"Getting Versionnumber from " + packageName);
		int version = -1;
		try {
			PackageInfo pinfo = c.getPackageManager()
					.getPackageInfo(packageName, 0);
			version = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			SmsTalkSettings.logDebug("SMS Talk PackageUtils",
					"Could not get Versionnumber!");
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Checks whether a service is running
	 * 
	 * @param context
	 *            The App context
	 * @param serviceClass
	 *            The full class path of the service
	 * @return True if the service is running
	 */
	public static boolean isServiceRunning(Context context, String serviceClass) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the specified Activity is the top Activity.
	 * 
	 * @param context
	 *            the current Context
	 * @param activityClassName
	 *            supplied as for instance "mypackage.subpackage.MyActivity"
	 * @return true if this is the top activity.
	 */
	public static boolean isTopActivity(Context context,
			String activityClassName) {
		String top = getTopActivityName(context);
		SmsTalkSettings.logDebug("SMS Talk PackageUtils",
				"Current Top Activity: " + top);
		if (top.equals("")) {
			return false;
		} else if (activityClassName.equals(top)) {
			return true;
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				return activityClassName.startsWith(top);
			else
				return false;
		}
	}

	/**
	 * Checks if any of the specified Activities is the top Activity.
	 * 
	 * @param context
	 *            The current Context
	 * @param activities
	 *            Array of Activity class names, as for instance
	 *            "mypackage.subpackage.MyActivity"
	 * @return true is any of the Activities is the top activity
	 */
	public static boolean isAnyTopActivity(Context context,
			String[] activities) {
		String top = getTopActivityName(context);
		SmsTalkSettings.logDebug("SMS Talk PackageUtils",
				"Current Top Activity: " + top);
		if (top.equals("")) {
			return false;
		} else {
			/*
			 * Getting Top Activity might not work for us. Check for explicit
			 * names first
			 */
			for (String activityClassName : activities) {
				if (activityClassName.equals(top)) {
					return true;
				} else if (activityClassName.endsWith("*")
						&& top.startsWith(removeTrailingWildcard(activityClassName))) {
					return true;
				}
			}
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				for (String activityClassName : activities) {
					if (activityClassName.startsWith(top))
						return true;
				}
				return false;
			} else
				return false;
		}
	}

	/**
	 * Retrieves the App Icon for the given package
	 * 
	 * @param context
	 *            The current App context
	 * @param packageName
	 *            The package to query
	 * @return The Drawable, or a question mark icon if the package does not
	 *         exist
	 */
	public static Drawable getAppIcon(Context context, String packageName) {
		return getAppIconWithFallback(context, packageName, null);
	}

	/**
	 * Retrieves the App Icon for the given package
	 * 
	 * @param context
	 *            The current App context
	 * @param packageName
	 *            The package to query
	 * @param fallback
	 *            Optional package to fall back to
	 * @return The Drawable
	 */
	public static Drawable getAppIconWithFallback(Context context,
			String packageName, String[] fallback) {
		if (packageName != null)
			try {
				return context.getPackageManager().getApplicationIcon(
						packageName);
			} catch (PackageManager.NameNotFoundException e) {
				if (fallback != null) {
					for (String pkg : fallback) {
						if (isPackageInstalled(context, pkg)) {
							return getAppIcon(context, pkg);
						}
					}
				}
			}
		return ContextCompat.getDrawable(context,
				R.drawable.ic_question_mark);
	}

	public static String getDefaultSmsPackage(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return "de.caltalin.smstalk";
		} else {
			return Telephony.Sms.getDefaultSmsPackage(context);
		}
	}

	private static String removeTrailingWildcard(String name) {
		return name.substring(0, name.length() - 1);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	public static String getTopActivityName(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (!hasUsageStatsAccess(context))
				return "";
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) context
					.getSystemService(Context.USAGE_STATS_SERVICE);
			final long INTERVAL = 5 * 60 * 60 * 1000;
			final long end = System.currentTimeMillis();
			long beginTime = end - INTERVAL;
			String result = "";
			final List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
					UsageStatsManager.INTERVAL_DAILY, beginTime, end);
			if (stats != null) {
				SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
				for (UsageStats usageStats : stats) {
					mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
				}
				if (!mySortedMap.isEmpty()) {
					result = mySortedMap.get(mySortedMap.lastKey())
							.getPackageName();
				}
			}
			return result;
		} else {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (taskInfo == null) {
				return "";
			} else {
				return taskInfo.get(0).topActivity.getClassName();
			}
		}
	}

	@SuppressLint("NewApi")
	public static boolean hasUsageStatsAccess(Context c) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			return hasApiUsageStatsAccess(c);
		} else {
			return true;
		}
	}

	@SuppressLint("NewApi")
	private static boolean hasApiUsageStatsAccess(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager) context
					.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOpsManager.checkOpNoThrow(
					AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid,
					applicationInfo.packageName);
			return (mode == AppOpsManager.MODE_ALLOWED);

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * For API level 21 and beyond, returns an Intent that grants Usage Access
	 * permission for SMS Talk, or if requested, the security settings.
	 * 
	 * @param security
	 *            Whether to open Security instead
	 * @return the Intent for opening the Usage Access Activity.
	 */
	@SuppressLint("InlinedApi")
	public static Intent getUsageAccessIntent(boolean security) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			return null;
		else if (security)
			return new Intent(Settings.ACTION_SECURITY_SETTINGS);
		else
			return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
	}

	/**
	 * Checks whether {@code packageName} holds {@code permission}
	 * 
	 * @param c
	 *            The current Context
	 * @param packageName
	 *            The package to be checked
	 * @param permission
	 *            Permission to be checked
	 * @return {@code true} iff all good
	 */
	public static boolean hasPermission(Context c, String packageName,
			String permission) {
		return c.getPackageManager().checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks whether the two packages have matching app signatures.
	 * 
	 * @param c
	 *            Current Context
	 * @param pkg1
	 *            First package name
	 * @param pkg2
	 *            Second package name
	 * @return {@code true} iff all good
	 */
	public static boolean hasMatchingSignatures(Context c, String pkg1,
			String pkg2) {
		int response = c.getPackageManager().checkSignatures(pkg1, pkg2);
		return response != PackageManager.SIGNATURE_NO_MATCH;
	}

	/**
	 * Queries the Certificate info.
	 * 
	 * @param c
	 *            the current app Context
	 * @return the "CFORBY" and "CSN" lines, "null" if the package info cannot
	 *         be read, or "ERROR FOR C-CHECK\n" if the certificate cannot be
	 *         parsed.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String getCertificateInfo(Context c) {
		String result = "";
		PackageManager pm = c.getPackageManager();
		Method m = null;
		try {
			m = PackageManager.class
					.getMethod(
							PhoneUtils
									.decodeReversedBase64(""),
							new Class[] { String.class, int.class });
			if (m == null) {
				// could not get the method
				return "null";
			}
		} catch (NoSuchMethodException e) {
			return "null";
		}
		Object retobj = null;
		PackageInfo pkg;
		try {
			retobj = m.invoke(pm, new Object[] { c.getPackageName(),
					PackageManager.GET_SIGNATURES });
			pkg = (PackageInfo) retobj;
		} catch (Exception e) {
			e.printStackTrace();
			return "null";
		}

		Signature[] signatures = pkg.signatures;

		byte[] cert = signatures[0].toByteArray();

		// input stream the cert
		InputStream input = new ByteArrayInputStream(cert);
		// certificate factory
		CertificateFactory cf = null;
		try {
			cf = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			e.printStackTrace();
			cf = null;
			result = "ERROR FOR C-CHECK\n";
		}

		X509Certificate c2 = null;
		try {
			if (cf != null) {
				c2 = (X509Certificate) cf.generateCertificate(input);
			}
		} catch (CertificateException e) {
			e.printStackTrace();
			if (result.equals("")) // may not have been set yet...
				result = "ERROR FOR C-CHECK\n";
			c2 = null;
		}
		String cn = PhoneUtils.decodeReversedBase64("");
		if (!result.equals("ERROR FOR C-CHECK\n")) {
			boolean isLicensed = SmsTalkSettings.isLicensed();
			if (c2 != null && c2.getSubjectDN().toString().contains(cn)
					&& c2.getIssuerDN().toString().contains(cn) && !isLicensed) {
				result += "CFORBY: 43\n";
			} else {
				result += "CFORBY: null\n";
			}
			String serNr = c2.getSerialNumber() + "";
			if (serNr.equals(c.getString(R.string.code)) && !isLicensed)
				result += "CSN: 43\n";
			else
				result += "CSN: null\n";
		}
		return result;
	}

}
