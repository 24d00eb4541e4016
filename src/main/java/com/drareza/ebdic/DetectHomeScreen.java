package com.drareza.ebdic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the home screen or this app is in front, from the top task's package.
 */
public class DetectHomeScreen {

	// Packages of the installed home screens; refreshed when a package is added.
	private static List<String> homePackageNames = null;

	public static void updateHomePackageName(Context context) {
		List<String> names = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(intent, 0)) {
			names.add(ri.activityInfo.packageName);
		}
		homePackageNames = names;
	}

	static String getTopPackageName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null)
			return null;
		return tasks.get(0).topActivity.getPackageName();
	}

	public static boolean isHomeRunning(Context context) {
		if (homePackageNames == null)
			updateHomePackageName(context);
		String top = getTopPackageName(context);
		return top != null && homePackageNames.contains(top);
	}

	public static boolean isEBDicTop(Context context) {
		return context.getPackageName().equals(getTopPackageName(context));
	}
}
