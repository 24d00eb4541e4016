package com.drareza.ebdic;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;

/**
 * Read-only access to a replacement table stored in a database file that is supplied separately.
 * The helper never creates the table, so the database file must already contain it.
 */
public class DbAlternateAdapter {
	public static final String KEY_ROWID = "id";
	public static final String KEY_UNICODE= "Unicode";
	public static final String KEY_REPLACE= "Replace";
	private static final String TAG = "DbAdapter";
	
	private static final String DATABASE_NAME = "alternate.db";
	private static final String DATABASE_TABLE = "Alternate";
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private Context mCtx = null;
	
	public static final int FIELD_ROWID = 0;
	public static final int FIELD_UNICODE= 1;
	public static final int FIELD_REPLACE = 2;
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DbAlternateAdapter(Context ctx) {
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
	
	public DbAlternateAdapter open() throws SQLException {
		
		dbHelper = new DatabaseHelper(mCtx);
		db = dbHelper.getWritableDatabase();
		
		return this;
	}
	
	public DbAlternateAdapter open(String dbfile) throws SQLException {
						
		String filepath =  dbfile;
		if( Build.VERSION.SDK_INT > 7 )	{
			// The file name is resolved under the package data directory
			// obtained from the Context.
			File dbFile = new File(mCtx.getApplicationInfo().dataDir, dbfile);
			EBLog.v(TAG, "[DbAdapter.open] dbFile =" + dbFile.toString());
			filepath = dbFile.getAbsolutePath();
		}
		dbHelper = new DatabaseHelper(mCtx, filepath);
		db = dbHelper.getWritableDatabase();
		
		return this;
	}
	
	public DbAlternateAdapter openfullPathDB(String dbfilePath) throws SQLException {		
		String filepath =  dbfilePath;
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
		dbHelper.close();
	}
	
	public Cursor getBySelect(String selection) {
		
		Cursor cur = db.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, 
				KEY_UNICODE, 
				KEY_REPLACE
				}, 
				selection, 
				null, 
				null, 
				null, 
				null);
		
		return cur;
	}
	
	public Cursor getRawQuery(String query) {
		
		Cursor cur = null;		
		cur = db.rawQuery(query, null);		
		return cur;		
	}
	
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
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			EBLog.v(TAG, "[onUpgrade]");
			
			// An upgrade drops the table, and onCreate does not rebuild it, so the table is lost
			// until the file is replaced.
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
			
			onCreate(db);
		}
		
	}
	
}
