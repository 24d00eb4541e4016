package com.drareza.webserver;
import android.app.Service;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.easymorse.scroll.PageControlView;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.R;
import com.viewpagerindicator.TabPageIndicator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener,
                                        MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener,
                                        MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener
{

    /**
     * RGB colour without alpha, written into HTML font tags as hex.
     */
    public static int KEYWORD_COLOR = 0xf77400;

    /**
     * -1 means no current position. The page also uses -2 for custom notes, -3 for search words
     * and -4 for web pages.
     */
    public static int cur_book_index = -1;
    public static int cur_page = -1;
    public static int cur_offset = -1;
    public static boolean cur_from_note = false;
    public static String cur_word = "";
    public static String capture_highlight = "";
    /**
     * Filled by getNotebookHighlight while a saved note is shown.
     */
    static HashMap<String, String[]> notebook_highlight_map = new HashMap<String, String[]>();
    static List<EBDic.NotePair> sort_notebook_highlight = new ArrayList<EBDic.NotePair>();

    public static boolean use_full_capture_screen_list = false;

    MyViewGroup mViewListGroup;
    private PageControlView pageControl;
    boolean bIntEB = false;

    private RelativeLayout mProgressbar;
    private RelativeLayout mListProgressbar;
    private RelativeLayout mListRelativeContent;

    private ListView mDictListView;
    TabPageIndicator mPageIndicator;
    private EditText mKeywordEdit;

    private LinearLayout relativeContentContain;
    private View mLineView5;

    private CaptureWebView mDictContentView;
    private ImageView addBtn;
    private ImageView tagBtn;
    private ImageView tag_next;
    private ImageView next_dics;
    private ImageView test_mode_answer;
    private ImageView webBackwardBtn;
    
    /**
     * Indexed by tag level minus one, so levels 1 to 3 are valid.
     */
    public static int[] TagResIds = {R.drawable.capture_tag_taged, R.drawable.capture_tag_red, R.drawable.capture_tag_blue};
	
    /**
     * Extra options for goCaptureWindowPosition. note_search_word marks a jump that comes from a
     * saved search-word note.
     */
    class GoToPositionInfo {
        public boolean note_search_word = false;
    }

    private DbAdapter mDbHelper = null;
    public String current_database_file = "word.db";

    /**
     * Shows a word, a saved note or a search result, depending on the arguments. searchword builds
     * a search-word page (-3). row_id >= 0 with db_name loads saved row row_id from that database.
     * Anything else runs a list search. Nothing happens until bIntEB is true.
     */
    private void makeDictContent(final String word, int increment, final long row_id, final String db_name, boolean searchword, String kanji, int temporary_method, int flag, int jump_book_index, SearchWordInfo searchinfo){
        if(bIntEB == false){
            return;
        }
        // Ignore the request while a capture search for the same word is still running
        if(searchword == true || row_id >= 0 || thread_search_capture == null
                || thread_search_capture.isAlive() == false || capture_thread_start == false
                || thread_capture_search_word == null || thread_capture_search_word.equals(word) == false){
            //skip
        }
        else{
            return;
        }

        // A second guard, for the thread that opens a capture window: a repeat request for the
        // word already being opened on page -3 is dropped, unless it is a search-word or saved-row
        // request.
        if(searchword == true || row_id >= 0 || thread_go_capture == null
                || thread_go_capture.isAlive() == false || capture_go_thead_start == false
                || cur_page != -3 || thread_capture_search_word == null || thread_capture_search_word.equals(word) == false){
            //skip
        }
        else{
            return;
        }

        // With the full-screen list, a flag of 2 starts a fresh navigation: history and anchors
        // are cleared before anything is added.
        if(flag == 2 && use_full_capture_screen_list == true){
            history.clear(true);
            anchor_stack_list.clear();
        }

        if(gesture_mode == true){
            setGestureMode(false);
        }

        if(isToolBarLongClickSettings == true){
            updateToolBarLongClickView(false);
        }

        // Word info is cleared only for a fresh list search, not for a saved note (row_id >= 0), a
        // search word or an increment step.
        if(searchword == false && increment == 0 && row_id < 0){
            clearCurrentWordInfo();
        }

        mListRelativeContent.setVisibility(View.VISIBLE);
        mLineView5.setVisibility(View.VISIBLE);
        // In full-screen list mode a saved note hides the list and shows only the content area.
        if(use_full_capture_screen_list == true){
            if(row_id >= 0){
                mListRelativeContent.setVisibility(View.GONE);
            }
            relativeContentContain.setVisibility(View.VISIBLE);
        }

        isCaptureViewNote = false;
        // The note buttons and their images are reset for every request except a plain list search
        // stepped with increment 1. That case keeps the current button state.
        if(!(!searchword && increment == 1 && row_id < 0)){
            addBtn.setVisibility(View.VISIBLE);
            tagBtn.setVisibility(View.VISIBLE);

            addBtn.setEnabled(true);

            if(EBDic.use_jquery == true && tag_next != null){
                tag_next.setVisibility(View.GONE);
            }
            if(EBDic.use_jquery == true && next_dics != null){
                next_dics.setVisibility(View.GONE);
            }

            if(test_mode_answer != null){
                test_mode_answer.setVisibility(View.GONE);
            }
            cur_test_mode_keyword = "";

            webBackwardBtn.setVisibility(View.GONE);

            if(note_edit_dialog != null){
                note_edit_dialog.setVisibility(View.GONE);
            }

            if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1){
                addBtn.setImageResource(R.drawable.capture_add_white);
                tagBtn.setImageResource(R.drawable.capture_tag_white);
                webBackwardBtn.setImageResource(R.drawable.capture_backward_white);
            }
            else{
                addBtn.setImageResource(R.drawable.capture_add_black);
                tagBtn.setImageResource(R.drawable.capture_tag_black);
                webBackwardBtn.setImageResource(R.drawable.capture_backward_black);
            }

            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowAddCaptureWordDialog();
                }
            });
            // The highlight is cleared here; a saved note sets it again from its row below.
            capture_highlight = "";


        }
        if(searchword){
            tagBtn.setVisibility(View.GONE);
            mListRelativeContent.setVisibility(View.GONE);
            mLineView5.setVisibility(View.GONE);
            if(use_multple_list == true){
                pageControl.disableArrowButton();
                pageControl.setCount(1);
                mViewListGroup.setScreenMaxCount(1);
                pageControl.generatePageControl(0);
                mViewListGroup.setType(0);
                mViewListGroup.resetScreen();
                mDictListView.setAdapter(null);
            }
            else {
                mDictListView.setAdapter(null);
            }

            if(use_viewpager == true){
                setContentRequestFocus();
                setupViewPager(1);
            }
            mPageIndicator.setViewPager(null);
            mPageIndicator.setVisibility(View.GONE);

            final String dicname = search_word_title;

            final String keyword = word;
            // The colour goes into the font tag as bare hex: 0xf77400 gives "#f77400". The
            // trailing ref -3:-1:-1 matches the page, offset and book index stored in history
            // below. toHexString drops leading zeros, so a colour under 0x100000 would give fewer
            // than six digits.
            final String refHtml = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> " + dicname
                    + " </font> " + keyword + "<ref" + " " + -3 + ":" + -1 + ":" + -1 + ">";
            if(kanji != null && kanji.length() > 0){
                // The last argument is 1 when a kanji form is stored with the entry, and 0 with an
                // empty kanji otherwise.
                history.add(-3, -1, -1, refHtml, keyword, kanji, 1);
            }
            else{
                history.add(-3, -1, -1, refHtml, keyword, "", 0);
            }
            final int page = -3;
            final int offset = -1;
            final int book_index = -1;
            cur_from_note = false;
            mProgressbar.setVisibility(View.VISIBLE);
            updateToolButton();
            
            goCaptureWindowPosition(page, offset, book_index, refHtml, kanji != null ? kanji: "", "", false, keyword, null, null);

            return;
        }
        else if(row_id >= 0 && db_name != null){
            mProgressbar.setVisibility(View.GONE);
            mListProgressbar.setVisibility(View.GONE);

            mPageIndicator.setViewPager(null);
            mPageIndicator.setVisibility(View.GONE);
            DbAdapter wDbHelper = null;
            boolean useCurrentDB = false;
            // The shared mDbHelper is reused for the current file and must not be closed here.
            // Only a helper opened by openDB is closed, which useCurrentDB tracks.
            if(db_name.equals(current_database_file) == true){
                wDbHelper = mDbHelper;
                useCurrentDB = true;
            }
            else{
                wDbHelper = openDB(db_name);
            }
            if(wDbHelper != null){
                Cursor cursor = wDbHelper.get(row_id);
                if(cursor != null && cursor.getCount() > 0){
                    mListRelativeContent.setVisibility(View.GONE);
                    mLineView5.setVisibility(View.GONE);
                    mDictListView.setAdapter(null);

                    // Column 1 holds the entry text and column 6 the keyword. Both are read again
                    // below for history and for the keyword box.
                    cur_word = cursor.getString(1);
                    isCaptureViewNote = true;
                    if(use_multple_list == true){
                        pageControl.disableArrowButton();
                        pageControl.setCount(1);
                        mViewListGroup.setScreenMaxCount(1);
                        pageControl.generatePageControl(0);
                        mViewListGroup.setType(0);
                        mViewListGroup.resetScreen();
                        mDictListView.setAdapter(null);
                    }
                    if(use_viewpager == true){
                        setupViewPager(1);
                    }
                    setFullContent(true);
                    webBackwardBtn.setVisibility(View.GONE);
                    setContentRequestFocus();
                    addBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ShowMoveCopyCaptureWordDialog(row_id);
                        }

                    });

                    // Column 3 holds the page. -2 is a custom note shown from its stored content,
                    // -4 is a saved web page, -3 is a search-word entry. Any other value is a
                    // dictionary position that needs a matching installed dictionary.
                    final int _note_page = cursor.getInt(3);
                    final String sCheck = EBDic.getExtra("check", cursor);
                    final String hightlight = EBDic.getNotebookHighlight(-1, cursor, notebook_highlight_map, sort_notebook_highlight);
                    capture_highlight = hightlight;
                    if(EBDic.use_jquery == true && hightlight != null && hightlight.length() > 0 && _note_page != -4 &&
                            tag_next != null && haveRToolBar() == false){
                        tag_next.setVisibility(View.VISIBLE);
                    }

                    boolean check = false;
                    int _tagIdValue = 1;
                    // A missing "check" extra means untagged. parseBoolean is true only for "true"
                    // in any letter case, so any other text also means untagged.
                    if(sCheck == null){
                        check = false;
                    }
                    else{
                        check = Boolean.parseBoolean(sCheck);
                    }

                    if(check == false){
                        if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1){
                            tagBtn.setImageResource(R.drawable.capture_tag_white);
                        }
                        else{
                            tagBtn.setImageResource(R.drawable.capture_tag_black);
                        }
                    }
                    else{
                        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag){
                            String cValue = EBDic.getExtra("tagLevel", cursor);
                            if(cValue != null && cValue.length() > 0){
                                _tagIdValue = Integer.parseInt(cValue);
                            }
                            else{
                                _tagIdValue = 1;
                            }
                            // tagLevel is read as 1-based: "1" uses TagResIds[0], "3" uses
                            // TagResIds[2]. An empty or missing value counts as 1. A value that is
                            // not a number makes parseInt throw.
                            tagBtn.setImageResource(TagResIds[_tagIdValue-1]);
                        }
                        else{
                            tagBtn.setImageResource(R.drawable.capture_tag_taged);
                        }
                    }
                    final int tagIdValue = _tagIdValue;
                    tagBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            CaptureTagDB(row_id, db_name, tagIdValue, true);
                        }

                    });
                    //add long click
                    cur_note_id = row_id;
                    // These fields record which note the long-click delete and tag dialogs act on.
                    cur_note_db_name = db_name;
                    addBtn.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ShowConfirmDeleteWordDialog(row_id, db_name);
                            return true;
                        }
                    });
                    if(EBDic.use_level_tag == true){
                        tagBtn.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showTagColorDialog(row_id, db_name);
                                return true;
                            }
                        });
                    }
                    if(_note_page == -2){
                        cur_book_index = -1;
                        String note_content = EBDic.getExtra("content", cursor);
                        note_content = EBDic.decodeNote(note_content);
                        if(EBDicAppWidgetSettings.use_test_mode == true && EBDicAppWidgetSettings.test_mode == true){
                            // trigger_text_watcher is cleared before setText so setting the box
                            // text does not start a new search.
                            trigger_text_watcher = false;
                            cur_test_mode_keyword = cursor.getString(6);
                            mKeywordEdit.setText("");

                            if(test_mode_answer != null){
                                test_mode_answer.setVisibility(View.VISIBLE);
                            }

                            EBDicAppWidget.filter_use_hint = false;
                            // parseHitEntry fills words[0] and words[1]; both start empty so a
                            // failed parse leaves empty strings, not null.
                            String [] words = new String[2];
                            words[0] = "";
                            words[1] = "";
                            String[] kanjis = EBDic.parseHitEntry(cursor.getString(6), words);
                            EBDicAppWidget.filter_use_hint = false;
                            // For ASCII keywords the phonetic test word is filtered out. For
                            // others, each kanji form that differs from the keyword is emphasised
                            // as well.
                            if(EBDic.isAllASCII(words[0], true, true)){

                                note_content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(note_content, -1),
                                        words[0], KEYWORD_COLOR,  0,  1, 1, -1);

                                note_content = filterPhoneticTestWord(note_content);

                            }
                            else{
                                note_content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(note_content, -1),
                                        words[0], KEYWORD_COLOR,  0,  1, 1, -1);

                                if(kanjis != null){
                                    for(int i = 0; i < kanjis.length; i++){
                                        if(words[0].equals(kanjis[i]) == false){
                                            note_content = EBDic.EmphasizeSearchWord(note_content,
                                                    kanjis[i], KEYWORD_COLOR, 0, 1, 2, -1);
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            trigger_text_watcher = false;
                            mKeywordEdit.setText(cursor.getString(6));
                        }
                        clearCurrentWordInfo(true);
                        if(EBDic.add_history_custom_word == true){
                            if(use_full_capture_screen_list == true){
                                history.clear(true);
                                anchor_stack_list.clear();
                            }
                            // The custom note is stored in history as page -2, with its row id and
                            // database so it can be reopened.
                            history.add(-2, cursor.getInt(4), -1, cursor.getString(1), cursor.getLong(0), db_name);
                        }
                        cur_book_index = -1;
                        cur_page = -2;
                        cur_offset = -1;
                        cur_from_note = true;
                        cur_word = cursor.getString(1);
                        cur_keyword = cursor.getString(6); //keyword

                        final String _note_content = note_content;
                        final String _hightlight = hightlight;
                        // The Runnable runs later on mhandler's thread and reads cur_book_index
                        // and cur_page when it runs, not now. Code that changes those fields
                        // before it runs changes what is shown. The note text and highlight are
                        // copied into finals so the later run sees these values.
                        mhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                jump_highlight = true;
                                anchor_stack_list.clear();
                                EBDic.showHtmlContent(_note_content,
                                        mDictContentView, IWebHttpServer.this, _hightlight, 1, 1, cur_book_index, cur_page, 0);
                            }
                        });

                        // This branch returns early and never reaches the shared close at the end,
                        // so it closes the cursor here. A database opened for a db_name other than
                        // current_database_file is closed here too; mDbHelper is left open.
                        if(cursor != null){
                            cursor.close();
                        }
                        if(useCurrentDB == false && wDbHelper != null){
                            wDbHelper.close();
                        }
                        updateBackKey();
                        updateToolButton();
                        return;
                    }
                    else if(_note_page == -4){
                        if(check == false){
                            if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1){
                                tagBtn.setImageResource(R.drawable.capture_tag_white);
                            }
                            else{
                                tagBtn.setImageResource(R.drawable.capture_tag_black);
                            }
                        }

                        clearCurrentWordInfo(true);
                        trigger_text_watcher = false;
                        mKeywordEdit.setText(cursor.getString(6));

                        String web_url = EBDic.getExtra("web_url", cursor);
                        web_url = EBDic.decodeNote(web_url);
                        cur_keyword = cursor.getString(6);
                        cur_word = cursor.getString(1);
                        jump_highlight = true;
                        if(use_full_capture_screen_list == true){
                            history.clear(true);
                            anchor_stack_list.clear();
                        }

                        int web_font_size = 0;
                        if(EBDic.use_website_font_size == true){
                            String s_web_font_size = EBDic.getExtra("web_font_size", cursor);
                            if(s_web_font_size != null){
                                web_font_size = EBDic.getInteger(s_web_font_size);
                            }
                        }
                        // Column 5 is passed with the URL. The font size stays 0 unless a stored
                        // size is present and website font sizes are enabled.
                        goToWebSearchUrl(web_url, cursor.getString(5), web_font_size, true, true);
                        // Same as the -2 branch: this branch returns early, so the cursor and any
                        // database opened here are closed before leaving.
                        cursor.close();
                        if(useCurrentDB == false && wDbHelper != null){
                            wDbHelper.close();
                        }
                        return;
                    }
                    else{
                        int dic_type = 0;
                        int dic_id = 0;

                        int index =  -1;
                        if(_note_page == -3 || _note_page == -4){
                            index = -1;
                        }
                        else{
                            String dic_type_value = EBDic.getExtra("dic_type", cursor);
                            dic_type = 0;
                            if(dic_type_value != null && dic_type_value.length() > 0){
                                dic_type = Integer.parseInt(dic_type_value);
                            }

                            String dic_id_value = EBDic.getExtra("dic_id", cursor);
                            dic_id = 0;
                            if(dic_id_value != null && dic_id_value.length() > 0){
                                dic_id = Integer.parseInt(dic_id_value);
                            }

                            // dic_type and dic_id default to 0 when missing or empty. A
                            // non-numeric value makes parseInt throw.
                            index = EBDic.getDicIndex(cursor.getString(5), dic_type, dic_id);
                        }
                        // A negative index with a page other than -3 means no installed dictionary
                        // matches the note. The else branch then hides the note buttons and shows
                        // the "dictionary not existed" text.
                        if(index >= 0 || _note_page == -3){
                            final int note_page = cursor.getInt(3);
                            final int note_offset = cursor.getInt(4);
                            final int note_book_index = index;
                            String note_kanji = null;
                            final String note_keyword = cursor.getString(6);
                            if(_note_page == -3){
                                if(EBDic.use_jquery == true && next_dics != null && haveRToolBar() == false){
                                    next_dics.setVisibility(View.VISIBLE);
                                }
                                note_kanji = EBDic.decodeNote(EBDic.getExtra("kanji", cursor));
                            }
                            if(EBDicAppWidgetSettings.use_test_mode == true && EBDicAppWidgetSettings.test_mode == true){
                                trigger_text_watcher = false;
                                cur_test_mode_keyword = cursor.getString(6);
                                mKeywordEdit.setText("");
                                if(test_mode_answer != null){
                                    test_mode_answer.setVisibility(View.VISIBLE);
                                }
                            }
                            else{
                                trigger_text_watcher = false;
                                mKeywordEdit.setText(cursor.getString(6));
                            }
                            jump_highlight = true;
                            clearCurrentWordInfo(true);
                            if(use_full_capture_screen_list == true){
                                history.clear(true);
                                anchor_stack_list.clear();
                            }
                            history.add(note_page, note_offset, note_book_index, cursor.getString(1));

                            GoToPositionInfo info = null;
                            // Only search-word notes (page -3) pass a GoToPositionInfo, with
                            // note_search_word set. Other pages pass null.
                            if(_note_page == -3){
                                info = new GoToPositionInfo();
                                info.note_search_word = true;
                            }
                            goCaptureWindowPosition(note_page, note_offset, note_book_index, cursor.getString(1), note_kanji, hightlight, true, note_keyword, null, info);
                        }
                        else{
                            addBtn.setVisibility(View.GONE);
                            tagBtn.setVisibility(View.GONE);
                            if(EBDic.use_jquery == true && tag_next != null){
                                tag_next.setVisibility(View.GONE);
                            }

                            if(EBDic.use_jquery == true && next_dics != null){
                                next_dics.setVisibility(View.GONE);
                            }

                            if(test_mode_answer != null){
                                test_mode_answer.setVisibility(View.GONE);
                            }
                            if(_note_page != -2 && _note_page != -4){
                                anchor_stack_list.clear();
                                EBDic.showHtmlContent(getString(R.string.toast_dictionary_not_existed),
                                        mDictContentView, IWebHttpServer.this, "", 1, 1, -1, -1, 0);
                            }
                        }
                    }
                }
                else{
                    addBtn.setVisibility(View.GONE);
                    tagBtn.setVisibility(View.GONE);
                    if(EBDic.use_jquery == true && tag_next != null){
                        tag_next.setVisibility(View.GONE);
                    }

                    if(EBDic.use_jquery == true && next_dics != null){
                        next_dics.setVisibility(View.GONE);
                    }

                    if(test_mode_answer != null){
                        test_mode_answer.setVisibility(View.GONE);
                    }
                    Toast.makeText(IWebHttpServer.this, R.string.toastr_word_note_not_exist, Toast.LENGTH_SHORT).show();
                }

                if(cursor != null){
                    cursor.close();
                }
                if(useCurrentDB == false && wDbHelper != null){
                    wDbHelper.close();
                }
            }
            updateToolButton();
        }
        else{
            // The tag button stays as it is for increment 1 list searches; every other list search
            // hides it.
            if(searchword || (increment == 1 && row_id < 0)){

            }
            else{
                tagBtn.setVisibility(View.GONE);
            }


            // The progress bars are hidden only when no capture search is running. If a search for
            // this same word is still running, the bars stay up and the call returns without
            // starting a second search.
            if(thread_search_capture == null || thread_search_capture.isAlive() == false
                                    || capture_thread_start == false){
                mProgressbar.setVisibility(View.GONE);
                mListProgressbar.setVisibility(View.GONE);
            }
            else{
                if(thread_capture_search_word != null && thread_capture_search_word.equals(word) == true){
                    updateBackKey();
                    return;
                }
            }

            updateBackKey();
            SearchWordInfo _searchinfo = null;
            // With a book index and no caller info, a post-run step jumps to that dictionary after
            // the search, but only when more_settings_click_search_jump_same_dic is on. If the
            // caller passed searchinfo, that info is used and jump_book_index is ignored.
            if(jump_book_index >= 0 && searchinfo == null){
                final int _book_index = jump_book_index;
                if(EBDicMoreSettings.more_settings_click_search_jump_same_dic
                        && _book_index >= 0){
                    final Runnable postRun = new Runnable(){
                        @Override
                        public void run() {
                            JumpToDic(_book_index);
                        }

                    };
                    _searchinfo = new SearchWordInfo(postRun);
                }
            }
            else{
                _searchinfo = searchinfo;
            }
            searchCaptureWindow(word, increment, kanji, temporary_method, flag, _searchinfo);
            if(use_full_capture_screen_list == true){
                if(row_id < 0){
                    setFullListScreen(true);
                }
                // Content goes full screen only for a non-empty word whose increment is not 1. A
                // plain list search that steps with increment 1 stays on the list.
                if(increment != 1 && word != null && word.length() > 0){
                    setFullContent(true);
                }
            }
            updateToolButton();

        }

    }

    String search_word_title;
    public String cur_test_mode_keyword;
    long cur_note_id;
    String cur_note_db_name;
    String cur_keyword;

    Handler mhandler;

    boolean isCaptureViewNote;
    boolean capture_thread_start;
    boolean capture_go_thead_start;
    Thread thread_search_capture;
    Thread thread_go_capture;
    String thread_capture_search_word;

    boolean isToolBarLongClickSettings;
    boolean use_multple_list;
    public boolean use_viewpager;

    History history;
    public List<Integer> anchor_stack_list;

    boolean gesture_mode;


    LinearLayout note_edit_dialog;

    boolean trigger_text_watcher;
    boolean jump_highlight;
    private long current_appWidget_row_id;

    /**
     * Carries an optional Runnable to run after a capture search. The no-argument form carries
     * none.
     */
    class SearchWordInfo {
        public SearchWordInfo(){
            postRun = null;
        }
        public SearchWordInfo(Runnable r){
            postRun = r;
        }
        Runnable postRun;
    }

    /**
     * From a list item the keyword is taken as is. Otherwise the entry is parsed, and its second
     * form is used as kanji only when the keyword is not all ASCII and the two forms differ.
     */
    void goSearchWord(String content, boolean fromListItem){
        if(fromListItem == true){
            goSearchWord(EBDic.getSearchWordKeyword(content), "", true, 0);
        }
        else{
            String kanji = "";
            String keyword = "";
            String [] words = {"", ""};
            EBDic.parseHitEntry(content, words);
            String ww = words[0];
            if(ww.length() > 0){
                keyword = ww.trim();
                if(EBDic.isAllASCII(ww) == false && words[1].length() > 0 && words[0].equals(words[1]) == false){
                    kanji = words[1];
                }
            }
            goSearchWord(keyword, kanji, true, 0);
        }
    }

    /**
     * The typed keyword is used unless a current word is set on a page other than -4. In that case
     * the parsed current word wins over the text in the box.
     */
    void goSearchWord(){
        String keyword = mKeywordEdit.getText().toString();
        String kanji = null;
        // In test mode the keyword box is empty, so fall back to the hidden keyword
        if(keyword.length() <= 0 && current_appWidget_row_id >= 0 && EBDicAppWidgetSettings.use_test_mode == true
                && EBDicAppWidgetSettings.test_mode == true){
            keyword = cur_test_mode_keyword;
        }
        if(cur_word != null && cur_word.length() > 0 && cur_page != -4){
            String [] words = {"", ""};
            EBDic.parseHitEntry(cur_word, words);
            String ww = words[0];
            if(ww.length() > 0){
                keyword = ww.trim();
                if(EBDic.isAllASCII(ww) == false && words[1].length() > 0 && words[0].equals(words[1]) == false){
                    kanji = words[1];
                }
            }
        }
        goSearchWord(keyword, kanji, true, 0);
    }
}
