package com.drareza.webserver;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DicOrder;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import com.drareza.ebdic.VideoActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service
    implements TextToSpeech.OnInitListener,
               MyViewGroup.ScrollToScreenCallback,
               AudioManager.OnAudioFocusChangeListener,
               MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener
{
	private CaptureWebView mDictContentView;
	private MyClipboardManager mClipboardManager;
    private String mClipboardText;
    private ImageView addBtn;
    Handler mhandler;
    History history;

    public static boolean cur_from_note = false;

    public static int cur_book_index = -1;
    public static int cur_page = -1;
    public static int cur_offset = -1;

	Vibrator mVibrator;
	int vibrate_duration;

	public static int ScrollView_yPos = -1;

	int current_volume_level;

   	public int onWebNextAction(int repeat)
   	{
   		return 0;
   	}

	public int onWebPrevAction(int repeat)
	{
		return 0;
	}

    public static String dic_order_name_capture;
    public static Object lock = new Object();

    public List<Integer> anchor_stack_list;

    // Links other than in-page anchors are handled on the handler thread
    public boolean onWebViewClickHref(String mUrl) {
    	final String url = mUrl;
        boolean run_in_display_thread = true;

    	if (url.startsWith("#")){
    		run_in_display_thread = false;
    		return run_in_display_thread;
    	}

		if (run_in_display_thread) {
        mhandler.post(new Runnable() {

            @Override
            public void run() {
            	if (url.startsWith("mdict://")){
            		String mdictUrl = url.substring("mdict://".length());

                    int idx = mdictUrl.indexOf("/");
                    int book_index = -1;
                    if (cur_book_index != -1)
                        book_index = cur_book_index;
                    if (idx !=-1){
                        book_index = Integer.parseInt(mdictUrl.substring(0, idx));
                        mdictUrl = mdictUrl.substring(idx+1);
                        if (mdictUrl.startsWith("sound:/")){	//voice
                             mdictUrl = mdictUrl.substring("sound:/".length());
                             String dic_res = "/data/data/com.drareza.ebdic/mdict";
                             String targetFile = "/data/data/com.drareza.ebdic/mdict/s.wav";
                             String key = mdictUrl.replaceAll("/", "\\\\");
                             EBDic.generateMddRes(book_index, key, targetFile, dic_res, 1, 1);
                             if (EBDicSettings.LinkVibration == 0)
                             	mVibrator.vibrate(vibrate_duration);
                             IWebHttpServer.this.onWebViewSound("file://" + targetFile);
                        }
                        else if (mdictUrl.startsWith("entry://")){
                            String word = mdictUrl.substring("entry://".length());
                            int anchor_index = word.indexOf("#");
                            String anchor_name = null;
                            if (anchor_index > 1 && anchor_index != word.length()-1){
                            	anchor_name = word.substring(anchor_index+1);
                            	word = word.substring(0, anchor_index);
                            }
                            try {
                            	word = URLDecoder.decode(word,"UTF-8");
                            }catch(Exception e){
                            }

                            if (word != null && word.length() > 0 && book_index != -1) {
                                int page = -1;
                                int offset = -1;
                                EBDic.StopSearchWord(1);
                                synchronized (lock) {
                                    int[] value = EBDic.getDictIndexes(book_index, word, null);
                                    if (null != value) {
                                        page = value[0];
                                        offset = value[1];
                                    }
                                }
                                if (page==-1 && offset==-1){
                                	handleHrefSearchWordNotFound(word);
                                }
                                else {
                                    handleClickHrefSearchWord(word);
                                    if (EBDicSettings.LinkVibration == 0)
                                    	mVibrator.vibrate(vibrate_duration);
                                    history.removeAfterCur();
                                    history.updateCur(cur_page, cur_offset, cur_book_index, ScrollView_yPos, 0);
                                    history.add(page, offset, book_index, -1, null, null, null);
                                    goCaptureWindowPosition(page, offset, book_index, null, null, "", anchor_name);
                                }
                            }
                        }
                    }

            	}
            	else if (url.startsWith("bword://")) {
                    int book_index = cur_book_index;
                    int idx = url.lastIndexOf("/");
                    String bword = url.substring("bword://".length());
                    if (idx != -1) {
                        book_index = Integer.parseInt(url.substring(idx+1));
                        bword = url.substring("bword://".length(), idx);
                    }
                    if (bword != null && bword.length() > 0 && book_index != -1) {
                        int page = -1;
                        int offset = -1;
                        EBDic.StopSearchWord(1);
                        synchronized (lock) {
                            int[] value = EBDic.getDictIndexes(book_index, bword, null);
                            EBLog.d("stardic", "value=" + value);
                            if (null != value) {
                                page = value[0];
                                offset = value[1];
                            }
                        }
                        if (page == -1 && offset == -1) {
                            handleHrefSearchWordNotFound(bword);
                        } else {
                            handleClickHrefSearchWord(bword);
                            if (EBDicSettings.LinkVibration == 0)
                                mVibrator.vibrate(vibrate_duration);
                            history.removeAfterCur();
                            history.updateCur(cur_page, cur_offset, cur_book_index, ScrollView_yPos, 0);
                            history.add(page, offset, book_index, -1, null, null, null);
                            goCaptureWindowPosition(page, offset, book_index, null, null, "", null);
                        }
                    }
                }
            	else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")){
                    setCaptureLastMinOrSmallest();
                    if (EBDicSettings.LinkVibration == 0)
                    	mVibrator.vibrate(vibrate_duration);
                	Intent webIntent = new Intent("android.intent.action.VIEW");
            		webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           	        webIntent.setData(Uri.parse(url));
            		IWebHttpServer.this.startActivity(webIntent);
            	}
            	else if (url.startsWith("image://")){
            		onWebViewImage(url.replace("image://", "file://"));
            	}
            	else if (url.startsWith("sound://")){
            		onWebViewSound(url.replace("sound://", "file://"));
            	}
            	else if (url.startsWith("ebdic://")){
                    if (EBDicSettings.LinkVibration == 0)
                    	mVibrator.vibrate(vibrate_duration);
                    handleWebViewClickEBDicWord(url);
            	}
            	else
            	{
                  handleWebViewClickHref(url);
            	}
            }
        });
		}
        return run_in_display_thread;
    }

    void handleWebViewClickEBDicWord(String url)
    {
        boolean in_range = false;
    	try {
    		String[] refs = url.substring("ebdic://".length()).split(":");
            int page_to_show = Integer.parseInt(refs[0]);
        	if (page_to_show == 0){
                in_range = true;
        		handleWebViewClickHref(url.substring("ebdic://0:".length()));
        	}
            else if (page_to_show == -3){
                in_range = true;
                goSearchWord(refs[1], null, true,  0);
            }
            else if (page_to_show == -2){
                String db_name = refs[1];
                long rowId = Long.parseLong(refs[2]);

                File filedb = new File(EBDic.getDataEBDicDir(IWebHttpServer.this)+"/data/"+db_name);
                if (!filedb.exists() || !isInDataDir(filedb))
                	return;
                DbAdapter dbHelper = this.openDB(db_name);

                if (dbHelper != null) {
                    Cursor cursor = dbHelper.getBySelect("_id"+"="+rowId);
                    int count = cursor.getCount();
                    if (count > 0){
                    	if (cursor.moveToFirst()){
                    		if (cursor.getInt(3) == -2)
                    		{
                    			goCustomWord(cursor, db_name, true);
                    			in_range = true;
                    		}
                    	}
                    }
                    cursor.close();
                    dbHelper.close();
                }
            }
        } catch (Exception e){

        }
    	if (!in_range){
            String not_existed_msg = (String)getText(R.string.toastr_word_note_not_exist);
            Toast.makeText(this, not_existed_msg , Toast.LENGTH_LONG).show();
    	}
    }


    boolean goCustomWord(String db_name, long rowId)
    {
        File filedb = new File(EBDic.getDataEBDicDir(IWebHttpServer.this)+"/data/"+db_name);
        if (!filedb.exists() || !isInDataDir(filedb))
        	return false;
        boolean in_range = false;
        DbAdapter dbHelper = this.openDB(db_name);
        if (dbHelper != null) {
            Cursor cursor = dbHelper.getBySelect("_id"+"="+rowId);
            int count = cursor.getCount();
            if (count > 0){
            	if (cursor.moveToFirst()){
            		if (cursor.getInt(3) == -2)
            		{
            			goCustomWord(cursor, db_name, false);
            			in_range = true;
            		}
            	}
            }
            cursor.close();
            dbHelper.close();
        }

        return in_range;
    }

    private boolean isInDataDir(File file)
    {
        try {
            String base = new File(EBDic.getDataEBDicDir(IWebHttpServer.this)+"/data").getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    void goCustomWord(Cursor cursor, String db_name, boolean add_history)
    {
        if (cursor != null) {
            String note_content;
            EBDic.StopSearchWord(1);
            synchronized(lock) {
                note_content = EBDic.getExtra("content", cursor);
                note_content = EBDic.decodeNote(note_content);
                clearCurrentWordInfo();
                if (EBDic.add_history_custom_word) {
                    if (add_history)
                        history.add(-2, cursor.getInt(4), -1, cursor.getString(1), cursor.getLong(0), db_name);
                    else
                        history.updateCur(cur_page, cur_offset, cur_book_index, ScrollView_yPos, 0);
                }
                cur_page = -2;
                cur_offset = cursor.getInt(4);
                cur_book_index = -1;
                cur_from_note = false;
                updateCaptureTool();

                addBtn.setVisibility(View.GONE);

                anchor_stack_list.clear();
                EBDic.showHtmlContent(note_content, mDictContentView, IWebHttpServer.this, "", 1, 1, cur_book_index, cur_page, 0);

                updateBackKey();
            }
        }
    }


	public void onWebViewImage(final String value)
	{
		if (EBDicSettings.LinkVibration == 0)
			mVibrator.vibrate(vibrate_duration);

		String filePath =value.substring("file://".length()+1, value.length());
		int index = filePath.lastIndexOf("/");
		String fileName = filePath.substring(index+1, filePath.length());

		FileInputStream  fis = null;
		FileOutputStream fos = null;
		filePath = filePath.replaceAll("%20", " ");
		try {
			fis = new FileInputStream(new File(filePath));
			fos = this.openFileOutput(fileName,MODE_WORLD_READABLE);
			byte[] buffer = new byte[4096];
			int bytes_read = -1;

	        while ( (bytes_read=fis.read(buffer)) != -1) {
			fos.write(buffer, 0, bytes_read);
	        }

	        fis.close();
	        fos.close();

	        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			File file = new File(getFilesDir()+"/"+fileName);
			intent.setDataAndType(Uri.fromFile(file), "image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} catch (Exception fne) {
		}finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (Exception e) {};
				fis=null;

			}
			if(fos!=null){
				try {
					fos.close();
				} catch (Exception e) {};
				fos=null;
			}
		}
	}

	private MediaPlayer mp;

	public void onWebViewSound(String value)
	{
		final String filePath =value.substring("file://".length()+1, value.length());
		stopPlayMediaPlayer();
		stopTTSPlay();
		mp =new MediaPlayer();
		try {
			mp.setDataSource(filePath);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.prepare();
			mp.setLooping(false);
			mp.start();
		} catch (Exception e) {
			EBLog.d("Err","err mpPlay : "+filePath);
			mp=null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		if(current_volume_level != -1
        && EBDic.tnw_flag == 1
        && EBDic.bAdjustEpwingVolume) {
			AudioManager am;
			am = (AudioManager)getSystemService(Service.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume_level, 0);
			current_volume_level = -1;
		}

		this.mp.release();
		this.mp=null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.mp.release();
		this.mp=null;
		return true;
	}

	public void handleWebViewClickHref(String mUrl){

		if (EBDicSettings.LinkVibration == 0)
			mVibrator.vibrate(vibrate_duration);
		boolean appVideoPlayer = false;
        if (mUrl.equals("#")){
			return;
        }

		if ( mUrl.endsWith(".basename")) {
            String filePath = mUrl.substring(0, mUrl.length()-".basename".length());
            if (appVideoPlayer) {
                setCaptureLastMinOrSmallest();
                Intent intent = new Intent(IWebHttpServer.this, VideoActivity.class);
                Bundle args = new Bundle();
                args.putString("VIDEO_PATH", filePath);
                intent.putExtras(args);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else {
                setCaptureLastMinOrSmallest();
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setDataAndType(Uri.parse(filePath), "video/*");
                startActivity(i);
            }
		}
		else if ( mUrl.endsWith(".wav") || mUrl.endsWith(".mp3") || mUrl.endsWith(".vav") || mUrl.endsWith(".mpg")) {
			String mpType = ".mp3";
			if (mUrl.endsWith(".mpg"))
				mpType = ".mpg";

			Pattern pa = Pattern.compile("file://(.*)/(\\d+):(\\d+):(\\d+)/(\\d+):(\\d+):(\\d+)/s"+mpType);
			Matcher m = pa.matcher(mUrl);

			//audio file
			if(m.find()){
                Date now = new Date();
                String date_string = String.format("%d_%d_%d-", (1900+now.getYear()), (1+now.getMonth()), now.getDate());
                int ret ;
				int type = 0;	//mp3
				if (mUrl.endsWith(".mpg"))
					type = 1;	//mpg

				synchronized(lock) {
                ret = EBDic.generateSoundFile(
	                Integer.parseInt(m.group(2))
                        , Integer.parseInt(m.group(3))
                        , Integer.parseInt(m.group(5))
                        , Integer.parseInt(m.group(6))
                        , Integer.parseInt(m.group(7))
                        , date_string+mClipboardText
                        , type
                );
				}
                if(mUrl.endsWith(".mpg") && ret == 0){
                    String filePath  = "/data/data/com.drareza.ebdic/" + m.group(1) +"/res/s0.mpg";
                    if (appVideoPlayer) {
                        setCaptureLastMinOrSmallest();
                        Intent intent = new Intent(IWebHttpServer.this, VideoActivity.class);
                        Bundle args = new Bundle();
                        args.putString("VIDEO_PATH", filePath);
                        intent.putExtras(args);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    else {
                        setCaptureLastMinOrSmallest();
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(filePath), "video/*");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
                else {
                    final String filePath ="/data/data/com.drareza.ebdic/"+ m.group(1)+"/res/s0.mp3";
                    stopPlayMediaPlayer();
                    stopTTSPlay();
                    mp =new MediaPlayer();
                    try {
                        mp.setDataSource(filePath);
                        mp.setOnCompletionListener(this);
                        mp.setOnErrorListener(this);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.prepare();
                        mp.setLooping(false);
                        mp.start();
                    } catch (Exception e) {
                        EBLog.d("Err","err mpPlay : "+mUrl);
                        mp=null;
                    }
                }
			}
		}
		else
		{
			String[] p = mUrl.split(":");
			int page;
			int offset;
			int dicsIndexes;
			try {
                page = Integer.parseInt(p[0]);
                offset = Integer.parseInt(p[1]);
				dicsIndexes = Integer.parseInt(p[2]);
			}
			catch(NumberFormatException e) {
				EBLog.d("IWebHttpServer[EBDic]","[handleWebViewClickHref] NumberFormatException mUrl = "+mUrl);
				return;
			}

			history.removeAfterCur();
            history.updateCur(cur_page, cur_offset, cur_book_index, ScrollView_yPos, 0);
            history.add(page, offset, dicsIndexes, -1, null, null, null);
			goCaptureWindowPosition(page, offset, dicsIndexes, null, null, "", null);
		}
	}

    private void clipboardCheck() {

        String clipboardText = "";

        if (mClipboardManager.hasText()){
            clipboardText = mClipboardManager.getText().toString();
        }

        if (clipboardText.length() > 256){
            clipboardText = clipboardText.substring(0, 256);
        }

		if (!mClipboardText.equals(clipboardText)){
            clipboardSearch(clipboardText);
        }
    }

    void updateCaptureOrderName(boolean[] sels, int[] index, String[] searchMethodStr)
    {
        if (index == null && sels == null) {
            index = new int[EBDic.selections.size()];
            sels = new boolean[EBDic.selections.size()];
            int i;
            for (i=0; i<EBDic.selections.size(); i++) {
                index[i] = EBDic.getDicIndex(EBDic.dics.get(i), EBDic.dicInfos[EBDic.dicsIndexes.get(i)].type, EBDic.dicInfos[EBDic.dicsIndexes.get(i)].id);
                sels[i] = EBDic.selections.get(i);
            }
        }

        dic_order_name_capture = null;
        DicOrder capture_order = null;

        if (pre.contains("dic_capture_order_name")){
            dic_order_name_capture = pre.getString("dic_capture_order_name", getString(R.string.search_dics_setting));
            EBDic.mDicOrderList = EBDic.dicOrder_getListsFromFile(this);	//update!
            if (EBDic.mDicOrderList != null){
                boolean bFindOrderName = false;
                for (int i=0; i < EBDic.mDicOrderList.size(); i++){
                    DicOrder order = EBDic.mDicOrderList.get(i);
                    if (dic_order_name_capture != null && order.getName().equals(dic_order_name_capture)){
                        capture_order = order;
                        bFindOrderName = true;
                        break;
                    }
                }
                if (bFindOrderName == false){
                    pre.edit().remove("dic_capture_order_name").commit();
                    dic_order_name_capture = null;
                }
            }
            else {
                dic_order_name_capture = null;
                pre.edit().remove("dic_capture_order_name").commit();
            }
        }

        if (dic_order_name_capture != null && capture_order != null){
            EBDic.dicOrder_sync_and_update_searchMethods_temp(capture_order, 2, searchMethodStr);
        }
        else {
            dic_order_name_capture = EBDic.dic_order_name;
            pre.edit().putString("dic_capture_order_name", dic_order_name_capture).commit();	//sync!

            EBDic.setSelectedDicsName(sels, index, 2);
        }
    }


    SharedPreferences pre;
}
