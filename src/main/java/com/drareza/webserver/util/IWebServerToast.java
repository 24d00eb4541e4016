package com.drareza.webserver.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from the service, posted to the main thread so any thread may call it.
 */
public class IWebServerToast {

	public static void showServiceToast(final Context context, final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG).show();
			}
		});
	}
}
