/*
 * Stand-in for the app store's licence service, which cannot be had here. It always answers that
 * the app was not paid for.
 */
package licensing;

import android.content.Context;

public class LicenceServer {

	public static boolean isPaid(Context context, String packageName) {
		return false;
	}
}
