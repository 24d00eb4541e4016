package com.drareza.webserver;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.eclipsesource.json.JsonObject;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbAlternateAdapter;
import com.drareza.ebdic.DbHistoryAdapter;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.DetectHomeScreen;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicRemoteSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.EngVoicesDbAdapter;
import com.drareza.ebdic.R;
import com.drareza.ebdic.VoicesDbAdapter;
import com.drareza.ebdic.WordNet;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener,MyViewGroup.ScrollToScreenCallback,AudioManager.OnAudioFocusChangeListener{
	
    public static Context ctx=null;             
    private static WebHttpServer server;
    public static String img_storage=null;
    public static boolean bInitServer=false;
    
    public static boolean haveEnVoiceDB=false;
    public static boolean haveJpVoiceDB=false;
    
    public static int searchMethod=0;
    public static String sdcardEbdicDir="/sdcard/ebdic";
    public static String EbdicDir="/sdcard/ebdic";
    public static Object lock = new Object();
    
    private static boolean bHasAddedView=false;
    public static boolean useRemoteLockScreenControls=true;
    private static boolean currentVersionSupportLockScreenControls=false;
    
    public static int ScrollView_yPos=-1;
    public static int ScrollView_xPos=-1;
    public static int webview_back_yPos=-1;
    public static double webview_back_yPosf=-1;
    public static ArrayList<Boolean> capture_selections;
    public static ArrayList<Integer> capture_dicsIndexes;            
    static int scroll_to_bottom=0;
    
    SharedPreferences pre;
    
	private ComponentName remoteComponentName;
	private RemoteControlClient remoteControlClient;
	
    private TextToSpeech tts;
    boolean bIntEB=false;

    private Cursor mNotesCursor=null;
    private DbAdapter mDbHelper=null;
    private VoicesDbAdapter mVoicesDbHelper=null;
    private EngVoicesDbAdapter mEngVoicesDbHelper=null;
    private DbAlternateAdapter mAlternateDbHelper=null;
    
    
    private boolean soundFound=false; 
    DbHistoryAdapter mDbHistoryHelper=null;
    DbPreferenceAdapter mDbPreferenceHelper=null;
    
     
    private int note_current_page=-1;
    public String current_database_file="word.db";
    
    private Handler mHandler;
    private Runnable mClipboardTask;        
	private MyClipboardManager mClipboardManager;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	private String mClipboardText;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mWindow_Default_W;
	private int mWindow_Default_H;
	private int mStatusBarHeight;
	
	boolean execute_initEB;
	
	AudioManager mAudioManager;
	ComponentName mbCN;
	PhoneStateListener callStateListener;

	boolean isAudioMuted;
	
	boolean bClipboardCheck;
		
	Handler mhandler;
	DelaySetCaptureMessageRunnable delaySetCaptureMessageRunnable;
	    
    boolean initWidget;
    public int widget_note_play_status;
       
    /**
     * Retries widget setup posted from onCreate; it does nothing if a widget has been set up
     * since, and reports an error code of -3 if the database still cannot be loaded.
     */
    class DelayInitAppWidget implements Runnable{
        public void run(){
            if(!initWidget){
                if(!AppWidgetInit(IWebHttpServer.this)){
                    notifyAppWidgetUpdateAll(IWebHttpServer.this,"DB can't be loaded!!",-3);
                }else{
                    notifyAppWidgetUpdateAll(IWebHttpServer.this,0);
                }
            }
        }
    }
	@Override
	public void onCreate(){
		super.onCreate();
		EBLog.d("IWebHttpServer[EBDic]", "onCreate() executed");
        EBDic.PACKAGE_NAME=this.getApplicationContext().getPackageName();
        	        
        // The preference database is opened early because checkPro reads it; if opening fails the
        // helper is set to null and checkPro gets null.
        if(EBDic.use_db_preference&&EBDic.use_check_pro&&mDbPreferenceHelper==null){
        	mDbPreferenceHelper=new DbPreferenceAdapter(this);
			try{
				if(mDbPreferenceHelper!=null){
					mDbPreferenceHelper.open("preference.dat");
				}
			}catch(SQLiteException e){
				EBLog.d("IWebHttpServer[EBDic]","[open history error]");
				e.printStackTrace();
				EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
				mDbPreferenceHelper=null;
			}
        }
        EBDic.checkPro(this,mDbPreferenceHelper);
        EBDic.printToFile(this, "[IWebHttpServer][onCreate] isExternalStorageMounted()="+isExternalStorageMounted());
        bHasAddedView=false;
        
        reSetService();
        pre = PreferenceManager.getDefaultSharedPreferences(this);
        ctx = this; 
        tts = new TextToSpeech(this, this);
        
        File escdsdcard=Environment.getExternalStorageDirectory();
        String defaultDicDir="/sdcard/ebdic";
        if(escdsdcard!=null)
        	defaultDicDir = escdsdcard + "/ebdic";
        // Both paths start from the same preference, so they differ only when the API 19 branch
        // below overrides sdcardEbdicDir.
        sdcardEbdicDir = pre.getString("dic_dir_path", defaultDicDir);
        EbdicDir = pre.getString("dic_dir_path", defaultDicDir);
        // From API 19 the dictionary directory on external storage is always the default path,
        // created if missing, whatever dic_dir_path holds; EbdicDir still follows the preference.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
        	String default_sd_ebdic = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath())).append("/ebdic").toString();
            File f = new File(default_sd_ebdic);
            if (!f.exists())
                f.mkdir();
            sdcardEbdicDir =default_sd_ebdic;
        }
        File feb=new File(sdcardEbdicDir);
        File febDic=new File(EbdicDir);
        // Both directories must already exist, or the service stops itself right away and skips
        // every later step, bInitServer included.
        if(!feb.exists()||!febDic.exists()){
        	stopSelf();
        	return;
        }
        EBDic.initPro();
        capture_selections=null;
        capture_dicsIndexes=null;
        
        EBDic.StopSearchWord(1);
        // initEB and the steps that depend on its result run under the shared lock, so other code
        // that locks the same object never sees img_storage set while the dictionary lists,
        // settings and voice dictionaries are still being loaded.
        synchronized (lock) {
        	img_storage = initEB(EbdicDir);
        	execute_initEB=true;
        	// A null or empty path from initEB means the dictionaries could not be opened; bIntEB
        	// then stays false and every database, widget and lock-screen step below is skipped.
        	if(img_storage!=null&&img_storage.length()>0){
        		bIntEB=true;
        		restorePrefs();
        		SyncDicNameList();
        		EBDic.checkDicsInfomation(bIntEB);
        		initSetting();
        		EBDic.parseVoiceDics(this);        		
        	}else{
        		bIntEB=false;
        	}
		}
        if(bIntEB){
        	if(EBDic.fontsMap==null)
        		EBDic.fontsMap = EBDic.enumerateFonts(this, EBDic.getEBDicPhoneticFontPath(this));
        	if(EBDic.textFont==null||EBDic.listTextFont==null)
        		EBDic.getPrefTextFont(this);
        	WordNet.init(EBDic.getDataEBDicDir(this));
        }
        
        if(bIntEB){
            
        	File fileAlternateDb=new File("/data/data/com.drareza.ebdic/alternate.db");
 		   	if(fileAlternateDb.exists()){
            	mAlternateDbHelper=new DbAlternateAdapter(this);
            	try{
            		if(mAlternateDbHelper!=null){
            			mAlternateDbHelper.open("alternate.db");
            		}
            	}catch(SQLiteException e){
            		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
            		mAlternateDbHelper=null;
            	}
 		   	}
        	
            if(EBDic.PROFESSION_VERSION){
                
                if(useRemoteLockScreenControls){
                    if (android.os.Build.VERSION.SDK_INT >= 14) {                    	
                    	mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
                    	mbCN = new ComponentName(getPackageName(), EBDicAppWidget.class.getName());
                    	mAudioManager.registerMediaButtonEventReceiver(mbCN);            	
                    	
                    }
                    currentVersionSupportLockScreenControls = getCurrentVersionSupportLockScreenControls();
                    
                    // The remote control client and call-state listener are registered only on API
                    // 14 and above with the lock-screen option on.
                    if(currentVersionSupportLockScreenControls){
                        RegisterRemoteClient();                        
            			TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            		    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }                
                
                String voicesDb=sdcardEbdicDir + "/data/" + "voices.dat";
                File fvdb=new File(voicesDb);
                // Each voice database is optional; a missing file or a failed open leaves its
                // helper null and its have...VoiceDB flag false.
                if(fvdb.exists()){
                	mVoicesDbHelper = new VoicesDbAdapter(this); 
                	try{
                		if(mVoicesDbHelper!=null){
                			mVoicesDbHelper.openfullPathDB(voicesDb);
                			soundFound=true;
                			haveJpVoiceDB=true;
            	        }
                	}catch(SQLiteException e){
                		e.printStackTrace();
                		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
                		mVoicesDbHelper=null;
            		}
                }
                voicesDb=sdcardEbdicDir + "/data/" + "eng_voices.dat";
                fvdb=new File(voicesDb);
                if(fvdb.exists()){
                	mEngVoicesDbHelper=new EngVoicesDbAdapter(this);
                	try{
                		if(mEngVoicesDbHelper!=null){
                			mEngVoicesDbHelper.openfullPathDB(voicesDb);
                			soundFound=true;
                			haveEnVoiceDB=true;
            	        }
                	}catch(SQLiteException e){
                		e.printStackTrace();
                		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
                		mEngVoicesDbHelper=null;
            		}
                }
                
            }else{
            	mEngVoicesDbHelper=null;
            	mVoicesDbHelper=null;
            }
            
            String historyDb=sdcardEbdicDir + "/data/" + "history.dat";
            mDbHistoryHelper=new DbHistoryAdapter(this);
            try{
    			if(mDbHistoryHelper!=null){
    				mDbHistoryHelper.openfullPathDB(historyDb);
    	        }
            }catch(SQLiteException e){
        		e.printStackTrace();
        		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
        		mDbHistoryHelper=null;
    		}
            // The preference database is opened here only if the early attempt did not run or
            // failed, so at most one open helper is kept.
            if(EBDic.use_db_preference&&mDbPreferenceHelper==null){
            	String PreferenceDb=sdcardEbdicDir + "/data/" + "preference.dat";
            	mDbPreferenceHelper=new DbPreferenceAdapter(this);
            	try{
        			if(mDbPreferenceHelper!=null){
        				mDbPreferenceHelper.openfullPathDB(PreferenceDb);
        	        }
                }catch(SQLiteException e){
            		e.printStackTrace();
            		EBLog.d("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
            		mDbPreferenceHelper=null;
        		}
            }
            
            current_database_file=pre.getString("database_file", "word.db");
            // The saved note page is keyed by database file name, so each notes database keeps its
            // own page, e.g. "word.db_note_tag_current_page".
            note_current_page=pre.getInt(current_database_file+"_"+"note_tag_current_page", -1);
            String noteDb=sdcardEbdicDir + "/data/" + current_database_file;
            mDbHelper=new DbAdapter(this);
            // If the notes database cannot be opened, mDbHelper becomes null and mNotesCursor
            // stays null.
            try{
    			if(mDbHelper!=null){
    				mDbHelper.openfullPathDB(noteDb);
    				mNotesCursor = mDbHelper.getall();
    	        }
            }catch(SQLiteException e){
        		e.printStackTrace();
        		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
        		mDbHelper=null;
    		}
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        	// Widget setup runs only when at least one widget is placed; if the first attempt
        	// fails, a retry is posted one second later while the widget shows a loading message.
        	if(widgetIds.length>0&&!initWidget){   
        		if(!AppWidgetInit(this)){
        		    mhandler.postDelayed(new DelayInitAppWidget(), 1000);
        			notifyAppWidgetUpdateAll(this,getString(R.string.widget_load),-3);
        		}else{
        		    notifyAppWidgetUpdateAll(this,0);
        		}
        	}
        }
        // bInitServer is set only after every step above, and is never reached when the service
        // stopped itself early.
        initService();
        bInitServer=true;
        resetData();
	}
    
	/**
	 * -1 marks a scroll position as not saved.
	 */
	void resetData(){
		ScrollView_yPos=-1;
 	   	ScrollView_xPos=-1;
 	   	webview_back_yPos=-1;
 	   	webview_back_yPosf=-1;
 	   	scroll_to_bottom=0; 	          
	}
	
	/**
	 * When the professional version is no longer active, search method 4 is reset to 0 and every
	 * connected WebSocket client is told; with changePro, clients also get the new state, the
	 * widget shows the expired message and the capture window closes.
	 */
	void updateEBDicNonPro(boolean changePro){
		if(EBDic.use_check_pro){
			if(!(EBDic.PROFESSION_VERSION)){
				if(searchMethod==4){
					JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_get_search_method").add("data", searchMethod);
					if(server!=null)
						server.sendAllWebSocketMessage(rspJsonObject.toString());
					setSearchMethod(0);
				}
				
				if(changePro){
					JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_pro_change").add("data", EBDic.PROFESSION_VERSION?1:0);
					if(server!=null)
						server.sendAllWebSocketMessage(rspJsonObject.toString());
					notifyAppWidgetUpdateAll(this,getString(R.string.expired_pro_version),-7);
					closeCaptureWindow();
				}
			}
		}
	}
	
	/**
	 * Non-ASCII headwords put the second parsed word in the album field instead of the dictionary
	 * name; ASCII headwords keep the dictionary name.
	 */
	private void UpdateMetadata(String content,String db_name,String dic_name){
		if(remoteControlClient!=null){
			RemoteControlClient.MetadataEditor metadataEditor =remoteControlClient.editMetadata(true);
            String[] words={"",""};
            EBDic.parseHitEntry(content, words);
            metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
            metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, dic_name);
            metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, db_name);
            if(!EBDic.isAllASCII(words[0])){
            	metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, words[1]);
            	metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, db_name);
                metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, words[0]);
            }else{
                metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, words[0]);
            }
            metadataEditor.apply();    
            // Audio focus is requested only while the widget note player status is 1.
            if(widget_note_play_status==1){
           		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
		}
	}
	
	/**
	 * Does nothing unless the audio manager was set up in onCreate; it also sets the remote
	 * client's state to paused.
	 */
	public void abandonAudioFocus(){
		if(mAudioManager!=null){
			remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);	           
           	mAudioManager.abandonAudioFocus(this);
		}
	}
	
	@Override
	public void onAudioFocusChange(int state) {
	}
	
	/**
	 * Lock-screen controls need the option turned on and API 14 or above.
	 */
	static public boolean getCurrentVersionSupportLockScreenControls(){
		return useRemoteLockScreenControls && (android.os.Build.VERSION.SDK_INT >= 14);
	}
	
	@SuppressLint("NewApi")
	private void RegisterRemoteClient(){        
		remoteComponentName = new ComponentName(getApplicationContext(),
				EBDicAppWidget.class.getName());
		try {
			if(remoteControlClient == null) {
				mAudioManager.registerMediaButtonEventReceiver(remoteComponentName);
				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteComponentName);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
				//클라이언트를 생성한다
				remoteControlClient = new RemoteControlClient(mediaPendingIntent);
				mAudioManager.registerRemoteControlClient(remoteControlClient);
			}
			//지원 가능한 미디어 버튼을 설정한다.
			remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
					RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
					RemoteControlClient.FLAG_KEY_MEDIA_STOP |
					RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Any state other than these four, such as mounted or read-only, counts as mounted.
	 */
	private boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_REMOVED.equals(state) //媒体已经被移除调
				|| Environment.MEDIA_SHARED.equals(state) //媒体在通过USB被分享
				|| Environment.MEDIA_UNMOUNTABLE.equals(state) //检测到有媒体，但无法被挂载
				|| Environment.MEDIA_UNMOUNTED.equals(state)) { //媒体在存在，但未被挂载调
			return false;
		}
		return true;
	}
    @SuppressLint("NewApi") 
	@Override  
    public void onInit(int status) {  
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.   
        if (status == TextToSpeech.SUCCESS) {  
            // Note that a language may not be available, and the result will indicate this.  
        	Locale loc=null;
            loc = Locale.ENGLISH;
            int result = tts.isLanguageAvailable(loc);  
            // English is used only if the engine reports it available at some level; otherwise, or
            // on an init error, tts is set to null, so callers must check it for null.
            if (result >= TextToSpeech.LANG_AVAILABLE) {  
                tts.setLanguage(loc);  
            } else {  
                tts = null;  
            }  
        } else if(status == TextToSpeech.ERROR){  
            // Initialization failed.   
        	tts = null;  
        }  
    }  
    
    /**
     * Clipboard text is cut to its first 256 characters, and empty text never starts a search.
     */
    public void onPrimaryClipChanged() {
    	String str = "";
    	if (mClipboardManager.hasText())
    		str = mClipboardManager.getText().toString();
    	if(str.length()>256){
    		str = str.substring(0,256);
    	}
    	if(str.length()>0){
    		clipboardSearch(str);
    	}
    }
    
    /**
     * Toggles the music stream mute and returns 1 when it is now muted, 0 when it is not.
     */
    int controlSoundMute(){
    	 AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
 	    if(!isAudioMuted){
 	    	amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);  
 	        isAudioMuted=true;
 	    }else{
 	    	amanager.setStreamMute(AudioManager.STREAM_MUSIC, false); 
 	        isAudioMuted=false;
 	    }
 	    return !isAudioMuted?0:1;
    }
    
        
    void clipboardSearch(String str){
    	if(str.length()>0){
	    	// Local handling applies when a capture window is shown or remote clipboard search is
	    	// off; otherwise the text is sent to the remote address, if valid.
	    	if(bHasAddedView||!EBDicRemoteSettings.bRemoteDeviceClipboardSearch){			
				if(EBDicSettings.clipboardSearchOptions!=0){
					// Option 1 always opens the main activity, and option 3 opens it only when no
					// capture window is shown; option 2, or option 3 with a window shown, searches
					// in the capture window.
					if(EBDicSettings.clipboardSearchOptions==1||(!bHasAddedView&&EBDicSettings.clipboardSearchOptions==3)){
						if(bHasAddedView)
							setCaptureLastMinOrSmallest();
						String keyword=str;
						Intent mintent = new Intent(Intent.ACTION_MAIN);   
						mintent.addCategory(Intent.CATEGORY_LAUNCHER);   
						mintent.setClassName(this.getApplicationContext().getPackageName(), EBDic.class.getName()); 
					 	mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					              | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						mintent.putExtra("action","com.drareza.ebdic.sendAction");    
						mintent.putExtra("keyword",keyword);
						if(DetectHomeScreen.isEBDicTop(this)){
							mintent.putExtra("from",1);
					 	}
						startActivity(mintent);						
					}else if(EBDicSettings.clipboardSearchOptions==2||(bHasAddedView&&EBDicSettings.clipboardSearchOptions==3)){
						mClipboardText=str;
						if(EBDicCaptureSettings.search_word_for_send_word){
							showCaptureWindow(-1,null,true,2,-1,null);
						}else{
							showCaptureWindow(-1,null,false,2,-1,null);
						}
					}
				}
	    	}else{
	    		if (EBDic.checkAjaxUrl(this)) {
					EBDic.ajaxSearchWord(this, str);
				} else {
					Toast.makeText(this, R.string.remote_address_invalid, Toast.LENGTH_SHORT).show();
				}
	    	}
    	}
    }
    
    public static boolean isHasAddedView(){
    	return bHasAddedView;
    }
    
    /**
     * Clipboard polling is started only below API 11.
     */
    void startClipboardCheck(){
    	if(android.os.Build.VERSION.SDK_INT<11)
    		startClipboardCheck_old();
    	
    }
    /**
     * The first poll runs 5 seconds after start and then every second; polling stops for good once
     * the screen is off or stopClipboardCheck clears the flag, until this method is called again.
     */
    void startClipboardCheck_old(){
    	// The text already on the clipboard is saved first so that the first poll can tell new
    	// text from old.
    	mHandler = new Handler();        	
    	if (mClipboardManager.hasText())
    		mClipboardText=mClipboardManager.getText().toString();
    	mClipboardTask = new Runnable() {
    		@Override
    		public void run() {
    			if(bClipboardCheck){
    				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    			    if(!pm.isScreenOn())
    			    	bClipboardCheck=false;
    			    else{
    			    	clipboardCheck();
            			mHandler.postDelayed(mClipboardTask, 1000);
    			    }
    			}
    		}
    	};
    	bClipboardCheck=true;
    	mHandler.postDelayed(mClipboardTask, 5000);
    }
    void stopClipboardCheck(){
    	bClipboardCheck=false;
    }
    public int GetDensityDpi(){
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    return metrics.densityDpi;
    }
    
	/**
	 * Known densities map to fixed pixel heights; any other density falls back to the height of
	 * the first system status icon that loads, and returns -1 if none does.
	 */
	private int getStatusBarHeight() {
		int statusBarHeight;
		switch(GetDensityDpi()){
			case 120:statusBarHeight=19;
				break;
			case 160:statusBarHeight=25;
				break;
			case 240:statusBarHeight=38;
				break;
			default:statusBarHeight=-1;
				break;
		}
		if (-1 == statusBarHeight) {
			// fall back to the height of a system status bar icon
			int[] notificationBarResources = {
					android.R.drawable.stat_sys_phone_call,
					android.R.drawable.stat_notify_call_mute,
					android.R.drawable.stat_notify_sdcard,
					android.R.drawable.stat_notify_sync,
					android.R.drawable.stat_notify_missed_call,
					android.R.drawable.stat_sys_headset,
					android.R.drawable.stat_sys_warning };
			for (int i = 0; i < notificationBarResources.length; i++) {
				try {
					Drawable drawable = getResources().getDrawable(
							notificationBarResources[i]);
					statusBarHeight = drawable.getIntrinsicHeight();
					if (-1 != statusBarHeight) {
						break;
					}
				} catch (Resources.NotFoundException e) {
				}
			}
		}       
		return statusBarHeight;
	}
	
	/**
	 * The usable height leaves out the status bar; the default window is 40dp narrower and 60dp
	 * shorter. On reset the window takes the full default width and two thirds of the default
	 * height, e.g. a default height of 900 gives 600.
	 */
	private void updateDisplaySize(boolean reset) {	
		Display display = mWindowManager.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = (display.getHeight()-mStatusBarHeight);        
		
		mWindow_Default_W= mScreenWidth-dp2px(40);
		mWindow_Default_H= mScreenHeight-dp2px(60);
		if (reset) {
			mWindowParams.width = mWindow_Default_W;
			mWindowParams.height = mWindow_Default_H*2/3;
			
		}
	
	}
	void delaySetCaptureMessage(int resId){
		delaySetCaptureMessage(resId, true);
	}
	/**
	 * With delay the message is set 250 ms later on the handler; without it the runnable runs at
	 * once on the calling thread. Both use the one shared runnable, so a newer resId replaces a
	 * pending one.
	 */
	void delaySetCaptureMessage(int resId,boolean delay){
		delaySetCaptureMessageRunnable.resId=resId;
		if(delay)
			mhandler.postDelayed(delaySetCaptureMessageRunnable, 250);
		else
			delaySetCaptureMessageRunnable.run();
	}
	
}
