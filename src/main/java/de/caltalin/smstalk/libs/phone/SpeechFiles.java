package de.caltalin.smstalk.libs.phone;

import android.os.Environment;

import java.io.File;

/**
 * Checks for the voice plug-in's files on external storage.
 */
public class SpeechFiles {

	public static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean fileExists(String path) {
		return PhoneUtils.isFileReadable(new File(path));
	}
}
