package com.drareza.webserver;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.AsciiUtils;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DbAlternateAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.EBDicRemoteSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,TextToSpeech.OnInitListener,
    MyViewGroup.ScrollToScreenCallback,AudioManager.OnAudioFocusChangeListener{
	
    private LinearLayout mCaptureWindowLayout;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private WindowManager.LayoutParams mWindowParams2;
    private WindowManager.LayoutParams mWindowParams_now;
        
    private RelativeLayout mProgressbar;
    private EditText mKeywordEdit;
    private ImageView addBtn,  webBackwardBtn;

    private CaptureWebView mDictContentView;
    private ListView mDictListView;
    private ViewPager contentViewpager;

    public static int CaptureSearchMothod = 2;
    public static int cur_capture_search_method = CaptureSearchMothod;
    
    private int minWindowHeight;
    private int mStatusBarHeight;
    private int mWindow_Default_X;
    private int mWindow_Default_Y;

    private static boolean bHasAddedView = false;
    private boolean mWinSmallest;
    private int mWinStatus;

    public static int cur_book_index = -1;
    public static int cur_page = -1;
    public static int cur_offset = -1;
    public static boolean cur_from_note = false;

    public static int KEYWORD_COLOR = 16217088;

    public static String web_search_url = "";
    public static String web_search_name = "";
    private String orig_web_search_url;

    public static DisplayMetrics mMetrics = new DisplayMetrics();
    private int mScreenWidth;
    private int mScreenHeight;
    
    public static String capture_highlight = "";

    public static int capture_add_word_dbfile_index = -1;
    public static Object lock = new Object();
    public static boolean use_full_capture_screen_list = false;

    SharedPreferences pre;
    
    MyViewGroup mViewListGroup;

	private DbAlternateAdapter mAlternateDbHelper = null;
    ListView []mWordListViews;

    public static int webview_back_yPos = -1;
    public static double webview_back_yPosf = -1;
    
    String web_search_title, search_word_title;
    boolean use_web_search_in_webview_list = true;

    String[] cur_list;
    Thread thread_search_capture;
    Object thread_start_obj, syncSearchObj;
    String thread_capture_search_word;
    boolean capture_thread_start;
    int search_thread_count;

    public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
    ArrayList<int[]> capture_list_ref;
    int[] m_search_list_index;
    boolean refresShowAllList, delay_refresh_list; 
    Runnable showAllRunnable;
    
    AdapterView.OnItemClickListener wordlistListerner;
    
    Dialog m_dbFileDialog;
    private int current_dbfile_index;
    private String[] dbfiles_options;
    public String current_database_file = "word.db";
    
    String add_word_db_name;
    private int db_select_index;
    
    boolean use_hor_capture;
    
    public boolean use_viewpager;

    public List<Integer> anchor_stack_list;
    History history;
    boolean gesture_mode; 
    boolean bMaxWindowsStatus;
        
    Dialog mSearchDicsDialog;
    Dialog mDictionarySelectionDialog;
    String searchtext_save_string;

    boolean trigger_text_watcher;
    Dialog mSearchWordDicsDialog;
    
    /**
     * Only records the selection. The add happens in the button handler.
     */
    public class DialogDbFileSelectionClickHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int clicked) {
            db_select_index = clicked;
            add_word_db_name = dbfiles_options[clicked];
        }
    }
    
    class CaptureDicNameIndex{
        int[] index;
        String[] info;
        int list_index;
    }

    class SearchWordInfo{
    	Runnable postRun = null;
    	
        public SearchWordInfo() {
        	postRun = null;
        }
        
        public SearchWordInfo(Runnable postRun) {
        	this.postRun = postRun;
        }
    }

    /**
     * A null keyword means the edit box text, trimmed. An empty keyword does nothing. The history
     * entry is tagged with page -3, which marks a search-word page.
     */
    void goSearchWord(String _keyword, String kanji, boolean addHistory, int flag){
        String keyword;

        if(_keyword == null){
            keyword = mKeywordEdit.getText().toString().trim();
        }else{
            keyword = _keyword;
        }

        if (keyword.length() > 0){
            String dicname = search_word_title;
            // toHexString does not pad with zeros, so the colour must be at least 0x100000 to give
            // the six digits the font tag needs.
            String word = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> "
                    + dicname + " </font> "+ keyword + "<ref -3:-1:-1>";

            if (addHistory) {
                if (kanji != null && kanji.length() > 0) {
                    history.add(-3, -1, -1, word, keyword, kanji, 1);
                } else {
                    history.add(-3, -1, -1, word, keyword, "", 0);
                }
            }

            makeDictContent(keyword, 0, -1L, null, true, kanji, -1, flag, -1, null);
        }
    }

    /**
     * With the in-list web view, the page is loaded and state is set to page -4, meaning web
     * content. Otherwise only a centred link to the url is shown.
     */
    void goToWebSearchUrl(String url , String site_name, int web_font_size, boolean from_note, boolean addHistory) {
        updateCaptureTool();
        if (use_web_search_in_webview_list){
            mProgressbar.setVisibility(View.VISIBLE);
            webBackwardBtn.setVisibility(View.VISIBLE);
            addBtn.setImageResource(R.drawable.capture_add_white);
            webBackwardBtn.setImageResource(R.drawable.capture_backward_white);

            // The running search is stopped before taking lock, the same order searchCaptureWindow
            // uses.
            EBDic.StopSearchWord(1);
            synchronized (lock) {
                web_search_url = url;
                orig_web_search_url = url;
                web_search_name = site_name;
                
                if(EBDic.add_web_url_to_history && addHistory){
                    String title = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) +"> "+ web_search_title + " </font> "
                            +  mKeywordEdit.getText().toString().trim() + "<ref -4:-1:-1>";
                    history.add(-4, -1, -1, title, -1L, web_search_url);
                }
                // Position state is reset under lock, so a search thread never sees a half-updated
                // url, page and book.
                anchor_stack_list.clear();
                cur_page = -4;
                cur_offset = -1;
                cur_book_index = -1;
                cur_from_note = from_note;
                addBtn.setVisibility(View.VISIBLE);
                
                EBDic.showHtmlContent(url, mDictContentView, this, "", 0, 1,
                        cur_book_index, cur_page, web_font_size);
            }
        }else{
            if(!use_full_capture_screen_list){
                webBackwardBtn.setVisibility(View.GONE);
            }
            String url_href = "<br><br><div style='margin: 0 auto; text-align: center; padding: 10px;'>"
                    + "<a href='" + url + "'>" + url + "</a></div>";
            anchor_stack_list.clear();
            EBDic.showHtmlContent(url_href, mDictContentView, this, "", 1, 1, -1,
                    -1, 0);

        }
        updateBackKey();
    }

    /**
     * Looks for the dictionary whose book index (slot 2) matches and jumps to it. Negative indexes
     * and unknown books do nothing. Entry 0 is never jumped to.
     */
    void JumpToDic(int _book_index) {
        if (_book_index >= 0) {
            for (int i = 0; i < capture_dic_name_index.size(); i++) {
                CaptureDicNameIndex di = capture_dic_name_index.get(i);
                if (di.index[2] == _book_index) {
                    // In multi-page mode the jump only happens while the deferred show-all list is
                    // still unbuilt. The runnable is run once, then refresShowAllList blocks
                    // repeats.
                    if(mViewListGroup.getType() != 0){
                        if(!refresShowAllList && delay_refresh_list && i != 0){
                            showAllRunnable.run();
                            refresShowAllList = true;
                            mViewListGroup.gotoScreen(i);
                        }
                        return;
                    }
                    if (i != 0 && mDictListView != null
                            && mDictListView.getAdapter() != null
                            && mDictListView.getAdapter().getCount() > 0) {
                		// The -101 id marks the click as made from code rather than by the user.
                		wordlistListerner.onItemClick(null, null, di.list_index, -101L);
                        mDictListView.setSelection(di.list_index);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Runs the lookup on a new thread and posts the result to the main looper, because the views
     * may only be touched there. An increment of 0 starts a fresh search and clears the shown
     * content first. Any other increment continues the current one, so the content, anchors and
     * history are left alone.
     */
    void searchCaptureWindow(final String word, final int increment, final String kanji, final int temporary_method, final int flag, 
    		final SearchWordInfo searchwordInfo) {
        searchtext_save_string = word;
    	delaySetCaptureMessage(R.string.title_searching);
        Runnable runSearchCaptureWindow = new Runnable() {
            @Override
            public void run() {
                // The stop request is issued before this thread waits for syncSearchObj or lock,
                // so it is sent even while an earlier search still holds them.
                EBDic.StopSearchWord(1);
                synchronized (syncSearchObj) {
                    // The counter is raised for every started search. From the second one on, the
                    // thread parks on syncSearchObj until it is notified.
                    search_thread_count++;
                    if (search_thread_count > 1) {
                        try {
                            syncSearchObj.wait();
                        } catch (Exception e) {
                            EBLog.e("IWebHttpServer[EBDic]", "wait error");
                        }

                    }
                }
                synchronized (lock) {
                	// capture_thread_start is guarded by its own monitor, so it can be read
                	// without taking lock, which is held for the whole search.
                	synchronized (thread_start_obj) {
                		capture_thread_start = true;
					}
                    final searchCaptureWindowRunnable onSearchCaptureWindowRunnableFinsh = new searchCaptureWindowRunnable();
                    thread_capture_search_word = word;
                    // Ideographic spaces (U+3000) and no-break spaces (U+00A0) become plain spaces
                    // before lookup. sw keeps the typed form, and w is the alternate-table form
                    // derived from it.
                    String sw = word.replaceAll("\u3000", " ").replaceAll("\u00A0"," ");
                    String w = EBDic.AlternateSearchWord(sw, mAlternateDbHelper);
                    String[] keywords = null;
        			// With roma-kana enabled, the word is searched both as typed and as its
        			// hiragana conversion.
        			if(EBDicMoreSettings.more_settings_roma_kana){
        				keywords = new String[]{w, AsciiUtils.convertHiragana(w)};
        			}
                    String search_result = EBDic.SearchWord(w,sw,keywords,0, increment,
                            0, -1, -1, 1, temporary_method, kanji, 1);
                    // The phonetic replacement uses entry 0 of the search list. It runs only for a
                    // fresh search with at least one hit.
                    if (increment == 0 && m_search_list_index != null
                    		&& EBDic.getSearchList().length > 0) {
                        search_result = EBDic.tnw_dic_replace_phonetic(
                                EBDic.getSearchListIndex()[0], search_result,
                                EBDic.mm_search_list[0]);
                    }
					// Methods 5 and 6 are shown as method 2. temp_search_method still carries the
					// raw value, and -1 falls back to CaptureSearchMothod.
					int _temporary_method = temporary_method;
					if(_temporary_method == 5 ||
							_temporary_method == 6){
						_temporary_method = 2;
					}
                    onSearchCaptureWindowRunnableFinsh.search_result = search_result;
                    onSearchCaptureWindowRunnableFinsh.increment = increment;
                    onSearchCaptureWindowRunnableFinsh.word = word;
                    onSearchCaptureWindowRunnableFinsh.flag = flag;
                    onSearchCaptureWindowRunnableFinsh.search_method = _temporary_method == -1 ? CaptureSearchMothod: _temporary_method;
                    onSearchCaptureWindowRunnableFinsh.searchwordInfo = searchwordInfo;
                    onSearchCaptureWindowRunnableFinsh.temp_search_method = temporary_method;
                    cur_capture_search_method = onSearchCaptureWindowRunnableFinsh.search_method;

                    // A "<stop>" result leaves capture_list_ref and the runnable's cur_list as
                    // they were.
                    if (!search_result.equals("<stop>")) {

                        capture_list_ref.clear();
                        if (EBDic.getSearchListPage() != null) {
                            for (int i = 0; i < EBDic.getSearchListPage().length; i++) {
                                // Each hit is stored as {page, offset, book index}. JumpToDic
                                // relies on slot 2 being the book index.
                                int[] value = new int[3];
                                value[0] = EBDic.getSearchListPage()[i];
                                value[1] = EBDic.getSearchListOffset()[i];
                                value[2] = EBDic.getSearchListIndex()[i];
                                capture_list_ref.add(value);
                            }

                        }
                        onSearchCaptureWindowRunnableFinsh.cur_list = EBDic.mm_search_list;
                    }
                    // The flag is cleared before the result is posted, so the UI never sees a
                    // search as running after its result arrives.
                    synchronized (thread_start_obj) {
                    	capture_thread_start = false;
					}
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(onSearchCaptureWindowRunnableFinsh);

                    thread_search_capture = null;
                }
            }
        };

        // The clearing happens here, before the thread starts, so a fresh search never shows the
        // previous word's content.
        if (increment == 0) {
            clearCurrentWordInfo();
            anchor_stack_list.clear();
            EBDic.showHtmlContent("", mDictContentView,
                    IWebHttpServer.this, "", 1, 1, -1, -1, 0);
        }

        thread_search_capture = new Thread(null, runSearchCaptureWindow,
                "runSearchCaptureWindow");
        thread_search_capture.start();
        
        // History and the web history are updated only for fresh, non-empty searches that are not
        // method 5 or 6.
        if (word != null && word.length()>0 && increment == 0 && temporary_method != 5 &&
        		temporary_method != 6){
        	addHistoryWord(word);
            SendWebHistoryWord(word, 0);
        }
    }

    /**
     * In multi-page mode (type != 0) a position is local to the current page. It is shifted by
     * that page's list_index to become a position in the whole list. For example, 2 on a page
     * starting at 10 gives 12.
     */
    int getMultipleListPostion(int position){
    	return mViewListGroup.getType() != 0? (position +
                capture_dic_name_index.get(mViewListGroup.getCurrentIndex()).list_index):position;
    }
    
    
    /**
     * Rounds half away from zero. With density 2, px 3 gives 1.5 + 0.5 = 2, and px -3 gives -1.5 -
     * 0.5 = -2, which truncates to -2.
     */
    public int px2dp(int px){
		final float scale = getResources().getDisplayMetrics().density;
        return (int) (px / scale + (px >= 0 ? 0.5f : -0.5f));
    }
    
    /**
     * Same rounding as px2dp in the other direction. With density 1.5, 3dp gives 4.5 + 0.5 = 5.
     */
    public int dp2px(float dip){
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dip * scale + (dip >= 0 ? 0.5f : -0.5f));
    }
    
    public int dp2px(int dip){
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dip * scale + (dip >= 0 ? 0.5f : -0.5f));
    }
    
    /**
     * The watcher flag is cleared so this programmatic change is not treated as typing. The cursor
     * is then moved to the end of the new text.
     */
    private void setTextToKeywordEdit(String word){
        trigger_text_watcher = false;
        mKeywordEdit.setText(word);
        Editable spannable = mKeywordEdit.getText();
        Selection.setSelection(spannable, spannable.length());
    }
    
    public void hideCaptureInputMethod(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(mKeywordEdit.getWindowToken(), 0);
        }
    }

    public void showCaptureInputMethod(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.showSoftInput(mKeywordEdit, 0);
        }
    }
    
    /**
     * Goes back only while a web page is shown (page -4). Index 1 over an about:blank entry is the
     * first real page, so going back from it would show the empty start page. In that case false
     * is returned and the caller handles the key.
     */
    private boolean captureWindowWebBackard(){
    	if(cur_page == -4 && mDictContentView.canGoBack()){
            WebBackForwardList weblist = mDictContentView.copyBackForwardList();
            int web_cur = weblist.getCurrentIndex();
            boolean goBack = true;
            // do not go back to the initial blank page
            if(web_cur == 1){
                WebHistoryItem web_item = weblist.getItemAtIndex(web_cur-1);
                String url = web_item.getUrl();
                if("about:blank".equals(url)){
                    goBack = false;
                }
            }
            if(goBack){
                mProgressbar.setVisibility(View.VISIBLE);
                capture_highlight= "";
                mDictContentView.goBack();
                return true;
            }
        }
        
    	return false;
    }
    
    private void closeCaptureWindow(){
        closeCaptureWindow(true);
    }

    /**
     * These are the stored window params, not mWindowParams_now, so a maximised or shrunk state is
     * not saved as the normal size.
     */
    private void saveCaptureWindowPosition(boolean all){
        pre.edit().putInt("capture_window_x", mWindowParams.x).commit();
        pre.edit().putInt("capture_window_y", mWindowParams.y).commit();
        if(all){
            pre.edit().putInt("capture_window_width", mWindowParams.width).commit();
            pre.edit().putInt("capture_window_height", mWindowParams.height).commit();
        }
    }
    
    /**
     * Does nothing unless the view was added, so calling it twice is harmless. The view is removed
     * before the flag is cleared, and the position is saved after removal.
     */
    private void closeCaptureWindow(boolean notify) {
        if (bHasAddedView) {
        	
        	clearViewPager(true);
        	clearCaptureAll();

            setCaptureWindowFags(false);

        	hideCaptureInputMethod();

            if (mViewListGroup != null && mWordListViews != null) {
				for(int i = 0; i< mWordListViews.length; i++){
                    if(mWordListViews[i] != null)
					mWordListViews[i].setAdapter(null);
				}
			}
            cur_list = null;

            capture_dic_name_index.clear();

            mWindowManager.removeView(mCaptureWindowLayout);
            bHasAddedView = false;
			
			stopClipboardCheck();
            
            saveCaptureWindowPosition(true);

            if(notify)notifyServer("cmd_update_notification", 0, 0);
        }
    }

    /**
     * After rotation the stored scroll positions are reset, since they belong to the old layout. A
     * maximised, non-minimised window is stretched to the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		updateDisplaySize(false);
		webview_back_yPos = -1;
        webview_back_yPosf = -1;
        history.clearScrollY();
				
		// When the window was refitted, checkCaptureWindowSize already redid the horizontal
		// layout. Otherwise it is redone here.
		if(!checkCaptureWindowSize()){
			if(use_hor_capture){
				adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, bHasAddedView);
			}
		}

        adjustSearchNoteDialogHeight();
        adjustSearchHistoryDialogHeight();

        adjustGestureLayout();
        
        EBDic.adjustGridDialog(this, mSearchWordDicsDialog);
        EBDic.adjustGridDialog(this, mDictionarySelectionDialog);
        EBDic.adjustGridDialog(this, mSearchDicsDialog);

        if(bHasAddedView && bMaxWindowsStatus && mWinStatus==0 && !mWinSmallest){
            mWindowParams2.x = 0;
            mWindowParams2.y = 0;
            mWindowParams2.width = mScreenWidth;
            mWindowParams2.height = mScreenHeight;
            
            mWindowParams_now = mWindowParams2;
            
            mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);
        }
        
        if(use_viewpager){
        	if(contentViewpager.getAdapter() != null){
        		contentViewpager.getAdapter().notifyDataSetChanged();
        	}
		}
    }
    
    void adjustGestureLayout(){
		if(mCaptureWindowLayout != null){
			if(gesture_mode){
				setGestureMode(false);
			}
		}
    }
    

    /**
     * Keeps the window on screen after a size change. Widths and heights are cut to 5px under the
     * screen, or under the screen minus the status bar for heights. Positions are reset to the
     * defaults when x is within 48dp of the right edge or y is within minWindowHeight of the
     * bottom. It returns true only when it changed the layout.
     */
    boolean checkCaptureWindowSize(){
    	boolean ret = false;
        if (mWindowManager != null && mCaptureWindowLayout != null && bHasAddedView) {
            if(mWindowParams_now != null){

                mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
                int screen_height = mMetrics.heightPixels;
                int screen_width = mMetrics.widthPixels;
                if(mWindowParams_now.width > screen_width){
                    mWindowParams_now.width = screen_width - 5;
                }
                if(mWindowParams.width > screen_width){
                    mWindowParams.width = screen_width - 5;
                }
                int sHeight = screen_height - mStatusBarHeight;
                if(mWindowParams_now.height > sHeight){
                    mWindowParams_now.height = sHeight - 5;
                }
                if(mWindowParams.height > sHeight){
                    mWindowParams.height = sHeight - 5;
                }

                // For example, on a 1080px-wide screen at density 3, any x of 936 or more is moved
                // back to mWindow_Default_X.
                if(mWindowParams_now.x >= screen_width - dp2px(48)){
                    mWindowParams_now.x = mWindow_Default_X;
                }
                if(mWindowParams.x >= screen_width - dp2px(48)){
                    mWindowParams.x = mWindow_Default_X;
                }
                if(mWindowParams_now.y >= screen_height - minWindowHeight){
                    mWindowParams_now.y = mWindow_Default_Y;
                }
                if(mWindowParams.y >= screen_height - minWindowHeight){
                    mWindowParams.y = mWindow_Default_Y;
                }
                pre.edit().putInt("capture_window_x", mWindowParams.x).commit();
                pre.edit().putInt("capture_window_y", mWindowParams.y).commit();
                pre.edit().putInt("capture_window_width", mWindowParams.width).commit();
                pre.edit().putInt("capture_window_height", mWindowParams.height).commit();
				if(use_hor_capture){
					adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, false);
				}
                mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams_now);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Needs a dictionary entry, a web page (-4) or a search page (-3). While a notebook database
     * operation runs, it only shows a toast.
     */
    void ShowAddCaptureWordDialog(){
        if(EBDic.isThreadDBOperationBusy()){
            Toast.makeText(this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
        }else if (cur_book_index != -1 || cur_page == -4 || cur_page == -3) {
        	
        	// Remote adding applies to everything except search pages, which are always stored
        	// locally.
        	if(EBDicRemoteSettings.bAddWordToRemoteDevice &&
        			cur_page != -3){
        		if(EBDic.checkAjaxUrl(this)){
        			EBDic.ajax_keyword = mKeywordEdit.getText().toString().trim();
        			EBDic.ajaxGetNotebookList(this);
        		}else{
        			Toast.makeText(this, R.string.remote_address_invalid, Toast.LENGTH_SHORT).show();
        		}
        	}else{
        		File[] flist = EBDic.getDbFileList(this);
        		if(flist != null){
        			
        			// The current database file becomes the preselected choice. If it is not in
        			// the list, the first file is preselected.
        			current_dbfile_index = 0;
        			dbfiles_options = new String[flist.length];
        			for(int i = 0; i< flist.length; i++){
        				dbfiles_options[i] = flist[i].getName();
        				if(current_database_file.equals(dbfiles_options[i])){
        					current_dbfile_index = i;
        				}
        			}
        			
        			// With a single database, the word is added at once with no dialog.
        			if(dbfiles_options.length == 1){
        				if (cur_page == -4) {
        					addCaptureWebSearchWord(false);
        				} else if (cur_page == -3) {
        					addCaptureSearchWord(false);
        				} else {
        					addCaptureWord(false);
        				}
        			}else{
        				// A remembered choice outside the current list, for example after files
        				// were removed, falls back to the current database.
        				if(capture_add_word_dbfile_index < 0){
        					capture_add_word_dbfile_index = current_dbfile_index;
        				}else if(capture_add_word_dbfile_index >= flist.length){
        					capture_add_word_dbfile_index = current_dbfile_index;
        				}
        				db_select_index = capture_add_word_dbfile_index;
        				add_word_db_name = dbfiles_options[db_select_index];

        				int i = cur_page == -3?R.string.dialog_select_db_add_search_word_title:R.string.dialog_select_db_add_word_title;
        				// Only one selection dialog is kept open at a time.
        				if (m_dbFileDialog != null && m_dbFileDialog.isShowing()) {
        					m_dbFileDialog.dismiss();
        				}

        				m_dbFileDialog = new AlertDialog.Builder(IWebHttpServer.this)
        				.setTitle(i)
        				.setSingleChoiceItems(dbfiles_options, capture_add_word_dbfile_index,
        						new DialogDbFileSelectionClickHandler())
        						.setNegativeButton(R.string.cancel,
        								new DialogAddWordDBSelectButtonClickHandler())
        								.setPositiveButton(R.string.ok,
        										new DialogAddWordDBSelectButtonClickHandler()).create();
        				// A service has no activity window, so the dialog needs a system alert
        				// window type to appear.
        				m_dbFileDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        				m_dbFileDialog.show();
        				
        			}
        		}
        	}
        }
    }
}
