package com.drareza.webserver;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.easymorse.scroll.MyViewGroup;
import com.eclipsesource.json.JsonObject;
import com.drareza.ebdic.AsciiUtils;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbAlternateAdapter;
import com.drareza.ebdic.DbHistoryAdapter;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.EncodingUtil;
import com.drareza.ebdic.EngVoicesDbAdapter;
import com.drareza.ebdic.R;
import com.drareza.ebdic.VoicesDbAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Background service holding the dictionary engine state shared with the embedded HTTP server;
 * most fields are static so the server and static callbacks can read them without an instance.
 */
public class IWebHttpServer extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
		AudioManager.OnAudioFocusChangeListener {

	private static WebHttpServer server;
	public static boolean bInitServer = false;
	public static List<String[]> web_search_data_list = new ArrayList<String[]>();
	/**
	 * Guards every call into the EBDic engine; search, paragraph navigation and shutdown all take
	 * it so engine calls never overlap.
	 */
	public static Object lock = new Object();
	/**
	 * Set to 1 at the start of each search; the notebook lookup and Chinese conversion are skipped
	 * while it is 2.
	 */
	public static int status = 1;
	private static boolean __isRunning = false;
	private static boolean bHasAddedView = false;
	public static int WEBVIEW_PAGER_NUM = 3;
	private static boolean bAddClipChangedListener;
	public static boolean thread_start;
	public static long notebook_row_id;
	static int scroll_to_bottom;
	static int notebook_db_pos;
	static int go_page;
	static int go_offset;
	static int go_book_index;
	static long go_note_row_id;
	static String go_db_name;
	static String go_search_word_data;

	static int go_history;

	static String data_hightlight_extra;

	int[] m_search_list_index = null, m_search_list_offset = null,
			m_search_list_page = null;

	private TextToSpeech tts;

	private Handler mHandler;
	private Runnable mClipboardTask;
	private MyClipboardManager mClipboardManager;

	private Cursor mNotesCursor = null;

	private DbAdapter mDbHelper = null;
	private Cursor mVoicesCursor = null;
	private Cursor mEngVoicesCursor = null;
	private VoicesDbAdapter mVoicesDbHelper = null;
	private EngVoicesDbAdapter mEngVoicesDbHelper = null;
	private DbAlternateAdapter mAlternateDbHelper = null;
	private Cursor mAlternateCursor = null;

	DbHistoryAdapter mDbHistoryHelper = null;
	DbPreferenceAdapter mDbPreferenceHelper = null;
	private Cursor mHistoryCursor = null;

	public String current_database_file = "word.db";

	String search_word = "";

	private RelativeLayout relativeContent;
	private ViewPager contentViewpager;
	private CaptureWebView mDictContentView;
	private CaptureWebView[] mWebviews;
	boolean execute_initEB;
	public boolean use_viewpager;
	private MediaPlayer mp;
	private Object ClipChangedListener;
	String go_position_label;
	public String go_convert_chinese;
	String[] m_wordlist;
	Object lockHistory;

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		SQLiteDatabase sd = null;

		// On SDK 7 and below the database is opened from the app's own data directory instead of
		// the platform default location.
		if (android.os.Build.VERSION.SDK_INT <= 7) {
			File dbp = new File(EBDic.getDataEBDicDir(this) + "/data/" + name);
			sd = SQLiteDatabase.openDatabase(dbp.getAbsolutePath(), null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
		} else
			sd = super.openOrCreateDatabase(name, mode, factory);
		return sd;
	}

	void destroyWebView(WebView wv) {
		if (wv != null) {
			wv.stopLoading(); 
			wv.setWebChromeClient(null); 
			wv.setWebViewClient(null);
			wv.clearCache(true);
			wv.removeAllViews();
			wv.destroy();
		}
	}
 

	/**
	 * Only acts in pager mode; each page view is detached, destroyed and nulled so a second call
	 * skips it.
	 */
	void destroyViewPager() {
		if (use_viewpager) {
			if (contentViewpager != null)
				contentViewpager.removeAllViews();
			if (mWebviews != null) {
				for (int i = 0; i < WEBVIEW_PAGER_NUM; i++) {
					if (mWebviews[i] != null) {
						mWebviews[i].stopLoading();
						mWebviews[i].setWebChromeClient(null);
						mWebviews[i].setWebViewClient(null);
						mWebviews[i].clearCache(true);
						mWebviews[i].removeAllViews();
						mWebviews[i].destroy();
						mWebviews[i] = null;
					}
				}
			}
		}
	}

	void clearCacheViewPager() {
		if (mDictContentView != null)
			mDictContentView.clearCache(true);
		if (use_viewpager && mWebviews != null) {
			for (int i = 0; i < WEBVIEW_PAGER_NUM; i++) {
				// Skips the pager entry that is the same object as mDictContentView, which was
				// already cleared above.
				if (mWebviews[i] != null && mDictContentView != mWebviews[i]) {
					mWebviews[i].clearCache(true);
				}
			}
		}
	}

	@Override
	public void onDestroy() {

		// Teardown order: server first, then cursors before their helpers, then the engine under
		// the lock, then views and listeners, and the flag reset last.
		closeCaptureWindow(false);
		try {
			if (server != null)
				stopServer();
			else
				EBLog.i("IWebHttpServer[EBDic]", "Jetty not running");
		} catch (Exception e) {
			EBLog.e("IWebHttpServer[EBDic]", "Error stopping jetty", e);
		}

		if (mDbHelper != null) {
			if (mNotesCursor != null) {
				mNotesCursor.close();
				mNotesCursor = null;
			}
			mDbHelper.close();
			mDbHelper = null;
		}
		if (mAlternateDbHelper != null) {
			if (mAlternateCursor != null) {
				mAlternateCursor.close();
				mAlternateCursor = null;
			}
			mAlternateDbHelper.close();
			mAlternateDbHelper = null;
		}
		// History helper is shared with other code under lockHistory, so its cursor and helper are
		// closed under that lock.
		synchronized (lockHistory) {
			if (mDbHistoryHelper != null) {

				if (mHistoryCursor != null) {
					mHistoryCursor.close();
					mHistoryCursor = null;
				}
				mDbHistoryHelper.close();
				mDbHistoryHelper = null;
			}
		}
		if (mDbPreferenceHelper != null) {
			mDbPreferenceHelper.close();
			mDbPreferenceHelper = null;
		}

		if (mVoicesDbHelper != null) {
			if (mVoicesCursor != null) {
				mVoicesCursor.close();
				mVoicesCursor = null;
			}
			mVoicesDbHelper.close();
			mVoicesDbHelper = null;
		}
		if (mEngVoicesDbHelper != null) {
			if (mEngVoicesCursor != null) {
				mEngVoicesCursor.close();
				mEngVoicesCursor = null;
			}
			mEngVoicesDbHelper.close();
			mEngVoicesDbHelper = null;
		}
		if (mp != null)
			mp.release();
		// The engine is closed only if this service opened it; the app is closed only once no
		// engine reference is left.
		synchronized (lock) {
			if (execute_initEB)
				EBDic.closeEB();
			if (EBDic.getEBRef() <= 0)
				EBDic.closeApp(this);
		}

		if (tts != null)
			tts.shutdown();

		if (use_viewpager) {
			destroyViewPager();
		} else {
			if (mDictContentView != null && relativeContent != null) {
				mDictContentView.stopLoading();
				relativeContent.removeView(mDictContentView);
				mDictContentView.setWebChromeClient(null);
				mDictContentView.setWebViewClient(null);
				mDictContentView.removeAllViews();
				mDictContentView.destroy();
				mDictContentView = null;
			}
		} 
		bHasAddedView = false;
		destroyWidget();
		if (mClipboardManager != null) {
			// The clip listener API exists from SDK 11, and it is removed only if it was
			// registered, tracked by bAddClipChangedListener.
			if (Build.VERSION.SDK_INT >= 11) {
				if (bAddClipChangedListener) {
					ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipBoard
							.removePrimaryClipChangedListener((ClipboardManager.OnPrimaryClipChangedListener) ClipChangedListener);
					bAddClipChangedListener = false;
				}
			}
		}

		stopForeground(true);

		if (mHandler != null && mClipboardTask != null) {
			mHandler.removeCallbacks(mClipboardTask);
		}

		bInitServer = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	public static boolean isRunning() {
		return __isRunning;
	}

	public static void updateSearchAllProgress(String dic_name, int progress,
			int total_hits, int dic_hits, int fromServer, int total_dics,
			int acc_dics) {
		// Only progress from the server path is pushed, and only while the server runs; other
		// callers are ignored.
		if (fromServer == 1) {
			if (!__isRunning)
				return;
			// send progress to the web socket clients
			final JsonObject rspJsonObject = new JsonObject()
					.add("cmd", "rsp_get_search_full_info")
					.add("dic_name", dic_name != null ? dic_name : "")
					.add("progress", progress).add("total_hits", total_hits)
					.add("dic_hits", dic_hits);
			if (server != null)
				server.sendAllWebSocketMessage(rspJsonObject.toString());
		}
	}

	public static void ShowMessageFromJni(String txt, int fromServer) {
	}

	void searchFullStop() {
		EBDic.StopSearchWord(1);
	}

	Object search_word_lock;
	String lock_search_word;
	int g_end_page, g_end_offset, g_end_book_index;

	/**
	 * Stops the engine search only when word_stop matches the word most recently searched, so a
	 * stale stop request cannot cancel a newer search.
	 */
	void searchStop(String word_stop) {

		if (word_stop == null)
			return;
		boolean need_stop = true;
		synchronized (search_word_lock) {
			if (!lock_search_word.equals(word_stop))
				need_stop = false;
		}
		if (!need_stop)
			return;

		EBDic.StopSearchWord(1);

	}

	public String getNotFoundString() {
		return this.getString(R.string.title_not_found);
	}

	public String getNoteEmptyString() {
		return this.getString(R.string.web_note_empty);
	}

	/**
	 * Returns page HTML, "<stop>" when cancelled, "<increment>" for incremental results, a
	 * web-search URL when no dictionary has data, or an empty string.
	 */
	public String searchWord(String word, String[] words_search,
			int increment, int from_increment, int multi_id,
			int multi_book_index) {

		notebook_db_pos = -1;
		go_history = 0;
		notebook_row_id = -1;
		status = 1;
		search_word = word;

		// reset highlight
		EBDic.StopSearchWord(1);
		// status was set to 1 just above, so this test depends only on the highlight mode.
		if (EBDic.use_search_mode_hightlight
				&& status == 1) {
			data_hightlight_extra = "";
		}

		String data = "";
		boolean information = false;
		boolean goto_position = false;

		// Recorded before searching so searchStop can tell whether a stop request is for this
		// word.
		synchronized (search_word_lock) {
			lock_search_word = word;
		}

		synchronized (lock) {
			thread_start = true;

			if (words_search != null) {
				data = EBDic.SearchWord(null, null, words_search, 1,
						increment, from_increment, multi_id, multi_book_index,
						0, -1, null,0 );
			} else {

				word = AsciiUtils.convertNonAscii(word);

				int search_method = EBDic.getSearchMethod();

				String search_text = word.replaceAll("\u3000",
						" "); // convert full width SPC to half width.
				search_text = search_text.replaceAll("\u00a0",
						" "); // convert nbsp SPC to half width.

				String search_word = search_text;

				// Alternate-spelling substitution is skipped for search method 4; the unchanged
				// text is still passed as the second argument.
				if (search_method != 4) {
					search_text = EBDic.AlternateSearchWord(search_text, mAlternateDbHelper);
				}
				data = EBDic.SearchWord(search_text, search_word, words_search, 1,
						increment, from_increment, multi_id, multi_book_index,
						0, -1, null,0);
			}

			m_wordlist = EBDic.getSearchList();
			m_search_list_page = EBDic.getSearchListPage();
			m_search_list_offset = EBDic.getSearchListOffset();
			m_search_list_index = EBDic.getSearchListIndex();

			thread_start = false;

			// The first hit is saved as the current position only for a non-incremental search
			// that returned data and a non-empty list.
			if (((increment == 0) || (from_increment == 0))
					&& (m_wordlist != null) && (m_wordlist.length > 0)
					&& !data.equals("<stop>") && data.length() > 0) {
				// save first match item
				go_page = m_search_list_page[0];
				go_offset = m_search_list_offset[0];
				go_book_index = m_search_list_index[0];

				goto_position = true;

				int[] value = EBDic.getEndPosition();
				g_end_page = value[0];
				g_end_offset = value[1];
				// -1 marks that the end position is not tied to one book, unlike the paragraph
				// moves, which store book_index.
				g_end_book_index = -1;

				if (EBDic.fontsMap != null
						&& EBDic.fontsMap.size() > 0
						&& !data.equals("<increment>"))
					data = this.getFontsStyleString() + data;
			}

			// Phonetic replacement uses the first hit's book index and list entry, read again from
			// the engine rather than the cached arrays.
			if (increment == 0 && m_search_list_index != null
					&& EBDic.getSearchList().length > 0
					&& !data.equals("<stop>")) {
				data = EBDic.tnw_dic_replace_phonetic(
						EBDic.getSearchListIndex()[0], data,
						EBDic.mm_search_list[0]);
			}

		}

		if (data.length() <= 0)
			m_wordlist = null;
		if (data.equals("<stop>")) {
			m_wordlist = null;
			data = "<stop>";
		} else if (data.equals("<increment>")) {

			data = "<increment>";
		} else {
			if (goto_position)
				information = true;

			go_convert_chinese = "";
			// Stores the converted Chinese form only when conversion changes the word; otherwise
			// it stays empty.
			if (words_search == null && word != null && go_book_index >= 0
					&& EBDicMoreSettings.more_settings_chinese_convert >= 0) {
				if (!EBDic.isAllASCII(word) && status != 2) {
					if (EBDic.dicInfos[go_book_index].chinese_convert == 0) {
						String cc = EBDic.convertChinese(word, 0);
						if (!cc.equals(word))
							go_convert_chinese = cc;
					}
				}
			}

			if (information) {
				notebook_row_id = checkInNotebook(go_page, go_offset,
						go_book_index, EBDic.use_search_mode_hightlight);
			}

			// The web fallback runs only for a fresh, non-multi search whose word is not blank and
			// that found no dictionary data; it uses the first configured site.
			if (web_search_data_list.size() > 0 && increment == 0
					&& from_increment == 0 && word.trim().length() > 0
					&& multi_id == -1 && multi_book_index == -1
					&& data.length() <= 0) // no dict data, so we will use
											// web_search.
			{

				String[] site = web_search_data_list.get(0);

				String web_search_keyword = EncodingUtil.encodeURIComponent(word); 

				// Every "%s" in the site template is replaced by the URI-encoded word; for example
				// "q=%s" with "a b" gives "q=a%20b".
				String search_site_url = site[1].replaceAll("%s",
						web_search_keyword);

				data = search_site_url;
			}

		}

		return data;

	}

	/**
	 * Returns the matching notebook row id or -1; it also sets or clears data_hightlight_extra
	 * when use_hightlight is set.
	 */
	long checkInNotebook(int page, int offset, int index, boolean use_hightlight) {

		if (!EBDic.PROFESSION_VERSION)
			return -1;
		// With no book index, highlight and custom-word modes both on, and page not -2 or -3,
		// there is nothing to look up.
		if ((index == -1) && EBDic.searchWordHighlight && (page != -3)
				&& EBDic.add_history_custom_word && (page != -2)) {
			return -1;
		}
		if (mDbHelper == null) {
			mDbHelper = new DbAdapter(this);
			mDbHelper.open(current_database_file);
		}

		Cursor cursor = null;
		long row_id = -1;
		// Type 2 books match on page, offset and the dic_type/dic_id text in extra; type 1 on
		// page, offset and name; others on page and name only.
		if (index != -1) {
			String dicname = EBDic.getDicName(index);
			int dic_type = EBDic.dicInfos[index].type;
			int dic_id = EBDic.dicInfos[index].id;
			if (dic_type == 2) {
				String check_type_id = " and extra like '%dic_type=2&dic_id="
						+ Integer.toString(dic_id) + "%'";
				cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
						+ " and offset=" + Integer.toString(offset)
						+ check_type_id);
			} else if (dic_type == 1)
				cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
						+ " and offset=" + Integer.toString(offset)
						+ " and dicname='" + dicname.replace("'", "''") + "'");
			else
				cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
						+ " and dicname='" + dicname.replace("'", "''") + "'");
			int t_cond = cursor.getCount();
			if (t_cond <= 0) {
				cursor.close();
				return -1;
			}
			cursor.moveToFirst();

			for (int i = 0; i < t_cond; i++) {
				int note_offset = cursor.getInt(4);
				long id = cursor.getLong(0);
				// Type 0 books accept a note within 15 of the offset; for example note 110 against
				// offset 100 gives a difference of 10 and matches. Other types need an exact
				// offset.
				int t_max_page_offset_diff = 15;
				if (index >= 0 && EBDic.dicInfos[index].type != 0)
					t_max_page_offset_diff = 0;

				int diff_offset = 0;

				if (note_offset >= offset)
					diff_offset = note_offset - offset;
				else
					diff_offset = offset - note_offset;
				if (diff_offset <= t_max_page_offset_diff) {
					row_id = id;
					break;
				} else
					cursor.moveToNext();
			}
		} else if (EBDic.searchWordHighlight && (go_search_word_data != null)
				&& (go_search_word_data.length() > 0)) {
			String search_word = go_search_word_data;
			cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
					+ " and keyword='" + search_word.replace("'", "''") + "'");
			int t_cond = cursor.getCount();
			if (t_cond <= 0) {
				cursor.close();
				return -1;
			}
			cursor.moveToFirst();
			row_id = cursor.getLong(0);
		} else if (EBDic.add_history_custom_word && (page == -2)
				&& (go_note_row_id != -1) && (go_db_name != null)
				&& (go_db_name.length() > 0)
				&& (go_db_name.equals(current_database_file))) {
			// Custom words use page -2 and match only if the stored row belongs to the database
			// now open.
			cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
					+ " and _id=" + go_note_row_id);
			int t_cond = cursor.getCount();
			if (t_cond <= 0) {
				cursor.close();
				return -1;
			}
			cursor.moveToFirst();
			row_id = cursor.getLong(0);

		}
		// The cursor is still open here, so the highlight extra is read before it is closed.
		if (row_id >= 0 && use_hightlight) {
			data_hightlight_extra = EBDic.getExtra("highlight", cursor);
		} else if (use_hightlight)
			data_hightlight_extra = "";
		if (cursor != null)
			cursor.close();

		return row_id;
	}

	String GoToNextParagraph(int end_page, int end_offset, int book_index) {
		String data = null;
		go_history = 0;
		if (book_index == -1) {
			return data;
		}

		// Returns null when there is no book, the engine reports no forward position, or both end
		// values are negative.
		if (EBDic.canForwardPosition(end_page, end_offset, book_index, 0,
				1) != 1)
			return data;

		if (end_page < 0 && end_offset < 0)
			return data;
		notebook_row_id = -1;

		// reset highlight
		if (EBDic.use_search_mode_hightlight
				&& status == 1) {
			data_hightlight_extra = "";
		}

		synchronized (lock) {

			go_page = end_page;
			go_offset = end_offset;
			go_book_index = book_index;
			EBDic.g_goto_position = true;

			data = EBDic.goToEBPosition(end_page, end_offset, book_index, 0, 1, -1,
					null, null, 0, -1, 0);

			if (data.length() > 0 && !data.equals("<stop>")) {

				int[] value = EBDic.getEndPosition();
				g_end_page = value[0];
				g_end_offset = value[1];
				g_end_book_index = book_index;

				go_position_label = EBDic.m_gotoPosition_title;

				if (EBDic.fontsMap != null && EBDic.fontsMap.size() > 0) {
					data = this.getFontsStyleString() + data;
				}
			}

		}

		if ((status != 2) && (data != null) && (data.length() > 0)) {
			notebook_row_id = checkInNotebook(go_page, go_offset, go_book_index,
					EBDic.use_search_mode_hightlight);
		}

		return data;
	}

	String GoToPrevParagraph(int start_page, int start_offset, int book_index) {
		String data = null;

		go_history = 0;
		if (book_index == -1) {
			return data;
		}

		int[] value = null;

		synchronized (lock) {
			value = EBDic
					.getBackwardPosition(start_page, start_offset, book_index,
							0, 1);
		}

		// Both negative means there is no earlier position to move back to.
		if ((value[0] < 0) && (value[1] < 0))
			return data;

		notebook_row_id = -1;

		if (EBDic.use_search_mode_hightlight
				&& status == 1)
			data_hightlight_extra = "";

		int paragraphs = -1;
		// If the earlier span reaches TextViewSize paragraphs, the view scrolls to the bottom and
		// the paragraph count is left at -1; otherwise that count is passed on.
		if (value[2] >= EBDicSettings.TextViewSize) {
			scroll_to_bottom = 1;
		} else {
			scroll_to_bottom = 0;
			paragraphs = value[2];
		}

		synchronized (lock) {
			go_page = value[0];
			go_offset = value[1];
			go_book_index = book_index;
			EBDic.g_goto_position = true;

			data = EBDic.goToEBPosition(value[0], value[1], book_index,
					paragraphs, 1, -1, null, null, 0, -1, 0);

			if (((data != null) && (data.length() > 0))
					&& (!data.equals("<stop>"))) {
				int[] value_e = EBDic.getEndPosition();
				g_end_page = value_e[0];
				g_end_offset = value_e[1];
				g_end_book_index = book_index;

				go_position_label = EBDic.m_gotoPosition_title;
				if (EBDic.fontsMap != null && EBDic.fontsMap.size() > 0) {
					data = this.getFontsStyleString() + data;
				}
			}
		}

		if ((status != 2) && (data != null) && (data.length() > 0)) {
			notebook_row_id = checkInNotebook(go_page, go_offset, go_book_index,
					EBDic.use_search_mode_hightlight);
		}
		return data;

	}

	int[] getStarDictIndexes(String bword, int book_index, int only_stardict) {

		// Any running search is stopped first so the index lookup does not wait on it for the
		// lock.
		EBDic.StopSearchWord(1);


		synchronized (lock) {

			int[] data = EBDic.getDictIndexes(book_index, bword, null);
			return data;
		}

	}

}
