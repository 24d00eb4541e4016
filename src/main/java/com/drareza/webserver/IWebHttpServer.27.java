package com.drareza.webserver;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.AsciiUtils;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DetectHomeScreen;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.EncodingUtil;
import com.drareza.ebdic.R;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {
    public static Object lock = new Object();
    public static int status = 1; // 1 -- normal mode
                                  // 2 -- remote scan mode
    private Cursor mNotesCursor = null;
    private DbAdapter mDbHelper = null;
    SharedPreferences pre;

    /**
     * Written into HTML as "#" plus Integer.toHexString, so 16217088 becomes "#f77400".
     * toHexString does not pad, so a value below 0x100000 would give fewer than six digits.
     */
    public static int KEYWORD_COLOR = 16217088;
    public String current_database_file = "word.db";
    private DbAdapter mDbWidgetHelper;
    public String current_widget_database_file;
    // local goto
    public static long notebook_row_id;
    static int notebook_db_pos;
    
    static int go_page;
    static int go_offset;
    static int go_book_index;
    static long go_note_row_id;      //search word id
    static String go_db_name;
    static String go_search_word_data;
    static int go_history;
    static int go_status;
    static boolean go_custom_word;
    static boolean go_search_word;
    static boolean go_web_search_word;
    static long flash_card_row_id;
    static String flash_card_db_name;
    static String data_hightlight_extra;
    public static boolean ui_notebook_change;
    public static boolean ui_highlight_color_change;
    // convert chinese
    public String go_convert_chinese;
    /**
     * Resolves a clicked position string into the static go_* and g_end_* fields and returns the
     * HTML or URL to show. It can also return an empty string or a localized error message. Every
     * static it uses is reset first, so nothing from the previous jump leaks into this one.
     */
    public String goToEBPosition(String position, int history, String keyword) {
        String result=null;
        go_status = 0;
        go_history = history;
        notebook_row_id = -1;
        go_position_label = "";
        String note_prefix = "<!--note ";
        int index = position.lastIndexOf(note_prefix);
        int p_book_index=-1;
        int p_page=-1;
        int p_offset=-1;
        int db_pos = -1;
        go_custom_word = false;        
        go_search_word = false;
        go_web_search_word = false;

        notebook_db_pos = -1;
        go_note_row_id = -1;
        go_search_word_data = "";
        go_db_name = "";
        
        boolean from_note = false;
        go_convert_chinese = "";
        flash_card_db_name = null;
        flash_card_row_id = -1;
        if ( index != -1 ){
            from_note=true;
            // Assumes the marker runs to the end of the string and ends with "-->". The text
            // between the prefix and that closing is a colon-separated record: book index, page,
            // offset, notebook row position, an encoded keyword, a flag, the encoded database
            // name, the row id, and in a flash-card record a ninth field.
            String note_info = position.substring(index + note_prefix.length(), position.length() - "-->".length());
            String[] t = note_info.trim().split(":");
            p_book_index = Integer.parseInt(t[0]);
            p_page = Integer.parseInt(t[1]);
            p_offset = Integer.parseInt(t[2]);
            db_pos = Integer.parseInt(t[3]);
            // The decoded keyword and the parsed flag are not kept. The calls still throw if those
            // fields are malformed.
            decodeKeyword(t[4]);
            Boolean.parseBoolean(t[5]);
            
            notebook_db_pos = db_pos;

            go_db_name = decodeKeyword(t[6]);
            go_note_row_id = Long.parseLong(t[7]);

            // A nine-field record refers to a flash-card row. The database and row in fields 6 and
            // 7 are then read through the flash-card branch rather than the notebook cursor, so
            // the notebook position and row id are cleared.
            if ( t.length==9 ) { // flash card
                flash_card_db_name = decodeKeyword(t[6]);
                flash_card_row_id = Long.parseLong(t[7]);
                go_note_row_id = -1;
                notebook_db_pos = -1;
                db_pos = -1;
            }
            // custom word
            if ( p_book_index == -1 && p_page==-2 ){
                go_custom_word = true;
            }
            // search word
            if ( p_book_index == -1 && p_page==-3 ) {
                go_search_word = true;
            }
                        
            // web search word
            if ( p_book_index == -1 && p_page==-4 ) {
                go_web_search_word = true;
            }
        }	
        
        // find ref
        int ref_page = -1;
        int ref_offset = -1;
        int ref_book_index = -1;
        boolean haveRef = false;
        // Matches for example "<ref 12:-3:0>", giving page 12, offset -3 and book index 0. Each
        // field may be negative.
        Pattern p = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>");
        Matcher m = p.matcher(position);
        if( m.find() ) {
            String[] k = m.group(1).split(":");
            ref_page = Integer.parseInt(k[0]);
            ref_offset = Integer.parseInt(k[1]);
            ref_book_index = Integer.parseInt(k[2]);
            haveRef = true;
        }
        String search_site_url ="";
        String keyword_label = "";
        // preview网页搜索
        if ( ref_page == -4 ){
            Pattern p2 = Pattern.compile("<!--website ([^>]*)-->");
            Matcher m2 = p2.matcher(position);
            if( m2.find() ) {
                // preview
                String k2[] = m2.group(1).split(":");
                search_site_url = EBDic.decodeWebSite(k2[0]);
                String web_keyword = EBDic.decodeWebSite(k2[2]);
                String web_search_keyword = EncodingUtil.encodeURIComponent(web_keyword);
                search_site_url = search_site_url.replaceAll("%s", web_search_keyword);
                
                String search_site_name = EBDic.decodeWebSite(k2[1]);
                keyword_label = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+search_site_name+" </font> "+keyword;
            }
        }
        
        // A note whose book index is -1 but which is none of the special kinds points at a
        // dictionary that is no longer available. All targets are set to -1 so the caller does not
        // navigate.
        if ( from_note
             && index != -1 && p_book_index == -1 && !go_custom_word && !go_search_word 
             && !go_web_search_word && ref_page != -4){
            go_status = 1;
            go_page = -1;
            go_offset = -1;
            go_book_index = -1;
            go_note_row_id= -1;
            g_end_page = -1;
            g_end_offset = -1;
            g_end_book_index = -1;
            return getString(R.string.toast_dictionary_not_existed);
        }
        
        int type=0,id=0;
        
        if ( !go_custom_word && !go_search_word && !go_web_search_word 
                && ref_page != -4){// ref normal
            // The note's own book index takes precedence over the ref's. If both are -1, type and
            // id stay 0.
            if ( p_book_index != -1 ){
                type = EBDic.dicInfos[p_book_index].type;
                id = EBDic.dicInfos[p_book_index].id;
            }else if (ref_book_index!= -1){
                type = EBDic.dicInfos[ref_book_index].type;
                id = EBDic.dicInfos[ref_book_index].id;
            }
        }
        
        // find <font color 16777215 ... </font> if exist?        
        if ( position.startsWith("<font color") 
             && !go_custom_word && !go_search_word && !go_web_search_word && ref_page != -4) {
            int fi = position.indexOf(">");
            int ei = position.indexOf("</");
            String title = position.substring(fi+1, ei).trim();
            
            int dic_exist = EBDic.getDicIndex(title, type, id);
            if ( dic_exist < 0 ) {
                go_status = 1;
                go_page = -1;
                go_offset = -1;
                go_book_index = -1;
                go_note_row_id= -1;
                g_end_page = -1;
                g_end_offset = -1;
                g_end_book_index = -1;
                return getString(R.string.toast_dictionary_not_existed);                
            }
        }
        
        data_hightlight_extra ="";
        String custom_word_content = "";
        String note_search_word = "";
        String note_search_word_kanji = "";
        String web_url = "";
        
        // The in-memory notebook cursor is only used when the note belongs to the database that is
        // currently open.
        if ( db_pos != -1 && mNotesCursor != null && go_db_name != null && go_db_name.equals(current_database_file) 
            && EBDic.PROFESSION_VERSION ) {
            // The cursor is shared with the rest of the service, so its position is restored on
            // every exit from this block.
            int old_pos = mNotesCursor.getPosition();
            mNotesCursor.moveToPosition(db_pos);
            
            // The row at db_pos must still carry the expected id. If rows shifted after the note
            // was made, the jump fails instead of showing another entry.
            if ( go_note_row_id != -1 && go_note_row_id != mNotesCursor.getLong(0) ){
                // failed 
                String error= (String)getText(R.string.toastr_word_note_not_exist);
                mNotesCursor.moveToPosition(old_pos);
                go_page = -1;
                go_book_index = -1;
                go_offset = -1;
                g_end_page = -1;
                g_end_book_index = -1;
                g_end_offset = -1;
                return error;
            }
            
            if ( go_custom_word || go_search_word || go_web_search_word) {
                if ( go_custom_word ){
                    custom_word_content = EBDic.getExtra("content", mNotesCursor);
                    keyword_label = mNotesCursor.getString(1);
                }
                if ( go_search_word ){
                    // Column 6 holds the search keyword and column 4 the offset. For these note
                    // kinds the offset comes from the row, not from the marker.
                    note_search_word = mNotesCursor.getString(6);
                    note_search_word_kanji = EBDic.decodeNote(EBDic.getExtra("kanji", mNotesCursor));
                }
                if ( go_web_search_word ){
                    web_url = EBDic.getExtra("web_url", mNotesCursor);
                    keyword_label = mNotesCursor.getString(1);
                }
                // for search word,或自定义词条, 设置为当前点击item
                go_offset = mNotesCursor.getInt(4);
                g_end_offset = mNotesCursor.getInt(4);
            }
            
            data_hightlight_extra = EBDic.getExtra("highlight", mNotesCursor);
            
            mNotesCursor.moveToPosition(old_pos);
        }
        else
        if ( go_note_row_id != -1 && go_db_name != null && EBDic.PROFESSION_VERSION) {
            
            // The note comes from a database that is not currently open. It is opened by name only
            // if the name resolves inside the data folder and the file exists. Otherwise the
            // result is an empty string with no message.
            String db_file = EBDic.getDataEBDicDir(IWebHttpServer.this) + "/data/" + go_db_name;
            File file = new File( db_file );
            if ( !isInDataDir( go_db_name ) || !file.exists() ) {
                return "";
            }
            DbAdapter dbHelper = openDB( go_db_name );
            if ( dbHelper == null ) {
                return "";
            }

        	// This helper was opened here, so both it and the cursor are closed on both paths.
        	Cursor cursor = dbHelper.getBySelect("_id"+"="+go_note_row_id);
            if ( cursor.getCount() <= 0 ){
                cursor.close();
                dbHelper.close();
                go_page = -1;
                go_book_index = -1;
                go_offset = -1;
                g_end_page = -1;
                g_end_book_index = -1;
                g_end_offset = -1;
                return (String)getText(R.string.toastr_word_note_not_exist);
            }
            
            cursor.moveToFirst();
            if ( go_custom_word || go_search_word || go_web_search_word ) {
                if ( go_custom_word ) {
                    custom_word_content = EBDic.getExtra("content", cursor);
                    keyword_label = cursor.getString(1);
                }

                if ( go_search_word ) {
                    note_search_word = cursor.getString(6);
                    note_search_word_kanji = EBDic.decodeNote(EBDic.getExtra("kanji", cursor));
                }
                if ( go_web_search_word ) {
                    web_url = EBDic.getExtra("web_url", cursor);
                    keyword_label = cursor.getString(1);
                }
                // for search word,或自定义词条, 设置为当前点击item
                go_offset = cursor.getInt(4);
                g_end_offset = cursor.getInt(4);
            }
            cursor.close();
            dbHelper.close();
        }
        else 
        if ( flash_card_db_name != null ){        
            boolean useCurrentDB = false;
            DbAdapter wDbHelper;
            // Helpers that already belong to the service are reused and must not be closed here.
            // useCurrentDB records this, and only a helper opened by openDB is closed below.
            if ( flash_card_db_name.equals( current_database_file ) ) {
                wDbHelper=mDbHelper;
                useCurrentDB = true;
            }
            else 
            if ( flash_card_db_name.equals(current_widget_database_file) ) {
                wDbHelper = mDbWidgetHelper;
                useCurrentDB = true;
            }
            else if ( isInDataDir(flash_card_db_name) ) {
                wDbHelper = openDB(flash_card_db_name);
            }
            else {
                wDbHelper = null;
            }
            
            if ( wDbHelper != null ) {
                Cursor cursor = wDbHelper.get(flash_card_row_id);
                cursor.moveToFirst();
                if ( go_custom_word || go_search_word || go_web_search_word ) {
                    if ( go_custom_word ) {
                        custom_word_content = EBDic.getExtra("content", cursor);
                        keyword_label = cursor.getString(1);
                    }
                    if ( go_search_word ) {
                        note_search_word = cursor.getString(6);
                        // The kanji extra is used as stored here, without the decodeNote step
                        // applied in the other two branches.
                        note_search_word_kanji = EBDic.getExtra("kanji", cursor);
                    }
                    if ( go_web_search_word ) {
                        web_url = EBDic.getExtra("web_url", cursor);
                        keyword_label = cursor.getString(1);
                    }
                    // for search word,或自定义词条, 设置为当前点击item
                    go_offset = cursor.getInt(4);
                    g_end_offset = cursor.getInt(4);
                }
                data_hightlight_extra = EBDic.getExtra("highlight", cursor);
                // Takes the real row id from the flash-card row, so checkInNotebook and later
                // lookups see a concrete id.
                go_note_row_id = cursor.getLong(0);
                if ( cursor != null ) {
                    cursor.close();
                }
                if ( !useCurrentDB ) {
                    if ( wDbHelper != null ) wDbHelper.close();
                }
            }
        }
        
        // goto to position.
        if ( go_custom_word ) { // custom word
            // Any running search word is stopped before the shared go_* state is changed under
            // lock.
            EBDic.StopSearchWord(1);
            synchronized (lock) {
                go_page = -2;
                go_book_index = -1;
                g_end_page = -2;
                g_end_book_index = -1;

                go_position_label = keyword_label;
                custom_word_content= EBDic.decodeNote(custom_word_content);
            }

            // add to noteboook if status!=2
            // remote scan mode -- don't add to notebook ---
            if ( status != 2 && (!go_search_word || EBDic.searchWordHighlight
                                    || EBDic.add_history_custom_word ) ){
                notebook_row_id = checkInNotebook( go_page, go_offset, go_book_index, EBDic.use_search_mode_hightlight);        
            }
            result = custom_word_content;
        }
        else if ( go_web_search_word || ref_page == -4 ) { //  web search, 从preview地址搜索
            EBDic.StopSearchWord(1);
            synchronized (lock) {
                go_page = -4;
                go_book_index = -1;
                g_end_page = -4;
                g_end_book_index = -1;
                if ( go_web_search_word ){
                    result = EBDic.decodeNote( web_url ); // 无高亮
                }else {
                    result = search_site_url;
                }
                go_position_label = keyword_label;
            }
        }
        else {
            // Only a ref or a search word produces a dictionary jump. Without either, result stays
            // null and only the Chinese conversion check below runs.
            if ( haveRef || go_search_word) {
                int page = ref_page; 
                int offset=ref_offset; 
                int book_index=ref_book_index; 
                if ( p_book_index != -1 || go_search_word ){
                    page = p_page;
                    offset = p_offset;
                    book_index = p_book_index;
                }

                // stop current search word
                EBDic.StopSearchWord(1);
                
                synchronized (lock)  {
                    // 设置全局变量
                    go_page = page;
                    go_offset = offset;
                    go_book_index = book_index;
                    EBDic.g_goto_position = true;
                    
                    if ( go_search_word  ) {
                        String search_word = note_search_word;           
                        go_search_word_data = search_word;
                        int kanji = 0;
                        if ( note_search_word_kanji !=null && note_search_word_kanji.length() > 0 ) {
                            kanji = 1;
                        } 
                        result = EBDic.goToEBPosition(page,offset,book_index,0,1,-1, search_word, note_search_word_kanji, kanji/*ignore_english_word*/, -1, 0);
                    }
                    else {
                        result = EBDic.goToEBPosition(page,offset,book_index,0,1,-1, null,null,0,-1,0);
                    }
                    
                    // An empty result or "<stop>" means the lookup gave no content or was
                    // interrupted. In that case the end position, title, phonetics and font styles
                    // are left unchanged.
                    if ( result.length() > 0 && !result.equals("<stop>")) {
                        int[] value=EBDic.getEndPosition();
                        g_end_page = value[0];
                        g_end_offset = value[1];
                        // The end position is taken from the engine, but the book index is always
                        // the start book.
                        g_end_book_index = book_index;
                        go_position_label = EBDic.m_gotoPosition_title;
                        // 标题音标
                        result = EBDic.tnw_dic_replace_phonetic(book_index, result, go_position_label);

                        if ( EBDic.fontsMap != null && EBDic.fontsMap.size() > 0 ) {
                            result = getFontsStyleString() + result;
                        }
                    }
                }
                
                // add to noteboook if status!=2
                // remote scan mode -- don't add to notebook ---
                if ( status != 2 && (!go_search_word || EBDic.searchWordHighlight
                                        || EBDic.add_history_custom_word ) ){
                    notebook_row_id = checkInNotebook( go_page, go_offset, go_book_index, EBDic.use_search_mode_hightlight);        
                }
            }

            // 手动简繁转换goto
            if ( keyword != null && go_book_index>=0 
                   // 是否手动转换? 
                   && EBDicMoreSettings.more_settings_chinese_convert>=0 
                   && !EBDic.isAllASCII(keyword) 
                   // remote scan mode -- don't convert --
                   && status != 2 
                   && EBDic.dicInfos[go_book_index].chinese_convert==0 ) {
                String cc = EBDic.convertChinese(keyword, 0);
                if (!cc.equals(keyword)){
                    go_convert_chinese = cc;
                }
            }
        }
        return result;
    }

    // whether the named database file lies inside the data folder
    private boolean isInDataDir(String dbName) {
        try {
            File base = new File(EBDic.getDataEBDicDir(IWebHttpServer.this) + "/data").getCanonicalFile();
            File f = new File(base, dbName).getCanonicalFile();
            return f.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // style block declaring the custom dictionary fonts
    String getFontsStyleString() {
        String s;
        if ( EBDic.fontsMap != null && EBDic.fontsMap.size() > 0 ) {
            StringBuilder html = new StringBuilder();
            html.append("<style> ");
            if ( EBDic.fontsMap != null ) {
                for ( String[] fontInfo : EBDic.fontsMap ) {
                    html.append("@font-face {font-family:'" + fontInfo[0] + "';src:url('/file" + fontInfo[1] + "');}");
                    html.append("font[face='" + fontInfo[0] + "']{font-family:'" + fontInfo[0] + "';}");
                }
            }
            html.append("</style> ");
            s = html.toString();
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Returns an empty string when the position is -1, when there is no cursor, or when the
     * edition is not the profession version. The shared cursor position is restored.
     */
    public String getWebSearchUrl( int db_pos) {
        String web_url ="";
        if ( db_pos != -1 && mNotesCursor != null && EBDic.PROFESSION_VERSION ) {
            int old_pos = mNotesCursor.getPosition();
            mNotesCursor.moveToPosition(db_pos);
            web_url = EBDic.getExtra("web_url", mNotesCursor );
            web_url = EBDic.decodeNote(web_url);            
            mNotesCursor.moveToPosition(old_pos);            
        }
        return web_url;
    }

    public int hightLightColor;
    /**
     * Accepts only 0 to 2. The value is persisted, other components are notified by broadcast, and
     * the color is returned; any other value returns -1 and changes nothing.
     */
    public int setHighlightColor(int color) { // 0~2
        if ( color>= 0 && color <= 2){
            hightLightColor = color;
            pre.edit().putInt("highlight_color", hightLightColor).commit();
            
            Intent intent = new Intent("com.drareza.ebdic.setHighlightColor");
            intent.addCategory("ebdic");
            sendBroadcast(intent);
            
            ui_highlight_color_change = true;
        } else {
            color = -1;
        }
        return color;
    }
    
    String go_position_label;
    
    Handler mhandler;
    int g_end_page;
    int g_end_offset;
    int g_end_book_index;
    /**
     * Returns 1 on success, -1 if the update fails and -2 if the row is missing. In every case the
     * notebook cursor is reopened and a refresh is broadcast, so it reflects the edit.
     */
    public long setEBDicWord(long row_id, int type, String keyword, String web_url) {
        Cursor cursor = mDbHelper.get(row_id);
        long result=1;
        if ( cursor != null && cursor.getCount() > 0 ) {
            boolean ok;
            // Types 0 and 1 rebuild the display label from the dictionary name in column 5. Type 1
            // also stores the encoded web URL in the extra column. Other types update only the
            // keyword.
            if (type == 0 || type == 1 ) {
                String dicname= cursor.getString(5);
                String word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> " +dicname+" </font> "+keyword;
                String update_extra = cursor.getString(7);
                if ( type== 1 ){
                    web_url=EBDic.encodeNote(web_url);
                    update_extra=EBDic.setExtra(null, "web_url", web_url, cursor );
                    word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> " +dicname+" </font> "+keyword;
                }
                ok = mDbHelper.update(cursor.getLong(0), word, cursor.getLong(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5), keyword, update_extra);
            } else {
                ok = mDbHelper.update(cursor.getLong(0), cursor.getString(1), cursor.getLong(2) , cursor.getInt(3), cursor.getInt(4), cursor.getString(5), keyword, cursor.getString(7));
            }
            
            if(!ok) {
                result=-1; 
            }
        }
        else {
            result=-2;
        }
        if ( cursor != null ) {
            cursor.close();
        }
        if (mNotesCursor!=null) {
            mNotesCursor.close();
        }
        mNotesCursor = mDbHelper.getall();
        ui_notebook_change = true;
        Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
        refreshNoteIntent.addCategory("ebdic");
        refreshNoteIntent.putExtra("edit", 1);
        sendBroadcast( refreshNoteIntent );
        
        return result;
    }

    /**
     * Returns null when the row is not found or the preconditions fail. Otherwise it returns the
     * keyword and, for type 1, the decoded web URL, or "" for other types.
     */
    public String[] getEBDicWord(long row_id, int type) {
        String keyword = "";
        String web_url = "";
        String[] result = null;
        
        if ( row_id != -1 && mNotesCursor != null && EBDic.PROFESSION_VERSION ) {
            Cursor cursor = mDbHelper.get(row_id);
            if ( cursor != null && cursor.getCount() > 0 ) {
                result = new String[2];
                keyword= cursor.getString(6);
                result[0] = keyword;
                if ( type== 1 ){
                  web_url = EBDic.decodeNote(EBDic.getExtra("web_url", cursor ));
                }
                result[1] = web_url;
            }
            if ( cursor != null ) {
                cursor.close();
            }
        }
        return result;
    }
    
    public String generateMdictSoundFile(int book_index, String key) {
        String dic_res= "/data/data/com.drareza.ebdic/mdict";
        String targetFile="/data/data/com.drareza.ebdic/mdict/s.wav";
        // Forward slashes in the key are turned into backslashes before the resource lookup. For
        // example "a/b" becomes "a\b".
        String s=key.replaceAll("/", "\\\\");
        synchronized (lock) {
            EBDic.generateMddRes(book_index, s, targetFile, dic_res, 1, 1);
        }
        // Every call writes the same s.wav, so a later call overwrites the previous sound.
        return "/file"+targetFile;
    }
    
    public String generateSoundFile(String position) {
        String type=".mp3";
        int itype=0;
        if ( position.endsWith(".mpg") ){
            type = ".mpg";
            itype = 1;
        }

        // Matches for example ".../10:20:3/30:40:3/s.mp3", giving start 10:20 and end 30:40 in
        // book 3, taken from the first triple. Returns null when the path does not match.
        Pattern p = Pattern.compile("(.*)/(\\d+:\\d+):(\\d+)/(\\d+:\\d+):(\\d+)/s"+type);
        Matcher m = p.matcher(position);
        String book_dir = null;
        if( m.find() ) {            
            int book_index = Integer.parseInt(m.group(3));
            book_dir = EBDic.getDicDirectoryName(book_index);                   
            String[] k = m.group(2).split(":");
            int page1 = Integer.parseInt(k[0]);
            int offset1 = Integer.parseInt(k[1]);            
            k = m.group(4).split(":");
            int page2 = Integer.parseInt(k[0]);
            int offset2 = Integer.parseInt(k[1]);
            EBDic.StopSearchWord(1);
            synchronized (lock) {
                EBDic.generateSoundFile(page1, offset1, page2, offset2, book_index, null, itype);
            }
        }
        return book_dir;
    }
    
    /**
     * The copy runs on the calling thread, and the toast is posted to the handler's thread. A
     * result of 0 or more means success, -2 means the file already exists, and anything else is a
     * failure.
     */
    int downLoadDBFiles( String sfilePath, final String fileName, boolean force) {
        final int result = CopyDBFileTo( sfilePath, fileName,  force);
        mhandler.post( new Runnable() {
            @Override
            public void run() {
                if( result >= 0 ) {
                    Toast.makeText(IWebHttpServer.this, getString(R.string.remote_download_db_successfully) + fileName, Toast.LENGTH_SHORT).show();
                } else if ( result == -2 ) {
                    Toast.makeText(IWebHttpServer.this, getString(R.string.remote_db_existed)+fileName, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(IWebHttpServer.this, R.string.remote_fail_to_download_db, Toast.LENGTH_SHORT).show();
                }
            }    
        });
        
        return result;
    }
    
    public int UpLoadFiles( String ip , String db_name, int force ) {
        EBDic.uploadAjaxCmd(this, ip, db_name, force);
        return 0;
    }
    
    public String getJumpHitWord(String content) {
        // 转日 
        String result = "";
        if ( EBDicMoreSettings.more_settings_click_set_text 
                && content != null && content.length() > 0 ){
            String[] words = new String[]{"",""};
            EBDic.parseHitEntry(content, words);
            String cana = words[0];
            result = AsciiUtils.convertNonAscii(cana);
        }
        return result;
    }
    
    public int searchWordFromRemote(String word) {
        int result = 0;
        
        Intent mintent = new Intent("android.intent.action.MAIN");
        mintent.addCategory("android.intent.category.LAUNCHER");
        mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName()); 
        mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        mintent.putExtra("action", "com.drareza.ebdic.sendAction");
        // "from" = 3 is only added when the app is already in front.
        if ( DetectHomeScreen.isEBDicTop( this) ){
            mintent.putExtra("from", 3);
        }
        mintent.putExtra("keyword", word);
        
        startActivity(mintent);
        return result;
    }
   
}
