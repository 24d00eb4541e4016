package com.drareza.webserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.eclipsesource.json.JsonObject;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service 
							implements MediaPlayer.OnCompletionListener,
							MediaPlayer.OnErrorListener,
							TextToSpeech.OnInitListener, 
							MyViewGroup.ScrollToScreenCallback,
							AudioManager.OnAudioFocusChangeListener
{
	private static WebHttpServer server;
	public static int searchMethod = 0;
	public static String sdcardEbdicDir = "/sdcard/ebdic";
	public static Object lock = new Object();
	public static String cur_word = "";
	public static long notebook_row_id;
	static int go_page;
	static int go_offset;
	static int go_book_index;
	static public boolean ui_method_change;
	static public boolean ui_notebook_change;
	public static int web_settings_paragraphs_size;
	public static int web_settings_list_size;
	public static int web_settings_inc_list_size;
	public static int web_settings_volume;
	public static int web_settings_font_size;
	public static String web_settings_font_family;
	public static int web_settings_list_font_size;
	public static String web_settings_list_font_family;
	public static float web_settings_line_height;
	public static int web_settings_only_increment;
	public static int web_settings_show_highlight_tool;
	public static int web_settings_click_search;
	public static int web_settings_autocomplete;
	public static int web_settings_web_search_in_new_tab;
	public static float web_settings_list_layout_ratio;

	SharedPreferences pre = null;
	private Cursor mNotesCursor = null;
	private DbAdapter mDbHelper = null;
	private int note_current_page = -1;
	public String current_database_file = "word.db";
	private int note_page_count;

	Thread thread_get_debug_info;
	boolean stopDebug;
	
	synchronized long addWord(String word0, String word1, boolean check, String noteTop, String topLabel, String db_name /*null*/, String dictionary, String note_info, int tagValue)
	{
		int book_index = -1;
		int page = -1;
		int offset = -1;
		String keyword = word1;
		String word = "";
		long result = -1;
		boolean use_note_data = false;

		if ((noteTop != null) && ( noteTop.length() > 0 ))
		{
			if ( (word0 != null) && ( word0.length() > 0 ) )
			{
				int[] cur_word = parseWordEntry(word0);
				int[] his_top = parseWordEntry(noteTop);
				
				boolean is_same_word = true;
				
				int h_offset = his_top[2];
				int c_offset = cur_word[2];
				
				int t_max_page_offset_diff = 15;
				if( book_index >= 0 && EBDic.dicInfos[book_index].type != 0 )
				{
					t_max_page_offset_diff = 0;
				}				
				
				int diff_offset = 0;
				if( h_offset >= c_offset )
					diff_offset = h_offset - c_offset;
				else
					diff_offset = c_offset - h_offset;
				
				if( his_top[1] != cur_word[1] || diff_offset > t_max_page_offset_diff )
					is_same_word = false;
				else if( his_top[0] != cur_word[0] )
					is_same_word = false;
				
				if( is_same_word == false )
				{
					word = noteTop;
					use_note_data = true;
				}
				else
				{
					word = word0;
					use_note_data = false;					
				}					
			}
			else
			{
				word = noteTop;
				use_note_data = true;
			}
		}
		else
		{
			word = word0;
			use_note_data = false;
		}

		int[] result_entry;
		if (use_note_data)
		{
			result_entry = parseWordEntry( noteTop );
			word = topLabel;
			// the label does not match the original word, so clear the keyword.
			keyword = "";
		}
		else
		{
			result_entry = parseWordEntry( word0 );
		}
		
		book_index = result_entry[0];
		page = result_entry[1];
		offset = result_entry[2];
			
		// save data
		if ( (null != word) && (word.length() > 0) )
		{
			if (null == mDbHelper)
			{
				return -5;
			}

			if(book_index != -1){
				dictionary = EBDic.getDicName(book_index);
			}else{
				if(dictionary != null && dictionary.length() > 0){
					int _book_index = EBDic.getDicIndex(dictionary,-1,0);
					if(_book_index >= 0){
						book_index = _book_index;
						keyword = word1;
					}else{
						return -6;
					}
				}else{
					dictionary = null;
				}
			}
			
			boolean _use_hotkey_tag_settings = pre.getBoolean("show_words_tag", false);
			String _extra = "";
			if( _use_hotkey_tag_settings == true )
			{
				_extra = "check=true";
			}
			
			if( _use_hotkey_tag_settings == true && EBDic.PROFESSION_VERSION == true && EBDic.use_level_tag_list == true )
			{
				String _crLevel = getTagLevelString(_use_hotkey_tag_settings);
				if( _crLevel.length() > 0 )
				{
					if( _extra != null && _extra.length() > 0 )
						_extra += "&" + _crLevel;
					else
						_extra = _crLevel;
				}
			}
			
			if( book_index != -1 && EBDic.dicInfos[book_index].type != 0 )
			{
				if( _extra != null && _extra.length() > 0 )
				{
					_extra += "&dic_type=" + EBDic.dicInfos[book_index].type + "&dic_id=" + EBDic.dicInfos[book_index].id;							
				}
				else
				{
					_extra = "dic_type=" + EBDic.dicInfos[book_index].type + "&dic_id=" + EBDic.dicInfos[book_index].id;
				}
			}
			
			if( note_info != null && note_info.length() > 0 )
			{
				if( _extra != null && _extra.length() > 0 )
				{
					_extra += "&highlight=" + note_info;						
				}
				else
				{
					_extra = "highlight=" + note_info;
				}
			}
			
			if( db_name == null )
			{
				if( tagValue == 1 )
				{
					EBDic.EB_Position addw = new EBDic.EB_Position();
					addw.page = page;
					addw.offset = offset;
					addw.book_index = book_index ;
					addw.keyword = keyword;
					addw.dicname = dictionary;
					addw.word = word;						
					
					result = EBDic.exportCustomWord(mDbHelper, null, _use_hotkey_tag_settings/*use_tag*/, getTagLevel(_use_hotkey_tag_settings)/*level*/, 5, note_info, null/*note*/, null/*anki*/, addw.page, addw);
				}
				else
				{
					result = mDbHelper.create(word, page, offset, dictionary, keyword, _extra, check);
				}
					
				if( result >= 0 )
				{
					if (null != mNotesCursor)
					{
						mNotesCursor.close();
					}
					
					mNotesCursor = mDbHelper.getall();

					if( tagValue == 1 )
					{
						notebook_row_id = -1;
					}
					else if( go_book_index < 0 )
					{
						notebook_row_id = -1;
					}
					else
					{
						int t_max_page_offset_diff = 15;
						if( book_index >= 0 && EBDic.dicInfos[book_index].type != 0 )
						{
							t_max_page_offset_diff = 0;
						}
						
						int diff_offset = 0;
						if( go_offset >= offset )
							diff_offset = go_offset - offset;
						else
							diff_offset = offset - go_offset;							
	
						if( go_page != page || diff_offset > t_max_page_offset_diff  || go_book_index != book_index)
						{
							notebook_row_id = -1;
						}
						else
						{
							mNotesCursor.moveToFirst();
							notebook_row_id = mNotesCursor.getLong(0);
						}							
					}
				}
			}
			else
			{
				DbAdapter mDbHelper = new DbAdapter(this);
				try
				{
				    mDbHelper.open(db_name);
				}
				catch(SQLiteException ex)
				{
					EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + ex.getMessage());
					mDbHelper.close();
					mDbHelper = null;
					result = -1;
				} 
				
				if( mDbHelper != null )
				{
					if( tagValue == 1 )
					{
						EBDic.EB_Position addw = new EBDic.EB_Position();
						addw.page = page;
						addw.offset = offset;
						addw.book_index = book_index ;
						addw.keyword = keyword;
						addw.dicname = dictionary;
						addw.word = word;						
						
						result = EBDic.exportCustomWord(mDbHelper, null, _use_hotkey_tag_settings/*use_tag*/, getTagLevel(_use_hotkey_tag_settings)/*level*/, 5, note_info, null/*note*/, null/*anki*/, addw.page, addw);
					}
					else
					{
						result = mDbHelper.create(word, page, offset, dictionary, keyword, _extra, check);
					}
					
					mDbHelper.close();
				}
			}

			if( db_name != null )
			{
				if( result >= 0 )
				{
					notifyAppWidgetDBOp( this, db_name, 0);
					EBDic.exportOneAnkiWord(this, false, db_name, false);			    				
				}							
			}
			else
			{				
				if (null != mNotesCursor)
				{
					mNotesCursor.close();
				}
				mNotesCursor = mDbHelper.getall();
				
				int count = mNotesCursor.getCount();
				int note_total_page = 0;
				if (count > 0)
				{
					note_total_page = ((count - 1) / note_page_count) + 1;
				}
				else
				{
					note_total_page = 0;
					note_current_page = -1;
				}

				if (result >= 0)
				{
					ui_notebook_change = true;
					
					Intent statusIntent = new Intent("com.drareza.ebdic.refreshNote");
					statusIntent.addCategory("ebdic");
					statusIntent.putExtra("edit", 0);
					sendBroadcast(statusIntent);
				}

				if (result >= 0)
				{
				    notifyAppWidgetDBOp( this, current_database_file, 0);
				}
				
				if (result >= 0)
				{
					EBDic.exportOneAnkiWord(this, false, current_database_file, false);			    				
				}
				
				if (result >= 0)
				{
					result = note_total_page;
				}					
			}
		}
		else
		{
			result = -3;
		}

		return result;
	}

	synchronized long old_addWord( String word, String keyword, boolean check, String noteTop, String db_name )
	{
		long result = -1;

		if ((word != null) && (word.length() > 0))
		{
			if (mDbHelper == null)
			{
				return -5;
			}

			String note_prefix = "<!--note ";
			int index = word.lastIndexOf(note_prefix);
			int p_book_index = -1;
			int p_page = -1;
			int p_offset = -1;

			if (index != -1)
			{
				String[] t = word.substring(
						index + note_prefix.length(),
						word.length() - 3).trim().split(":");

				p_book_index = Integer.parseInt(t[0]);
				p_page = Integer.parseInt(t[1]);
				p_offset = Integer.parseInt(t[2]);
				// the remaining fields are parsed but not used here
				Integer.parseInt(t[3]);
				decodeKeyword(t[4]);
				Boolean.parseBoolean(t[5]);
			}

			Pattern p = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
			Matcher m = p.matcher(word);
			
			if (m.find())
			{
				String g = m.group(1);
				String[] k = g.split(":");
				int page = Integer.parseInt(k[0]);
				int offset = Integer.parseInt(k[1]);
				int book_index = Integer.parseInt(k[2]);

				// a note marker overrides the position of the reference
				if (p_book_index != -1)
				{
					book_index = p_book_index;
					page = p_page;
					offset = p_offset;
				}

				String dictionary = EBDic.getDicName(book_index, page, offset, this);

				if (db_name == null)
				{
					result = mDbHelper.create(word, page, offset, dictionary, keyword, "", check);

					if (result >= 0)
					{
						if (null != mNotesCursor)
						{
							mNotesCursor.close();
						}
						mNotesCursor = mDbHelper.getall();

						if (go_book_index < 0)
						{
							notebook_row_id = -1;
						}
						else
						{
							int t_max_page_offset_diff = 15;
							if( book_index >= 0 && EBDic.dicInfos[book_index].type != 0 )
							{
								t_max_page_offset_diff = 0;
							}
							
							int diff_offset = 0;
							if( go_offset >= offset )
								diff_offset = go_offset - offset;
							else
								diff_offset = offset - go_offset;							

							if( go_page != page || diff_offset > t_max_page_offset_diff  || go_book_index != book_index)
							{
								notebook_row_id = -1;
							}
							else
							{
								mNotesCursor.moveToFirst();
								notebook_row_id = mNotesCursor
										.getLong(0);
							}							
						}
					}
				}
				else
				{
					DbAdapter mDbHelper = new DbAdapter(this);
					try
					{
					    mDbHelper.open(db_name);
					}
					catch(SQLiteException ex)
					{
						EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + ex.getMessage());
						mDbHelper.close();
						mDbHelper = null;
						result = -1;
					} 
					
					if( mDbHelper != null )
					{
						result = mDbHelper.create(word, page, offset, dictionary, keyword, "", check);
						mDbHelper.close();
					}
				}
			}

			if (db_name == null)
			{
				if (null != mNotesCursor)
				{
					mNotesCursor.close();
				}
				mNotesCursor = mDbHelper.getall();

				int count = mNotesCursor.getCount();
				int note_total_page = 0;
				if (count > 0)
				{
					note_total_page = ((count - 1) / note_page_count) + 1;
				}
				else
				{
					note_total_page = 0;
					note_current_page = -1;
				}

				if (result >= 0)
				{
					ui_notebook_change = true;
					
					Intent statusIntent = new Intent("com.drareza.ebdic.refreshNote");
					statusIntent.addCategory("ebdic");
					statusIntent.putExtra("edit", 0);
					sendBroadcast(statusIntent);
				}

				if (result >= 0)
				{
					result = note_total_page;
				}		
			}
		}
		else
		{
			result = -3;
		}

		return result;
	}

	void setWebSetting( String key )
	{
		if( key.equals("autocomplete") )
		{
			pre.edit().putInt("web_settings_autocomplete", web_settings_autocomplete).commit();			    							
		}
	}
	void setWebSettings()
	{
		pre.edit().putInt("web_settings_list_size", web_settings_list_size).commit();
		pre.edit().putInt("web_settings_inc_list_size", web_settings_inc_list_size).commit();
		pre.edit().putInt("web_settings_volume", web_settings_volume).commit();
		pre.edit().putString("web_settings_font_family", web_settings_font_family).commit();
		pre.edit().putInt("web_settings_font_size", web_settings_font_size).commit();
		pre.edit().putString("web_settings_list_font_family", web_settings_list_font_family).commit();
		pre.edit().putInt("web_settings_list_font_size", web_settings_list_font_size).commit();
		pre.edit().putFloat("web_settings_line_height", web_settings_line_height).commit();
		pre.edit().putInt("web_settings_only_increment", web_settings_only_increment).commit();
		pre.edit().putInt("web_settings_paragraphs_size", web_settings_paragraphs_size).commit();
		pre.edit().putInt("web_settings_show_highlight_tool", web_settings_show_highlight_tool).commit();
		pre.edit().putInt("web_settings_click_search", web_settings_click_search).commit();
		pre.edit().putFloat("web_settings_list_layout_ratio", web_settings_list_layout_ratio).commit();
		pre.edit().putInt("web_settings_autocomplete", web_settings_autocomplete).commit();
		pre.edit().putInt("web_settings_web_search_in_new_tab", web_settings_web_search_in_new_tab).commit();

		EBDic.StopSearchWord( 1 );
	
		synchronized( lock )
		{
			IWebHttpServer.initSetting();
		}				
	}
	
	void setSearchMethod( int value )
	{	
		// full-text methods (4 and 5) need the profession version or full search
		if( EBDic.PROFESSION_VERSION == false && EBDic.use_full_search == false && (value == 4 || value == 5) )
		{
			return;
		}		
		
		Intent statusIntent = new Intent("com.drareza.ebdic.setSearchMethod");
		statusIntent.addCategory("ebdic");
		statusIntent.putExtra("value", value);
		EBDicSettings.searchMethod = value;
		searchMethod = value;
		
		EBDic.StopSearchWord( 1 );

		pre.edit().putInt("search_method", EBDicSettings.searchMethod).commit();
		synchronized( lock )
		{
			IWebHttpServer.initSetting();
		}
		ui_method_change = true;
		sendBroadcast(statusIntent);				
	}
	
	void getDebugInfo( final String value, final int on  )
	{
		if( on == 0 )
		{
			stopDebug = true;
		}

		if( thread_get_debug_info != null && thread_get_debug_info.isAlive() )
		{
			if( on == 0 )
			{
				EBLog.d( "IWebHttpServer[EBDic]", "[getDebugInfo] stop" );							
			}
			else
			{
				EBLog.d( "IWebHttpServer[EBDic]", "[getDebugInfo] continue" );										
			}
		}
		else if( on != 0 )
		{
			Runnable runGetDebug = new Runnable() {
				public void run() {
					runGetDebug( value, true );
				}
			};
			
			thread_get_debug_info = new Thread(null, runGetDebug , "get debug info"); 
			thread_get_debug_info.start();						
		}
	}
	
	void runGetDebug( String value, boolean loop )
	{
		List<String> doublecheck = new ArrayList<String>();
		doublecheck.add("/system/bin/logcat");
		byte[] buf = new byte[8192];
		if( value != null && value.length() > 0 )
		{
			String[] labels = value.split(" ");
			for( int i = 0; i < labels.length; i++)
			{
				if( labels[i].startsWith("-") )
				{
					continue;
				}
				doublecheck.add(labels[i]+":V");
			}
			doublecheck.add("AndroidRuntime:E");
			doublecheck.add("*:S");
			doublecheck.add("DEBUG");
		}

		Process mLogcatProc;
		boolean send_data = false;
		
		try
		{
			mLogcatProc = Runtime.getRuntime().exec(doublecheck.toArray(new String[doublecheck.size()]));
			InputStream in = mLogcatProc.getInputStream();							

			while( true )
			{
				if( stopDebug == true )
				{
					break;
				}
				
				if( in.available() <= 0 && loop == true )
				{
					continue;
				}				
				
				// in single-shot mode, stop once the available output has been sent
				if( in.available() <= 0 && loop == false )
				{
					if( send_data == false )
					{
						continue;	
					}
					else
					{
						break;	
					}
				}

				int read = in.read(buf, 0, buf.length);
				if( read > 0 )
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
							buf, 0, read)));
					String next = null;
					while ((next = reader.readLine()) != null) {
						if( stopDebug == true )
						{
							break;
						}
						send_data = true;
						JsonObject rspJsonObject = new JsonObject().add("cmd",
								"rsp_get_debug_info").add("data", next).add("loop", loop?1:0);
						
						if (server != null)
						{
					    	try {
					    		server.sendAllWebSocketMessage(rspJsonObject.toString());
							}
							catch (BufferUnderflowException x)
							{
								
							}
						}
					}
				}
			}

		}
		catch (IOException e)
		{
			EBLog.d("IWebHttpServer[EBDic]", "[getDebugInfo] error");										

			e.printStackTrace();
		}
		
		stopDebug = false;
		JsonObject rspJsonObject = new JsonObject().add("cmd",
				"rsp_get_debug_info").add("status", 0).add("loop", loop?1:0);
		
		if (server != null)
		{
    		server.sendAllWebSocketMessage(rspJsonObject.toString());

		}				
	}
	
	int getSearchMethod()
	{
		int m = pre.getInt("search_method", 0);
		return m;
	}
	
	public static boolean isSharingWiFi(Context context) {
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try {
			// hidden API, looked up by reflection
			Method method = manager.getClass().getDeclaredMethod(
					"isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean) method.invoke(manager);
		} catch (Throwable ignored) {
		}
		return false;
	}

	private static byte[] convert2Bytes(int hostAddress) {

		byte[] addressBytes = { (byte) (0xff & hostAddress),
				(byte) (0xff & (hostAddress >> 8)),
				(byte) (0xff & (hostAddress >> 16)),
				(byte) (0xff & (hostAddress >> 24)) };

		return addressBytes;
	}

	public static String getApIpAddr(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(WIFI_SERVICE);
		String ipAddress = null;

		boolean isTethering = isSharingWiFi(context);
		if (isTethering) {
			DhcpInfo dhcpInfo = manager.getDhcpInfo();
			byte[] ipAddressBytes = convert2Bytes(dhcpInfo.serverAddress);
			try {
				ipAddress = InetAddress.getByAddress(ipAddressBytes)
						.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return ipAddress;
	}

	public static String GetServerAddress( Context context /* for get R */, int connect )
	{
		String server_info;

		if(connect == 0 ) // from wifi ap
		{
			String ipAdress = getApIpAddr(context);
			if (ipAdress != null)
			{
				server_info = "http://" + ipAdress + ":" + WebHttpServerUI.__SERVER_PORT;
			}
			else
			{
				server_info = (String) context.getText(R.string.ebdic_web_server);
			}							
		}
		else
		{
			server_info = (String) context.getText(R.string.server_address_not_found);

			try
			{
				String sleep_policy = "";
	
	
				for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();)
				{
					NetworkInterface ni = nis.nextElement();
					
					for (Enumeration<InetAddress> iis = ni.getInetAddresses(); iis
							.hasMoreElements();)
					{
						InetAddress ia = iis.nextElement();
	
						if (!ia.isLoopbackAddress())
						{
							server_info = "http://" + ia.getHostAddress() + ":" + WebHttpServerUI.__SERVER_PORT + sleep_policy;
						}
					}
				}
			} 
			catch( SocketException e )
			{
				EBLog.w( "IWebHttpServer[EBDic]", e );
			}				
		}

		return server_info;
	}

	String CopyFileTo(String sfilePath, String fileName) {
		String targetDir = sdcardEbdicDir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String default_sd_ebdic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ebdic"; // android 4.4 and later
			File f = new File(default_sd_ebdic);
			if (!f.exists())
				f.mkdir();
			targetDir = default_sd_ebdic;

		}
		String targetfilePath = targetDir + "/" + fileName;
		try {
			File sfile = new File(sfilePath);
			File dfile = new File(targetfilePath);
			dfile.delete();
			File dDir = new File(targetfilePath);
			InputStream inStream = new FileInputStream(sfile);
			OutputStream outStream = new FileOutputStream(dDir);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inStream.read(buffer)) > 0)
				outStream.write(buffer, 0, length);
			inStream.close();
			outStream.close();
			sfile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			targetfilePath = null;
		}
		return targetfilePath;
	}

};
