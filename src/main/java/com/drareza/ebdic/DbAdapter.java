/*
 * Stores and queries saved dictionary entries in a SQLite table named words, each with display
 * markup, creation time, page, offset, dictionary name, matched keyword and a free-form extra
 * text. One of the open methods must run first: it builds a DatabaseHelper, which creates the
 * table and index on first use, and keeps the writable handle that every query, insert, update and
 * delete uses. The query methods return cursors over the full column set, filtered by raw WHERE
 * text and ordered by row id or word. The checked state and tag level live only as substrings of
 * extra, so filtering on them is done with LIKE patterns. The insert methods can first look for an
 * existing row and then return -2 instead of inserting.
 */
package com.drareza.ebdic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.util.Date;
import java.util.List;

public class DbAdapter {
	/**
	 * Column names shared by the table schema, the projections and ContentValues; extra holds
	 * key=value text, from which this class matches check=true and tagLevel=N and into which it
	 * writes kanji=....
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_WORD= "word";
	public static final String KEY_DICNAME= "dicname";
	public static final String KEY_KEYWORD= "keyword"; // matched search keyword
	public static final String KEY_CREATED = "created";
	public static final String KEY_PAGE = "page";
	public static final String KEY_OFFSET= "offset";
	public static final String KEY_EXTRA ="extra";
	private static final String TAG = "DbAdapter";
	

	/**
	 * Both are set by open, open(String) or openfullPathDB; every other method uses db, so calling
	 * one of them before an open throws a NullPointerException.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	private static final String DATABASE_EXTRA_TABLE = "extra_data";
	/**
	 * Column order here matches the FIELD_ indexes below and the projection arrays used by the
	 * query methods.
	 */
	private static final String DATABASE_CREATE =
	"create table words(_id INTEGER PRIMARY KEY,"
	+ "word TEXT,"	
	+ "created INTEGER,"
	+ "page INTEGER,"
	+ "offset INTEGER,"
	+ "dicname TEXT,"
	+ "keyword TEXT,"
	+ "extra TEXT"
	+");";
	
	private static final String DATABASE_CREATE_REL =
			"create table " + DATABASE_EXTRA_TABLE +"(_id INTEGER PRIMARY KEY," + "word_id INTEGER," + "text TEXT" +");";
	
	private static final String DATABASE_NAME = "word.db";
	private static final String DATABASE_TABLE = "words";
	private Context mCtx = null;
	private static final int DATABASE_VERSION = 1;

	/**
	 * Run in onCreate right after the words table is created, so it exists only in databases this
	 * helper created.
	 */
	private static final String DATABASE_INDEX = "Create Index extra_index ON words(extra);";
	private static final String DATABASE_INDEX_TAG = "Create Index extra_index ON words_tag(extra);";
		
	/**
	 * Cursor column positions, valid for cursors from this class's query methods because each
	 * lists the eight columns in this same order; getRawQuery cursors follow whatever the query
	 * selects.
	 */
	public static final int FIELD_ROWID = 0;
	public static final int FIELD_WORD = 1;
	public static final int FIELD_CREATED = 2;
	public static final int FIELD_PAGE = 3;
	public static final int FIELD_OFFSET= 4;
	public static final int FIELD_DICNAME = 5;
	public static final int FIELD_KEYWORD = 6;
	public static final int FIELD_EXTRA = 7;
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DbAdapter(Context ctx) {		
		// Only the Context is kept here; no database is touched until an open method runs.
		mCtx = ctx;
	}
	/**
	 * Open the notes database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	
	public DbAdapter open() throws SQLException {
		
		// getWritableDatabase creates the file and calls onCreate if it is absent, and throws if
		// it can be neither opened nor created.
		dbHelper = new DatabaseHelper(mCtx);
		db = dbHelper.getWritableDatabase();
		
		return this;
	}
	
	public DbAdapter open(String dbfile) throws SQLException {
						
		String filepath =  dbfile;
		// On SDK versions above 7 the name is resolved under EBDic.getDataEBDicDir(mCtx) plus
		// "/data/", so "word.db" becomes "<dir>/data/word.db"; on older versions the bare name is
		// passed to the helper, which places it in the app's default database location.
		if( Build.VERSION.SDK_INT > 7 )	{
			File dbFile = new File( EBDic.getDataEBDicDir(mCtx) + "/data/" + dbfile );  
			EBLog.v(TAG, "[DbAdapter.open] dbFile =" + dbFile.toString());
			filepath = dbFile.getAbsolutePath();
		}
		dbHelper = new DatabaseHelper(mCtx, filepath);
		db = dbHelper.getWritableDatabase();
		
		return this;
	}
	public DbAdapter openfullPathDB(String dbfilePath) throws SQLException {
		String filepath =  dbfilePath;
		// From SDK 14 on, the path is normalised to an absolute path; below that, the string is
		// passed to the helper unchanged.
		if( Build.VERSION.SDK_INT >= 14 )	{
			File dbFile = new File( dbfilePath );  
			EBLog.v(TAG, "[DbAdapter.open] dbFile =" + dbFile.toString());
			filepath = dbFile.getAbsolutePath();
		}
		dbHelper = new DatabaseHelper(mCtx, filepath);
		db = dbHelper.getWritableDatabase();
		
		return this;
	}
	/**
	 * close return type: void
	 */
	public void close() {
		// Closes the database through the helper that opened it; with no prior open, dbHelper is
		// null.
		dbHelper.close();
	}
	
	/**
	 * A null condition makes the query return every row.
	 */
	public Cursor getall() {
		return(getall(null));
	}
	
	/**
	 * cond is raw WHERE text with no bound arguments; rows come newest first because row ids are
	 * ordered descending.
	 */
	public Cursor getall(String cond) {		
		return db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_WORD, 
				KEY_CREATED, 
				KEY_PAGE,
				KEY_OFFSET,
				KEY_DICNAME,
				KEY_KEYWORD, 
				KEY_EXTRA
				}, 
				cond, 
				null, 
				null, 
				null, 
				KEY_ROWID+" DESC");
	}
	
	/**
	 * All records in ascending row id order.
	 * @param checked 1 -> only checked records, others -> all records
	 * @return cursor
	 */
	public Cursor getallasc(int checked) {
		
		// Any value other than 1, including 0, leaves the WHERE clause null and returns all rows.
		String queryWhere = null;
		
		if ( checked == 1 )	{
				queryWhere = "extra LIKE '%check=true%'";
		}
		
		return db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_WORD, 
				KEY_CREATED, 
				KEY_PAGE,
				KEY_OFFSET,
				KEY_DICNAME,
				KEY_KEYWORD, 
				KEY_EXTRA
				}, 
				queryWhere, 
				null, 
				null, 
				null, 
				KEY_ROWID+" ASC");
	}
	
	/**
	 * Get all records match to the conditions
	 * @param selection, extra LIKE %checked=true%
	 * @return cursor
	 */
	public Cursor getBySelect(String selection) {
		
		// Same projection and newest-first order as getall; selection is raw WHERE text, and null
		// selects every row.
		Cursor cur = db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_WORD, 
				KEY_CREATED, 
				KEY_PAGE,
				KEY_OFFSET,
				KEY_DICNAME,
				KEY_KEYWORD, 
				KEY_EXTRA
				}, 
				selection, 
				null, 
				null, 
				null, 
				KEY_ROWID+" DESC");
		
		return cur;
	}
	
	public Cursor getBySelectWordAsc(String selection) {
		
		// Sorts by word text, and entries with the same word by newest row id first.
		Cursor cur = db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_WORD, 
				KEY_CREATED, 
				KEY_PAGE,
				KEY_OFFSET,
				KEY_DICNAME,
				KEY_KEYWORD, 
				KEY_EXTRA
				}, 
				selection, 
				null, 
				null, 
				null, 
				KEY_WORD+" ASC, "+KEY_ROWID+" DESC");
		
		return cur;
	}
	
	public Cursor getBySelectAsc(String selection) {
		
		// Oldest row id first, the reverse of getBySelect.
		Cursor cur = db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_WORD, 
				KEY_CREATED, 
				KEY_PAGE,
				KEY_OFFSET,
				KEY_DICNAME,
				KEY_KEYWORD, 
				KEY_EXTRA
				}, 
				selection, 
				null, 
				null, 
				null, 
				KEY_ROWID+" ASC");
		
		return cur;
	}
	
	/**
	 * The column set and order come from the query itself, so the FIELD_ indexes apply only when
	 * it selects the same columns in the same order.
	 */
	public Cursor getRawQuery(String query) {
		
		Cursor cur = null;		
		cur = db.rawQuery(query, null);		
		return cur;		
	}
	
	public Cursor getCheckedAll() {
		return( getCheckedAll( null ) );
	}
	
	public Cursor getCheckedAll(String cond) {
		// A record counts as checked when "check=true" appears anywhere in extra; an empty or null
		// cond leaves only that test.
		String selection = "extra LIKE '%check=true%'";
		if( cond != null && cond.length() > 0 ) {
			selection += (" AND "+cond);
		}
		return db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_WORD, 
				KEY_CREATED, 
				KEY_PAGE,
				KEY_OFFSET,
				KEY_DICNAME,
				KEY_KEYWORD, 
				KEY_EXTRA
				}, 
				selection, 
				null, 
				null, 
				null, 
				KEY_ROWID+" DESC");
	}
	
	public Cursor getChecked(int tagLevel) {
		return( getChecked( tagLevel, null ) );
	}
	public Cursor getChecked(int tagLevel, String cond) {
		
		Cursor cursor = null;
		
		// With the tag-level setting on, a level selects that level and the levels above it; with
		// it off, a level selects only itself.
		if ( EBDicSettings.bTagLevel )	{
			
			// Levels 0 and 1 both return every checked record in this mode, since every tagged
			// level is at or above 1.
			if (tagLevel == 0)	{
				cursor =  getCheckedAll(cond);
			}								
			else if (tagLevel == 1)	{
				cursor = getCheckedAll(cond);
			}						
			else if (tagLevel == 2)	{ // level 2 also includes level 3
				String selection = "extra LIKE '%check=true%tagLevel=2%' OR extra LIKE '%tagLevel=2%check=true%' OR extra LIKE '%check=true%tagLevel=3%' OR extra LIKE '%tagLevel=3%check=true%'";
				// The OR branches are grouped so that the appended cond applies to every one of
				// them.
				if( cond != null && cond.length()>0 ) selection = ("("+selection+") AND ("+cond+")");
				cursor = db.query(DATABASE_TABLE, new String[] {KEY_ROWID,  KEY_WORD, KEY_CREATED, KEY_PAGE, KEY_OFFSET,	KEY_DICNAME, KEY_KEYWORD, 	KEY_EXTRA}, selection, null, null, null, KEY_ROWID+" DESC");

			}
			else {
				// Both orders of the two substrings are tried; for tagLevel 4, extra
				// "tagLevel=4&check=true" matches the second pattern.
				String selection = "extra LIKE '%check=true%tagLevel="+tagLevel+"%' OR extra LIKE '%tagLevel="+tagLevel+"%check=true%'";
				if( cond != null && cond.length()>0 ) selection = ("("+selection+") AND ("+cond+")");
				cursor = db.query(DATABASE_TABLE, new String[] {KEY_ROWID,  KEY_WORD, KEY_CREATED, KEY_PAGE, KEY_OFFSET,	KEY_DICNAME, KEY_KEYWORD, 	KEY_EXTRA}, selection, null, null, null, KEY_ROWID+" DESC");
			}
			
		}
		else	{
											
			// Level 0 still means every checked record when the setting is off.
			if (tagLevel == 0)	{
				cursor = getCheckedAll(cond);
			}
			else if (tagLevel == 1)	{ // checked records without tagLevel 2 or 3
				// Level 1 is treated as "checked and untagged": "check=true" matches, but
				// "check=true&tagLevel=2" is excluded by the second pattern.
				String selection = "extra LIKE '%check=true%' AND extra NOT LIKE '%check=true%tagLevel=2%' AND extra NOT LIKE '%tagLevel=2%check=true%' AND extra NOT LIKE '%check=true%tagLevel=3%' AND extra NOT LIKE '%tagLevel=3%check=true%'";
				if( cond != null && cond.length() > 0 ) selection += (" AND "+cond);
				cursor = db.query(DATABASE_TABLE, new String[] {KEY_ROWID,  KEY_WORD, KEY_CREATED, KEY_PAGE, KEY_OFFSET,	KEY_DICNAME, KEY_KEYWORD, 	KEY_EXTRA}, selection, null, null, null, KEY_ROWID+" DESC");
				
			}
			else {
				String selection = "extra LIKE '%check=true%tagLevel="+tagLevel+"%' OR extra LIKE '%tagLevel="+tagLevel+"%check=true%'";
				if( cond != null && cond.length() > 0 ) selection = ("("+selection+") AND ("+cond+")");
				cursor = db.query(DATABASE_TABLE, new String[] {KEY_ROWID,  KEY_WORD, KEY_CREATED, KEY_PAGE, KEY_OFFSET,	KEY_DICNAME, KEY_KEYWORD, 	KEY_EXTRA}, selection, null, null, null, KEY_ROWID+" DESC");
			}
			
		}
		
		return cursor;		
	}

	public long createSearchWords( List<String> words, String search_word_title, int keyword_color, boolean bAll, List<String>extras, boolean bUseExtraInWord ) {
		Date now = new Date();
		String sql = "INSERT INTO words (word, created, page, offset, dicname, keyword, extra) VALUES('%s',%d,%d,%d, '%s','%s','%s');";
		// Every row written here gets page -3 and offset -1, the values create() handles with its
		// keyword-based duplicate test when page is -3.
		int page = -3;
		int offset = -1;
		String dicname = search_word_title;
		long ins_cnt = 0;
		
		if( words.size() < 0 ) return ins_cnt; 
		
		db.beginTransaction();
		try {
		
		// All inserts share one transaction, so a batch is written in a single commit. If execSQL
		// throws, the transaction is ended without success and the batch is rolled back.
		for( int i = 0; i < words.size(); i++ ) {
			
			// Entries that are blank after trimming are skipped and not counted, so the return
			// value is the number of rows actually inserted.
			String keyword = words.get( i ).trim(); 
			if( keyword.length() <= 0 ) continue;
			
			String title_word = keyword;
			String extra = "";
			// extras is read by the same index as words, so when given it is expected to have at
			// least as many entries.
			if( extras != null ) 
				if( extras.get( i ).length() > 0 && bUseExtraInWord ) {
					String val = extras.get( i );
					// The encoded note becomes extra as "kanji=<value>", and it is appended to the
					// title in 【】 unless it equals the keyword.
					String encode_extra = EBDic.encodeNote( val );
					if( extra.length() > 0 )
						extra += ("&kanji="+encode_extra);
					else
						extra = "kanji="+encode_extra;
					if( !title_word.equals( encode_extra ) ) title_word += ("【"+encode_extra+"】");
				}
			// With keyword_color 0xff0000, dicname "Web" and keyword "apple", this builds "<font
			// color=#ff0000> Web </font> apple<ref -3:-1:-1>".
			String word = "<font color=#" + Integer.toHexString(keyword_color) + "> " + dicname + " </font> "+title_word+"<ref "+page+":"+offset+":-1>";
			
			// Each string value has its single quotes doubled, so "it's" is stored as "it''s"
			// inside the literal and is not cut short.
			String fsql = String.format(sql
											, word.replaceAll("'", "''")
											, now.getTime()
											, page
											, offset
											, dicname.replaceAll("'", "''")
											, keyword.replaceAll("'", "''")
											, extra.replaceAll("'", "''")
											);
			db.execSQL( fsql );
			++ins_cnt;
		}
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return( ins_cnt );
	}
	
    public long create(String word, int page, int offset, String dicname, String keyword, String extra, boolean bAll) {
        Date now = new Date();
        Cursor cur;
        ContentValues args = new ContentValues();
        args.put(KEY_WORD, word);
        args.put(KEY_CREATED, now.getTime());
        args.put(KEY_PAGE, page);
        args.put(KEY_OFFSET, offset);
        args.put(KEY_DICNAME, dicname);
        args.put(KEY_KEYWORD, keyword);
        args.put(KEY_EXTRA, extra);
        
        //check for duplicates
        if (!bAll) {
	        // With bAll false, the fields that count as a duplicate depend on page: for -2, an
	        // exact extra match; for -3, the keyword; for -4, extra as a substring; for any other
	        // page, just page, offset and dicname.
	        if(page == -2)
	        	cur = db.query(DATABASE_TABLE, new String[] {
					KEY_ROWID, 
					KEY_WORD, 
					KEY_CREATED, 
					KEY_PAGE,
					KEY_OFFSET,
					KEY_DICNAME,
					KEY_KEYWORD, 
					KEY_EXTRA
					}, KEY_PAGE+"="+page+" and "+KEY_OFFSET+"="+offset+" and "+KEY_DICNAME+"="+"'"+dicname.replaceAll("'", "''")+"' and "+KEY_EXTRA+" = '"+extra.replaceAll("'", "''")+"'", 
					null, null, null, null);
	        else if(page == -3)
	        	cur = db.query(DATABASE_TABLE, new String[] {
	    				KEY_ROWID, 
	    				KEY_WORD, 
	    				KEY_CREATED, 
	    				KEY_PAGE,
	    				KEY_OFFSET,
	    				KEY_DICNAME,
	    				KEY_KEYWORD, 
	    				KEY_EXTRA
	    				}, KEY_PAGE+"="+page+" and "+KEY_OFFSET+"="+offset+" and "+KEY_DICNAME+"="+"'"+dicname.replaceAll("'", "''")+"' and "+KEY_KEYWORD+"="+"'"+keyword.replaceAll("'", "''")+"'", 
	    				null, null, null, null);
	        else if(page == -4)
	        	cur = db.query(DATABASE_TABLE, new String[] {
	    				KEY_ROWID, 
	    				KEY_WORD, 
	    				KEY_CREATED, 
	    				KEY_PAGE,
	    				KEY_OFFSET,
	    				KEY_DICNAME,
	    				KEY_KEYWORD, 
	    				KEY_EXTRA
	    				}, KEY_PAGE+"="+page+" and "+KEY_OFFSET+"="+offset+" and "+KEY_DICNAME+"="+"'"+dicname.replaceAll("'", "''")+"' and "+KEY_EXTRA+" like "+"'%"+extra.replaceAll("'", "''")+"%'", 
	    				null, null, null, null);
	        else
	        	cur = db.query(DATABASE_TABLE, new String[] {
    				KEY_ROWID, 
    				KEY_WORD, 
    				KEY_CREATED, 
    				KEY_PAGE,
    				KEY_OFFSET,
    				KEY_DICNAME,
    				KEY_KEYWORD, 
    				KEY_EXTRA
    				}, KEY_PAGE+"="+page+" and "+KEY_OFFSET+"="+offset+" and "+KEY_DICNAME+"="+"'"+dicname.replaceAll("'", "''")+"'", 
    				null, null, null, null);
            // A match stops the insert, and -2 tells the caller a duplicate exists; the cursor is
            // closed on both paths.
            if (cur.getCount() >= 1) {
                cur.close();
                return -2;
            }
            cur.close();
        }
        
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return db.insert(DATABASE_TABLE, null, args);
    }
	
    public long createSearchWord(String word, int page, int offset, String dicname, String keyword, String extra, boolean bAll, boolean checkExtra) {
        Date now = new Date();
        Cursor cur;
        ContentValues args = new ContentValues();
        args.put(KEY_WORD, word);
        args.put(KEY_CREATED, now.getTime());
        args.put(KEY_PAGE, page);
        args.put(KEY_OFFSET, offset);
        args.put(KEY_DICNAME, dicname);
        args.put(KEY_KEYWORD, keyword);
        args.put(KEY_EXTRA, extra);
        
        //check for duplicates
        if (!bAll || checkExtra) {
	        // Duplicates are keyed on page, offset, dicname and keyword; the check also runs when
	        // bAll is true, as long as checkExtra is set.
	        cur = db.query(DATABASE_TABLE, new String[] {
					KEY_ROWID, 
					KEY_WORD, 
					KEY_CREATED, 
					KEY_PAGE,
					KEY_OFFSET,
					KEY_DICNAME,
					KEY_KEYWORD, 
					KEY_EXTRA
					}, KEY_PAGE+"="+page+" and "+KEY_OFFSET+"="+offset+" and "+KEY_DICNAME+"="+"'"+dicname.replaceAll("'", "''")+"' and "+KEY_KEYWORD+"="+"'"+keyword.replaceAll("'", "''")+"'", 
					null, null, null, null);
						
            EBLog.v(TAG, "getCount = "+Integer.toString(cur.getCount()));
            // Without checkExtra a match returns -2; with it, every matching row is deleted and
            // the new row is inserted, so the entry is replaced.
            if (cur.getCount() >= 1) {
            	if (!checkExtra)
            	{
            		cur.close();
                    return -2;
            	}
            	else
            	{
            		// remove the existing entries before adding the new one
            		cur.moveToFirst();
	            	// Column 0 is _id, so each matching row is removed by its row id while the
	            	// cursor walks the result.
	            	for (int i = 0; i < cur.getCount(); i++) { 
	            		long rowid = cur.getLong(0);
		            	delete(rowid);
			            cur.moveToNext();
	           		}
            	}
            }
            cur.close();
        }
		return db.insert(DATABASE_TABLE, null, args);
    }
    
    public long createWebSearchWord(String word, int page, int offset, String dicname, String keyword, String extra, boolean bAll) {
        Date now = new Date();
        Cursor cur;
        ContentValues args = new ContentValues();
        args.put(KEY_WORD, word);
        args.put(KEY_CREATED, now.getTime());
        args.put(KEY_PAGE, page);
        args.put(KEY_OFFSET, offset);
        args.put(KEY_DICNAME, dicname);
        args.put(KEY_KEYWORD, keyword);
        args.put(KEY_EXTRA, extra);
        
        //check for duplicates
        if (!bAll) {
	        // Here a duplicate is any row with the same page, offset and dicname whose extra
	        // contains the new extra as a substring.
	        cur = db.query(DATABASE_TABLE, new String[] {
					KEY_ROWID, 
					KEY_WORD, 
					KEY_CREATED, 
					KEY_PAGE,
					KEY_OFFSET,
					KEY_DICNAME,
					KEY_KEYWORD, 
					KEY_EXTRA
					}, KEY_PAGE+"="+page+" and "+KEY_OFFSET+"="+offset+" and "+KEY_DICNAME+"="+"'"+dicname.replaceAll("'", "''")+"' and "+KEY_EXTRA+" like "+"'%"+extra.replaceAll("'", "''")+"%'", 
					null, null, null, null);
						
            EBLog.v(TAG, "getCount = "+Integer.toString(cur.getCount()));
            if (cur.getCount() >= 1) {
            	cur.close();
                return -2;
            }
            cur.close();
        }
		return db.insert(DATABASE_TABLE, null, args);
    }
    
    /**
     * 
     * create the word entry in the database. return the word id if the word is inserted successfully
     * 
     * @param item the position to store
     * @param bAll true to skip the duplicate check
     * @return  rowId, -1 if failed or -2 if a duplicate exists
     */
    public long create(EBDic.EB_Position item, boolean bAll) {

        Date now = new Date();
        Cursor cur;
        ContentValues args = new ContentValues();
        args.put(KEY_WORD, item.word);
        args.put(KEY_CREATED, now.getTime());
        args.put(KEY_PAGE, item.page);
        args.put(KEY_OFFSET, item.offset);
        args.put(KEY_DICNAME, item.dicname);
        args.put(KEY_KEYWORD, item.keyword);
        args.put(KEY_EXTRA, item.extra);
        
        //check for duplicates
        if (!bAll) {
	        // This overload treats a row as a duplicate on page, offset and dicname alone; keyword
	        // and extra are not compared.
	        cur = db.query(DATABASE_TABLE, new String[] {
					KEY_ROWID, 
					KEY_WORD, 
					KEY_CREATED, 
					KEY_PAGE,
					KEY_OFFSET,
					KEY_DICNAME,
					KEY_KEYWORD, 
					KEY_EXTRA
					}, KEY_PAGE+"="+ 
						Integer.toString(item.page)+
						" and "+
						KEY_OFFSET+
						"="+
						Integer.toString(item.offset)+
						" and "+
						KEY_DICNAME+
						"="+
						"'"+
						item.dicname.replace("'", "''")+
						"'", 
						null, null, null, null);
			
            
            if (cur.getCount() >= 1) {
                    cur.close();
            		return -2;
            }
            cur.close();
        }
		return db.insert(DATABASE_TABLE, null, args);
    }
    
	/**
	 * delete the note from the table with the given rowId
	 * 
	 * @param rowId
	 * @return boolean
	 */
	public boolean delete(long rowId) {
		
		// True when at least one row was removed; a row id that is not present gives false.
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * update the note given the rowId and content update
	 * 
	 * @param rowId
	 * @param word
	 * @param date
	 * @param page
	 * @param offset
	 * @param dicname
	 * @param keyword
	 * @param extra
	 * @return boolean
	 */
	
	public boolean update(long rowId, String word, long date, int page, int offset, String dicname, String keyword, String extra) {
		// Every column is overwritten, including created, which takes the caller's date rather
		// than the current time.
		ContentValues args = new ContentValues();
		args.put(KEY_WORD, word);
		args.put(KEY_CREATED, date);
        args.put(KEY_PAGE, page);
        args.put(KEY_OFFSET, offset);
        args.put(KEY_DICNAME, dicname);
        args.put(KEY_KEYWORD, keyword);
        args.put(KEY_EXTRA, extra);
        EBLog.v(TAG, "[DbAdapter] extra = "+extra);
		return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
		
	public Cursor get(long rowId) throws SQLException {

		// Filters on a single row id, so the cursor holds zero or one row.
		Cursor mCursor =
		db.query(true, DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_WORD, 
				KEY_CREATED, 
				KEY_PAGE,
				KEY_OFFSET,
				KEY_DICNAME,
				KEY_KEYWORD, 
				KEY_EXTRA
				}, 
				KEY_ROWID + "=" + rowId, 
				null,
				null, 
				null, 
				null, 
				null);
		
		// The cursor is moved to its row only when one exists; for an unknown id it comes back
		// empty, and the caller must check getCount.
		if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        }
		
	    return mCursor;

	}
	
	/**
	 * Creates the words table and its extra index when the database is first made, and rebuilds
	 * them on a version upgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {		  

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			EBLog.v(TAG, "[DatabaseHelper]");
		}
		
		public DatabaseHelper(Context context, String dbfile) {
			super(context, dbfile, null, DATABASE_VERSION);
			EBLog.v(TAG, "[DatabaseHelper]");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {			
			EBLog.v(TAG, "[onCreate] dir");
			// The table has to exist before the index that refers to it is created.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_INDEX);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			EBLog.v(TAG, "[onUpgrade]");
			
			// An upgrade drops the words table and all its rows, then onCreate builds an empty
			// one.
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
			
			onCreate(db);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}
		
	}
	
}
