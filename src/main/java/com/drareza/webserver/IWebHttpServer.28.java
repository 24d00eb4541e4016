package com.drareza.webserver;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DicOrder;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.MultiSearchEntry;
import com.drareza.ebdic.R;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Android service that answers the embedded web server's calls against the dictionary engine in
 * EBDic and the notebook database, and reports UI-visible changes both by broadcast and by static
 * flags.
 */
public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
TextToSpeech.OnInitListener , MyViewGroup.ScrollToScreenCallback  ,AudioManager.OnAudioFocusChangeListener {
	SharedPreferences pre;
	private Cursor mNotesCursor = null;
	private DbAdapter mDbHelper = null;
	private int note_current_page = -1;
	public String current_database_file = "word.db";
	String web_search_title;
	int dictionary_count;
	int g_end_page;
	int g_end_offset;
	int g_end_book_index;
	String go_position_label;

	public static Object lock = new Object();
	public static int KEYWORD_COLOR = 16217088;
	static int scroll_to_bottom;
	static int notebook_db_pos;
	static int go_page;
	static int go_offset;
	static int go_book_index;
	static int go_history;
	static String data_hightlight_extra;
    
	public static int status = 1;
	
	/**
	 * Maps the default locale to 0 for Japanese, 1 for traditional Chinese, 2 for simplified
	 * Chinese and 3 for anything else. Only exact locale matches count.
	 */
	public  int getLocale()
	{
		Locale locale = Locale.getDefault();
		if ( locale.equals(Locale.JAPAN))
			return 0;
		else if ( locale.equals(Locale.TRADITIONAL_CHINESE))
        	return 1;
    	else if ( locale.equals(Locale.SIMPLIFIED_CHINESE))
    		return 2;
    	else
    		return 3;
	}
	
	/**
	 * Returns {index, background, font colour, highlight, font type}. Index 0 gives 1 for every
	 * other field.
	 */
	public int[] getThemeType()
	{
		int THEME_BACKGROUND_COLOR_INDEX = pre.getInt(EBDic.THEME_BACKGROUND_COLOR_INDEX_KEY , 0);
		int THEME_BACKGROUND_COLOR = 1;
    	int THEME_BACKGROUND_FONT_COLOR = 1;
    	int THEME_BACKGROUND_HIGHLIGHT_COLOR = 1;
    	int THEME_BACKGROUND_FONT_TYPE = 1;
		if ( THEME_BACKGROUND_COLOR_INDEX == 0 )
    	{
			THEME_BACKGROUND_COLOR = 1;
    		THEME_BACKGROUND_FONT_COLOR = 1;
    		THEME_BACKGROUND_HIGHLIGHT_COLOR = 1;
    		THEME_BACKGROUND_FONT_TYPE = 1;
    	}
    	else
    	{
			THEME_BACKGROUND_COLOR = EBDic.getBackgroundColorChoice(this,THEME_BACKGROUND_COLOR_INDEX);
    		THEME_BACKGROUND_FONT_COLOR = EBDic.getBackgroundFontColorChoice(this,THEME_BACKGROUND_COLOR_INDEX);
    		THEME_BACKGROUND_HIGHLIGHT_COLOR = EBDic.getBackGroundFocusColor(THEME_BACKGROUND_COLOR);
    		THEME_BACKGROUND_FONT_TYPE = EBDic.getBackgroundFontTypeChoice(this,THEME_BACKGROUND_COLOR_INDEX);
    	}

    	
		return new int[] {THEME_BACKGROUND_COLOR_INDEX , THEME_BACKGROUND_COLOR,THEME_BACKGROUND_FONT_COLOR,THEME_BACKGROUND_HIGHLIGHT_COLOR,THEME_BACKGROUND_FONT_TYPE};
	}
	
	/**
	 * Throws NumberFormatException if the stored preference is not an integer.
	 */
	public int getListDictionaryTitleSize()
	{
		String list_dictionary_title_size = pre.getString("list_dictionary_title_size","3");
    	int listDictionaryTitleSize = Integer.parseInt(list_dictionary_title_size);
    	return listDictionaryTitleSize;
	}
	
	public int havePlaySoundDic()
	{
		if ( EBDic.havePlaySoundDic(this) )
			return 1;
		else
			return -1;
	}
	
	String[] m_wordlist;
	/**
	 * Returns the pending result list from the last engine call, with one link line per configured
	 * web search site appended, and clears it so a second call returns only the web lines or an
	 * empty array.
	 */
	public String[] getWordList(int search,int increment,int from_increment,int multi_id,int multi_book_index,String keyword)
	{
		String[] wordlist = null;
		if ( m_wordlist == null )
		{
			wordlist = new String[0];
		}
		else
			wordlist = m_wordlist;
		
		if ( web_search_data_list.size() > 0 && search == 1 )
		{
			if ( search == 1 )
			{
					// Web site lines are added only for a fresh plain search (no increment, no
					// multi search) with a non-blank keyword; keyword must not be null when search
					// is 1 and sites exist.
					if ( search == 1 && increment == 0 && from_increment == 0 && multi_id == -1 && multi_book_index == -1 && keyword.trim().length() > 0)
					{	
						// append one entry per configured web search site
						String[] new_wordlist = new String[wordlist.length + web_search_data_list.size()];
						for(int i=0;i<wordlist.length;i++)
							new_wordlist[i] = wordlist[i];
						
						for(int i=0;i<web_search_data_list.size();i++)
						{
							String[] site = web_search_data_list.get(i);
							
							// The ref tag plus the preceding comment carries the site URL, name
							// and keyword in encoded form so a click can be routed to the web
							// search instead of a dictionary entry.
							String web_ref = "<ref -4:-1:-1>";
							String site_info = "<!--website " + EBDic.encodeWebSite(site[1]) + ":" + EBDic.encodeWebSite(site[0])+":"+EBDic.encodeWebSite(keyword)+"-->";
							web_ref = site_info + web_ref;
							String title = web_search_title;
							// The colour is written as lowercase hex without zero padding, so it
							// relies on KEYWORD_COLOR having six hex digits.
							String lwd_item = "<font color=#"+ Integer.toHexString(KEYWORD_COLOR) + "> " + title + " </font> " + site[0] + web_ref;
							
							
							new_wordlist[wordlist.length+ i] = lwd_item;
						}
						wordlist = new_wordlist;
					}

			}
		}
		m_wordlist = null;
		return wordlist;
	}
	
	public String getImageStorage()
	{
		return img_storage;
	}
	
	public boolean haveMultiSearch()
	{
		if ( EBDic.current_use_dics_index >= 0 )
			return EBDic.haveMultiSearch(EBDic.current_use_dics_index);
		else
			return false;	
	}
	
	public static int current_dics_start_index;
	public static int current_dialog_dics_index;
	/**
	 * The index is a position in the list last returned by getDics. With no order entries shown,
	 * position 0 is the settings entry and position n is dictionary n-1. Otherwise positions below
	 * current_dics_start_index select an order and later positions select a dictionary.
	 */
	public void setDics(int index)
	{
		if ( EBDic.PROFESSION_VERSION || EBDic.use_full_search )
		{
			EBDic.StopSearchWord(1);
			int current_use_dics_index = EBDic.current_use_dics_index;
			int book_index;
			if ( current_dics_start_index == -1)
			{
				book_index = index - 1;
				pre.edit().putInt("search_dics_index", book_index).commit();
				EBDic.current_use_dics_index = book_index;
			}
			else
			{
				if ( index >= current_dics_start_index  )
				{
					book_index = index - current_dics_start_index;
					pre.edit().putInt("search_dics_index", book_index).commit();
					EBDic.current_use_dics_index = book_index;
				}
				else
				{
					book_index = -1;
					
					// An order is reapplied only if a single dictionary is active or a different
					// order is picked; re-picking the current order changes nothing but still
					// sends the broadcast.
					if ( EBDic.current_use_dics_index >= 0 || !search_dicNames[index].equals(EBDic.dic_order_name))
					{
						DicOrder order = EBDic.dicOrder_getOrder(search_dicNames[index]);
					
						if ( order != null )
						{
							EBDic.dicOrder_setOrder(this, order , true);
							updateSearchMehods(null , false);
							pre.edit().putInt("search_dics_index", -1).commit();
							EBDic.current_use_dics_index = -1;
						}
						else
							return;
					}
				}
			}
			EBDic.setSearchDics(book_index, 0);
		
			Intent intent = new Intent("com.drareza.ebdic.setDics");
			intent.addCategory("ebdic");
			intent.putExtra("value", EBDic.current_use_dics_index);
			sendBroadcast(intent);
			ui_search_dics_change = true;
		
			
		}
	}
	
	String[] search_dicNames;
	/**
	 * Builds the list that setDics indexes into and records in current_dialog_dics_index which
	 * entry is selected. Returns null when neither PROFESSION_VERSION nor full search is enabled.
	 */
	public String[] getDics()
	{
		if ( EBDic.PROFESSION_VERSION || EBDic.use_full_search )
		{
			search_dicNames = null;
			EBDic.StopSearchWord(1);
			current_dics_start_index = -1;
			EBDic.current_use_dics_index = pre.getInt("search_dics_index" , -1);
			
			int current_index = 0;
			
			if ( EBDic.mDicOrderList != null && EBDic.dic_order_name != null )
			{
				int current_order = 0;
				// Order names come first, then one entry per dictionary; current_dics_start_index
				// marks the first dictionary entry. -1 means the settings-entry layout is used.
				search_dicNames = new String[EBDic.mDicOrderList.size()+ dictionary_count];
				for(int i=0;i<EBDic.mDicOrderList.size();i++)
				{
					search_dicNames[i] = EBDic.mDicOrderList.get(i).getName();
					if ( search_dicNames[i].equals(EBDic.dic_order_name))
						current_order = i;
				}
				current_dics_start_index = EBDic.mDicOrderList.size();
				for(int i=0;i<dictionary_count;i++)
				{
					search_dicNames[current_dics_start_index + i] = EBDic.getDicName(i);
				}
				if ( EBDic.current_use_dics_index >= 0 )
					current_index = current_dics_start_index + EBDic.current_use_dics_index;
				else
					current_index = current_order;
			}
			else
			{
				search_dicNames = new String[dictionary_count+1];
				search_dicNames[0] = getString(R.string.search_dics_setting);
				for(int i=1;i<dictionary_count+1;i++)
				{
					search_dicNames[i] = EBDic.getDicName(i-1);
				}
				if ( EBDic.current_use_dics_index < 0 )
					current_index = 0;
				else
					current_index = EBDic.current_use_dics_index + 1;
			}
			
			current_dialog_dics_index = current_index;
			
			Intent intent = new Intent("com.drareza.ebdic.webserverGetDics");
			intent.addCategory("ebdic");
			intent.putExtra("value", EBDic.current_use_dics_index);
			sendBroadcast(intent);
			ui_search_dics_change = true;
			return search_dicNames;
		}
		return null;
	}
	
	public String[] getNotebookDbFileList()
	{
		File[] flist = EBDic.getDbFileList(this);
		
		if (flist == null)
			return null;
		
		String[] items = new String[flist.length];
		for(int i=0;i<flist.length;i++)
			items[i] = flist[i].getName();
		
		return items;
	}
	
	
	public static String img_storage = null ;
	/**
	 * Loads a dictionary menu (type 1 is the image menu) and returns its text; the entry list is
	 * kept in m_wordlist for the next getWordList call.
	 */
	public String getMenu(int book_index,int type)
	{
		status = 3;
		notebook_row_id = -1;
		go_history = 0;
		
		EBDic.mm_search_list = null;
		EBDic.StopSearchWord(1);
		
		String m_matchtext;
		String extras = null;
		// Engine calls and reads of its result state are serialized on lock so concurrent web
		// requests do not interleave.
		synchronized (lock)
		{
		
		if ( type == 1 )
		{
			m_matchtext = EBDic.goToImageMenu(book_index, 1);
			extras = EBDic.getImageMenuLocation(book_index);
		}
		else
		{
			m_matchtext = EBDic.goToMenu(book_index, 1);
			extras = EBDic.getMenuLocation(book_index);
		}
		
		
		m_wordlist = EBDic.getSearchList();
		
		// "<stop>" means the menu lookup was cancelled; the previous go and end positions are then
		// left unchanged.
		if ( !extras.equals("<stop>") )
		{
			if (extras.length() > 0 )
			{
				// The location has the form "page:offset:book_index", e.g. "12:340:0" gives page
				// 12, offset 340 and book 0.
				String[] k = extras.split(":");
				go_page =Integer.parseInt(k[0]);
				go_offset =Integer.parseInt(k[1]);
				go_book_index =Integer.parseInt(k[2]);
				go_position_label = EBDic.m_gotoPosition_title ;
			}
			else
			{
				go_page = -1;
				go_offset = -1;
				go_book_index = -1;
			}
			
			if (m_matchtext.length() > 0)
			{
				int[] value = EBDic.getEndPosition();
				g_end_page = value[0];
				g_end_offset = value[1];
				g_end_book_index = book_index;
			}
		}
		
		}
		// status is set to 3 above and can only differ if another thread changed it; 2 skips the
		// notebook lookup.
		if ( status != 2 && m_matchtext != null && m_matchtext.length() > 0)
		{
			
			notebook_row_id = checkInNotebook(go_page,go_offset,go_book_index,EBDic.use_search_mode_hightlight);
			
		}
			
		
		scroll_to_bottom = 0;    		
		return m_matchtext;
	}
	
	public void getMenuList(List<String> menu_list,List<Integer> menu_list_index,List<String> image_menu_list,List<Integer> image_menu_list_index)
	{
		for(int i=0;i<dictionary_count;i++)
		{
			if ( EBDic.haveMenu(i))
			{
				String name = EBDic.getDicName(i);
				menu_list.add(name);
			
				menu_list_index.add(i);
			}
		}
		for(int i=0;i<dictionary_count;i++)
		{
			if ( EBDic.haveImageMenu(i))
			{
				String name = EBDic.getDicName(i);
				image_menu_list.add(name);
				image_menu_list_index.add(i);
			}
		}
	}
	
	

	/**
	 * Fills the lists from websites.dat and returns false without touching them if the file is
	 * absent; each URL carries a tab and the font size when font sizes are used.
	 */
	public boolean getWebSearchSiteList(List<String> websites_name_list,List<String> websites_url_list)
	{
		File file_website = new File(EBDic.getDataEBDicDir(this) + "/data", "websites.dat");
		if ( file_website.exists() )
		{
			EBDic.readWebSearchData(this, web_search_data_list);
		
			for(int i=0;i<web_search_data_list.size();i++)
			{
				String[] site = web_search_data_list.get(i);
			
				websites_name_list.add(site[0]);
			
				if ( EBDic.use_website_font_size)
				{
					String site_info = site[1] + "\t" + site[2];
					websites_url_list.add(site_info);
				}
				else
					websites_url_list.add(site[1]);
			}

			return true;
		}
		return false;
	}
	
	public static List<String[]> web_search_data_list = new ArrayList<String[]>();
	
	public static boolean ui_search_dics_change;
	public static boolean ui_search_notebook_db_op;
	public static boolean ui_search_notebook_db_change;
	public static boolean ui_web_search_update;
	
	public static long notebook_row_id;
	
	/**
	 * Replaces the site list, persists it, and shares the same list object with EBDic, so later
	 * edits here are seen there. A third field holds the font size only when use_website_font_size
	 * is set, and the three arrays must be at least as long as the name array.
	 */
	public void setWebSearchSiteList(String[] websites_name_list,String[] websites_url_list,String[] websites_font_size_list)
	{
		web_search_data_list.clear();
		
		for(int i=0;i<websites_name_list.length;i++)
		{
			String[] site = new String[2];
			if ( EBDic.use_website_font_size)
				site = new String[3];
			site[0] = websites_name_list[i];
			site[1] = websites_url_list[i];
			if ( EBDic.use_website_font_size)
				site[2] = websites_font_size_list[i];
			web_search_data_list.add(site);
		}
		
		EBDic.writeWebSearchData(this);
		
		EBDic.web_search_data_list = web_search_data_list;
		
		Intent intent = new Intent("com.drareza.ebdic.webSearchUpdate");
    	intent.addCategory("ebdic");
    	sendBroadcast(intent);
    	ui_web_search_update = true;
		
        
	}
	
	public void getMultiSearchDics(List<String> multi_search_list,List<Integer> multi_search_list_index)
	{
		for(int i=0;i<dictionary_count;i++)
		{
			if ( EBDic.haveMultiSearch(i))
			{
				String name = EBDic.getDicName(i);
				multi_search_list.add(name);
			
				multi_search_list_index.add(i);
			}
		}
	}
	
	/**
	 * The candidates are copied so that callers keep a stable list after the engine's shared list
	 * is reused by the next search.
	 */
	public void getMultiSearchCandidates(int page,int offset,int book_index,List<MultiSearchEntry> multi_search_entry_candidates)
	{
		EBDic.StopSearchWord(1);
		synchronized (lock)
		{
		EBDic.getAndParseMultiSearchCandidates(page,offset,book_index,1);

		for(int j =0;j<EBDic.multi_search_entry_candidates.size();j++)
		{
			MultiSearchEntry entry = EBDic.multi_search_entry_candidates.get(j);
			MultiSearchEntry entry_copy = new MultiSearchEntry(entry);
			multi_search_entry_candidates.add(entry_copy);
		}
		}
	}
	
	public void GetMultiSearchInfo(int book_index,List<String> multi_search_list,List<List<MultiSearchEntry>> multi_search_entry_lists)
	{
		// The shared lists are cleared before the lock is taken and before the engine refills
		// them, so each call starts from empty.
		EBDic.multi_search_list.clear();
		EBDic.multi_search_entry_lists.clear();
		EBDic.StopSearchWord(1);
		synchronized (lock)
		{
		EBDic.getMultiSearchInfo(book_index);

		for(int i=0;i<EBDic.multi_search_list.size();i++)
		{
			multi_search_list.add(EBDic.multi_search_list.get(i));
		}
		for(int i=0;i<EBDic.multi_search_entry_lists.size();i++)
		{
			List<MultiSearchEntry> entrylist = EBDic.multi_search_entry_lists.get(i);
			List<MultiSearchEntry> entrylist_copy = new ArrayList<MultiSearchEntry>();
			for(int j =0;j<entrylist.size();j++)
			{
				MultiSearchEntry entry = entrylist.get(j);
				MultiSearchEntry entry_copy = new MultiSearchEntry(entry);
				entrylist_copy.add(entry_copy);
			}
			multi_search_entry_lists.add(entrylist_copy);
		}
		}
	}
	
	/**
	 * Deletes the notebook rows at the given cursor positions. Positions that do not exist are
	 * reported as -1 in the broadcast so listeners can match each requested index. The cursor is
	 * reopened afterwards because deleted rows stay in the old result set.
	 */
	void executeDeleteWord(List<Integer> indexes)
	{
		boolean bDelete = false;
		long[] delete_indexes = new long[indexes.size()];
		
		int old_pos = mNotesCursor.getPosition();
		for(int i =0;i<indexes.size();i++)
		{
			if(mNotesCursor.moveToPosition(indexes.get(i)))
			{
				if (mDbHelper == null) {
			    	mDbHelper = new DbAdapter(this);
			        mDbHelper.open(current_database_file);
			    }
				
				delete_indexes[i] = mNotesCursor.getLong(0);
				if ( mNotesCursor.getInt(3) == -2 )
				{
					
				}

				mDbHelper.delete(mNotesCursor.getLong(0));
				bDelete = true;
			}
			else
				delete_indexes[i] = -1;
		}
		// The old position is restored on the cursor that is about to be replaced, so it does not
		// carry over to the new cursor.
		mNotesCursor.moveToPosition(old_pos);
		if ( bDelete )
		{
			if ( mNotesCursor != null )
				mNotesCursor.close();
			mNotesCursor = mDbHelper.getall();
			
			Intent intent = new Intent("com.drareza.ebdic.notebookdbOpChange");
        	intent.addCategory("ebdic");
        	intent.putExtra("type", 0);
        	intent.putExtra("indexes", delete_indexes);
        	sendBroadcast(intent);
        	ui_search_notebook_db_op = true;
        	notifyAppWidgetDBOp(this, current_database_file,1);
		}
		 
	}
	
	/**
	 * Cycles the tag level of a checked row through 1, 2, 3 and back to 1, with a missing level
	 * taken as 1 and stepping to 2. Returns the new level, or -1 if the row is absent or not
	 * checked.
	 */
	public int ChangeTag(long rowId)
	{
		int TagIdValue = -1;
		
		Cursor cursor = mDbHelper.get(rowId);
        
        // A null cursor falls through to the else branch.
        if ( cursor != null && cursor.getCount() <= 0 )
        {
        	cursor.close();
        }
        else
        {
        	String value = EBDic.getExtra("check", cursor);
        	boolean bCheck = false;
			if ( value != null)
				bCheck = Boolean.parseBoolean(value);
			if ( bCheck )
			{
				int tIdValue = 1;
				String cValue = EBDic.getExtra("tagLevel", cursor);
				if ( cValue != null && cValue.length() > 0 )
					tIdValue = Integer.parseInt(cValue);
			
				if ( tIdValue <= 2 )
				{
					tIdValue = tIdValue + 1;
					TagIdValue = tIdValue;
					updateNoteListCheckboxTagLevelStatus(0,true,Integer.toString(tIdValue),mDbHelper,cursor);
				}
				else
				{
					TagIdValue = 1;
					updateNoteListCheckboxTagLevelStatus(0,true,"1",mDbHelper,cursor);
				}
				if ( cursor != null )
					cursor.close();
				// The position is read before the cursor is replaced so the list keeps its place
				// after the reload.
				int old_pos = mNotesCursor.getPosition();
				if ( mNotesCursor != null )
					mNotesCursor.close();
				mNotesCursor = mDbHelper.getall();
				mNotesCursor.moveToPosition(old_pos);

				Intent intent = new Intent("com.drareza.ebdic.notebookdbOpChange");
				intent.addCategory("ebdic");
				intent.putExtra("type", 1);
				sendBroadcast(intent);
				ui_search_notebook_db_op = true;
				notifyAppWidgetDBOp(this, current_database_file,2);
			}
			else
			{
				if ( cursor != null )
					cursor.close();
			}
        }
        return TagIdValue;
	}
	
	public static int web_settings_romaji_to_hiragana;
	public void setRomajiToHiragana(int value)
	{
		 pre.edit().putInt("web_settings_romaji_to_hiragana", value ).commit();
		 web_settings_romaji_to_hiragana = value;
	}
	

	    
	/**
	 * Toggles the check flag on each listed row and then reloads the cursor so the new values
	 * become visible.
	 */
	void tagWord(List<Integer> indexes)
	{
		boolean bTag = false;
		int old_pos = mNotesCursor.getPosition();
		for(int i =0;i<indexes.size();i++)
		{
			if(mNotesCursor.moveToPosition(indexes.get(i)))
			{
				if (mDbHelper == null) {
			    	mDbHelper = new DbAdapter(this);
			        mDbHelper.open(current_database_file);
			    }
				String value = EBDic.getExtra("check", mNotesCursor);
				boolean bCheck = false;
				if ( value != null)
					bCheck = Boolean.parseBoolean(value);
				
				updateNoteListCheckboxStatus(i,!bCheck,mDbHelper,mNotesCursor);
				bTag = true;
			}
		}
		if ( bTag )
		{
			if ( mNotesCursor != null )
				mNotesCursor.close();
			mNotesCursor = mDbHelper.getall();
			
			Intent intent = new Intent("com.drareza.ebdic.notebookdbOpChange");
        	intent.addCategory("ebdic");
        	intent.putExtra("type", 1);
        	sendBroadcast(intent);
        	ui_search_notebook_db_op = true;
        	notifyAppWidgetDBOp(this, current_database_file,2);
		}
		
        // Restores the position on the reloaded cursor; the reload has already happened when any
        // row changed.
        mNotesCursor.moveToPosition(old_pos);
	}
	
	/**
	 * Negative values are ignored; otherwise the cursor is reopened and moved to the given row.
	 */
	public void setDBPos(int value)
	{
		if ( value >= 0 )
		{
			if ( mNotesCursor != null )
				mNotesCursor.close();
			mNotesCursor = mDbHelper.getall();
			mNotesCursor.moveToPosition(value);
		}
	}
	
	/**
	 * Creates a new notebook database under the data directory and switches to it. Returns -1 for
	 * a null, empty or bare ".db" name, or one that resolves outside the data directory, -2 if the
	 * file already exists, and 0 on success.
	 */
	public int createDB(String value)
	{
		
		if ( value == null || value.length() <= 0 || value.equals(".db"))
			return -1;
		
		// The suffix is added before the existence and containment checks, so "notes" and
		// "notes.db" name the same file.
		if ( !value.endsWith(".db"))
			value = value + ".db";
		
		File data_dir = new File(EBDic.getDataEBDicDir(this) + "/data");
		File f = new File(data_dir, value);
		if ( !isInsideFolder(data_dir, f) )
			return -1;
		if ( f.exists() )
			return -2;
		
		current_database_file = value;
		
	    pre.edit().putString("database_file", current_database_file).commit();
	    
	    // The old helper is closed before the new one opens, so only one database stays open at a
	    // time.
	    if ( mDbHelper != null )
	    	mDbHelper.close();
	    		
		if ( mNotesCursor != null )
		{
			mNotesCursor.close();
        	mNotesCursor = null;
        	note_current_page = -1;
		}
		mDbHelper = new DbAdapter(this);
        mDbHelper.open(current_database_file);
        mNotesCursor = mDbHelper.getall();
        
        Intent intent = new Intent("com.drareza.ebdic.setNotebookDb");
    	intent.addCategory("ebdic");
    	sendBroadcast(intent);
    	ui_search_notebook_db_change = true;
        
        return 0;
	  
	}
	
	
	/**
	 * Compares canonical paths so that names containing ".." or symbolic links cannot resolve
	 * outside base; the added separator keeps a sibling such as "data2" from matching "data". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File f)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Reopens the notebook database named in preferences. Both branches reopen the helper and
	 * cursor; the first also clears the cursor reference and resets the page.
	 */
	public void changeDbFile()
	{
			  
			current_database_file = pre.getString("database_file", "word.db");
				
			note_current_page = pre.getInt(current_database_file + "_" + "note_current_page", -1);
			if ( note_current_page == -1)
			{
					note_current_page = -1;
					if ( mNotesCursor != null )
					{	
						mNotesCursor.close();
		 				mNotesCursor = null;
					}
					if ( mDbHelper != null )
						mDbHelper.close();
					mDbHelper = new DbAdapter(this);
			 	 	mDbHelper.open(current_database_file);
					
					mNotesCursor = mDbHelper.getall();
					mNotesCursor.getCount();
						
			}
			else
			{
				if ( mNotesCursor != null )
		    	{	
		    		mNotesCursor.close();
		    	}
				if ( mDbHelper != null )
		 			mDbHelper.close();
				mDbHelper = new DbAdapter(this);
	       	 	mDbHelper.open(current_database_file);
		    	mNotesCursor = mDbHelper.getall();
	    	
			}
			data_hightlight_extra = "";
			notebook_row_id = -1;
			notebook_db_pos = -1;
	}
	
}
