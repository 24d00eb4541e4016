/*
 * Reacts to a connectivity broadcast by telling the IWebHttpServer service whether Wi-Fi is
 * connected, but only while that service is running. It sends a cmd_wifi_connect command Intent
 * and then broadcasts a wifi_status action with category ebdic_web.
 */
package com.drareza.ebdic;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drareza.webserver.IWebHttpServer;

public class EBDicConnReceiver extends BroadcastReceiver {
	private final static String TAG = "EBDicConnReceiver";
	public EBDicConnReceiver() {
		
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) 
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// Because this check comes first, the receiver only reaches a service that is already
		// running; startService here never launches it.
		if( isServiceRunning(context)){
    		Intent pintent = new Intent(context, 
                    IWebHttpServer.class);
    		pintent.setAction("com.drareza.webserver.servicecommand");
    		pintent.putExtra("command","cmd_wifi_connect");
    		// 1 means Wi-Fi is both available and connected, 0 means anything else. getNetworkInfo
    		// can return null on devices without Wi-Fi, which counts as 0.
    		pintent.putExtra("command_value",(long)( ( wifi != null && wifi.isAvailable() && wifi.isConnected() )  ? 1 :0) );
    		context.startService(pintent); 
    		
			EBDic.printToFile(context, "[widget] wifi send service");
			
			// This broadcast carries no extras, so receivers must read the Wi-Fi state themselves.
			Intent startIntent = new Intent("com.drareza.webserver.wifi_status");
			startIntent.addCategory("ebdic_web");
			context.sendBroadcast(startIntent);
			
			EBLog.d(TAG,"wifi.isAvailable()"+(wifi != null && wifi.isAvailable()));
    	}
	}
	 /**
	  * Scans running services by class name, and Integer.MAX_VALUE asks for the whole list.
	  */
	 private boolean isServiceRunning(Context context) {
		    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (IWebHttpServer.class.getName().equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}
}
