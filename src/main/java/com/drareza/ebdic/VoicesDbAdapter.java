/*
 * Opens an SQLite database file holding a table "voices" with columns id, file_name and data, and
 * offers queries, updates and deletes on it. One of the open methods must be called before any
 * query, and each returns this for chaining. The helper's onCreate creates no table, so the table
 * must already exist in the file that is opened.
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

public class VoicesDbAdapter 
{
	private static final String TAG = "VoicesDbAdapter";
	
    public static final String KEY_ROWID = "id";
    public static final String KEY_NAME = "file_name";
    public static final String KEY_DATA = "data";
    /**
     * Column positions in the cursors returned here, matching the id, file_name, data order every
     * query requests.
     */
    public static final int FIELD_ROWID = 0;
    public static final int FIELD_NAME = 1;
    public static final int FIELD_DATA = 2;
    
    private static final String DATABASE_NAME = "voices.dat";
    private static final String DATABASE_TABLE = "voices";
    private static final int DATABASE_VERSION = 1;
    private Context mCtx = null;
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        public DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            EBLog.v(TAG,"[DatabaseHelper]");
        }
        public DatabaseHelper(Context context, String dbfile) 
        {
            super(context, dbfile, null, DATABASE_VERSION);
            EBLog.v(TAG,"[DatabaseHelper]");
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	EBLog.v(TAG,"[onCreate] dir");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	EBLog.v(TAG,"[onUpgrade]");
            // Upgrading only repeats onCreate, which just logs, so a version change leaves the
            // schema untouched.
            onCreate(db);
        }
    }    
  
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;

    public VoicesDbAdapter(Context ctx)
    {
        mCtx = ctx;
    }

    public VoicesDbAdapter open() throws SQLException 
    {
        dbHelper = new DatabaseHelper(mCtx);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    /**
     * On API 7 and later the name is resolved inside the "data" folder under
     * EBDic.getDataEBDicDir; on older versions the bare name is passed to SQLiteOpenHelper
     * unchanged.
     */
    public VoicesDbAdapter open(String dbfile) throws SQLException 
    {
    	String filepath = dbfile;
        if(Build.VERSION.SDK_INT >= 7)
        {
        	File dbFile = new File(EBDic.getDataEBDicDir(mCtx)+"/data",dbfile);
    		EBLog.v(TAG, "[VoicesDbAdapter.open] dbFile ="+dbFile.toString());
    		filepath = dbFile.getAbsolutePath();
        }
    	dbHelper = new DatabaseHelper(mCtx,filepath);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    /**
     * The given path is used as the database file. On API 14 and later it is first turned into an
     * absolute path.
     */
    public VoicesDbAdapter openfullPathDB(String dbfilePath) throws SQLException 
    {
    	String filepath = dbfilePath;
        if(Build.VERSION.SDK_INT >= 14)
        {
        	File dbFile = new File(dbfilePath);
    		EBLog.v(TAG, "[VoicesDbAdapter.open] dbFile ="+dbFile.toString());
    		filepath = dbFile.getAbsolutePath();
        }
    	dbHelper = new DatabaseHelper(mCtx,filepath);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    /**
     * Closing the helper also closes the database it opened, so db must not be used afterwards.
     */
    public void close()
    {
        dbHelper.close();
    }

    public Cursor getall() 
    {
        return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_DATA}, 
        		null, null, null, null, null);
    }
    public Cursor getBySelect(String selection) 
    {
        return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_DATA}, 
        		selection, null, null, null, null);
    }
    
    public Cursor getRawQuery(String query)
    {
    	return db.rawQuery(query, null);
    }

    public boolean delete(long rowId)
    {
        // The row id is a long joined straight into the where clause. The method returns true when
        // at least one row was removed; the update method below reports the same way.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean update(long rowId, String name, byte[] data)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_DATA, data);
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public Cursor get(long rowId) throws SQLException
    {
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {
                		KEY_ROWID, KEY_NAME, KEY_DATA},
                		KEY_ROWID + "=" + rowId,
                		null, null, null, null, null);
        if (mCursor != null) 
        {
            // moveToFirst's result is not checked, so a missing id gives an empty cursor and
            // callers must check its count.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

}
