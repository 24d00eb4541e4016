/*
 * Content provider that answers search-suggestion queries from Android's SearchManager by running
 * a dictionary word search and returning the matches as suggestion rows. query takes the text from
 * the URI's last segment, starts the IWebHttpServer service and runs EBDic.SearchWord while
 * holding IWebHttpServer.lock. It then reads EBDic's page, offset, index and title lists, which
 * share one index. Titles are shortened and stripped of markup by adjustDictionaryTitle. The
 * provider is read-only: insert, update and delete throw.
 */
package com.drareza.ebdic;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.drareza.webserver.IWebHttpServer;

public class EBDicSearchProvider extends ContentProvider
{

	private static final String TAG = "EBDicSearchProvider";
	
	public static final String AUTHORITY = "com.drareza.ebdic.search";
	
	private static final int SEARCH_SUGGEST = 0;
	/**
	 * Suggestion columns; each row puts the "page:offset:index" reference in the intent extra data
	 * column.
	 */
	private static final String[] COLUMN_NAMES = {	"_id",
													SearchManager.SUGGEST_COLUMN_TEXT_1, 
													SearchManager.SUGGEST_COLUMN_QUERY,
													SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
													SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
	};
	
	/**
	 * Consulted only by getType; query does not check the URI against it.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static
	{
		uriMatcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
		uriMatcher.addURI(AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);
	}
	
	/* Turn on or off the dictionary lookup for suggestions */
	boolean use_ebdic_search = true;
	
	@Override
	public boolean onCreate() 
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selection_args, String sort_order) 
	{
		String search_string = uri.getLastPathSegment();
		// The last segment equals the bare suggest path when the user has typed nothing, so an
		// empty cursor is returned without searching.
		if(SearchManager.SUGGEST_URI_PATH_QUERY.equals(search_string))
			return new MatrixCursor(COLUMN_NAMES);
				
		MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES);
		
		if(use_ebdic_search == true)
		{
			Intent intent = new Intent(getContext(), IWebHttpServer.class);
			getContext().startService(intent);
			
			// The search and the reads of EBDic's result lists happen under the same lock, so the
			// lists are not replaced halfway through building the rows.
			synchronized(IWebHttpServer.lock)
			{
				String search_result = EBDic.SearchWord(search_string.trim(), search_string.trim(), null, 0, 1, 0, -1, -1, 1, -1, null, 0);
				
				// Null, empty or "<stop>" results add no rows, and an empty cursor is returned.
				if(search_result != null && search_result.length()>0 && search_result.equals("<stop>") == false)
				{
					for(int i=0; i<EBDic.getSearchListPage().length; i++)
					{
						int [] value = new int[3];
						value[0] =  EBDic.getSearchListPage()[i];
						value[1] =  EBDic.getSearchListOffset()[i];
						value[2] =  EBDic.getSearchListIndex()[i];
						
						String word = adjustDictionaryTitle(EBDic.m_search_list[i], 3);
						// Packs the three list values into one string, e.g. page 12, offset 340,
						// index 5 gives "12:340:5".
						String ref = value[0] + ":" + value[1] + ":" + value[2];
						
						cursor.addRow(new Object[] {i, word, search_string, ref, i});
					}
				}
					
			}			
		}
		else
		{
			// With dictionary lookup off, one row echoes the query text with an empty reference.
			cursor.addRow(new Object[] {0, search_string, search_string, "", 1});
		}
		
		return cursor;
	}

	/**
	 * Replaces the first ">"..."</" span with its trimmed text cut to listDictionaryTitleSize
	 * characters and put in square brackets, dropping everything up to that ">", then strips
	 * several inline tags. For example "<b>Oxford</b> word" with size 3 gives fi=2, ei=9, title
	 * "Oxford", and the result "[Oxf]</b> word". A size outside 0..29 skips the title step and
	 * only strips tags.
	 */
	String adjustDictionaryTitle(String l, int listDictionaryTitleSize)
	{
		String new_content = l;
		int fi=0;
		int ei=0;
		
		if(listDictionaryTitleSize>=0 && listDictionaryTitleSize<30)
		{
			fi = l.indexOf(">");
			// Without a ">" or a "</", the input is returned unchanged, tag stripping included.
			if(fi < 0)
				return l;
			
			ei = l.indexOf("</");
			if(ei < 0)
				return l;			
			
			String header = l.substring(0, fi+1);
			String title = l.substring(fi+1, ei);
			String rest = l.substring(ei, l.length()); 
						
			int len = title.trim().length();
			if(listDictionaryTitleSize<title.trim().length())
				len = listDictionaryTitleSize;
			
			String new_title = title.trim().substring(0, len);				
			new_content = "[" + new_title + "]" + rest;
		}
		
		new_content = new_content.replaceAll("<!--[^>]*-->", ""); // remove comments
		new_content = new_content.replaceAll("<ref [^>]*>", ""); // remove <ref>
		// ".*?" is reluctant, so with several SUP pairs each pair is removed on its own and the
		// text between them is kept.
		new_content = new_content.replaceAll("<SUP>.*?</SUP>", ""); // remove SUP
		new_content = new_content.replaceAll("<sub>.*?</sub>", ""); // remove sub
		new_content = new_content.replaceAll("<sup>.*?</sup>", ""); // remove sup
		new_content = new_content.replaceAll("<a href[^>]*>", ""); // remove <a href>
		new_content = new_content.replaceAll("</a>", ""); // remove </a>
		new_content = new_content.replaceAll("<img [^>]*>", ""); // remove <img >
		new_content = new_content.replaceAll("</img>", ""); // remove </img>
		new_content = new_content.replaceAll("<font [^>]*>", ""); // remove <font >
		new_content = new_content.replaceAll("</font>", ""); // remove </font>
		
		l = new_content;
		return l;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selection_args) 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		
		switch(uriMatcher.match(uri))
		{
		case SEARCH_SUGGEST:
			// Standard MIME type for a SearchManager suggestion list.
			return "vnd.android.cursor.dir/vnd.android.search.suggest";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selection_args) 
	{
		throw new UnsupportedOperationException();
	}	
	
}
