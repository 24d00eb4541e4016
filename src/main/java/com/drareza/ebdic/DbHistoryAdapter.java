/*
 * Stores dictionary lookup history in a SQLite file with two tables: search_history holds
 * looked-up words with a creation time, and position_history also records a page, an offset, a
 * dictionary name and a keyword. A caller builds the adapter with a Context and then calls one of
 * the three open variants. Each variant creates a DatabaseHelper and keeps its writable database
 * in the db field, which every query, insert, update and delete uses, so open must come first.
 * Query methods return Cursors that the caller has to close.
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

public class DbHistoryAdapter {
    /**
     * These column names double as ContentValues keys and as the projection entries, so the Cursor
     * column order matches the order each query lists them in.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_WORD = "word";
    public static final String KEY_CREATED = "created";
    public static final String KEY_PAGE = "page";
    public static final String KEY_OFFSET = "offset";
    public static final String KEY_DICNAME = "dicname";
    public static final String KEY_KEYWORD = "keyword";

    private static final String TAG = "DbHistoryAdapter";
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private Context mCtx = null;

    /**
     * _id INTEGER PRIMARY KEY is SQLite's rowid alias, so insert assigns it automatically. created
     * holds milliseconds since the epoch from Date.getTime.
     */
    private static final String DATABASE_CREATE =
        "create table search_history(_id INTEGER PRIMARY KEY,"
        + "word TEXT,"
        + "created INTEGER"
        + ");";

    /**
     * The index on word serves the exact-match lookup in get(String).
     */
    private static final String DATABASE_INDEX =
    	"Create Index word_index "
    	+ "ON search_history(word);";
    
    /**
     * Within this table, page, offset and dicname together form the key that create2(EB_Position)
     * checks before inserting.
     */
    private static final String DATABASE_CREATE2 =
            "create table position_history(_id INTEGER PRIMARY KEY,"
            + "word TEXT,"
            + "created INTEGER,"
            + "page INTEGER,"
            + "offset INTEGER,"
            + "dicname TEXT,"
            + "keyword TEXT"
            + ");";

    private static final String DATABASE_NAME = "history.dat";
    private static final String DATABASE_TABLE = "search_history";
    private static final String DATABASE_TABLE2 = "position_history";
    /**
     * Version 2 adds position_history to version 1 files. Raising it again runs onUpgrade, which
     * drops both tables and erases all stored history.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * SQLiteOpenHelper runs onCreate or onUpgrade the first time getWritableDatabase is called on
     * the file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            EBLog.v(TAG, "[DatabaseHelper]");
            
        }
        public DatabaseHelper(Context context,String dbfile) {
            super(context, dbfile, null, DATABASE_VERSION);
            EBLog.v(TAG, "[DatabaseHelper]");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	EBLog.v(TAG, "[onCreate] dir");
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_INDEX);
            // onCreate builds both tables, so a new file starts at version 2 and never passes
            // through the version-1 branch of onUpgrade.
            db.execSQL(DATABASE_CREATE2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	EBLog.v(TAG, "[onUpgrade]");
        	// Version 1 files only lack position_history. Other upgrades discard data rather than
        	// migrating it.
        	if (oldVersion == 1) {
        		db.execSQL(DATABASE_CREATE2);
        		return;
        	}
        	// IF EXISTS keeps the drop from failing when a table is already absent.
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE2);
            onCreate(db);
        }
    }


    public DbHistoryAdapter(Context ctx) {
        mCtx = ctx;
    }

    public DbHistoryAdapter open() throws SQLException {
        // The plain name history.dat is resolved by the Context into the app's database directory.
        dbHelper = new DatabaseHelper(mCtx);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    public DbHistoryAdapter open(String dbfile) throws SQLException {
    	String filepath = dbfile;
    	// SDK_INT above 7 means API 8 or later, where the name is placed under
    	// EBDic.getDataEBDicDir(mCtx) plus /data. For example, "h.dat" becomes that directory's
    	// data/h.dat. On older APIs the name is passed through unchanged.
    	if( Build.VERSION.SDK_INT > 7 ){
    		File dbFile = new File(EBDic.getDataEBDicDir(mCtx) + "/data",dbfile);
			EBLog.v(TAG, "[DbHistoryAdapter.open] dbFile =" + dbFile.toString());
			filepath = dbFile.getAbsolutePath();
    	}
    	
    	dbHelper = new DatabaseHelper(mCtx,filepath);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    
    public DbHistoryAdapter openfullPathDB(String dbfilePath) throws SQLException {
    	String filepath = dbfilePath;
    	// getAbsolutePath resolves a relative path against the process working directory; an
    	// absolute path comes back unchanged.
    	if( Build.VERSION.SDK_INT > 7 ){
    		File dbFile = new File(dbfilePath);
			EBLog.v(TAG, "[DbHistoryAdapter.open] dbFile =" + dbFile.toString());
			filepath = dbFile.getAbsolutePath();
    	}
    	
    	dbHelper = new DatabaseHelper(mCtx,filepath);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the database the helper opened; the db field still references it afterwards.
     */
    public void close() {
        dbHelper.close();
    }
    /**
     * selection is used verbatim as the WHERE clause with no bound arguments, and null returns
     * every row, in no defined order.
     */
    public Cursor getBySelect(String selection) {
    	return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_WORD,
                KEY_CREATED
                }, 
                selection, 
                null, null, 
                null, 
                null);
    }
    
    public Cursor getallAlphabetOrder() {
        return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_WORD,
                KEY_CREATED
                }, null, null, null, 
                null, 
                KEY_WORD+" ASC "
                );
    }
    public Cursor getallAlphabetOrderDESC() {
        return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_WORD,
                KEY_CREATED
                }, null, null, null, 
                null, 
                KEY_WORD+" DESC"
                );
    }

    /**
     * Sorting by _id descending puts the most recently inserted rows first, because SQLite gives
     * new rows the highest rowid.
     */
    public Cursor getall() {
        return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_WORD,
                KEY_CREATED
                }, 
                null, 
                null, null, 
                null, 
                KEY_ROWID+" DESC");
    }
    
    public Cursor getall2() {
        return db.query(DATABASE_TABLE2, new String[] {
                KEY_ROWID,
                KEY_WORD,
                KEY_CREATED,
                KEY_PAGE,
                KEY_OFFSET,
                KEY_DICNAME,
                KEY_KEYWORD
                }, 
                null, 
                null, null, 
                null, 
                KEY_ROWID+" DESC");
    }

    /**
     * Returns the new row id, or -1 if the insert fails. No duplicate check is made, so the same
     * word searched twice gives two rows.
     */
    public long create(String word) {
        Date now = new Date();
        ContentValues args = new ContentValues();
        args.put(KEY_WORD, word);
        args.put(KEY_CREATED, now.getTime());
        return db.insert(DATABASE_TABLE, null, args);
    }
    /**
     * Unlike the EB_Position overload, this one inserts without checking for an existing position.
     */
    public long create2(String word,int page,int offset,String dicname,String keyword) {
        Date now = new Date();
        ContentValues args = new ContentValues();
        args.put(KEY_WORD, word);
        args.put(KEY_CREATED, now.getTime());
        args.put(KEY_PAGE, page);
        args.put(KEY_OFFSET, offset);
        args.put(KEY_DICNAME, dicname);
        args.put(KEY_KEYWORD, keyword);
        return db.insert(DATABASE_TABLE2, null, args);
    }
    /**
     * Returns -2 when a row with the same page, offset and dicname already exists; word and
     * keyword are not compared. Otherwise it returns the insert's row id, or -1 on failure. A null
     * dicname throws NullPointerException at replaceAll.
     */
    public long create2(EBDic.EB_Position item) {
        Date now = new Date();
        ContentValues args = new ContentValues();
        args.put(KEY_WORD, item.word);
        args.put(KEY_CREATED, now.getTime());
        args.put(KEY_PAGE, item.page);
        args.put(KEY_OFFSET, item.offset);
        args.put(KEY_DICNAME, item.dicname);
        args.put(KEY_KEYWORD, item.keyword);
        // Single quotes in dicname are doubled so that it stays one SQL literal. For example, page
        // 12, offset 340 and dicname Bob's give page=12 and offset=340 and dicname='Bob''s'.
        Cursor mCursor = db.query(DATABASE_TABLE2, new String[] {
                KEY_ROWID,
                KEY_WORD,
                KEY_CREATED,
                KEY_PAGE,
                KEY_OFFSET,
                KEY_DICNAME,
                KEY_KEYWORD
                }, KEY_PAGE+"="+Integer.toString(item.page)+" and " +
                		KEY_OFFSET+"="+Integer.toString(item.offset)+" and "+
                		KEY_DICNAME+"='" + item.dicname.replaceAll("'", "''") +"'",null, null, 
                null, 
                null);
        
        // an entry for the same position already exists
        if (mCursor.getCount() >= 1) {
        	mCursor.close();
        	return -2;
        }
        
        // On this path mCursor is closed before the insert.
        mCursor.close();
        return db.insert(DATABASE_TABLE2,null, args);
    }
    
    public boolean delete(long rowId) {
    	
        // Returns true only when a row with this id existed and was removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    public boolean delete2(long rowId) {
    	
        return db.delete(DATABASE_TABLE2, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * created is set to the caller's date rather than the current time. Returns false when no row
     * has rowId.
     */
    public boolean update(long rowId, String word,long date) {
    	ContentValues args = new ContentValues();
        args.put(KEY_WORD, word);
        args.put(KEY_CREATED, date);
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    public boolean update2(long rowId, String word,long date,int page,int offset,
    		String dicname,String keyword) {
    	ContentValues args = new ContentValues();
        args.put(KEY_WORD, word);
        args.put(KEY_CREATED, date);
        args.put(KEY_PAGE, page);
        args.put(KEY_OFFSET, offset);
        args.put(KEY_DICNAME, dicname);
        args.put(KEY_KEYWORD, keyword);
        return db.update(DATABASE_TABLE2, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * The cursor is moved to its first row. When no row matches it is empty and moveToFirst fails
     * silently, so callers should check getCount before reading.
     */
    public Cursor get(long rowId) throws SQLException {

        Cursor mCursor =
        db.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_WORD,
                KEY_CREATED
                }, 
                KEY_ROWID + "=" + rowId, 
                null, null, 
                null, 
                null, 
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    /**
     * Doubling quotes lets words containing apostrophes match, and a null word throws
     * NullPointerException. A word inserted several times gives several rows: DISTINCT does not
     * merge them because _id and created differ.
     */
    public Cursor get(String word) throws SQLException {
      Cursor mCursor =
        db.query(true, DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_WORD,
                KEY_CREATED
                }, 
                KEY_WORD + "= '" + word.replace("'", "''")+"'", 
                null, 
                null, 
                null, 
                null, 
                null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    /**
     * Same as get(long) but for position_history, with all seven columns.
     */
    public Cursor get2(long rowId) throws SQLException {

    	Cursor mCursor =
                db.query(true, DATABASE_TABLE2, new String[] {
                        KEY_ROWID,
                        KEY_WORD,
                        KEY_CREATED,
                        KEY_PAGE,
                        KEY_OFFSET,
                        KEY_DICNAME,
                        KEY_KEYWORD
                        }, 
                        KEY_ROWID + "=" + rowId, 
                        null, null, 
                        null, 
                        null, 
                        null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
}
