package com.drareza.webserver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.poc.spellchecker.Hunspell;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
        AudioManager.OnAudioFocusChangeListener {

    public static boolean timer_directly_send_to_server = false;
    public static boolean use_appwedget_play_num;
    
    private long play_start_rowId;
    
    public static String sdcardEbdicDir = "/sdcard/ebdic";

    // WebHttpServer init
    private static WebHttpServer server = null;

    boolean bIntEB = false;

    private static boolean __isRunning = false; // WebHttpServer
    private NotificationManager mNM;
    SharedPreferences pre;

    // db
    DbPreferenceAdapter mDbPreferenceHelper = null;

    
    int CopyDBFileTo(String sfilePath, String fileName, boolean force) {
        int result = 0;
  
        
        String targetDir = sdcardEbdicDir;        
        if(Build.VERSION.SDK_INT >= 19) {//Build.VERSION_CODES.KITKAT) {
        	String default_sd_ebdic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ebdic";
        	File f = new File(default_sd_ebdic);
        	if(!f.exists()) {
        		f.mkdir();
        	}
        	targetDir = default_sd_ebdic;
        }
        
        String targetfilePath = targetDir +"/data/" + fileName;

        File tFile = new File(targetfilePath);
        if (tFile.exists() && force) {
            tFile.delete();
        } else if (tFile.exists() && !force) {
            return -2;
        }
        try {
            File sfile = new File(sfilePath);
            File dfile = new File(targetfilePath);

            InputStream inStream = new FileInputStream(sfile);
            OutputStream outStream = new FileOutputStream(dfile);
            
            byte[] buffer = new byte[1024];
            int length;
            
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            inStream.close();
            outStream.close();

            sfile.delete();
            
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }
    
    int installAPK(String sfilePath, String fileName) {
        int result = 0;

        String tfilePath = CopyFileTo(sfilePath, fileName);
        if (tfilePath == null || tfilePath.length() < 0)
            result = -1;
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(tfilePath)),
                    "application/vnd.android.package-archive");

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            startActivity(intent);

        }
        return result;
    }

    int unInstallAPK(String packName) {
        int result = 0;
        if (packName == null || packName.length() < 0)
            result = -1;
        else {
            Uri packageURI = Uri.parse("package:" + packName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
                    packageURI);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(uninstallIntent);
        }
        return result;
    }

    int installAPKWithoutPrompt(String sfilePath, String fileName) {
        int result = 0;

        String tfilePath = CopyFileTo(sfilePath, fileName);
        if (tfilePath == null || tfilePath.length() < 0)
            result = -1;
        else {
        	
        	try {
				Process proc = Runtime.getRuntime().exec(new String[] {"su", "pm install -r " + shellQuote(sfilePath)});

				StringBuilder s = new StringBuilder();
				s.append(String.valueOf(proc.waitFor())).append("\n");
				
	        } catch (Exception e){
	        	if(e instanceof IOException) {
	        		EBLog.d("IWebHttpServer[EBDic]", "IOException");
	        	} else if (e instanceof InterruptedException) {
	        		EBLog.d("IWebHttpServer[EBDic]", "InterruptedException");
	        	} else {
	        		e.printStackTrace();
	        	}
	        }
        }
        return result;
    }
    
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public String current_widget_database_file;
    
    public void copyDBAssets() {

        AssetManager assetManager = getAssets();

        int count = 3;
        
        if(Hunspell.isSupport() == 0)
        	EBDic.use_hunspell = false;
        
        if(EBDic.use_hunspell) {
        	count += 2;
        }
        String[] filenames = new String[count];
        
        if (EBDic.use_bz2_gaijimap) {
    		filenames[0] = "GaijiMap.png";
    	} else {
    		filenames[0] = "GaijiMap.db";
    	}
        filenames[1] = "alternate.db";
        filenames[2] = "spell1.mdx";
        
        if(EBDic.use_hunspell) {
            filenames[3] = "hunspelldict/en_US.aff";
            filenames[4] = "hunspelldict/en_US.dic";
        }
        
        File outFile;
        String affPath = null;
        String dicPath = null;
        for (int i=0; i<filenames.length; i++) {
            String filename = filenames[i];
            InputStream in = null;
            OutputStream out = null;

            String target_dir = "/data/data/com.drareza.ebdic";
            String target_filename = filename;
            
            if(i == 2) {
                target_dir = EBDic.getDataEBDicDir(this) + "/spell";
                File f = new File(target_dir);
                if(!f.exists()) {
                    f.mkdirs();
                }
            }
            
            if(i == 3 || i == 4) {
                target_dir = EBDic.getDataEBDicDir(this) + "/hunspell";
                File f = new File(target_dir);
                if(!f.exists()) {
                    f.mkdirs();
                }
                target_filename = filename.substring(filename.indexOf("/")+1);
            }
            
            if (EBDic.use_bz2_gaijimap && filename.equals("GaijiMap.png"))
            	target_filename = "GaijiMap.db";
            
            outFile = new File(target_dir, target_filename);
            
            if(i == 3)
            	affPath = outFile.getAbsolutePath();

            if(i == 4)
            	dicPath = outFile.getAbsolutePath();
            
            if (!outFile.exists()) {

	            try {
	            	if (EBDic.use_bz2_gaijimap && filename.equals("GaijiMap.png")) {
	            		EBDic.BzipUncompressAssetFile(assetManager, filename, outFile);
	            	} else {
		                in = assetManager.open(filename);
		                out = new FileOutputStream(outFile);
		                EBDic.copyFile(in, out);
	            	}
	            } catch(IOException e) {
	                EBLog.e("IWebHttpServer[EBDic]", "Failed to copy asset file: " + filename, e);
	            }                
	            finally {
	                if (in != null) {
	                    try {
	                        in.close();
	                    } catch (IOException e) {
	                        // NOOP
	                    }
	                }
	                if (out != null) {
	                    try {
	                        out.close();
	                    } catch (IOException e) {
	                        // NOOP
	                    }
	                }
	            }
	          }
        }

    	if (EBDic.use_hunspell && Hunspell.isInit() == 0) {
    		if(Hunspell.isSupport() == 1) {
    			EBDic.mHunspell = new Hunspell();
      			EBDic.mHunspell.init(affPath,dicPath);
    		} else {
    			EBDic.mHunspell = null;
    		}
    	} else {
    		EBDic.mHunspell = null;
    	}
    
    }
    
    protected void startServer() throws Exception {
        if (!bIntEB)
            return;
        if (!__isRunning) {
            // WebHttpServer init
            server = new WebHttpServer(WebHttpServerUI.__SERVER_PORT, this);
            sendMessage(4);
            server.start();
            __isRunning = true;
            sendMessage(0);

        }
    }

    public void sendMessage(int state) {
        switch (state) {
        case 0: {
            Intent startIntent = new Intent("com.drareza.webserver.start");
            startIntent.addCategory("ebdic_web");
            sendBroadcast(startIntent);
            break;
        }
        case 2: {
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancel the persistent notification.
            mNM.cancel(R.string.server_started);
            Intent stopIntent = new Intent("com.drareza.webserver.stop");
            stopIntent.addCategory("ebdic_web");
            sendBroadcast(stopIntent);
            break;
        }
        default:
            break;
        }
    }

    protected void stopServer() throws Exception {
        if (__isRunning) {
            sendMessage(5);
            server.stop();
            sendMessage(2);
            server = null;
            __isRunning = false;
        }

    }

    // for preference
    void setPreference(String key, String value) {
        pre.edit().putString(key, value).commit();
    }

    String getPreference(String key, String default_value) {
        return pre.getString(key, default_value);
    }
    
    
    // and widget
    Intent getUpdateAllIntent(Context context) {
        final AppWidgetManager widgetManager = AppWidgetManager
                .getInstance(context);
        ComponentName widgetComponent = new ComponentName(context,
                EBDicAppWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        Intent update = null;
        for (int i = 0; i < widgetIds.length; ++i) {
            EBLog.i("EBDicAppWidget", "[notifyAppWidgetUpdate] widgetIds[" + i
                    + "]=" + widgetIds[i]);
        }

        if(timer_directly_send_to_server) {
            update = new Intent(this, IWebHttpServer.class);

            update.setAction("com.drareza.webserver.servicecommand");
            update.putExtra("command", "cmd_appwidget");
            update.putExtra("cmd_appwidget_action", "cmd_appwidget_action_update_all");
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            update.putExtra("type", 1); 
            update.putExtra("timer", 1); // timer widget
        } else {
            update = new Intent();
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
            update.putExtra("cmd", "updateAll");
            update.putExtra("type", 1);
            update.putExtra("timer", 1); // timer widget
            
        }
        
        return update;
    }

	private DbAdapter mDbWidgetHelper;

	private Cursor mWidgetNotesCursor;

	boolean initWidget;

    void destroyWidget() {
        if (mDbWidgetHelper != null) {

            if (mWidgetNotesCursor != null) {
                mWidgetNotesCursor.close();
                mWidgetNotesCursor = null;
            }
            mDbWidgetHelper.close();
            mDbWidgetHelper = null;
        }

        cancelUpdateTimer(this);

        initWidget = false;
        
        SendFlashCardToService("destroy_widget", "destroy_widget");
    }

    
    void startUpdateTimer(Context context, int secs) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = getUpdateAllIntent(context);
        PendingIntent pendIntent = null;
        if(timer_directly_send_to_server) {
        	pendIntent = PendingIntent.getService(context, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
        	pendIntent = PendingIntent.getBroadcast(context, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        long triggerAtTime = SystemClock.elapsedRealtime() + secs*1000;

        // Schedule the alarm!
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                              triggerAtTime, secs*1000, pendIntent);
    }
    
    void cancelUpdateTimer(Context context) {
        Intent intent = getUpdateAllIntent(context);
        PendingIntent pendIntent = null;
        if(timer_directly_send_to_server) {
        	pendIntent = PendingIntent.getService(context, 1234, intent, 0);
        } else {
        	pendIntent = PendingIntent.getBroadcast(context, 1234, intent, 0);
        }
    	
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendIntent);
    }

    long getPrefWidgetRowId(String db_name) {
        long cur_row_id;
        String pref_tag = "_";
        if(EBDicAppWidgetSettings.useTagWord == 0)
            pref_tag = "_tag_";
        
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if(EBDicAppWidgetSettings.tagOrAllWord == 0) {
                pref_tag = "_";
            } else if(EBDicAppWidgetSettings.tagOrAllWord == 1) {
                pref_tag = "_tag_";
            } else {
                pref_tag = "_tag" + (EBDicAppWidgetSettings.tagOrAllWord-1) + "_";
            }
        }
        cur_row_id = pre.getLong(db_name+pref_tag+"widget_widget_row_id", -1);
        play_start_rowId = pre.getLong(db_name+pref_tag+"widget_widget_start_row_id", -1);
        
		return cur_row_id;
	}

    String getPrefWidgetKeyString(boolean start) {
    	return getPrefWidgetKeyString(start, "");
    }
    
    String getPrefWidgetKeyString(boolean start, String _db_name) {
        String pref_tag = "_";
        String db_name = _db_name;
        if(db_name.length() <= 0)
        	db_name = current_widget_database_file;
        if(EBDicAppWidgetSettings.useTagWord == 0)
            pref_tag = "_tag_";
        
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if(EBDicAppWidgetSettings.tagOrAllWord == 0) {
                pref_tag = "_";
            } else if(EBDicAppWidgetSettings.tagOrAllWord == 1) {
                pref_tag = "_tag_";
            } else {
                pref_tag = "_tag" + (EBDicAppWidgetSettings.tagOrAllWord-1) + "_";
            }
        }
        
        if(start)
        	return db_name+pref_tag+"widget_widget_start_row_id";
        else
            return db_name+pref_tag+"widget_widget_row_id";
        
	}

    public static void removePrefRowId(Context context, final String db_name, int type) {
        String[] tag_levels_2 = {"_", "_tag_"};
        String[] tag_levels_more = {"_", "_tag_", "_tag1_", "_tag2_", "_tag3_"};
        String[] tag_levels = tag_levels_2;
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag)
            tag_levels = tag_levels_more;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            
        if (db_name.length()<0) {
                File dbDir = new File(EBDic.getDataEBDicDir(context) + "/data");
                if(dbDir != null && dbDir.isDirectory()) {

            File[] flist = dbDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                            return filename.endsWith(".db");
                }
            });
            if(flist.length>0) {
                for(int i=0; i< flist.length; i++) {
                            String database_file = flist[i].getName();

                    for (int j = 0; j < tag_levels.length; j++) {
                        if (pref.contains(database_file + tag_levels[j]
                                + "widget_widget_start_row_id"))
                            pref.edit()
                                    .remove(database_file + tag_levels[j] + "widget_widget_start_row_id")
                                    .commit();
                        if (type == 0) {
                            if (pref.contains(database_file + tag_levels[j] + "widget_widget_row_id"))
                            pref.edit()
                                        .remove(database_file + tag_levels[j] + "widget_widget_row_id")
                                    .commit();
                    }
                }
            }


            }
            }
            
            

        } else {
                for (int i = 0; i < tag_levels.length; i++) {
                    if (pref.contains(db_name + tag_levels[i] + "widget_widget_start_row_id"))
                        pref.edit()
                                .remove(db_name + tag_levels[i] + "widget_widget_start_row_id")
                                .commit();
                    if (type == 0) {
                        if (pref.contains(db_name + tag_levels[i] + "widget_widget_row_id"))
                            pref.edit()
                                    .remove(db_name + tag_levels[i] + "widget_widget_row_id")
                                    .commit();
                    }
                }
            }

        }
        
	void setPrefWidgetRowId(long cur_row_id, int tagOrAllWord) {
        String pref_tag = "_";
        
        if(tagOrAllWord == 0)
           pref_tag = "_tag_";
        
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if(tagOrAllWord == 0) {
                pref_tag = "_";
            } else if(tagOrAllWord == 1) {
                pref_tag = "_tag_";
            } else {
                pref_tag = "_tag" + (tagOrAllWord-1) + "_";
            }
            pre.edit().putLong(current_widget_database_file+pref_tag+"widget_widget_row_id", cur_row_id).commit();
            pre.edit().putLong(current_widget_database_file+pref_tag+"widget_widget_start_row_id", play_start_rowId).commit();
        } else {
            pre.edit().putLong(current_widget_database_file+pref_tag+"widget_widget_row_id", cur_row_id).commit();
            pre.edit().putLong(current_widget_database_file+pref_tag+"widget_widget_start_row_id", play_start_rowId).commit();
        }
        
        
    }
    

    void updateWidgetDB(Context context, String db_name){ 
            long cur_row_id = -1;
            if (mWidgetNotesCursor != null && mWidgetNotesCursor.getCount() > 0) {
                cur_row_id = (long)mWidgetNotesCursor.getLong(0);
            }
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            setPrefWidgetRowId(cur_row_id,  EBDicAppWidgetSettings.tagOrAllWord);
        } else {
            setPrefWidgetRowId(cur_row_id,  EBDicAppWidgetSettings.useTagWord);
        }
        if (EBDic.use_db_preference && mDbPreferenceHelper != null) {
            mDbPreferenceHelper.setWidgetDBAccessTime(current_widget_database_file);
        }

        if (mDbWidgetHelper != null) {

            if (mWidgetNotesCursor != null) {
                mWidgetNotesCursor.close();
                mWidgetNotesCursor = null;
            }
            mDbWidgetHelper.close();
            mDbWidgetHelper = null;
        }


        // get Note db file
        String noteDb = sdcardEbdicDir + "/data/" + db_name;


        mDbWidgetHelper = new DbAdapter(context);

        try {
            if (mDbWidgetHelper != null) {
                mDbWidgetHelper.openfullPathDB(noteDb);
                
                mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
                int count = mWidgetNotesCursor.getCount();
                if(count > 0) {
                    cur_row_id = getPrefWidgetRowId(db_name);

                    boolean resetPos = false;
                    mWidgetNotesCursor.moveToLast();
                    if (cur_row_id == -1)
                        resetPos = true;
                    else {
                        int index = getRowIdPos(mWidgetNotesCursor, cur_row_id);
                        if(index < 0) {
                            cur_row_id = play_start_rowId;
                        }

                        if(!checkInAppWidgetPlayRange(cur_row_id)) {
                            cur_row_id = play_start_rowId;
                        }
                        
                        boolean m = gotoRowid(mWidgetNotesCursor, cur_row_id);
                        if (!m)
                            resetPos = true;

                    }
    
                    if (resetPos) {
                        if (EBDicAppWidgetSettings.updateOrder == 0) {
                            mWidgetNotesCursor.moveToLast();
                        } else {
                            int count1 = mWidgetNotesCursor.getCount();

                            Random generator = new Random();
                            int index = generator.nextInt(count1);
                            mWidgetNotesCursor.moveToPosition(index);
                        }
    
                        long row_id = (long)mWidgetNotesCursor.getLong(0);
                        
                        if(use_appwedget_play_num) {
                            play_start_rowId = row_id;
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                            pref.edit().putLong(getPrefWidgetKeyString(true),play_start_rowId).commit();                                
                        }
    
                    }
                }
            } 
        } catch (SQLiteException e) {
            e.printStackTrace();
            EBLog.e("widget", "SQLiteException : " + e.getMessage()); 
            mDbWidgetHelper = null;
        }
        if (mDbWidgetHelper != null) {
            current_widget_database_file = db_name;
            if (EBDic.use_db_preference && mDbPreferenceHelper != null) {
                mDbPreferenceHelper.setWidgetDBAccessTime(current_widget_database_file);
            }
        }
    }
    
}
