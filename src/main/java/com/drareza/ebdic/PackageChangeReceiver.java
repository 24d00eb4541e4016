/*
 * Reacts to two broadcasts. On PACKAGE_INSTALL or PACKAGE_ADDED it refreshes DetectHomeScreen's
 * home package name. On USER_PRESENT it starts the clipboard-check timer in the IWebHttpServer
 * service, but only when EBDic.isServiceRunning reports true and the capture window is enabled.
 */
package com.drareza.ebdic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drareza.webserver.IWebHttpServer;

public class PackageChangeReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) 
    {
		
		if( "android.intent.action.PACKAGE_INSTALL".equals(intent.getAction()) ||
	    		"android.intent.action.PACKAGE_ADDED".equals(intent.getAction()))
		{
			 DetectHomeScreen.updateHomePackageName(context);
		}
    	

		if ( "android.intent.action.USER_PRESENT".equals(intent.getAction())) {
			if ( EBDic.isServiceRunning(context) && 
				 IWebHttpServer.isShowCaptureWindow() ) {
			   startCheckClipboard(context);
			}
		}
    }
	
	
	/**
	 * Sends the request as a "command" extra with the servicecommand action; the service reads
	 * that string to start its timer.
	 */
	void startCheckClipboard(Context context) {
    			
        Intent intent = new Intent(context, IWebHttpServer.class);
        intent.setAction("com.drareza.webserver.servicecommand");
        intent.putExtra("command","cmd_start_check_clipboard_timer" );
        context.startService(intent);	
	}
}
