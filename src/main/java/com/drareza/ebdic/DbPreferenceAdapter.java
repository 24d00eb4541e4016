/*
 * Keeps string key/value settings in a single SQLite table. Callers construct the adapter, open
 * it, then use getKey, setKey, containsKey and removeKey; all but removeKey read through
 * getSelect's exact-key query. setKey acts as an upsert, and the widget helpers store a
 * last-access time as a millisecond string under a key derived from a database name.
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

public class DbPreferenceAdapter {
	public static final String KEY_ROWID = "_id";
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_CREATED = "created";

    /**
     * These are positions in getSelect's projection, so reordering that projection shifts what
     * getLong and getString read through them.
     */
    public static final int FIELD_ROWID = 0;
    public static final int FIELD_KEY = 1;
    public static final int FIELD_VALUE = 2;
    public static final int FIELD_EXTRA = 3;
    
    private static final String TAG = "DbPreferenceAdapter";
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private Context mCtx = null;

    /**
     * Nothing in the schema makes key unique; setKey updating an existing row is what keeps one
     * row per key.
     */
    private static final String DATABASE_CREATE =
        "create table prefeneces(_id INTEGER PRIMARY KEY,"
        + "key TEXT,"
        + "value TEXT,"
        + "extra TEXT,"
        + "created INTEGER"
        + ");";

    private static final String DATABASE_INDEX =
    	"Create Index key_index "
    	+ "ON prefeneces(key);";

    private static final String DATABASE_NAME = "preference.dat";
    private static final String DATABASE_TABLE = "prefeneces";
    /**
     * onUpgrade drops and recreates the table, so raising this number erases every stored setting.
     */
    private static final int DATABASE_VERSION = 1;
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
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	EBLog.v(TAG, "[onUpgrade]");
        	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }


    public DbPreferenceAdapter(Context ctx) {
        mCtx = ctx;
    }

    public DbPreferenceAdapter open() throws SQLException {
        dbHelper = new DatabaseHelper(mCtx);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    /**
     * Follows the same path rules as DbHistoryAdapter.open(String): on API 8 and later the file
     * goes under EBDic.getDataEBDicDir(mCtx) plus /data.
     */
    public DbPreferenceAdapter open(String dbfile) throws SQLException {
    	
    	String filepath = dbfile;
    	if( Build.VERSION.SDK_INT > 7 ){
    		File dbFile = new File(EBDic.getDataEBDicDir(mCtx) + "/data",dbfile);
			EBLog.v(TAG, "[DbHistoryAdapter.open] dbFile =" + dbFile.toString());
			filepath = dbFile.getAbsolutePath();
    	}
    	
    	
    	dbHelper = new DatabaseHelper(mCtx,filepath);
        db = dbHelper.getWritableDatabase();
        return this;
    }
    public DbPreferenceAdapter openfullPathDB(String dbfilePath) throws SQLException {
    	String filepath = dbfilePath;
    	if( Build.VERSION.SDK_INT > 7 ){
    		File dbFile = new File(dbfilePath);
			EBLog.v(TAG, "[DbHistoryAdapter.open] dbFile =" + dbFile.toString());
			filepath = dbFile.getAbsolutePath();
    	}
    	
    	
    	dbHelper = new DatabaseHelper(mCtx,filepath);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }
    /**
     * Quotes in the key are doubled. For example, it's becomes key='it''s'.
     */
    public Cursor getSelect(String key) {
    	String selection;
    	selection = KEY_KEY+"='"+key.replaceAll("'", "''")+"'";
    	return db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_KEY,
                KEY_VALUE,
                KEY_EXTRA,
                KEY_CREATED
                }, 
                selection, 
                null, null, 
                null, 
                null);
    }
    /**
     * The value argument is the default, returned unchanged when no row exists. Otherwise the
     * first row's value column is returned.
     */
    public String getKey(String key,String value){
    	Cursor cursor = getSelect( key);
    	if( cursor.getCount() <= 0 ){
    		cursor.close();
    	}else{
    		cursor.moveToFirst();
    		value = cursor.getString(DbPreferenceAdapter.FIELD_VALUE);
    		cursor.close();
    	}
    	
    	return value;
    }
    public boolean containsKey(String key){
    	Cursor cursor = getSelect( key);
    	boolean result = false;
    	if( cursor.getCount() <= 0 ){
    		cursor.close();
    	}else{
    		cursor.close();
    		result = true;
    	}
    	return result;
    }
    /**
     * Deletes every row with this key and returns true if at least one went.
     */
    public boolean removeKey(String key){
    	String selection  = KEY_KEY+"='"+key.replaceAll("'", "''")+"'";
        return db.delete(DATABASE_TABLE, selection , null) > 0;
    }
    
    /**
     * If several rows share the key, only the first row in the cursor is updated. The extra column
     * is never written here. Returns false when the insert reports failure or the update changes
     * no row.
     */
    public boolean setKey(String key,String value){
    	boolean result = true;
    	Cursor cursor = getSelect( key);
    	if( cursor.getCount() <= 0 ){
    		Date now = new Date();
            ContentValues args = new ContentValues();
            
            args.put(KEY_KEY,key );
            args.put(KEY_VALUE, value);
            args.put(KEY_CREATED, now.getTime());
            // The lookup cursor is closed before the write on both branches.
            cursor.close();
            if( db.insert(DATABASE_TABLE, null, args) <= 0){
            	result = false;
            }
    	}else{
    		cursor.moveToFirst();
    		long rowId = cursor.getLong(DbPreferenceAdapter.FIELD_ROWID);
    		ContentValues args = new ContentValues();
            Date now = new Date();
            args.put(KEY_KEY,key);
            args.put(KEY_VALUE, value);
            args.put(KEY_CREATED, now.getTime());
            cursor.close();
            if ( db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) <= 0){
            	result = false;
            }
    	}
    	return result;
    }
    
    //widget
    public void setWidgetDBAccessTime(String db_name){
    	Date now = new Date();
    	setKey("widget_"+db_name+"_access_time",Long.toString(now.getTime()));
    }
    /**
     * Returns whole days since the last setWidgetDBAccessTime, or -1 if none was recorded or the
     * stored time is not in the past. A stored value that is not numeric makes parseLong throw
     * NumberFormatException.
     */
    public long getWidgetDBAccessTime(String db_name){
    	long days=-1;
    	String value;
    	
    	value = this.getKey("widget_"+db_name+"_access_time","");
    	if( value.length() <= 0 )
    		return days;
    	
    	Date now = new Date();
    	long now_value;
    	long access_value;
    	long duration;
    	now_value = now.getTime();
    	access_value=Long.parseLong(value);
    	duration = now_value - access_value;
    	
    	// The integer division truncates. For example, 90,000,000 ms is 90,000 s, which is 1 day,
    	// and 23 hours gives 0.
    	if( duration > 0 )
    		days = duration / 1000 / 86400;
    	
    	return days;
    }
    
}
