/*
 * Package manager lookups: this app's version name, or null when the lookup fails, and whether a
 * package is installed, judged by whether its info can be found.
 */
package com.dornetor.sdk.pgbase.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class SysUtils {

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isPackageExist(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
