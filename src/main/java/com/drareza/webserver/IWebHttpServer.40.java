package com.drareza.webserver;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.R;
import java.util.ArrayList;
import java.util.List;

public class IWebHttpServer extends Service implements
MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener
{
    public static int CaptureSearchMothod = 2;
    public static int KEYWORD_COLOR = 0xF77400;
    public static int cur_book_index = -1;
    public static int cur_page = -1;
    public static int cur_offset = -1;
    public static boolean cur_from_note = false;
    public static String cur_word = "";
    public static int capture_add_word_dbfile_index = -1;
    
    static List<Integer> search_tool_bar_long_click_button = new ArrayList<Integer>();
    static List<Integer> notebook_tool_bar_long_click_button = new ArrayList<Integer>();
    
    static List<Integer> search_rtool_bar_long_click_button = new ArrayList<Integer>();
    static List<Integer> notebook_rtool_bar_long_click_button = new ArrayList<Integer>();
    public static boolean timer_directly_send_to_server = false;
    
    class GoCaptureWindowRunnable implements Runnable
    {
        public int book_index;
        public String word = null;
        public String content;
        public boolean from_note = false;
        public int page;
        public String keyword = null;
        public String notebook_highlight = "";
        
        int t_cur_book_index = -1;
        int t_cur_page = -1;
        int t_cur_offset = -1;
        String t_cur_word = null;
        String t_cur_keyword = null;
        String t_cur_kanji = null;
        boolean t_cur_from_note = false;
        String t_cur_anchor = null;
        int t_cur_ignore_eng = 1;
        public void run()
        {
            // Cancels any pending delayed capture message so it cannot fire after this result is
            // shown.
            mhandler.removeCallbacks(delaySetCaptureMessageRunnable);
            mProgressbar.setVisibility(View.GONE);
            mListProgressbar.setVisibility(View.GONE);
            // Returns before any null test, so a null content throws here; the null check further
            // down never sees null.
            if(content.equals("<stop>"))
            {
                return;
            }
            // The shared cur_* fields are copied from this runnable's snapshot only once the
            // result is applied, so a "<stop>" result leaves the previous position untouched.
            cur_book_index = t_cur_book_index;
            cur_page = t_cur_page;
            cur_offset = t_cur_offset;
            cur_word = t_cur_word;
            cur_keyword = t_cur_keyword;
            cur_kanji = t_cur_kanji;
            cur_from_note = t_cur_from_note;
            cur_anchor = t_cur_anchor;
            cur_ignore_eng = t_cur_ignore_eng;
            if(content != null)
            {
                updateCaptureTool();
                // The next_dics button is shown only with jquery on, a non-empty result, page -3
                // and no right tool bar. In every other case it is hidden, and a null next_dics
                // reaches setVisibility in that path.
                if(EBDic.use_jquery && next_dics != null && (content.length() > 0) && (cur_page == -3))
                {
                    if(!haveRToolBar())
                        next_dics.setVisibility(View.VISIBLE);
                    else
                        next_dics.setVisibility(View.GONE);
                }
                else 
                    next_dics.setVisibility(View.GONE);
                
                // in test mode, emphasize the note word and its kanji forms
                if(from_note && EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode
                        && EBDicAppWidgetSettings.test_mode_hint_level < 1000 && word != null)
                {
                    // The array is filled in by parseHitEntry; words[0] is then used as the
                    // headword to emphasize.
                    String[] words = {"", ""};
                    String[] kanjis = EBDic.parseHitEntry(word, words);
                    // Hint filtering is switched off for every emphasized test-mode word, ASCII or
                    // not.
                    EBDicAppWidget.filter_use_hint = false;
                    // A plain ASCII headword also gets its phonetic part filtered. Non-ASCII words
                    // instead get each kanji form emphasized.
                    if(EBDic.isAllASCII(words[0], true, true))
                    {
                        content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(content, book_index), words[0],
                                KEYWORD_COLOR, 0, 1, 1, book_index);
                        content = filterPhoneticTestWord(content);
                    }
                    else
                    {
                        content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(content, book_index), words[0],
                                KEYWORD_COLOR, 0, 1, 1, book_index);
                        if(kanjis != null)
                        {
                            for(int i = 0; i < kanjis.length; ++i)
                            {
                                // Skips a kanji form equal to the headword, which the call above
                                // already emphasized.
                                if(!words[0].equals(kanjis[i]))
                                    content = EBDic.EmphasizeSearchWord(content, kanjis[i], KEYWORD_COLOR, 0, 1, 2, book_index);
                            }
                        }
                    }
                }
                else if(!from_note)
                {
                    // A normal search result is emphasized with the trimmed keyword box text,
                    // using the current CaptureSearchMothod.
                    content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(content, book_index),
                            mKeywordEdit.getText().toString().trim(), KEYWORD_COLOR, CaptureSearchMothod, 1, book_index);
                }
                else if(from_note)
                {
                    content = EBDic.autoLinkSearchWord(content, book_index);
                }
                // The anchor back stack belongs to the page being replaced, so it is cleared
                // before new content is shown.
                anchor_stack_list.clear();
                EBDic.showHtmlContent(content, mDictContentView, IWebHttpServer.this, notebook_highlight, 0, 1, book_index, page, 0);
                history.updateCurWord(go_capture_position_label);
                updateBackKey();
            }
        }
    }
    
    class GoToPositionInfo
    {
        public boolean note_search_word = false;
    };
    
    String cur_keyword;
    String go_capture_position_label;
    History history;
    
    private int db_select_index;
    String add_word_db_name;
    public String current_widget_database_file;
    /**
     * Copies or moves one word row into the database picked by db_select_index / add_word_db_name.
     * Either action is refused when the target equals the current widget database.
     */
    public class DialogMoveCopyCaptureButtonClickHandler implements DialogInterface.OnClickListener {
        long row_id = -1;

        public DialogMoveCopyCaptureButtonClickHandler(long row_id) {
            this.row_id = row_id;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            switch (which){
                case DialogInterface.BUTTON_POSITIVE: //copy
                {
                    // The selected target index is recorded even when the copy is then refused.
                    capture_add_word_dbfile_index = db_select_index;

                    if(current_widget_database_file.equals(add_word_db_name))
                    {
                        Toast.makeText(IWebHttpServer.this, R.string.toast_current_db_no_move_or_copy, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        long result = CaptureCopyWord(row_id, add_word_db_name, false);
                        // A result of -2 means the word already exists in the target. The user is
                        // asked, and on confirm the same call is repeated with the force flag set
                        // to true.
                        if(result == -2)
                        {
                            Runnable execute = new Runnable()
                            {
                                public void run()
                                {
                                    CaptureCopyWord(row_id, add_word_db_name, true);
                                }
                            };
                            ShowConfirmDialog(R.string.toast_word_alread_existed_ask_copy, execute);
                        }
                    }

                }
                break;
                case DialogInterface.BUTTON_NEUTRAL: //move
                {
                    capture_add_word_dbfile_index = db_select_index;

                    if(current_widget_database_file.equals(add_word_db_name))
                    {
                        Toast.makeText(IWebHttpServer.this, R.string.toast_current_db_no_move_or_copy, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        long result = CaptureMoveWord(row_id, add_word_db_name, false);
                        // As with copy, -2 leads to a confirm dialog that retries the move with
                        // the force flag true.
                        if(result == -2)
                        {
                            Runnable execute = new Runnable()
                            {
                                public void run()
                                {
                                    CaptureMoveWord(row_id, add_word_db_name, true);
                                }
                            };
                            ShowConfirmDialog(R.string.toast_word_alread_existed_ask_move, execute);
                        }
                    }
                }
                break;            
            }
        }
    };
    
    public class DialogSelectTagClickHandler implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            
            // The old value is kept because both the server intent and the broadcast send the
            // previous setting, not the new one.
            int prev_value = EBDicAppWidgetSettings.tagOrAllWord;
            int pref_id = R.array.settings_capture_tags_level;
            EBDicAppWidgetSettings.tagOrAllWord = which;
            // Index 0 of the tag level list maps to useTagWord 1, and any other index maps to 0.
            // useTagWord then indexes settings_yes_no, so that array needs at least two entries.
            if(EBDicAppWidgetSettings.tagOrAllWord > 0)
                EBDicAppWidgetSettings.useTagWord = 0;
            else
                EBDicAppWidgetSettings.useTagWord = 1;
            String[] settings_yes_no = getResources().getStringArray(R.array.settings_yes_no);
            String[] settings_tag_or_all_word = getResources().getStringArray(pref_id);
            // Both preferences are stored as display strings taken from the resource arrays, not
            // as indexes. Each is committed on its own.
            pre.edit().putString("widget_use_tag_word", settings_yes_no[EBDicAppWidgetSettings.useTagWord]).commit();
            pre.edit().putString("widget_tag_or_all_word", settings_tag_or_all_word[EBDicAppWidgetSettings.tagOrAllWord]).commit();
            // The change goes either straight to the server service or out as a widget broadcast,
            // never both.
            if(IWebHttpServer.timer_directly_send_to_server)
            {
                Intent sIntent = getServerIntent(IWebHttpServer.this, "cmd_appwidget_action_use_tag");
                sIntent.putExtra("value", prev_value);
                sIntent.putExtra("refresh", 0);
                startService(sIntent);
            }
            else
            {
                Intent update = new Intent();
                update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
                update.putExtra("cmd", "useTag");
                update.putExtra("value", prev_value);
                sendBroadcast(update);
            }
        }
    };
    
    private EditText mKeywordEdit;
    private RelativeLayout mProgressbar;
    private RelativeLayout mListProgressbar;    
    private ImageView next_dics;
    private CaptureWebView mDictContentView;
    Dialog mDictionarySelectionDialog;
    String cur_kanji;
    String cur_anchor;
    int cur_ignore_eng;
    Handler mhandler;
    DelaySetCaptureMessageRunnable delaySetCaptureMessageRunnable;
    SharedPreferences pre;
    public List<Integer> anchor_stack_list;
    Dialog mHighLightColorDialog;
    interface OptionsDialogRunnable {
        public void run(int which);
    };
    public class DialogOptionsClickHandler implements DialogInterface.OnClickListener {
        OptionsDialogRunnable exe = null;

        public DialogOptionsClickHandler(OptionsDialogRunnable exe) {
            this.exe = exe;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            exe.run(which);
        }
    };
    
    public class DialogSearchWordDicsClickHandler implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            // The chosen index is passed straight into a JavaScript call on the page. The dialog
            // reference is cleared so a new one can be created.
            mDictContentView.loadUrl("javascript: moveSearchWords(" + which + ")");
            dialog.dismiss();
            mDictionarySelectionDialog = null;
        }
    };
    
    /**
     * Stores a long-click action for one tool bar slot. bRightTool chooses the right or left bar,
     * and status_mode 1 chooses the notebook list instead of the search list.
     */
    public class DialogToolBarLongClickSettingsHandler implements DialogInterface.OnClickListener {
        int status_mode;
        int pos;
        boolean bRightTool;

        public DialogToolBarLongClickSettingsHandler(int status_mode, int pos, boolean bRightTool)
        {
            this.status_mode = status_mode;
            this.pos = pos;
            this.bRightTool = bRightTool;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if(bRightTool)
            {
                String key = "capture_search_rtool_bar_long_click_button";
                List<Integer> tool_bar_long_click_button = IWebHttpServer.search_rtool_bar_long_click_button;
                if(status_mode == 1)
                {
                    key = "capture_notebook_rtool_bar_long_click_button";
                    tool_bar_long_click_button = IWebHttpServer.notebook_rtool_bar_long_click_button;
                }
                // Dialog item 0 is stored as -1, so every action index is shifted down by one. For
                // example, item 3 is stored as 2. pos must already exist in the list, or set
                // throws.
                tool_bar_long_click_button.set(pos, which-1);
                setToolBarLongClickKey(key, status_mode, true);
            }
            else
            {
                String key = "capture_search_tool_bar_long_click_button";
                List<Integer> tool_bar_long_click_button = IWebHttpServer.search_tool_bar_long_click_button;
                if(status_mode == 1)
                {
                    key = "capture_notebook_tool_bar_long_click_button";
                    tool_bar_long_click_button = IWebHttpServer.notebook_tool_bar_long_click_button;
                }
                tool_bar_long_click_button.set(pos, which-1);
                setToolBarLongClickKey(key, status_mode, false);
            }
        }
    };
    
    public class DialogTagColorClickHandler implements DialogInterface.OnClickListener {
        long rowId;
        String db_name;
        int tagId;
        boolean check;

        public DialogTagColorClickHandler(long rowId, String db_name, int tagId, boolean check) {
            this.rowId = rowId;
            this.db_name = db_name;
            this.tagId = tagId;
            this.check = check;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The tag is written only if the pick is a change. With check false, item 0 is
            // ignored. With check true, choosing the current tagId is ignored.
            if((check == true || which != 0) && (check == false || tagId != which) )
            {
                CaptureTagDB(rowId, db_name, which, false);
                // The dialog reference is cleared only when a tag was written. A pick that makes
                // no change keeps the old reference.
                mHighLightColorDialog = null;
            }
        }
    };    

}
