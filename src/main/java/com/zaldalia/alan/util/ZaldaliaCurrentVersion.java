/*
 * Reads the version name and version code of the fixed package named by packagename, using the
 * given Context's PackageManager rather than the caller's own package.
 */
package com.zaldalia.alan.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ZaldaliaCurrentVersion {
	public final static String packagename = "com.zaldalia.alan.main";
	public static String getVerName(Context context){
		String verName = "";
		// If that package is not installed, the lookup throws, the error is logged, and "" is
		// returned.
		try {
			verName = context.getPackageManager().getPackageInfo(packagename, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("test", e.getMessage());
		}
		return verName;
	}
	
	public static int getVerCode(Context context){
		int verCode = -1;
		// As with the name, a failed lookup leaves -1 as the result.
		try {
			verCode = context.getPackageManager().getPackageInfo(packagename, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("test", e.getMessage());
		}
		return verCode;
	}
	
}
