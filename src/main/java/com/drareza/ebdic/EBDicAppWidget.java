/*
 * Home-screen widget provider that hands nearly every widget event and button tap to the
 * IWebHttpServer service as a "cmd_appwidget" intent, and draws a word card when the service sends
 * back an EBDIC_WIDGET_CMD "update" broadcast. Widget sizes are worked out from the options bundle
 * or the provider info and cached in static maps keyed by widget id; updateAppWidget reads them,
 * renders the entry text into an offscreen LinearLayout bitmap and wires every toolbar button to a
 * PendingIntent. Depending on IWebHttpServer.timer_directly_send_to_server, those PendingIntents
 * either go straight to the service or come back here as broadcasts that onReceive forwards.
 * filterTestHint and EmphasizeFilterWidgetTitle prepare entry text for test mode, sharing the
 * static filter_use_hint flag.
 */
package com.drareza.ebdic;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.drareza.webserver.IWebHttpServer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EBDicAppWidget extends AppWidgetProvider {

	public static final String TAG="EBDicAppWidget";
	public static final String TAG2="widget";
	Handler  mHandler = new Handler(Looper.getMainLooper());
	
    /**
     * Widget id to size in dp for the orientation seen at the last calcWidgetSize call. The maps
     * are static so that a size computed in one callback is still there for later callbacks, which
     * may run on other provider instances. onDeleted removes entries, and updateAppWidget refills
     * a missing entry on demand.
     */
    static HashMap<Integer,Integer> WidgetIdWidthMap = new HashMap<Integer,Integer>();
    static HashMap<Integer,Integer> WidgetIdHeightMap = new HashMap<Integer,Integer>();
    
    /**
     * Working values set by calcWidgetSize just before they are copied into the static maps; other
     * code reads the maps, not these fields.
     */
    int mWidgetWidthPerOrientation = 0;
    int mWidgetHeightPerOrientation = 0;
    
    /**
     * Request code of the repeating-alarm PendingIntent; startUpdateTimer and cancelUpdateTimer
     * must use the same code and an equal intent, or the cancel will not find the alarm.
     */
    final int TIMER_ID=1234;
    
	/**
	 * Custom actions sent to this provider; their strings must match exactly what senders put in
	 * the intent, spelling included.
	 */
	public static final String EBDIC_DB_CHANGE = "android.appwidget.action.EBDIC_DB_CHNAGE";

	public static final String EBDIC_SERVICE_WINDOW = "android.appwidget.action.EBDIC_SERVICE_WINDOW";
	public static final String EBDIC_WIDGET_CMD = "android.appwidget.action.EBDIC_WIDGET_CMD";
 
	public static final String EBDIC_WIDGET_START_TIMER = "android.appwidget.action.EBDIC_WIDGET_START_TIMER";  
	/**
	 * Extra keys shared with the service and with the PendingIntents built further down.
	 */
	public static final String ROW_ID="row_id";
	public static final String WIDGET_IDS="widget_ids";
	
	public static final String KEY_WIDGET_PLAY_STATUS="widget_note_play_status";
	
	public static final String KEY_WIDGET_ROW_ID="widget_widget_row_id";
	
	public static final String KEY_WIDGET_START_ROW_ID="widget_widget_start_row_id";
	
	
	public static final String URI_SCHEME="ebdic";

	/**
	 * Same numeric values as the platform's media play and pause key codes; they are used as
	 * switch labels in the media-button branch of onReceive.
	 */
	public static final int KEYCODE_MEDIA_PAUSE             = 127;
	public static final int KEYCODE_MEDIA_PLAY              = 126;

	/**
	 * Reports whether the dictionary folders exist. The default path is the "ebdic" folder under
	 * external storage, or "/sdcard/ebdic" when that root is null; the "dic_dir_path" preference
	 * overrides it. Below API 19 both File objects point at the preference path, so the result is
	 * just whether that path exists. From API 19 the first check uses the external "ebdic" folder,
	 * which this method creates when missing, so the call can have a side effect.
	 */
	boolean isDicReady(Context context) {
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
		File externalFilesDir = Environment.getExternalStorageDirectory();
		String defaultDicDir = "/sdcard/ebdic";
		if(externalFilesDir != null) {
			defaultDicDir = externalFilesDir + "/ebdic";
		}
		String sdcardEbdicDir = pre.getString("dic_dir_path", defaultDicDir);
		String EbdicDir = pre.getString("dic_dir_path", defaultDicDir);
		if(Build.VERSION.SDK_INT >= 19) {
			// use (and create if missing) the default ebdic folder on external storage
			String default_sd_ebdic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ebdic";
			File f = new File(default_sd_ebdic);
			if(!f.exists()) {
				f.mkdir();
			}
			sdcardEbdicDir = default_sd_ebdic;
		}
		File feb = new File(sdcardEbdicDir);
		File febDic = new File(EbdicDir);
		return feb.exists() && febDic.exists();
	}

	/**
	 * Treats the storage as available unless its state is one of the four listed strings; any
	 * other state, including ones not listed such as read-only, counts as available.
	 */
	private boolean isExternalStorageMounted() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
	
	    String bad_status[] = {"removed","shared","unmountable","unmounted"};
	    boolean vaild=true;
	    for(int i=0;i<bad_status.length;i++) {
	     if( bad_status[i].equals(state) ) {
	  vaild=false;
	  break;
	     }
	    }
	    if(vaild) {
	     mExternalStorageAvailable = true;
	    }
	    else {
	     mExternalStorageAvailable = false;
	    }
	
		return mExternalStorageAvailable;
	}

	/**
	 * Each id's size is cached before the service is asked to refresh, so the update broadcast
	 * that comes back can find the sizes; the ids go along so the service knows which widgets to
	 * fill.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetIds[]) {
	    super.onUpdate(context, appWidgetManager, appWidgetIds);
		EBLog.i(TAG,"onUpdate");
		EBDic.printToFile(context,"[widget] onUpdate");
		//calc widget sizes per given orientation
		for(int i=0;i<appWidgetIds.length;i++) {
			int appWidgetId=appWidgetIds[i];
			EBLog.i(TAG,"appWidgetId = " + appWidgetId);
			  calcWidgetSize(context, appWidgetId);
		}
		EBDic.printToFile(context,"[widget] onUpdate startService");
	    Intent intent = getServerIntent(context,"cmd_appwidget_action_update");
	    intent.putExtra(WIDGET_IDS, appWidgetIds);
	    context.startService(intent);
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	 
		EBLog.i(TAG,"onEnabled");
		EBLog.i(TAG2,"onEnabled");
		EBDic.printToFile(context,"[widget] onEnabled");
		Intent intent = getServerIntent(context,"cmd_appwidget_action_init");
		context.startService(intent);

	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		EBLog.i(TAG,"onDisabled");
		EBLog.i(TAG2,"onDisabled");

		if( IWebHttpServer.isRunning()==false) {
		  Intent intent = new Intent(context, IWebHttpServer.class);
		  context.stopService(intent);
		}
		else {
			EBDic.printToFile(context,"[widget] onDisabled");
			Intent sIntent = getServerIntent(context,"cmd_appwidget_action_destroy_widget");
			context.startService(sIntent);		
		}
	}
	
	@Override
    //Drop the cached sizes of the removed widgets
	public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context,appWidgetIds);
		EBLog.i(TAG,"onDeleted");        
        for(int i=0;i<appWidgetIds.length;i++) { 
        	WidgetIdWidthMap.remove(appWidgetIds[i]);
        	WidgetIdHeightMap.remove(appWidgetIds[i]);
        }
	}
	
	/**
	 * Checks the running-service list for IWebHttpServer by comparing class names; the first match
	 * ends the scan.
	 */
	private boolean isServiceRunning(Context context) {
	    boolean isRunning = false;   
	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
	    for (RunningServiceInfo info: list) {
	        if (IWebHttpServer.class.getName().equals(info.service.getClassName())) {
	            isRunning = true;
	            break;
	        }
	    }
	    return isRunning;
	 }
	

	@Override
	public void onReceive(Context context, Intent intent) {
        super.onReceive(context,intent);
		EBLog.i(TAG2,"onReceive : action = " + intent.getAction());
		

	    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	    final ComponentName widgetComponent = new ComponentName(context, EBDicAppWidget.class);
	    int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
	    
	    // With no widget on the home screen every broadcast is dropped, including button commands
	    // still in flight.
	    if(widgetIds.length<=0) {
            return;
        }

        // Without the professional flag each widget shows the expired message as row id -7, which
        // updateAppWidget draws without click targets, and no other command is handled.
        if(!EBDic.PROFESSION_VERSION) {
	    	 for(int i=0;i<widgetIds.length;i++) {
	              int appWidgetId = widgetIds[i];
	              updateAppWidget(context, AppWidgetManager.getInstance(context),appWidgetId,context.getString(R.string.expired_pro_version),"",-7,0,-1); 
	    	 }
	    	 
	    	 return;
	    }
        
	    // After storage mounts or boot, an update with type 0 is sent for every placed widget, but
	    // only when the service is not already running.
	    if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
	        if(isServiceRunning(context)==false) {
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_update");
	            sIntent.putExtra("type",0);
	            sIntent.putExtra(WIDGET_IDS, widgetIds);
	            context.startService(sIntent);
	        }
	    }
	    else if( Intent.ACTION_PACKAGE_INSTALL.equals(intent.getAction()) || Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ) {
	    	   DetectHomeScreen.updateHomePackageName(context);
	    }
	    else if(EBDIC_WIDGET_START_TIMER.equals(intent.getAction()) ) {
                if( (EBDicAppWidgetSettings.updateAutoPlaySound!=0 && Intent.ACTION_USER_PRESENT.equals(intent.getAction()) )==false) {
            	    Intent sIntent = getServerIntent(context,"cmd_appwidget_action_start_timer");
                    context.startService(sIntent);	
            	}           
	    }
	    else if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())) { 
	    	 EBLog.v("ccc", "[ACTION_USER_PRESENT] EBDicAppWidgetSettings.updateAutoPlaySound ="+EBDicAppWidgetSettings.updateAutoPlaySound);
             if(EBDicAppWidgetSettings.updateAutoPlaySound==0 && Intent.ACTION_USER_PRESENT.equals(intent.getAction()) ) {
	             Intent sIntent = getServerIntent(context,"cmd_appwidget_action_user_present");
	             context.startService(sIntent);
             }
             else {
            	 Intent sIntent = getServerIntent(context,"cmd_appwidget_action_start_timer");
                 context.startService(sIntent);
             }

	    }
	    else if(EBDIC_SERVICE_WINDOW.equals(intent.getAction()) ) {
		    // While a database thread is busy the tap is dropped with a toast; the same guard is
		    // used by most commands below.
		    if( EBDic.isThreadDBOperationBusy() ) {
            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
                return;
		    }
	    	
	        long row_id = intent.getLongExtra(ROW_ID, -1l);
	        EBLog.i(TAG2,"[onReceive] row_id = " +  row_id);
	        //show dic
	        if( row_id>=0) {  
	        	Intent mIntent = new Intent(context, IWebHttpServer.class);
	        	mIntent.setAction("com.drareza.webserver.servicecommand");
	        	mIntent.putExtra("command", "cmd_send_row_id"); 	
			    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);                
		        String default_widget_current_database_file= pref.getString("database_file", "word.db");
			    String current_widget_database_file = pref.getString("widget_use_db", default_widget_current_database_file);
	        	mIntent.putExtra("command_value",row_id);
	        	mIntent.putExtra("command_value2",current_widget_database_file); //use widget db
	        	context.startService(mIntent);	   
	        }
	    }
	    else if(EBDIC_DB_CHANGE.equals(intent.getAction()) ) {
	        String db_name = intent.getStringExtra("db_name");
	        EBLog.i(TAG2,"[onReceive] db_name = " +  db_name);
     	    Intent sIntent = getServerIntent(context,"cmd_appwidget_action_update_db");
	        sIntent.putExtra("db_name",db_name);
 	        context.startService(sIntent);
	    }
	    else if(EBDIC_WIDGET_CMD.equals(intent.getAction()) ) {
		    String cmd = intent.getStringExtra("cmd");
	        EBLog.i(TAG2,"[onReceive] cmd = " +  cmd);
 
		    // The service's reply: msgs, dbs, rowIds and play_status are parallel arrays indexed
		    // like widget_ids and need at least as many entries. cusror_indexes is optional, and
		    // -1 is passed when it is missing.
		    if(cmd.equals("update")) {
			    String msgs[] = intent.getStringArrayExtra("msgs");
			    String dbs[] = intent.getStringArrayExtra("dbs");
	            long[] rowIds = intent.getLongArrayExtra("rowIds");
			    int[] play_status = intent.getIntArrayExtra("play_status");
			    int[] cusror_indexes = intent.getIntArrayExtra("cusror_indexes");
				int[] appWidgetIds = intent.getIntArrayExtra("widget_ids");

    	        for(int i=0;i<appWidgetIds.length;i++) {
        	            if(cusror_indexes!=null) {
        	                updateAppWidget(context, AppWidgetManager.getInstance(context),appWidgetIds[i],msgs[i],dbs[i],rowIds[i],play_status[i],cusror_indexes[i]);
        	            }
        	            else {
        	            	updateAppWidget(context, AppWidgetManager.getInstance(context),appWidgetIds[i],msgs[i],dbs[i],rowIds[i],play_status[i],-1);
        	            }
    	        }
		    }
		    else if(cmd.equals("next") || cmd.equals("prev")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }
		  
		        int[] appWidgetIds = intent.getIntArrayExtra("widget_ids");
		        String service_cmd = "cmd_appwidget_action_next";
		        if(cmd.equals("prev")) {
		        	service_cmd="cmd_appwidget_action_prev";
		        }
	            Intent sIntent = getServerIntent(context,service_cmd);	    
	            sIntent.putExtra("widget_ids",appWidgetIds);
	            context.startService(sIntent);
		    }
			else if(cmd.equals("settings")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }

				Intent mIntent = new Intent(context, EBDicAppWidgetSettings.class);			
		        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(mIntent);				
			}
			else if(cmd.equals("ignoreChange")) {
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_ignore_change");
	            context.startService(sIntent);
			}
			else if(cmd.equals("useTag")) {
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_use_tag");
	            int useTag = intent.getIntExtra("value",0);
	            int refresh= intent.getIntExtra("refresh",0);
	            sIntent.putExtra("value",useTag);
	            sIntent.putExtra("refresh",refresh);
	            context.startService(sIntent);				
			}
			else if(cmd.equals("updateAll")) { 
			    if( EBDic.isThreadDBOperationBusy() ) {
	                return;
			    }

	            int type = intent.getIntExtra("type",0);
	            int timer= intent.getIntExtra("timer",0);
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_update_all");
	            sIntent.putExtra("type",type);
	            sIntent.putExtra("timer",timer);
	            context.startService(sIntent);				
			}
			else if(cmd.equals("playsound")) {
				String word = intent.getStringExtra("word");
	        	Intent mIntent = new Intent(context, IWebHttpServer.class);
	        	mIntent.setAction("com.drareza.webserver.servicecommand");
	        	mIntent.putExtra("command", "cmd_play_sound"); 	
	        	mIntent.putExtra("command_value",1);
	        	mIntent.putExtra("command_play_sound_word",word);
	        	context.startService(mIntent);	
			}
			else if(cmd.equals("resetIgnore")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	                return;
			    }
			    

	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_reset_ignore");
	            sIntent.putExtra("widget_ids",widgetIds);
	            context.startService(sIntent);
			}
			else if(cmd.equals("restPlayCount")) {
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_reset_play_count");
	            context.startService(sIntent);				
			}
			else if(cmd.equals("playWordNum")) {
				int type = intent.getIntExtra("value", 0);
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_play_word_num");
	            sIntent.putExtra("type",type);
	            context.startService(sIntent);				
			}
			else if(cmd.equals("playnote")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }

				int status = intent.getIntExtra("status", 0);
		        EBLog.i(TAG2,"[playnote] status = " +  status);
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_play_note");
	            sIntent.putExtra("status",status);
	            context.startService(sIntent);				
			}
			else if(cmd.equals("select_index")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }

				long rowId = intent.getLongExtra("rowId", -1);
				EBLog.i(TAG2,"[select_index] rowId = " +  rowId);
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_select_index");
	            sIntent.putExtra("rowId",rowId);
	            context.startService(sIntent);				
			}
			else if(cmd.equals("changeDb")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }

				Intent sIntent = getServerIntent(context,"cmd_appwidget_action_change_db");
	            context.startService(sIntent);								
			}
			else if(cmd.equals("selectTag")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }

	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_select_tag");
	            context.startService(sIntent);												
			}
			else if(cmd.equals("ignore")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }

				long rowId = intent.getLongExtra("rowId", -1);
			    Intent sIntent = getServerIntent(context,"cmd_appwidget_action_ignore");
			    sIntent.putExtra("rowId",rowId);
		        context.startService(sIntent);
            
			    int[] appWidgetIds = intent.getIntArrayExtra("widget_ids");
			    String service_cmd = "cmd_appwidget_action_next";	       
		        Intent nIntent = getServerIntent(context,service_cmd);	    
		        nIntent.putExtra("widget_ids",appWidgetIds);
	            context.startService(nIntent);
			}
			else if(cmd.equals("ebdic")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }
			    
	        	long rowId = intent.getLongExtra("rowId", -1);
			    Intent sIntent = getServerIntent(context,"cmd_appwidget_action_ebdic");
			    sIntent.putExtra("rowId",rowId);
			    context.startService(sIntent);
		    }
			else if(cmd.equals("autoPlaySound") || cmd.equals("testMode") || cmd.equals("testHint")) {
			    String service_cmd = "cmd_appwidget_action_auto_play_sound_change";
			    if(cmd.equals("testMode")) {
			        service_cmd = "cmd_appwidget_action_auto_test_mode_change";
			    }
			    else if(cmd.equals("testHint")) {
			        service_cmd = "cmd_appwidget_action_auto_test_hint";
			    }
			    Intent sIntent = getServerIntent(context,service_cmd);
			    if(cmd.equals("autoPlaySound")) {
			        sIntent.putExtra("change",1);
			    }
			    sIntent.putExtra(WIDGET_IDS, intent.getIntArrayExtra(WIDGET_IDS));
			    sIntent.putExtra("rowId", intent.getLongExtra("rowId", -1));
			    context.startService(sIntent);
			}
			else if(cmd.equals("updatePlayPeriod")) {
			    Intent sIntent = getServerIntent(context,"cmd_appwidget_action_update_play_period");
		        context.startService(sIntent);
			}
			else if(cmd.equals("db_op")) {
			    if( EBDic.isThreadDBOperationBusy() ) {
	            	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	                return;
			    }

			    String db_name = intent.getStringExtra("db_name");
		        int type = intent.getIntExtra("type", 0);
		        long rowId = intent.getLongExtra("rowId", -1);
		        
		        EBLog.i(TAG2,"[onReceive] type = " +  type);
	            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_db_op");
                sIntent.putExtra("db_name",db_name);
	            sIntent.putExtra("type",type);
	            sIntent.putExtra("rowId",rowId);
	            
	            context.startService(sIntent);
			}
	    }	  
        else if( IWebHttpServer.useRemoteLockScreenControls && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
        	 if( !EBDicAppWidgetSettings.lock_screen_control ) return; 

                KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                
    		    if( EBDic.isThreadDBOperationBusy() ) {
                	Toast.makeText(context, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
                    return;
    		    }

 
                EBLog.i(TAG2,"[ACTION_MEDIA_BUTTON] event = " +  event);
   
                // Only key-down events are acted on, so each press triggers one command and not
                // two.
                if(event == null || event.getAction()!=KeyEvent.ACTION_DOWN) {
                    return;
                }

                int keycode = event.getKeyCode();
               
				// Next and previous map to the same service commands as the widget buttons; play,
				// pause, play-pause and stop toggle playback with status -1 and src 1; any other
				// key is ignored.
				String cmd = "next";
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KEYCODE_MEDIA_PLAY:
                    case KEYCODE_MEDIA_PAUSE:
                    	{
                            Intent sIntent = getServerIntent(context,"cmd_appwidget_action_play_note");
                            sIntent.putExtra("status",-1);
                            //src 1: sent by the media buttons
                            sIntent.putExtra("src",1);
                            context.startService(sIntent);
                            return;
                    	}
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    	cmd = "prev";
                        break;
                    default:
                        return;
                }
                        
		        String service_cmd = "cmd_appwidget_action_next";
		       
		        if(cmd.equals("prev")) {
		           service_cmd="cmd_appwidget_action_prev";
		        }
	            Intent sIntent = getServerIntent(context,service_cmd);	   
	           
	            sIntent.putExtra("widget_ids",widgetIds);
	            context.startService(sIntent);
         }
	  }
		
	/**
	 * Asks the service to close its capture window, but only when the service runs and reports the
	 * window as shown.
	 */
	void closeCaptureWindow(Context context) {
		EBLog.d("ww", "widgt [closeCaptureWindow]");
	    if(EBDic.isServiceRunning(context)==false) {
	      return;
	    }
	 	    
	    if(IWebHttpServer.isShowCaptureWindow() ) {
            Intent intent = new Intent(context, IWebHttpServer.class);
            intent.setAction("com.drareza.webserver.servicecommand");
            intent.putExtra("command", "cmd_close_capture_window");	    	
            context.startService(intent);
	    }
	}
	 
	/**
     * Recalculates the widget size and asks for a redraw when the widget options change.
     */
	 @Override
	 public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
	            int appWidgetId, Bundle newOptions) {
		// The size must be recalculated before the broadcast, because the updateAll it triggers
		// redraws from the cached size.
		calcWidgetSize(context, appWidgetId);	 
		int[] appWidgetIds = {appWidgetId};
		notifyAppWidgetUpdate(context,appWidgetIds);
	 }

	 
	/**
	 * Broadcasts updateAll with type 0. The updateAll branch of onReceive reads only type and
	 * timer, so the ids in EXTRA_APPWIDGET_IDS are not passed on to the service.
	 */
	void notifyAppWidgetUpdate(Context context,int[] appWidgetIds) {
	  for(int i=0;i<appWidgetIds.length;i++) 
	       EBLog.i(TAG,"[notifyAppWidgetUpdate] widgetIds[" + i + "]=" + appWidgetIds[i]);
			
      Intent update = new Intent();
	  update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	  update.setAction(EBDicAppWidget.EBDIC_WIDGET_CMD);
      update.putExtra("cmd", "updateAll");
      update.putExtra("type",0);
      
	  context.sendBroadcast(update);		
	}
	 
	 /**
	  * Caches the widget size in dp for the current orientation. With API 16+ options whose
	  * MIN_WIDTH is above zero, portrait uses MIN_WIDTH by MAX_HEIGHT and landscape uses MAX_WIDTH
	  * by MIN_HEIGHT; for example 300/480 wide and 200/350 high gives 300x350 in portrait and
	  * 480x200 in landscape. Otherwise both orientations use the provider's minWidth and
	  * minHeight. When the provider info is null nothing is stored, and updateAppWidget then skips
	  * drawing.
	  */
	 void calcWidgetSize(Context context,int appWidgetId) {
	    int orientation = context.getResources().getConfiguration().orientation;
	    boolean mIsPortraitOrientation = (orientation == Configuration.ORIENTATION_PORTRAIT);
	    
	    // Get the minimum dimensions for the widget we are currently processing
        AppWidgetProviderInfo mAppWidgetProviderInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        int mWidgetMinWidth = 0;
        int mWidgetMinHeight = 0;
	               
        if (mAppWidgetProviderInfo != null) {
            // These are the minimum widget dimensions as configured in the appwidgetprovider XML file,
            // given as a size in DIP. If the widget was made bigger, the real size will be bigger.
            mWidgetMinWidth = mAppWidgetProviderInfo.minWidth;
            mWidgetMinHeight = mAppWidgetProviderInfo.minHeight;
            int mWidgetPortWidth = mAppWidgetProviderInfo.minWidth;
            int mWidgetPortHeight = mAppWidgetProviderInfo.minHeight;
            int mWidgetLandWidth = mAppWidgetProviderInfo.minWidth;
            int mWidgetLandHeight = mAppWidgetProviderInfo.minHeight;
            
            Bundle mAppWidgetOptions = null;
            // The app widget options carry the "real" size of the widget
            if(android.os.Build.VERSION.SDK_INT>=16) {
            	mAppWidgetOptions = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
            }
            if (mAppWidgetOptions != null && (mAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0)) {
                EBLog.d(TAG, "appWidgetOptions not null, getting widget sizes...");
                // These sizes are delivered via the options bundle when a widget is resized.
                // They are given in DP and include the space of the widget's system decorations.
                mWidgetPortWidth = mAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                mWidgetLandWidth = mAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                mWidgetLandHeight = mAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                mWidgetPortHeight = mAppWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            }
            else {
                // These are the original minimum dimensions as configured in the appwidgetprovider XML file:
        		EBLog.d(TAG, "No AppWidgetOptions for this widget, using minimal dimensions from provider info!");
                mWidgetLandWidth = mAppWidgetProviderInfo.minWidth;
                mWidgetPortHeight = mAppWidgetProviderInfo.minHeight;
                mWidgetPortWidth = mAppWidgetProviderInfo.minWidth;
                mWidgetLandHeight = mAppWidgetProviderInfo.minHeight;
            }
            EBLog.d(TAG, "Dimensions of the Widget in DIP: portWidth =  " + mWidgetPortWidth + 
                    ", landWidth = " + mWidgetLandWidth + "; landHeight = " + mWidgetLandHeight +
                    ", portHeight = " + mWidgetPortHeight);

            
            // Pick the dimensions for the current orientation
            mWidgetWidthPerOrientation = mWidgetPortWidth;
            mWidgetHeightPerOrientation = mWidgetPortHeight;
            if (!mIsPortraitOrientation) {
            	mWidgetWidthPerOrientation = mWidgetLandWidth;
            	mWidgetHeightPerOrientation = mWidgetLandHeight;
            }
            
            WidgetIdWidthMap.put(appWidgetId, mWidgetWidthPerOrientation);
            WidgetIdHeightMap.put(appWidgetId, mWidgetHeightPerOrientation);
                     
            EBLog.d(TAG, "appWidgetId = " + appWidgetId + ";mWidgetWidthPerOrientation =  " + mWidgetWidthPerOrientation + ";" + 
                    " mWidgetHeightPerOrientation = " + mWidgetHeightPerOrientation);
		}
	}
	

	/**
	 * Row id -2 makes updateAppWidget draw "loading" in the themed status style for every given
	 * widget.
	 */
	void updateAppLoading(Context context, int[] appWidgetIds) {
	   for(int i=0;i<appWidgetIds.length;i++) {
	       int  appWidgetId = appWidgetIds[i];
	       updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId, "", "",-2, 0,-1) ;
	   }
	}
	
	/**
	 * The same loading redraw as a Runnable; context and appWidgetIds must be set before run is
	 * called.
	 */
	class DelayUpdateAppLoadingRunnable implements Runnable {
		public Context context;
		public int[] appWidgetIds;
		
		@Override
		public void run() {
	  	   for(int i=0;i<appWidgetIds.length;i++) {
	  	       int  appWidgetId = appWidgetIds[i];
	  	       updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId, "", "",-2, 0,-1) ;
	  	   }
		}
	}

	/**
	 * Rounds half away from zero: 3 dp at density 2.625 is 7.875 + 0.5 = 8.375, giving 8 px; -3 dp
	 * at 1.5 is -4.5 - 0.5, giving -5 px.
	 */
	public static int dp2px(int dip, float scale) {
		return (int) ((dip >= 0 ? 1 : -1) * 0.5F + dip * scale);
	}

	/**
	 * Inverse of dp2px with the same rounding: 8 px at density 2 is 4 + 0.5, giving 4 dp.
	 */
	public int px2dp(int px, float scale) {
		return (int) ((px >= 0 ? 1 : -1) * 0.5F + px / scale);
	}
		
	/**
	 * Builds n NUL characters and replaces each with s, so n=3 and "ab" give "ababab"; n of zero
	 * or less gives "".
	 */
	public static String string_repeat(int n, String s) {
	    return (n <= 0) ? "" : new String(new char[n]).replace("\0", s);
	}
	
	/**
	 * Emphasizes the headword of a parsed entry in content with keyword_color. parseHitEntry fills
	 * words and returns alternative forms; <ref> tags are removed first. ASCII headwords are
	 * emphasized once; otherwise each returned form that differs from the headword is also
	 * emphasized with mode 2. It also resets the shared filter_use_hint flag.
	 */
	public static String EmphasizeFilterWidgetTitle(Context context,String content_with_title,String content,String keepwords,int parse_title_dic,int keyword_color) {
		String words[]={"",""};
		String kanjis[]=EBDic.parseHitEntry(content_with_title,words);
		
		filter_use_hint=false;
		content=content.replaceAll("<ref[^>]*>", "");
		
		String emphasis_content = content;
	    if( EBDic.isAllASCII(words[0],true,true)) {
	    	emphasis_content = EBDic.EmphasizeSearchWord(content,words[0],keyword_color,0,1,1,-1);
	    }
	    else {
	       emphasis_content = EBDic.EmphasizeSearchWord(content,words[0],keyword_color,0,1,1,-1);
	       if(kanjis!=null) {
	    	   for(int i=0;i<kanjis.length;i++) {
	    		   if(!words[0].equals(kanjis[i]) ) {
	                   emphasis_content = EBDic.EmphasizeSearchWord(emphasis_content,kanjis[i],keyword_color,0,1,2,-1);
	    		   }
	    	   }
	       }
		}
	    	
	   return emphasis_content;
	}
	
	/**
	 * Mask characters: the first replaces hidden letters of all-ASCII content, the second those of
	 * other content.
	 */
	public static String hint_eng_char = "\uff70";
	public static String hint_cana_char = "\uff5e";
	/**
	 * Set to true by filterTestHint whenever it masks at least one character; it carries over
	 * between calls until EmphasizeFilterWidgetTitle resets it, and a true value lets masking go
	 * ahead for parse_title_dic 2 with non-ASCII text.
	 */
	public static boolean filter_use_hint = false;
	
	/**
	 * Masks an answer for test mode, keeping a number of characters set by the hint level. For
	 * ASCII text with level 3, "apple" keeps the first and last letters plus one more from the
	 * front: "app" followed by two mask characters and "e". Spaces, characters in ignore_ascii and
	 * HTML tags are copied and never masked. A level at or above the text length, or 1000 and
	 * above, returns the text unmasked.
	 */
	public static String filterTestHint(Context context,String content,String keepwords,int parse_title_dic) {
	  String ignore_ascii = EBDic.ignore_ascii;
	  String dic = "";
	  
		Pattern pp = Pattern.compile("^<font color=#[a-zA-Z0-9]+>[^<]*</font>");
		Matcher pm = pp.matcher(content);
		
		boolean isEBDicListItem=false;
		if(pm.find()) {
			isEBDicListItem=true;
		}
	    
		// For a list item with a leading coloured title, the title is cut off and looked up for
		// its dictionary name, which is only logged; the content becomes the text after "</font>",
		// up to the last "<" when that is a later tag.
		if(parse_title_dic== -1 && isEBDicListItem) {
	   	    int fi = content.indexOf(">");
		    int ei = content.indexOf("</");
		    int la = content.lastIndexOf("<");
		    if(fi>=0 && ei>=0) {
		      String title = content.substring(fi+1,ei);
		      EBLog.d("pat","title="+title);
		      dic = EBDic.getDicDirectoryName(EBDic.getDicIndex(title.trim(),0,0)).trim();
		      if(la>=0 && la != ei) {
		         content = content.substring(ei+"</font>".length(),la);
		      }
		      else {
		         content = content.substring(ei+"</font>".length());
		      }
		    }
		}
		
	   boolean isAllASCII = EBDic.isAllASCII(content,true,true);
	   EBLog.d("pat","isAllASCII="+isAllASCII);
	   EBLog.d("pat","parse_title_dic="+parse_title_dic);
	   EBLog.d("pat","dic="+dic);
	   
	   String hint_char = hint_eng_char;
	   int hint_count=EBDicAppWidgetSettings.test_mode_hint_level;
      if(!isAllASCII) {
	      // 2byte language character
    	  hint_char = hint_cana_char;
    	  // For non-ASCII text one fewer character is revealed when tnw_flag is 1 and the default
    	  // level is 2 or more, never going below zero.
    	  if(hint_count<1000) { 
  	   	    if( EBDic.tnw_flag==1 && EBDicAppWidgetSettings.test_mode_hint_default_level>=2) {
    	   	    hint_count--;
    	    }
    	    if(hint_count<0) {
    	    	hint_count=0;
    	    }
    	 }
	   }

	   content=content.replaceAll("<ref [^>]*>", "").trim();
	   
	   String end_digit = "";
	   
	   // A trailing " .N" suffix, such as " .2" in "run .2", is set aside, kept unmasked and
	   // appended at the end.
	   if( EBDic.isAllASCII(content) ) {
	     if(content.length()>=3 && Character.isDigit( content.charAt(content.length()-1) ) && content.charAt(content.length()-2)=='.' && content.charAt(content.length()-3)==' ' ) {
	         end_digit = content.substring(content.length()-3);
	         content = content.substring(0,content.length()-3).trim();
	     }
	   }
	   
	   String orig_content = content;
	   
	   // content is only used for counting; it is made ASCII and stripped of tags, while the loop
	   // below masks orig_content, which keeps its tags.
	   content = AsciiUtils.convertNonAscii(content);
	   content = content.replaceAll("<[^>]*>", "").trim();
	   
	   EBLog.d("pat","[filterTestHint] content = " + content);
	   
	   int content_len  = content.length();
	   int p_start_hint_index=0;
	   int p_last_hint_index=content_len-1;
	   
	   // A trailing ignored character is not counted toward the length that must exceed the hint
	   // level; p_last_hint_index was set before this decrement and still points at it.
	   if( isAllASCII && content.length()>0 && ignore_ascii.contains(content.substring(content.length()-1,content.length())) ) {
	      // do not add hint character for the last ignored charcter
	      content_len--;
	   }
	   
	   EBLog.d("pat","[filterTestHint] content_len = " + content_len);
	   
	   if( ( !isAllASCII && parse_title_dic== 2 &&  hint_count<1000) || ( (hint_count < content_len && content_len!=0 ) )) {
		   if(filter_use_hint || (parse_title_dic !=2 || isAllASCII)) {
	         StringBuffer buffer=new StringBuffer(content_len);
	         int real_count=0;
	         boolean in_html_tag=false;
	         // Sets how many characters are revealed: none for level 0 or the non-ASCII
	         // parse_title_dic 2 case; only the first for level 1 or non-ASCII text; the first and
	         // last for ASCII text. Each revealed end uses up one unit of the level.
	         if(hint_count==0 || ( !isAllASCII && parse_title_dic== 2 &&  hint_count<1000 )) {
	        	//no hint char
	            hint_count=0;
	           	p_start_hint_index=-1;
	        	p_last_hint_index=-1;
	         }
	         else {
	        		   
	           if(hint_count==1) {
	               p_last_hint_index=-1;
	           	   hint_count--;
	           }
	           else if(!isAllASCII) {
	        	   p_last_hint_index=-1;
	        	   hint_count-=1;
	           }
	           else {
	        	   // the first and last characters are shown as hint
	        	   hint_count-=2;
	           }
	         }

             // real_count counts visible characters, spaces and ignored ones included, so it lines
             // up with the start and last indexes; characters in between are revealed from the
             // front until the remaining level runs out.
             for(int i=0;i<orig_content.length();i++) {
            	String piece = orig_content.substring(i,i+1);
            	
            	if(piece.equals("<")) {
            		in_html_tag=true;
            		buffer.append(piece);
            		continue;
            	} 
            	else if(piece.equals(">")) {
            		in_html_tag=false;
            		buffer.append(piece);
            		continue;
            	}
            	
            	if(in_html_tag) {
                  buffer.append(piece);
            	}
            	else {
            		  if(ignore_ascii!=null && ignore_ascii.contains(piece) ) {
            	           real_count++;
            	           buffer.append(piece);
            	      }
            		  else  if(piece.equals(" ")) {
               	           real_count++;
               	           buffer.append(piece);
            		  }
                      else if(real_count == p_start_hint_index || real_count== p_last_hint_index ) {
                     	   // add the first and last character as hint
                     	  real_count++;
                          buffer.append(piece);
                      }
                      else {
               	         real_count++;
                         if(hint_count>0)  {
            	            buffer.append(piece);
                            hint_count--;
                         }
                         else { 
            	            buffer.append(hint_char);
            	            filter_use_hint = true;
                         }
                      }
            	}
             }
             
             return buffer.append(end_digit).toString();
	      }
          else {
        	 return orig_content + end_digit ;
       	  }
	   }
	   else {
		   // When nothing is masked for a list item in a non-ASCII language, the shared test hint
		   // level is raised to 1000, which makes later calls return text unmasked.
		   if(parse_title_dic == -1 && !isAllASCII && hint_count>=content_len) {
	             EBDicAppWidgetSettings.test_mode_hint_level = 1000;
		   }
		   return orig_content + end_digit ;
	   }
	}
	
	@SuppressWarnings("deprecation")
	private long updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String msg,String db,long db_row_id,int play_status,int cusror_index) {
	   Resources res = context.getResources();
	   String dic_title = "";
       String word = "";
	   String content = res.getString(R.string.widget_word_empty);
	   String tag_sym = "\u25a0"; //■
	   String tag_title="";
	   // tagOrAllWord 1 to 4 each prefix the title with a square in its own colour; any other
	   // value gives no mark.
	   if(EBDicAppWidgetSettings.tagOrAllWord==1) {
	       tag_title="<font color=#CCCCCC>"+ tag_sym+ "</font> ";
	   }
	   else if(EBDicAppWidgetSettings.tagOrAllWord==2) {
	       tag_title="<font color=#97E314>"+ tag_sym+ "</font> ";
	   }
	   else if(EBDicAppWidgetSettings.tagOrAllWord==3) {
	       tag_title="<font color=#FFCC00>"+ tag_sym+ "</font> ";
	   }
	   else if(EBDicAppWidgetSettings.tagOrAllWord==4) {
	       tag_title="<font color=#5CD6FF>"+ tag_sym+ "</font> ";
	   }
	   
	   EBLog.v(TAG,"db_row_id = "+db_row_id);
		
		String dic_title_orig = null;
	    // An entry message yields the spoken word (msg without its date span) and, through
	    // adjustDictionaryTitle, the title markup and the body.
	    if(msg.length()>0 && (db_row_id>=0) ) { 
	    	word = stripDate(msg);
			String value[] = adjustDictionaryTitle(context,msg);
			dic_title = tag_title + value[0];
			content = value[1];
			dic_title_orig=value[0];
		}
	    else if(db_row_id==-2) {
		    content="loading";
	    }
					
		if( db_row_id==-3 || db_row_id ==-5 || db_row_id ==-6 || db_row_id ==-7) {
			dic_title = tag_title;
			content = msg;
		}
		else{ 
			if(db_row_id == -1) {
		       dic_title = tag_title;
			}
		}
		
		int WidgetWidth,WidgetHeight;
		
	    EBLog.v(TAG,"WidgetIdWidthMap.get(" +appWidgetId+ ") = " + String.valueOf(WidgetIdWidthMap.get(appWidgetId)));
	    EBLog.v(TAG,"WidgetIdHeightMap.get(" +appWidgetId+ ") = " + String.valueOf(WidgetIdHeightMap.get(appWidgetId)));
	 
	    // The size is filled in on demand; when even calcWidgetSize cannot get provider info the
	    // widget is left as it is.
	    if(WidgetIdWidthMap.get(appWidgetId) ==null || WidgetIdHeightMap.get(appWidgetId) == null) {
	    	calcWidgetSize(context,appWidgetId);
	    	if(WidgetIdWidthMap.get(appWidgetId) ==null || WidgetIdHeightMap.get(appWidgetId) == null) {
	    		return db_row_id;
	    	}
	    }
	    
		WidgetWidth = dp2px(WidgetIdWidthMap.get(appWidgetId),res.getDisplayMetrics().density);
		WidgetHeight = dp2px(WidgetIdHeightMap.get(appWidgetId),res.getDisplayMetrics().density);
		
		EBLog.v(TAG,"WidgetWidth = " + WidgetWidth);
		EBLog.v(TAG,"WidgetHeight = " + WidgetHeight);

        // bigScreen is the longer side of the display in pixels, so the layout choice does not
        // change with rotation.
        int bigScreen = res.getDisplayMetrics().widthPixels; 
		if(res.getDisplayMetrics().widthPixels>=res.getDisplayMetrics().heightPixels) {
			bigScreen = res.getDisplayMetrics().widthPixels;
		}else{
			bigScreen = res.getDisplayMetrics().heightPixels;
		}
		int smallScreen = res.getDisplayMetrics().widthPixels; 
		if(res.getDisplayMetrics().widthPixels<=res.getDisplayMetrics().heightPixels) {
			smallScreen = res.getDisplayMetrics().widthPixels;
		}
		else {
		    smallScreen = res.getDisplayMetrics().heightPixels;
		}
		
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
		
		EBLog.v(TAG,"res.getDisplayMetrics().widthPixels = " + res.getDisplayMetrics().widthPixels);
		EBLog.v(TAG,"res.getDisplayMetrics().heightPixels = " + res.getDisplayMetrics().heightPixels);
		
		RemoteViews remoteView;
		// screens whose longer side is below 1024 pixels use the small layout
		if(bigScreen<1024){
            remoteView = new RemoteViews(context.getPackageName(),R.layout.appwidget_layout_small);
            EBLog.v("widget","small layout");
		}
		else {	
		    remoteView = new RemoteViews(context.getPackageName(),R.layout.appwidget_layout);
		    
		    // On the large layout the drawn width is capped at the screen width minus 40 dp.
		    int max_width = res.getDisplayMetrics().widthPixels - dp2px(40,res.getDisplayMetrics().density);
		    
	        if(WidgetWidth>max_width) {
	        	WidgetWidth = max_width;
	        }
		}
		
		int appwidgetFontSize = EBDicAppWidgetSettings.fontSize;

		// The image getter is set up with the widget font size before either Html.fromHtml call,
		// so inline images are scaled to the text.
		EBDic.imgGetter.setSettings(appwidgetFontSize, IWebHttpServer.FontImageAlgorithm, IWebHttpServer.img_storage,context);
		CharSequence txt =  Html.fromHtml(dic_title, EBDic.imgGetter, null);
 
		content = EBDic.ImgProResConvert(context.getPackageName(),content) ;
		// Prefixes "a" to a "16l" path segment in image sources ending in "-….png", so
		// src="x/y/16l-01.png"/> becomes x/y/a16l-01.png.
		content = content.replaceAll("(<img[^>]* src=\"[^>]*/[^>]*/)(16l)([^>]*-[^>]*?.png\"/>)","$1a$2$3");

		content = content.replaceAll("<ref[^>]*>", "");

		// In test mode the headword inside the body is emphasized using the title and content
		// joined together.
		if(EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode && msg.length()>0 && db_row_id >= 0 ) {
			content = EmphasizeFilterWidgetTitle(context,dic_title_orig + content,content,".\u30fb",-1,IWebHttpServer.KEYWORD_COLOR);
		}
		
		CharSequence txt2 = Html.fromHtml(content, EBDic.imgGetter, null);
		
		int textLeftPadding = dp2px(3,res.getDisplayMetrics().density);
    
		remoteView.setTextViewText(R.id.dictTitle,txt);
		
		// Drops the last three characters, so "word.db" is shown as "word".
		if( db.length()>0 ) {
    	    remoteView.setTextViewText(R.id.dictDBName,db.substring(0,db.length()-".db".length()));
		}
		else {
            remoteView.setTextViewText(R.id.dictDBName,db);		
		}

       int backgroundColor = IWebHttpServer.BackgroundColor;
       int ListfontSize = appwidgetFontSize;
       int LINK_COLOR=IWebHttpServer.LINK_COLOR;
       int THEME_BACKGROUND_FONT_TYPE;
       int THEME_BACKGROUND_FONT_COLOR;
       int THEME_BACKGROUND_COLOR;
	  // Status rows take the font size and theme from preferences, not from EBDic's current state.
	  // Theme index 0 stores 1 in all three values, which later stands for black text on the white
	  // background; link colour is blue for font type 1 and light blue otherwise.
	  if( db_row_id == -2 || db_row_id ==-3 || db_row_id ==-5 || db_row_id ==-6 || db_row_id ==-7) {
          SharedPreferences pre=  PreferenceManager.getDefaultSharedPreferences(context);
          ListfontSize = Integer.parseInt(pre.getString("widget_font_size", "20"));
        
          int THEME_BACKGROUND_COLOR_INDEX = pre.getInt(EBDic.THEME_BACKGROUND_COLOR_INDEX_KEY, 0);
          if(THEME_BACKGROUND_COLOR_INDEX == 0 ) {
              THEME_BACKGROUND_COLOR = 1;
              THEME_BACKGROUND_FONT_COLOR = 1;
              THEME_BACKGROUND_FONT_TYPE = 1;
          }
          else {
        	  
              THEME_BACKGROUND_COLOR = EBDic.getBackgroundColorChoice(context, THEME_BACKGROUND_COLOR_INDEX);
              THEME_BACKGROUND_FONT_COLOR = EBDic.getBackgroundFontColorChoice(context, THEME_BACKGROUND_COLOR_INDEX);
              THEME_BACKGROUND_FONT_TYPE = EBDic.getBackgroundFontTypeChoice(context, THEME_BACKGROUND_COLOR_INDEX);            	   
          }
           
          if(THEME_BACKGROUND_FONT_TYPE == 1) {
            LINK_COLOR = Color.BLUE;
          }
          else {
        	LINK_COLOR = 0xFF33B5E5;
          }
	  }
	  else {
   	    THEME_BACKGROUND_COLOR = EBDic.THEME_BACKGROUND_COLOR;  
        THEME_BACKGROUND_FONT_COLOR = EBDic.THEME_BACKGROUND_FONT_COLOR;
        THEME_BACKGROUND_FONT_TYPE = EBDic.THEME_BACKGROUND_FONT_TYPE;	  
	  }

       TextView tv2=new TextView(context);
       if(EBDic.listTextFont!=null ) {
           tv2.setTypeface(EBDic.listTextFont);
       }
       
	   tv2.setText(txt2);
	   // The size is applied in pixels, so the preference value is used as a pixel count.
	   tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ListfontSize);
       tv2.setLinkTextColor(LINK_COLOR);
       
       tv2.setEllipsize(TextUtils.TruncateAt.END);
       tv2.setPadding(textLeftPadding, textLeftPadding, textLeftPadding, textLeftPadding);
       tv2.setSingleLine(false);
       tv2.setGravity(Gravity.CENTER);
      if(THEME_BACKGROUND_FONT_COLOR == 1 ) {
         tv2.setTextColor(Color.BLACK);
      }
      else {
    	 tv2.setTextColor(THEME_BACKGROUND_FONT_COLOR);
      }

       LinearLayout viewGroup=new LinearLayout(context);
       viewGroup.setOrientation(LinearLayout.VERTICAL);
   
       // Text area width is the widget width minus 40 dp, and minus 32 dp more for prev/next when
       // a real entry is shown. Height loses the title bar plus 3 dp and the toolbar. On a large
       // screen at density 2, a 300x200 dp widget (600x400 px) with an entry gives 600 - 80 - 64 =
       // 456 px wide and 400 - 58 - 64 = 278 px high.
       int leftRightbButtonwidth=0;
       
       leftRightbButtonwidth+=dp2px(40,res.getDisplayMetrics().density);

      if(db_row_id>=0) {
	    //next,previous button   
    	leftRightbButtonwidth+=dp2px(32,res.getDisplayMetrics().density);
      }
      
	  WidgetWidth -= leftRightbButtonwidth;
      int titlebarH = 0;
      
      if(bigScreen<1024) {
    	  titlebarH = 20;
      }
      else {
    	  titlebarH = 26;
      }
      
      WidgetHeight -= dp2px(titlebarH+3,res.getDisplayMetrics().density);
      
      int toolbarH=0;
      if(bigScreen<1024) {
    	  toolbarH = 28;
      }
      else {
    	  toolbarH = 32;
      }
      
      WidgetHeight -= dp2px(toolbarH,res.getDisplayMetrics().density);
      
 	  EBLog.v("EBDicAppWidget","tv WidgetWidth = " + WidgetWidth);
  	  EBLog.v("EBDicAppWidget","tv WidgetHeight = " + WidgetHeight);
  	  
      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(WidgetWidth,WidgetHeight);
      viewGroup.addView(tv2, lp);
      
      // render the text into a bitmap shown by the remote view
      viewGroup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec (0, View.MeasureSpec.UNSPECIFIED));
      viewGroup.layout (0, 0, WidgetWidth, WidgetHeight);
      viewGroup.buildDrawingCache ();
      Bitmap bm = viewGroup.getDrawingCache ();
      
      remoteView.setImageViewBitmap( R.id.dictImageWindow,bm); 
      remoteView.setInt(R.id.toolbar,"setBackgroundResource", R.drawable.appwidget_tool_bg);
      remoteView.setInt(R.id.widget_setting,"setImageResource", R.drawable.widget_setting_white);
      remoteView.setInt(R.id.note_prev,"setImageResource", R.drawable.note_prev_white);
      remoteView.setInt(R.id.note_next,"setImageResource", R.drawable.note_next_white);
      
	  EBLog.i(TAG2,"[updateAppWidget] play_status = " +  play_status);
      // play_status 0 shows the play button; any other value shows stop.
      if(play_status==0) {
          remoteView.setInt(R.id.widget_note_play,"setVisibility",View.VISIBLE);
          remoteView.setInt(R.id.widget_note_play_stop,"setVisibility",View.GONE);
      }
      else {
    	  
          remoteView.setInt(R.id.widget_note_play,"setVisibility",View.GONE);
          remoteView.setInt(R.id.widget_note_play_stop,"setVisibility",View.VISIBLE);
      }
      
      if(EBDicAppWidgetSettings.updateAutoPlaySound == 0 ) {
        remoteView.setInt(R.id.widget_play_sound_status,"setImageResource", R.drawable.widget_play_sound_status);
      }
      else {
        remoteView.setInt(R.id.widget_play_sound_status,"setImageResource", R.drawable.widget_no_play_sound_status);
      }

      // The select-item button also stays for row -6, provided a message is shown.
      if(msg.length()>0 && (db_row_id>=0 || db_row_id == -6 ) ) {
          remoteView.setInt(R.id.widget_note_select_item,"setVisibility",View.VISIBLE);
      }
      else {
          remoteView.setInt(R.id.widget_note_select_item,"setVisibility",View.GONE);
      }

      if(db_row_id<0) {
          remoteView.setInt(R.id.widget_ignore,"setVisibility",View.GONE);
      }
      else {
          remoteView.setInt(R.id.widget_ignore,"setVisibility",View.VISIBLE);
      }
      
      // Runs after the ignore visibility set above, so in test mode with an entry the hint button
      // replaces ignore, and out of test mode ignore comes back.
      if(!EBDicAppWidgetSettings.use_test_mode) {
          remoteView.setInt(R.id.widget_test_satus,"setVisibility",View.GONE);
          remoteView.setInt(R.id.widget_hint,"setVisibility",View.GONE);
      }
      else {
         remoteView.setInt(R.id.widget_test_satus,"setVisibility",View.VISIBLE);
          if(EBDicAppWidgetSettings.test_mode) {	  
             remoteView.setInt(R.id.widget_test_satus,"setImageResource", R.drawable.appwidget_test);
             if(db_row_id>=0) {
                remoteView.setInt(R.id.widget_hint,"setVisibility",View.VISIBLE);
                remoteView.setInt(R.id.widget_ignore,"setVisibility",View.GONE);
             }
          }     
	      else {
		     remoteView.setInt(R.id.widget_test_satus,"setImageResource", R.drawable.appwidget_no_test);
             if(db_row_id>=0) {
                remoteView.setInt(R.id.widget_hint,"setVisibility",View.GONE);
                remoteView.setInt(R.id.widget_ignore,"setVisibility",View.VISIBLE);
             }
	      }
      }

      
      if(THEME_BACKGROUND_FONT_TYPE == 1) {
    	  remoteView.setInt(R.id.appwidgetContainer ,"setBackgroundResource", R.drawable.appwidget_bg_white);
      }
      else {
          remoteView.setInt(R.id.appwidgetContainer,"setBackgroundResource", R.drawable.appwidget_bg_black);
      }
      
      if(THEME_BACKGROUND_FONT_COLOR==1) {
          remoteView.setInt(R.id.dictTitle , "setTextColor" , Color.BLACK);             
          remoteView.setInt(R.id.dictDBName , "setTextColor" , Color.BLACK);
      }
      else { 
          remoteView.setInt(R.id.dictTitle , "setTextColor" , THEME_BACKGROUND_FONT_COLOR);             
          remoteView.setInt(R.id.dictDBName , "setTextColor" , THEME_BACKGROUND_FONT_COLOR);
      }

      if(db_row_id == -5 || db_row_id == -7) {
   	      remoteView.setOnClickPendingIntent(R.id.dictDBName, null);   	      
      }
      else { 
          remoteView.setOnClickPendingIntent(R.id.dictDBName, getPendingCmdIntent(context, appWidgetId, "changeDb"));
      }
      
	  // Every PendingIntent uses the widget id as request code; since extras are not part of
	  // PendingIntent identity, the data URIs keep buttons apart, and FLAG_UPDATE_CURRENT swaps in
	  // the new row id and word on each redraw.
	  if(msg.length()>0 && ( db_row_id != -5 && db_row_id != -7 ) ) {
        remoteView.setOnClickPendingIntent(R.id.dictImageWindow, getPendingRowIdIntent(context, appWidgetId, db_row_id));
        remoteView.setOnClickPendingIntent(R.id.dictTitle, getPendingCmdIntent(context, appWidgetId, "selectTag"));

        remoteView.setOnClickPendingIntent(R.id.widget_reset, getPendingCmdRowIdIntent(context, appWidgetId, "resetIgnore",db_row_id,cusror_index));
        remoteView.setOnClickPendingIntent(R.id.note_next, getPendingCmdIntent(context, appWidgetId, "next"));
        remoteView.setOnClickPendingIntent(R.id.note_prev, getPendingCmdIntent(context, appWidgetId, "prev"));    
        remoteView.setOnClickPendingIntent(R.id.widget_play_sound, getPendingPlaySoundIntent(context, appWidgetId, "playsound",word));
        remoteView.setOnClickPendingIntent(R.id.widget_note_play, getPendingPlayNoteIntent(context, appWidgetId, "playnote",0));
        remoteView.setOnClickPendingIntent(R.id.widget_note_play_stop, getPendingPlayNoteIntent(context, appWidgetId, "playnote",1));
        remoteView.setOnClickPendingIntent(R.id.widget_note_select_item, getPendingCmdRowIdIntent(context, appWidgetId, "select_index",db_row_id,cusror_index));
        remoteView.setOnClickPendingIntent(R.id.widget_note_home, getPendingCmdRowIdIntent(context, appWidgetId, "ebdic",db_row_id,cusror_index));
        remoteView.setOnClickPendingIntent(R.id.widget_ignore, getPendingCmdRowIdIntent(context, appWidgetId, "ignore",db_row_id,cusror_index));
        remoteView.setOnClickPendingIntent(R.id.widget_play_sound_status, getPendingCmdRowIdIntent(context, appWidgetId, "autoPlaySound",db_row_id,cusror_index));
        remoteView.setOnClickPendingIntent(R.id.widget_test_satus, getPendingCmdRowIdIntent(context, appWidgetId, "testMode",db_row_id,cusror_index));
        remoteView.setOnClickPendingIntent(R.id.widget_hint, getPendingCmdRowIdIntent(context, appWidgetId, "testHint",db_row_id,cusror_index));
      }
	  else {
		remoteView.setOnClickPendingIntent(R.id.dictImageWindow, null);
        if( db_row_id==-3 ||db_row_id == -5 || db_row_id ==-6 || db_row_id == -1 ) {
 	        remoteView.setOnClickPendingIntent( R.id.dictTitle, getPendingCmdIntent(context, appWidgetId, "selectTag") );
        }
        else {
 	        remoteView.setOnClickPendingIntent( R.id.dictTitle, null );
        }
        remoteView.setOnClickPendingIntent(R.id.widget_reset, null);
        remoteView.setOnClickPendingIntent(R.id.note_next, null);
        remoteView.setOnClickPendingIntent(R.id.note_prev, null);       
        remoteView.setOnClickPendingIntent(R.id.note_prev, null);
        remoteView.setOnClickPendingIntent(R.id.widget_note_play, null);
        remoteView.setOnClickPendingIntent(R.id.widget_note_play_stop, null);
        remoteView.setOnClickPendingIntent(R.id.widget_note_select_item, null);
        remoteView.setOnClickPendingIntent(R.id.widget_ignore, null);
        remoteView.setOnClickPendingIntent(R.id.widget_test_satus, null);
        remoteView.setOnClickPendingIntent(R.id.widget_hint, null);
	  }
	  
	  if(!EBDic.havePlaySoundDic(context) && !IWebHttpServer.haveEnVoiceDB && !IWebHttpServer.haveJpVoiceDB ) {
         // the play button stays visible even without a voice source
      }
      // The play-sound button is shown here and hidden again just below for rows -5 and -7.
      remoteView.setInt(R.id.widget_play_sound,"setVisibility",View.VISIBLE);
      
      if(db_row_id == -5 || db_row_id == -7) {
    	 remoteView.setOnClickPendingIntent(R.id.widget_setting, null);
    	 remoteView.setInt(R.id.widget_play_sound,"setVisibility",View.GONE);
      }
      else {
         remoteView.setOnClickPendingIntent(R.id.widget_setting, getPendingCmdIntent(context, appWidgetId, "settings"));
      }
      
      // updateOrder 1 hides the previous button.
      if(EBDicAppWidgetSettings.updateOrder == 1) {
          remoteView.setInt(R.id.note_prev,"setVisibility", View.GONE);
      }
      else {
           remoteView.setInt(R.id.note_prev,"setVisibility",View.VISIBLE);
      }
      
      appWidgetManager.updateAppWidget(appWidgetId, remoteView);
      return db_row_id;
	}
	
	/**
	 * Target of a tap on the word image. The direct route sends cmd_send_row_id to the service
	 * with the widget database and command_value3 set to 1; the other route broadcasts
	 * EBDIC_SERVICE_WINDOW, whose onReceive branch sends the same command without command_value3.
	 */
	private PendingIntent getPendingRowIdIntent(Context context, int appWidgetId,long db_row_id) {
		Intent intent;
		PendingIntent pi;
		
		if(IWebHttpServer.timer_directly_send_to_server) {
	    	intent = new Intent(context, IWebHttpServer.class);
	  	    int[] appWidgetIds = {appWidgetId};
	  	    intent.setAction("com.drareza.webserver.servicecommand");
        	intent.putExtra("command", "cmd_send_row_id");
        	intent.putExtra(WIDGET_IDS, appWidgetIds);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);                
            String default_widget_current_database_file= pref.getString("database_file", "word.db");
            String current_widget_database_file = pref.getString("widget_use_db", default_widget_current_database_file);
	        intent.putExtra("command_value",db_row_id);
	        intent.putExtra("command_value2",current_widget_database_file);
	        intent.putExtra("command_value3",1);
            pi = PendingIntent.getService(context, appWidgetId, intent,
	  	     PendingIntent.FLAG_UPDATE_CURRENT);	
		}
		else {
	        // build the commanded intent its details
	        intent = new Intent(context, EBDicAppWidget.class);
	        intent.setAction(EBDIC_SERVICE_WINDOW);
	        intent.putExtra(ROW_ID,db_row_id);
		    EBLog.i(TAG,"[getPendingIntent] db_row_id = " +  db_row_id);
	        pi = PendingIntent.getBroadcast(context, appWidgetId,
	    	     intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
    	
		return pi;
	}
	
	/**
	 * Builds the intent for a command that carries no row. Calls in this class pass changeDb,
	 * selectTag, next, prev and settings; on the direct route settings opens the activity, the
	 * other four map to service actions, and any other name would reach the service without a
	 * cmd_appwidget_action extra.
	 */
	private PendingIntent getPendingCmdIntent(Context context, int appWidgetId,String cmd) {
		Intent intent;
		PendingIntent pi;
		
		if(IWebHttpServer.timer_directly_send_to_server) {
			if(cmd.equals("settings")) {
		        intent = new Intent(context, EBDicAppWidgetSettings.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd);
		        intent.setData(data);           
        	    pi = PendingIntent.getActivity(context, appWidgetId, intent,
	  	          PendingIntent.FLAG_UPDATE_CURRENT);	
			}
			else {
	    	    intent = new Intent(context, IWebHttpServer.class);
	  	        int[] appWidgetIds = {appWidgetId};
	    	    intent.setAction("com.drareza.webserver.servicecommand");
	    	    intent.putExtra("command", "cmd_appwidget");
	        	intent.putExtra(WIDGET_IDS, appWidgetIds);
		    	if(cmd.equals("next")) {
		    		intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_next");
		    	}
		    	else if(cmd.equals("prev")) {
		    		intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_prev");
		    	}
		    	else if(cmd.equals("changeDb")) {
 		    		intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_change_db");
		    	}
		    	else if(cmd.equals("selectTag")) {
 		    		intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_select_tag");
		    	}
			
		        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd);
		        intent.setData(data);
            	pi = PendingIntent.getService(context, appWidgetId, intent,
 	  	        PendingIntent.FLAG_UPDATE_CURRENT);	
			}
		}
		else {
	        // build the generic intent
	        intent = new Intent(context, EBDicAppWidget.class);
	        intent.setAction(EBDIC_WIDGET_CMD);
	        int[] appWidgetIds = {appWidgetId};
	        intent.putExtra(WIDGET_IDS, appWidgetIds);
	        intent.putExtra("cmd", cmd);
	        EBLog.i(TAG,"[getPendingCmdIntent] cmd = " + cmd);

	        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd);
	        intent.setData(data);
	        pi = PendingIntent.getBroadcast(context, appWidgetId,
	    	     intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
    	
		return pi;
	}

	
	
	private PendingIntent getPendingCmdRowIdIntent(Context context, int appWidgetId,String cmd,long rowId,int cursor_index) {
		Intent intent;
		PendingIntent pi;
	    
		if(IWebHttpServer.timer_directly_send_to_server) {
	        intent = new Intent(context, IWebHttpServer.class);
	  	    int[] appWidgetIds = {appWidgetId};
	        intent.setAction("com.drareza.webserver.servicecommand");
	        intent.putExtra("command", "cmd_appwidget");
        	intent.putExtra(WIDGET_IDS, appWidgetIds);	        
	  	    if(cmd.equals("select_index")) {
    		    intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_select_index");
	  	    }
	        else if(cmd.equals("ebdic")) {
    		    intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_ebdic");
	  	    }
	  	    else if(cmd.equals("ignore")) {
  		        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_ignore");
	  		}
	  	    else if(cmd.equals("resetIgnore")) {
		        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_reset_ignore");
	  		}
	  	    else if(cmd.equals("autoPlaySound")) {
		        intent.putExtra("change",1);
  		        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_auto_play_sound_change");
	  	    }
  	      else if(cmd.equals("testMode")) {
	          intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_auto_test_mode_change");
	     }
	     else if(cmd.equals("testHint")) {
	          intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_auto_test_hint");
	     }

        	intent.putExtra("rowId", rowId);
        	intent.putExtra("cursor_index", cursor_index);
        	Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd);
	        intent.setData(data);
        	pi = PendingIntent.getService(context, appWidgetId, intent,
	  	        PendingIntent.FLAG_UPDATE_CURRENT);	
		}
		else {
	        // build the generic intent
	        intent = new Intent(context, EBDicAppWidget.class);
	        intent.setAction(EBDIC_WIDGET_CMD);
	        int[] appWidgetIds = {appWidgetId};
	        intent.putExtra(WIDGET_IDS, appWidgetIds);
	        intent.putExtra("cmd", cmd);
	        intent.putExtra("rowId", rowId);

	        EBLog.i(TAG,"[getPendingCmdIntent] cmd = " + cmd);

	        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd+rowId);
	        intent.setData(data);
	        pi = PendingIntent.getBroadcast(context, appWidgetId,
	    	     intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		return pi;
	}
	
	/**
	 * The word to speak travels as an extra; the URI holds only the command, so each redraw
	 * replaces the previous word through FLAG_UPDATE_CURRENT.
	 */
	private PendingIntent getPendingPlaySoundIntent(Context context, int appWidgetId,String cmd,String word) {
		Intent intent;
		PendingIntent pi;
		
		if(IWebHttpServer.timer_directly_send_to_server) {
	        intent = new Intent(context, IWebHttpServer.class);
	  	    int[] appWidgetIds = {appWidgetId};
	        intent.setAction("com.drareza.webserver.servicecommand");
	        intent.putExtra("command", "cmd_play_sound");
	        intent.putExtra(WIDGET_IDS, appWidgetIds);	     
	        intent.putExtra("command_value",1);
        	intent.putExtra("command_play_sound_word", word);
            
        	Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd);
	        intent.setData(data);
        	pi = PendingIntent.getService(context, appWidgetId, intent,
	  	        PendingIntent.FLAG_UPDATE_CURRENT);	
		}
		else {
	        // build the generic intent
	        intent = new Intent(context, EBDicAppWidget.class);
	        intent.setAction(EBDIC_WIDGET_CMD);
	        
	        int[] appWidgetIds = {appWidgetId};
	        intent.putExtra(WIDGET_IDS, appWidgetIds);
	        intent.putExtra("cmd", cmd);
	        intent.putExtra("word", word);

	        EBLog.i(TAG,"[getPendingCmdIntent] cmd = " + cmd);

	        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd);
	        intent.setData(data);
	    
	        pi = PendingIntent.getBroadcast(context, appWidgetId,
	    	     intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
    	
		return pi;
	}
	
	/**
	 * The status is part of the URI (playnote0 and playnote1), so the play and stop buttons keep
	 * separate PendingIntents.
	 */
	private PendingIntent getPendingPlayNoteIntent(Context context, int appWidgetId,String cmd,int status) {
		Intent intent;
		PendingIntent pi;
		if(IWebHttpServer.timer_directly_send_to_server) {
	        intent = new Intent(context, IWebHttpServer.class);
	  	    int[] appWidgetIds = {appWidgetId};
	        intent.setAction("com.drareza.webserver.servicecommand");
	        intent.putExtra("command", "cmd_appwidget");
        	intent.putExtra(WIDGET_IDS, appWidgetIds);
        	intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_play_note");
	        intent.putExtra("status", status);
            
        	Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd+status);
	        intent.setData(data);
        	pi = PendingIntent.getService(context, appWidgetId, intent,
	  	        PendingIntent.FLAG_UPDATE_CURRENT);	
		}
		else {
	        // build the generic intent
	        intent = new Intent(context, EBDicAppWidget.class);
	        intent.setAction(EBDIC_WIDGET_CMD);
	        int[] appWidgetIds = {appWidgetId};
	        intent.putExtra(WIDGET_IDS, appWidgetIds);
	        intent.putExtra("cmd", cmd);
	        intent.putExtra("status", status);

	        EBLog.i(TAG,"[getPendingCmdIntent] cmd = " + cmd);
	        EBLog.i(TAG2,"[getPendingCmdIntent] status = " + status);

	        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://" + TAG2 + "/cmd/"), cmd+status);
	        intent.setData(data);
	    
	        pi = PendingIntent.getBroadcast(context, appWidgetId,
	    	     intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		}
		return pi;
	}

	/**
	 * Sets an inexact non-wakeup repeating alarm on elapsed time: with secs 60 the first updateAll
	 * broadcast comes 60000 ms from now and then every 60000 ms. The multiplication is done in int
	 * before widening.
	 */
	void startUpdateTimer(Context context, int secs) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = getUpdateAllIntent(context);
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, TIMER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime() + secs * 1000;
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, secs * 1000, pendIntent);
	}

	void cancelUpdateTimer(Context context) {
		Intent intent = getUpdateAllIntent(context);
		// An equal intent and request code are rebuilt so the alarm manager finds the
		// PendingIntent set by startUpdateTimer.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, TIMER_ID, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * The updateAll broadcast used by the alarm; type 1 tells it apart from the type 0 sent by
	 * notifyAppWidgetUpdate. The widget ids are read when the intent is built.
	 */
	Intent getUpdateAllIntent(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName widgetComponent = new ComponentName(context, EBDicAppWidget.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		for(int i=0;i<widgetIds.length;i++) 
			EBLog.i(TAG,"[notifyAppWidgetUpdate] widgetIds[" + i + "]=" + widgetIds[i]);

		Intent update = new Intent();
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		update.setAction(EBDicAppWidget.EBDIC_WIDGET_CMD);
		update.putExtra("cmd", "updateAll");
		update.putExtra("type",1);
		return update;
	}
	
	/**
	 * Removes a date span of three hyphen-separated digit groups inside that exact orange font
	 * tag, spacing included, and trims the rest.
	 */
	static String stripDate(String date) {
	  date = date.replaceAll("<font color=#F77400 ><small>(\\d+)\\-(\\d+)-(\\d+)</small></font>","");
      return date.trim();
	}
	
	/**
	 * Replaces the text between the first '#' and the first '>' with the keyword colour as hex, so
	 * a title's font colour follows IWebHttpServer.KEYWORD_COLOR; lines without '#' or '>' come
	 * back unchanged.
	 */
	static String adjustDictionaryTitleColor(String line) {
		int fi = line.indexOf("#");
		if(fi>=0) {
			int ei = line.indexOf(">");
			if(ei>=0) {
			    String l1 = line.substring(0,fi+1);
			    String l2 = line.substring(ei,line.length());
			    
			    line = l1 + Integer.toHexString(IWebHttpServer.KEYWORD_COLOR) + l2;
			}
		}
		
		return line;
	}
	
	/**
	 * Splits an entry line into [title markup, body]. The optional <ref page:offset:index> values,
	 * -1 when absent, let dictionaryTitleLang localize the title. With "<font
	 * color=#00ff00>Dic</font>word" the title is "Dic" inside the recoloured tag and the body is
	 * "word"; ei+7 skips "</font>". Lines lacking '>' or "</" give an empty title and the whole
	 * line as body.
	 */
	static String[] adjustDictionaryTitle(Context ctx,String l) {
  	    Pattern p = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>");
 	    Matcher m = p.matcher(l);
 	    
 	    int p_page=-1,p_offset=-1,p_index=-1;
 	    
 	    if (m.find()) 
 	    {
 	    	  String k[] = m.group(1).split(":");
 	    	 
 	    	 p_page = Integer.parseInt(k[0]);
 	    	 p_offset = Integer.parseInt(k[1]);
 	    	 p_index = Integer.parseInt(k[2]);
	    } 
 
 	   String result[]=new String[2];
 	   result[0] = "";
 	   result[1] = l;

 	   String colored = adjustDictionaryTitleColor(l);

 	   int fi = colored.indexOf(">");
	 
	   if(fi>=0) {
	 	   int ei = colored.indexOf("</");
	
	 	
	       if(ei>=0) {
	    	   String new_content = colored.substring(0,fi+1);
	           String title = colored.substring(fi+1,ei);
	           title = EBDic.dictionaryTitleLang(ctx,title,p_page,p_offset,p_index);
                 
	           String rest = colored.substring(ei+7,colored.length());
	           
	           
	           String new_title =  title.trim();
	           result[0] = new_content + new_title +"</font>";
	           result[1] = rest;         	 
	        } 
    }
	   
	 return result;  
	}
	
	/**
	 * Sends right away the same intent getServerIntent builds.
	 */
	void notifyServer(Context context,String cmd) {
        Intent intent = new Intent(context, IWebHttpServer.class);
	    intent.setAction("com.drareza.webserver.servicecommand");
	    intent.putExtra("command", "cmd_appwidget");
	    intent.putExtra("cmd_appwidget_action",cmd);
	    context.startService(intent);
	}
	
	/**
	 * Builds the service command intent that most onReceive branches fill with extras and start.
	 */
	Intent getServerIntent(Context context,String cmd) {
        Intent intent = new Intent(context, IWebHttpServer.class);
	    intent.setAction("com.drareza.webserver.servicecommand");
	    intent.putExtra("command", "cmd_appwidget");
	    intent.putExtra("cmd_appwidget_action",cmd);
	    return intent;
	}
	
	/**
	 * Context-based variant of the static dp2px with the same rounding, taking the density from
	 * the context's resources.
	 */
	public int dp2px(Context context, float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) ((dip >= 0.0F ? 1 : -1) * 0.5F + dip * scale);
	}
	
	
    public native String initEB(String basepath);
    public static native void initSetting();
	
	/**
	 * Runnable that sends the init command when run.
	 */
	class DelayInitAppWidget implements Runnable{
		Context context;
		public DelayInitAppWidget(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
	        Intent intent = getServerIntent(context,"cmd_appwidget_action_init");
	        context.startService(intent);		
		}
	}
	
	/**
	 * Runnable that sends the update command for the given ids when run, as onUpdate does
	 * directly.
	 */
	class DelayUpdateAppWidget implements Runnable{
		Context context;
		int[] appWidgetIds;
		public DelayUpdateAppWidget(Context context,int[] appWidgetIds) {
			this.context = context;
			this.appWidgetIds = appWidgetIds;
		}
		
		@Override
		public void run() {
	        Intent intent = getServerIntent(context,"cmd_appwidget_action_update");
	        intent.putExtra(WIDGET_IDS, appWidgetIds);
	        context.startService(intent);		
		}
	}
}
