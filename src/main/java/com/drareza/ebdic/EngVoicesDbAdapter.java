/*
 * Wraps a SQLite database file holding a "voices" table whose rows have an id, a file name and a
 * binary data column. The file is opened in one of three ways: by the fixed name in the default
 * database location, by a name under the app's data directory, or by a full path. Callers
 * construct the adapter with a Context and call one of the open methods before any query. They
 * then use the cursor-returning queries or the update and delete helpers, and call close when
 * done. Every query goes through the db handle set by the most recent open. The helper's onCreate
 * only logs and creates no table, so the opened file must already contain "voices".
 */
package com.drareza.ebdic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class EngVoicesDbAdapter {
    public static final String KEY_ROWID = "id";
    public static final String KEY_NAME = "file_name";
    public static final String KEY_DATA = "data";

    /**
     * Column positions in the cursors returned by getall, getBySelect and get; they match the
     * order of the projection arrays used there.
     */
    public static final int FIELD_ROWID = 0;
    public static final int FIELD_NAME = 1;
    public static final int FIELD_DATA = 2;

    private static final String TAG = "VoicesDbAdapter";    
    private static final String DATABASE_NAME = "voices.dat";
    private static final String DATABASE_TABLE = "voices";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;  
    private Context mCtx = null;
    /**
     * Uses version 1 and an onCreate that only logs, so a new empty file gets no schema; onUpgrade
     * delegates to onCreate, so an upgrade leaves the schema unchanged too.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {


        public DatabaseHelper(Context context) {
        	super(context, DATABASE_NAME, null, DATABASE_VERSION);
        	Log.v(TAG, "[DatabaseHelper]");
        }

        /**
         * dbfile is passed to SQLiteOpenHelper as the database name; on API 14 and up,
         * open(String) and openfullPathDB pass an absolute path here.
         */
        public DatabaseHelper(Context context, String dbfile) {
            super(context, dbfile, null, DATABASE_VERSION);
        	Log.v(TAG, "[DatabaseHelper]");
        }
        

		@Override
		public void onCreate(SQLiteDatabase db) {

	    	Log.v(TAG, "[onCreate] dir");
		}

		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
			Log.v(TAG, "[onUpgrade]");
			onCreate(db);
        }
    }    
 
    public EngVoicesDbAdapter(Context ctx) 
    {
    	this.mCtx = ctx;
    }    
    
    /**
     * Opens "voices.dat" in the default database location; getWritableDatabase throws if the file
     * cannot be opened or created.
     */
    public EngVoicesDbAdapter open() throws SQLException {
        dbHelper = new DatabaseHelper(mCtx);
        db = dbHelper.getWritableDatabase();
        return this;
    }    

    public EngVoicesDbAdapter open(String dbfile) throws SQLException {
    	String filepath = dbfile;
    	
        // On API 14 and up the name is resolved under EBDic.getDataEBDicDir(mCtx) + "/data", so
        // "x.db" becomes <that dir>/data/x.db; on older releases the bare name is handed to the
        // helper unchanged.
        if (Build.VERSION.SDK_INT >= 14 ) {
        	File dbFile = new File(EBDic.getDataEBDicDir(mCtx) +"/data" , dbfile);
        	Log.v(TAG, "[DbAdapter.open] dbFile =" + dbFile.toString() );
            filepath = dbFile.getAbsolutePath();
        } 	

        dbHelper = new DatabaseHelper(mCtx, filepath);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public EngVoicesDbAdapter openfullPathDB(String dbfilePath) throws SQLException {
    	String filepath = dbfilePath;
    	
        // On API 14 and up the path is only turned into an absolute one through File; below that
        // it is passed as given.
        if (Build.VERSION.SDK_INT >= 14 ) {
        	File dbFile = new File(dbfilePath);
        	Log.v(TAG, "[MangoVoicesDbAdapter.open] dbFile =" + dbFile.toString() );
            filepath = dbFile.getAbsolutePath();
        } 	

        dbHelper = new DatabaseHelper(mCtx, filepath);
        db = dbHelper.getWritableDatabase();
        return this;
    }   
    
    
    /**
     * Requires a prior open, because dbHelper is assigned only there.
     */
    public void close() {
        dbHelper.close();
    }

    public Cursor getall() {

        return db.query(DATABASE_TABLE, 
        		                        new String[] {KEY_ROWID, KEY_NAME,
                        		                       KEY_DATA },
        		                        null,
                                        null, 
                                        null, 
                                        null, 
                                        null);
    }

    /**
     * selection is a raw WHERE clause with no bind arguments and is used as given; passing null
     * returns every row, as getall does.
     */
    public Cursor getBySelect(String selection) {

        return db.query(DATABASE_TABLE, 
        		                        new String[] {KEY_ROWID, KEY_NAME,
                        		                       KEY_DATA },
        		                        selection,
                                        null, 
                                        null, 
                                        null, 
                                        null);
    }

    /**
     * No bind arguments are supplied, so query must be complete SQL with all values inline.
     */
    public Cursor getRawQuery(String query) {

        return db.rawQuery(query, 
        		                        null);
    }


    /**
     * Returns true when at least one row with this id was removed; the numeric id is appended
     * directly into the WHERE clause.
     */
    public boolean delete(long rowId) {

        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }       
    
   /**
    * Overwrites both name and data of the row; returns false when no row has that id.
    */
   public boolean update(long rowId, String name, byte[] data) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_DATA, data);

        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }       
    
    /**
     * Distinct query by id. The cursor is moved to its first row, so a caller can read the FIELD_*
     * columns at once when the row exists; when none exists, moveToFirst returns false and the
     * cursor is empty.
     */
    public Cursor get(long rowId) throws SQLException {

        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {KEY_ROWID,
                                KEY_NAME, KEY_DATA
                                }, KEY_ROWID + "=" + rowId, null,
                                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

}
