package de.caltalin.smstalk.libs.phone;

import android.os.Environment;

import de.caltalin.smstalk.libs.SmsTalkSettings;

import java.io.File;

public class WhatsAppVoiceFinder {
	private static final String BASE_WA_LOCATION = "/WhatsApp/Media/WhatsApp Voice Notes/";
	private static final String BASE_WAPLUS_LOCATION = "/GBWhatsApp/Media/GBWhatsApp Voice Notes/";

	/**
	 * Try to find a WhatsApp Voice File in your internal storage
	 * 
	 * @return an URI String like file:///path/to/file.opus or null
	 */
	public static String findVoiceFileUri() {
		SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
				"Searching WA Voice File");
		boolean whatsApp = pathExists(BASE_WA_LOCATION);
		boolean whatsAppPlus = pathExists(BASE_WAPLUS_LOCATION);
		SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils", "WA exists: "
				+ whatsApp + ", WAPlus exists: " + whatsAppPlus);
		if (!whatsApp && !whatsAppPlus) {
			// Neither WA nor WAPlus could be found
			SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
					"Neither WA nor WAP exists");
			return null;
		}
		File fileFromWA = null;
		File fileFromWAPlus = null;
		if (whatsApp)
			// WA Path exists, check for a File!
			fileFromWA = findLatestVoiceFile(false);
		if (whatsAppPlus)
			// WAPlus Path exists, check for a File!
			fileFromWAPlus = findLatestVoiceFile(true);
		if (fileFromWA == null) {
			// Did not find a File in WA?
			if (fileFromWAPlus == null) {
				// Did not find a File in either!
				SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
						"Both locations are null, exiting");
				return null;
			} else {
				// Only found a File in WAPlus
				SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
						"Found WAP file, WA is null");
				return "file://" + fileFromWAPlus.getAbsolutePath();
			}
		} else {
			// Found a File in WA!
			if (fileFromWAPlus == null) {
				// But not in WAPlus
				SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
						"Found WA file, WAP is null");
				return "file://" + fileFromWA.getAbsolutePath();
			} else {
				// Found a File in both locations!!!
				SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
						"Found WA and WAP file!");
				// Return the newer one.
				return "file://"
						+ newerFile(fileFromWA, fileFromWAPlus)
								.getAbsolutePath();
			}
		}
	}

	/*
	 * Returns File #2 in case both files have the exact same modification Date.
	 * Otherwise returns the newer timestamp
	 */
	private static File newerFile(File file1, File file2) {
		long modified1 = file1.lastModified();
		long modified2 = file2.lastModified();
		if (modified1 > modified2)
			return file1;
		else
			return file2;
	}

	/**
	 * Searches for the latest WhatsApp Voice File in internal storage
	 * 
	 * @param whatsAppPlus
	 *            whether to seek WhatsApp (false) or WhatsApp+ (true)
	 * @return the File for the WhatsApp Voice File
	 */
	private static File findLatestVoiceFile(boolean whatsAppPlus) {
		String subPath = BASE_WA_LOCATION;
		SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
				"Finding last WA Voice File");
		if (whatsAppPlus) {
			subPath = BASE_WAPLUS_LOCATION;
			SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
					"Checking WA Plus now");
		}

		File baseDirectory = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + subPath);
		if (!baseDirectory.exists()) {
			SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
					baseDirectory.getAbsolutePath() + " does not exist.");
			return null;
		}

		/*
		 * Steps: 1. Find subdirectory "WhatsApp Voice Notes" with newest
		 * timestamp 2. Find file through findMostRecentChild(dir)
		 */

		// Get youngest subdirectory
		File dirMostRecent = findMostRecentChild(baseDirectory, true);
		if (dirMostRecent == null) {
			SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
					"Most recent Dir = null");
			return null;
		}
		File fileMostRecent = findMostRecentChild(dirMostRecent, false);
		if (fileMostRecent == null) {
			SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
					"Most recent file = null");
			return null;
		} else
			SmsTalkSettings.logDebug("SMS Talk ContentProviderUtils",
					"Found a file! " + fileMostRecent.getAbsolutePath());

		return fileMostRecent;

	}

	private static File findMostRecentChild(File directory, boolean searchDirs) {
		File mostRecentChild = null;
		// Start any comparison using the JVM epoch
		long modified = 0l;
		// Normally there should only be a number of OPUS files here?
		File[] children = directory.listFiles();
		if (children != null) {
			SmsTalkSettings.logError(
					"SMS Talk ContentProviderUtils",
					"Analyzing directory: " + directory.getAbsolutePath());
			for (File child : children) {
				SmsTalkSettings.logError("SMS Talk ContentProviderUtils",
						"Analyzing: " + child.getName());
				if (child.isDirectory() != searchDirs)
					continue;
				long modifiedDate = child.lastModified();
				if (child.getName().endsWith(".opus") || searchDirs) {
					if (modifiedDate > modified) {
						mostRecentChild = child;
						modified = modifiedDate;
					}
				}
			}
		}
		return mostRecentChild;
	}

	/**
	 * Checks, whether a path like "/WhatsApp/Media/WhatsApp Voice Notes/" exists. The actual path
	 * will be the internal storage path with the above appended, for instance:
	 * "/storage/emulated/0/WhatsApp/Media/WhatsApp Voice Notes/"
	 * 
	 * @param path like a "/WhatsApp/Media/WhatsApp Voice Notes/"
	 * @return true if the path eists, false otherwise.
	 */
	public static boolean pathExists(String path) {
		String storagePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File f = new File(storagePath + path);
		return f.exists();
	}
}
