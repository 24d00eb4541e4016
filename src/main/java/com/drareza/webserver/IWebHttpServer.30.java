package com.drareza.webserver;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.AsciiUtils;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbAlternateAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.EncodingUtil;
import com.drareza.ebdic.EngVoicesDbAdapter;
import com.drareza.ebdic.VoicesDbAdapter;
import com.drareza.ebdic.WordNet;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener{
	
	private Cursor mNotesCursor = null;
	private DbAdapter mDbHelper = null;

	private Cursor mVoicesCursor = null;
	private Cursor mEngVoicesCursor = null;
	private VoicesDbAdapter mVoicesDbHelper = null;
	private EngVoicesDbAdapter mEngVoicesDbHelper = null;
	private DbAlternateAdapter mAlternateDbHelper = null;

	private String mVoiceFileName;
	private String mRealVoicFile;
	
	String web_search_title ;
	String search_word_title ;
	
	int play_sound_ret ; //0:play epwing , 1:play mdd sound, 2:play db sound 
	byte[] dbVoice;
	
	public String current_database_file = "word.db";

	public static int KEYWORD_COLOR = 16217088;

	private int note_page_count;

	public static boolean ui_notebook_change;

	public static long notebook_row_id;
	int current_volume_level;

	SharedPreferences pre;

	/**
	 * Adds a custom note when add is 1, otherwise updates row note_row_id. Returns the notebook
	 * page count on success, -2 if the row is missing, and -1 if the update failed.
	 */
	public long editCustomWord(int add , int note_row_id, String name , String content , int useHtml){
		
		int page = -2;
		int offset = -1;
		String dicname = EBDic.custom_word_heading;
		String keyword = name;
		// Plain-text content is converted to HTML, and the reference gets offset -2 so the entry
		// records that it was not written as HTML.
		if (useHtml == 0){
			offset = -2;
			content = EncodingUtil.textToHtml(content);
		}
	    String word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+EBDic.custom_word_heading+" </font> "+name+"<ref -2:"+offset+":-1>";
	    content = EBDic.encodeNote(content);
	    
	    long result = -1;
	    if (add == 1){
	    	result = mDbHelper.create(word, page, offset, dicname , keyword, "content="+content , true);
	    }else {
	    	Cursor cursor =  mDbHelper.getBySelect ("_id" + "=" + note_row_id);
	    	if (cursor.getCount() > 0 ){
		    	cursor.moveToFirst();
		    	
		    	// An edit keeps the existing check flag, and the tag level only if the entry is
		    	// checked, by rebuilding the extra query string in front of the new content.
		    	String check = EBDic.getExtra("check", cursor);
		    	if (check != null && Boolean.parseBoolean(check) == true ) check="check=true&";
		    	else check="";

				if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag_list ){
					if ( check != null && check.length() > 0 ) {
						String tagLevel = EBDic.getExtra("tagLevel", cursor);
						if (tagLevel != null && tagLevel.length() > 0) {
							check += "tagLevel=" + tagLevel + "&";
						}
					}
				}
		    	
		    	boolean updateResult = false;
		    	// Column 2 of the existing row is passed through unchanged to the update.
		    	if (note_row_id >= 0) updateResult = mDbHelper.update(note_row_id, word, cursor.getLong(2) , page, offset, dicname , keyword, check+"content="+content);
		    	if (updateResult == true) result = 0;
	    	}else{
	    		result = -2;
	    	}
	    	cursor.close();
	    }
	    
	    // Reopens the notes cursor at the row it was on, so a list over the notes does not jump
	    // after the refresh.
	    int old_pos = mNotesCursor != null ? mNotesCursor.getPosition() : -1;
	    if (mNotesCursor != null)  mNotesCursor.close();
		this.mNotesCursor = mDbHelper.getall();
		mNotesCursor.moveToPosition(old_pos);
		
		int count = mNotesCursor.getCount();
		int note_total_page = 0;
		if (count > 0) {
			// Ceiling division, e.g. 25 notes with 10 per page gives 3 pages. When the notebook is
			// empty the current page becomes -1.
			note_total_page = (count - 1) / note_page_count + 1;
		}else{
			note_total_page = 0;
			note_current_page = -1;
		}
		
		if (result >= 0){
			if (add == 1){
				ui_notebook_change = true;
				Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
				refreshNoteIntent.addCategory("ebdic");
				refreshNoteIntent.putExtra("edit", 0);
				this.sendBroadcast(refreshNoteIntent);
				
		    }else {
		    	ui_notebook_change = true;
		    	Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
				refreshNoteIntent.addCategory("ebdic");
				refreshNoteIntent.putExtra("edit", 1);
				this.sendBroadcast(refreshNoteIntent);
		    }
		}
		if (result >= 0) result = note_total_page;
		return result;
	}
	
	/**
	 * Returns {book index, page, offset}, each -1 when missing. The "<!--note a:b:c:d:e:f -->"
	 * form lists the book first, while a trailing "<ref page:offset:book>" lists it last. The
	 * other fields in the note form are only parsed, so a malformed entry throws.
	 */
	int[] parseWordEntry(String word){
		
		String note_prefix = "<!--note ";
		
		int index = word.lastIndexOf(note_prefix);
		int p_book_index = -1, p_page = -1 , p_offset = -1;
		if (index != -1){
				String[] t = word.substring(index+note_prefix.length(), 
						word.length()-3 ).trim().split(":");
				p_book_index = Integer.parseInt(t[0]);
				p_page = Integer.parseInt(t[1]);
				p_offset = Integer.parseInt(t[2]);
				Integer.parseInt(t[3]);
				decodeKeyword(t[4]);
				Boolean.parseBoolean(t[5]);
		}else{
			Pattern p = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
			Matcher m = p.matcher(word);
			if (m.find()) {
				String[] k = m.group(1).split(":");
				p_page = Integer.parseInt(k[0]);
				p_offset = Integer.parseInt(k[1]);
				p_book_index = Integer.parseInt(k[2]);
			}
		}
		
		int[] value = {p_book_index , p_page , p_offset };
		return value;
	}
	
	//return total page
	synchronized long addWebSearchWord( String current_note_word, String current_word_keyword, final boolean force,
			String history_top, String topLabel, String db_name , String web_url,
			String web_name, String note_info , int custom_highlight ) {
		
		long result = 0;
		if (!EBDic.PROFESSION_VERSION){
			result = -5;
		}else{
		
		int page = -4;
		int offset = -1;
		String keyword = current_word_keyword;
		String dicname = web_search_title;
		// Page -4 marks web-search entries, like -3 for search words and -2 for custom words, and
		// is encoded in the trailing ref.
		String word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "
				+ dicname + " </font> " + current_word_keyword + "<ref " + page + ":" + offset
				+ ":" + -1 + ">";
		
		String extra = "";
		final boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if (note_tag_mode == true ) extra = "check=true";
		
		if (note_tag_mode && EBDic.PROFESSION_VERSION && EBDic.use_level_tag_list){
			String tagLevelstring = getTagLevelString(note_tag_mode);
			if (tagLevelstring.length() > 0 ){
				if ( extra!=null && extra.length() > 0 ) extra += "&"+tagLevelstring;
				else extra = tagLevelstring;
			}
		}
		
		if (extra!=null && extra.length() > 0 ) extra += "&web_url="+EBDic.encodeNote(web_url);
		else extra ="web_url="+EBDic.encodeNote(web_url);
		
		// A name equal to the current database is treated as null, so the shared mDbHelper and the
		// notebook refresh are used.
		if (db_name != null && db_name.equals(current_database_file)) db_name = null; 
		
		if (db_name == null){
			notebook_row_id = -1;
			if (mDbHelper == null) {
				mDbHelper = new DbAdapter(IWebHttpServer.this);
				mDbHelper.open(current_database_file);
			}
			
			if (custom_highlight == 1){
				EBDic.EB_Position addw = new EBDic.EB_Position();
				addw.page = page;
				addw.offset = offset;
				addw.book_index = -1;
				addw.keyword = keyword;
				addw.dicname = dicname;
				addw.word = word;
				result = EBDic.exportCustomWord(mDbHelper, null, note_tag_mode, getTagLevel(note_tag_mode), 5, note_info, null , web_url, addw.page, addw);	
			}else{
				result = mDbHelper.createWebSearchWord(word, page, offset,
					dicname, keyword, extra, force);
			}
			EBDic.exportOneAnkiWord(IWebHttpServer.this, false , current_database_file, false);
		}else{
			DbAdapter dbHelper = new DbAdapter(IWebHttpServer.this);
			try{
				dbHelper.open(db_name);
			}catch (SQLiteException e){
				EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : "+e.getMessage());
				dbHelper.close();
				dbHelper = null;
				// If opening fails, result stays -1 and nothing is written, but the Anki export
				// below still runs.
				result = -1;
			}
			if (dbHelper != null){
				if (custom_highlight == 1){
					EBDic.EB_Position addw = new EBDic.EB_Position();
					addw.page = page;
					addw.offset = offset;
					addw.book_index = -1;
					addw.keyword = keyword;
					addw.dicname = dicname;
					addw.word = word;
					result = EBDic.exportCustomWord(dbHelper, null, note_tag_mode, getTagLevel(note_tag_mode), 5, note_info, null , web_url, addw.page, addw);	
				}else{
					result = dbHelper.createWebSearchWord(word, page, offset, dicname, keyword, extra, force);
				}
				dbHelper.close();
			}
			EBDic.exportOneAnkiWord(IWebHttpServer.this, false, db_name, false);
		}
		
		if (db_name != null ){
			if (result >= 0){
				notifyAppWidgetDBOp(this, db_name, 0);
			}
		}else {
			if (mNotesCursor != null) mNotesCursor.close();
			this.mNotesCursor = mDbHelper.getall();
			// The notes cursor is rebuilt even when the insert failed, so the page count and
			// current page always match the database.
			int count = mNotesCursor.getCount();
			int note_total_page = 0;
			if (count > 0) {
				note_total_page = (count - 1) / note_page_count + 1;
			}else{
				note_total_page = 0;
				note_current_page = -1;
			}
			
			if (result >= 0){
		    	ui_notebook_change = true;
				Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
				refreshNoteIntent.addCategory("ebdic");
				refreshNoteIntent.putExtra("edit", 0);
				this.sendBroadcast(refreshNoteIntent);
								
				notifyAppWidgetDBOp(this, current_database_file, 0);
		    }
			if (result >= 0) result = note_total_page;
		}
		}

		return result;
	}
	
	//return total page
	synchronized long addSearchWord( String current_note_word, String current_word_keyword, final boolean force,
			String history_top, String topLabel , String db_name , 
			String note_info , int custom_highlight) {
		
		long result = 0;
		if (!EBDic.PROFESSION_VERSION){
			result = -5;
		}else{
		
		int page = -3;
		int offset = -1;
		String keyword = current_word_keyword;
		String dicname = search_word_title;
		String word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "
				+ dicname + " </font> " + current_word_keyword + "<ref " + page + ":" + offset
				+ ":" + -1 + ">";
	
		String extra = "";
		final boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if (note_tag_mode == true )  extra = "check=true";
			
		if (note_tag_mode && EBDic.PROFESSION_VERSION && EBDic.use_level_tag_list){
			String tagLevelstring = getTagLevelString(note_tag_mode);
			if (tagLevelstring.length() > 0 ){
				if ( extra!=null && extra.length() > 0 ) extra += "&"+tagLevelstring;
				else extra = tagLevelstring;
			}
		}
			
		if (db_name == null){
			notebook_row_id = -1;
			if (mDbHelper == null) {
				mDbHelper = new DbAdapter(IWebHttpServer.this);
				mDbHelper.open(current_database_file);
			}
			
			if (custom_highlight == 1){
				EBDic.EB_Position addw = new EBDic.EB_Position();
				addw.page = page;
				addw.offset = offset;
				addw.book_index = -1;
				addw.keyword = keyword;
				addw.dicname = dicname;
				addw.word = word;
				result = EBDic.exportCustomWord(mDbHelper, null, note_tag_mode, getTagLevel(note_tag_mode), 5, note_info, null , null, addw.page, addw);	
			}else{
				result = mDbHelper.createSearchWord(word, page, offset,
					dicname, keyword, extra, force , false);
			}
		}else{
			DbAdapter dbHelper = new DbAdapter(IWebHttpServer.this);
			try{
				dbHelper.open(db_name);
			}catch (SQLiteException e){
				EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : "+e.getMessage());
				dbHelper.close();
				dbHelper = null;
				result = -1;
			}
			if (dbHelper != null){
				if (custom_highlight == 1){
					EBDic.EB_Position addw = new EBDic.EB_Position();
					addw.page = page;
					addw.offset = offset;
					addw.book_index = -1;
					addw.keyword = keyword;
					addw.dicname = dicname;
					addw.word = word;
					result = EBDic.exportCustomWord(dbHelper, null, note_tag_mode, getTagLevel(note_tag_mode), 5, note_info, null , null, addw.page, addw);	
				}else{
					result = dbHelper.createSearchWord(word, page, offset, dicname, keyword, extra, force , false);
				}
				dbHelper.close();
			}
		}
		
		if (db_name != null ){
			if (result >= 0){
				notifyAppWidgetDBOp(this, db_name, 0);
			}
		}else {
			if (mNotesCursor != null) mNotesCursor.close();
			this.mNotesCursor = mDbHelper.getall();
			int count = mNotesCursor.getCount();
			int note_total_page = 0;
			if (count > 0) {
				note_total_page = (count - 1) / note_page_count + 1;
			}else{
				note_total_page = 0;
				note_current_page = -1;
			}
			
			if (result >= 0){
		    	ui_notebook_change = true;
				Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
				refreshNoteIntent.addCategory("ebdic");
				refreshNoteIntent.putExtra("edit", 0);
				this.sendBroadcast(refreshNoteIntent);
								
				notifyAppWidgetDBOp(this, current_database_file, 0);
		    }
			if (result >= 0) result = note_total_page;
		}
		}

		return result;
	}
    
    private int note_current_page = -1;
    
    
    /**
     * Finds a pronunciation for the entry in content and sets play_sound_ret to 0, 1 or 2
     * depending on the source used, or -1 if none. Returns null for empty content, no sound, or a
     * local caller using a file.
     */
    public InputStream getSound(String content , boolean bFromWeb){
		if (content != null && content.length() > 0){
			current_volume_level = -1;
			String words[] = new String[2];
			words[0]="";
			words[1]="";
			String kanjis[] = EBDic.parseHitEntry(content,words,true);
			String cana = AsciiUtils.convertNonAscii(words[0]);
			String kanji = words[1];
			
			mVoiceFileName = cana + " - " + kanji;
			mRealVoicFile = null;
						
			boolean bEng = EBDic.isAllASCII(cana);
			
			int process_count = 0;
			play_sound_ret = -1;
			dbVoice = null;
			EBDic.play_sound_dic_dir = null;
			int i;
			
			do{
			// Each pass tries every enabled dictionary sound list in order; an entry whose first
			// field is "0" is skipped, and the first hit stops the scan.
			for (i = 0 ; i < EBDic.sound_mdd_data_list.size() ; i++){
				String sound_file = EBDic.sound_mdd_data_list.get(i)[1];
				if ( EBDic.sound_mdd_data_list.get(i)[0].equals("0") ) continue;

				if (EBDic.generateMddSound(this,cana, sound_file)){
					play_sound_ret = 1;
					break;
				}
				else if (!bEng && !cana.equals(kanji) && EBDic.generateMddSound(this,kanji, sound_file) ){
					play_sound_ret = 1;
					break;
				}
			}
			
			// Fallback order when no list entry matched: for ASCII words the English dictionary
			// sound, then the English voice database, then the English EPWING source; otherwise
			// the Japanese dictionary sound by kanji, then by kana, then the Japanese EPWING
			// source, then the voice database.
			if (play_sound_ret < 0) {	
				if (bEng && EBDic.generateMddSound(this,cana,EBDic.mdd_eng_sound_file)){	//get eng sound
					play_sound_ret = 1;
					break;
				}
				else if (bEng && (dbVoice = generateDBSound(true, cana, kanji)) != null ){
					play_sound_ret = 2;
					break;
				}
				else if (bEng && EBDic.generateEpwingSound(cana,null,1,EBDic.play_sound_eng_dic_dir,null,null) ){
					play_sound_ret = 0;
					break;
				}
				
				if (!bEng && EBDic.generateMddSound(this,kanji, EBDic.mdd_jp_sound_file)){	//get jp sound
					play_sound_ret = 1;
					break;
				}
				else if (!bEng && !cana.equals(kanji) && EBDic.generateMddSound(this,cana, EBDic.mdd_jp_sound_file) ){
					play_sound_ret = 1;
					break;
				}
				else if (!bEng && EBDic.generateEpwingSound(cana,kanji,1,EBDic.play_sound_jp_dic_dir,kanjis,mAlternateDbHelper) 
						&& EBDicSettings.TTSLanguage == 0 ){ 
					play_sound_ret = 0;
					break;
				}
				else if (!bEng && (dbVoice = generateDBSound(false, cana, kanji)) != null ){
					play_sound_ret = 2;
					break;
				}	
			}
			
			// The loop runs at most twice: a second pass happens only for an ASCII word with no
			// sound found, when WordNet is initialised, and then searches again with the stem word
			// instead of the original.
			process_count++;
			// retry once with the stem word of an English word
			if (bEng && play_sound_ret < 0 
					&& EBDic.tnw_flag == 1 && process_count <= 1 && WordNet.isInit()) cana = WordNet.getStemWord(cana);
			else break;
			}while (true);		
			
			String sound_file;
			if (play_sound_ret == 1) sound_file = EBDic.getMddSoundFileName();
			else if (play_sound_ret == 0 && EBDic.play_sound_dic_dir != null) {
				sound_file = EBDic.getEpwingSoundFileName();
				if ( EBDic.tnw_flag == 1 && EBDic.bAdjustEpwingVolume && !bFromWeb 
						){
					if (sound_file != null && sound_file.length() > 0 ){
						File f = new File (sound_file);
						if (f.exists()){
							//adjust volume
							AudioManager am = (AudioManager)this.getSystemService(AUDIO_SERVICE);
							if (bFromWeb == false){
								current_volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
								//check max volume 
								int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
								// Raises the music stream by 30 percent, capped at the maximum,
								// e.g. level 10 with max 15 gives 13 and level 12 gives 15. The
								// old level is kept in current_volume_level, which is -1 when
								// nothing was changed.
								int volume_level = (int)(current_volume_level*1.3F);
								if (volume_level >= max_volume) volume_level = max_volume;
								am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
							}
						}
					}												
			   }
			}
			else if (play_sound_ret == 2 && dbVoice != null ){ 
				// A database voice is returned as an in-memory stream. For web callers the buffer
				// is dropped here; for local callers it stays in dbVoice.
				InputStream is = new ByteArrayInputStream(dbVoice);
				if (bFromWeb) dbVoice = null;
				return is;
			}
			else {
				dbVoice = null;
				return null;
			}
			
			InputStream is = null;
			if (sound_file != null && sound_file.length() > 0 ){
				File f = new File (sound_file);
				if (f.exists()){
					// Web callers get an open stream that they must close. Local callers get null
					// and the path is kept in mRealVoicFile instead.
					if (bFromWeb){
						try{
							is = new FileInputStream(sound_file);
						}catch (Exception e){
							e.printStackTrace();
						}
					}else if (bFromWeb == false){
						mRealVoicFile = sound_file;
					}
				}else{
					 dbVoice = null;
					 return null;
				}
			   }else{
				   dbVoice = null;
				   return null;
			   }
			
			return is;
		}else{
			return null;
		}
	}
    
    /**
     * Gets a voice blob from column index 2. English words are looked up by file name only.
     * Japanese words are tried by "kana - kanji" name, then kana, then kanji, and only when the
     * TTS language setting is 0. Quotes are doubled because the value is spliced into the SQL
     * selection.
     */
    byte[] generateDBSound(boolean bEng , String cana , String kanji) {
    	byte[] voiceData = null;
    	if (bEng && mEngVoicesDbHelper != null){
    		if (mEngVoicesCursor != null)
    			mEngVoicesCursor.close();
    		mEngVoicesCursor = mEngVoicesDbHelper.getBySelect("file_name" +"='"
    				+ cana.replaceAll("'", "''") + "'");
    		int count = mEngVoicesCursor.getCount();
    		if (count > 0) {			
    			mEngVoicesCursor.moveToFirst();
    			voiceData = mEngVoicesCursor.getBlob(3-1);
    		}
    		
    		if (mEngVoicesCursor != null){
    			mEngVoicesCursor.close();
    			mEngVoicesCursor = null;
    		}
    	}
    		
    		
    	// The Japanese lookup needs mVoicesCursor to be non-null already, so once it has been set
    	// to null after a hit, later Japanese database lookups are skipped.
    	if (!bEng && mVoicesCursor != null && (EBDicSettings.TTSLanguage == 0)){
    		
    		
    		String voiceFileName = cana + " - " + kanji;
    	
    		if (mVoicesCursor != null) mVoicesCursor.close();
			mVoicesCursor = mVoicesDbHelper.getBySelect("file_name" +"='"
					+ voiceFileName.replaceAll("'", "''") + "'");
			int count = mVoicesCursor.getCount();
			if ( count <= 0 ){
				if (mVoicesCursor != null) mVoicesCursor.close();
				mVoicesCursor = mVoicesDbHelper.getBySelect("file_name_kana" +"='"
						+ cana.replaceAll("'", "''") + "'");
	    		count = mVoicesCursor.getCount();
				if ( count <= 0 ){//kanji sound file name
					if (mVoicesCursor != null) mVoicesCursor.close();
					mVoicesCursor = mVoicesDbHelper.getBySelect("file_name_kanji" +"='"
							+ kanji.replaceAll("'", "''") + "'");
		    		count = mVoicesCursor.getCount();
				}
			}
			
			if (count > 0) {
				mVoicesCursor.moveToFirst();
				voiceData = mVoicesCursor.getBlob(3-1);
				mVoicesCursor.close();
				mVoicesCursor = null;
			}
    	}
			
		return voiceData;
	}
	
}
