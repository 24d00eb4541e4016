package com.drareza.webserver.util;

import android.content.Context;
import android.os.Build;

/**
 * Facts about the device the server runs on.
 */
public class AndroidInfo {

	/**
	 * True on the SDK emulator, where the server is only reachable through port forwarding.
	 */
	public static boolean isOnEmulator(Context context) {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.startsWith("sdk")
				|| Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
	}
}
