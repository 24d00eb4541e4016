package com.drareza.webserver;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbAlternateAdapter;
import com.drareza.ebdic.DbHistoryAdapter;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import com.drareza.webserver.util.IWebServerToast;
import com.viewpagerindicator.TabPageIndicator;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Background service behind both the floating capture window and the embedded web server; every
 * command reaches it through onStartCommand intents, and state shared with the web UI lives in
 * static fields.
 */
public class IWebHttpServer extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
		AudioManager.OnAudioFocusChangeListener {

	public static int searchMethod = 0;
	public static boolean use_full_capture_screen_list = false;
	public static int list_view_appearance = 0;
	public static boolean use_small_top_heigh_capture = false;
	public static boolean use_separate_capture_order = false;
	public static String dic_order_name_capture = null;

	public static String sdcardEbdicDir = "/sdcard/ebdic";

	public static int wifiAvailable = 0; // 0 : disable, 1 : OK
	public static int hotspot = 0; // 0 : disable, 1 : enable hotspot
	private static WebHttpServer server = null;

	public static int BackgroundColor = 1;

	public static List<String[]> web_search_data_list = new ArrayList<String[]>();

	public static Object lock = new Object();

	MyViewGroup mViewListGroup;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	private WindowManager.LayoutParams mWindowParams_now;
	private LinearLayout mCaptureWindowLayout;
	private ViewPager contentViewpager;
	TabPageIndicator mPageIndicator;
	private MyClipboardManager mClipboardManager;
	private String mClipboardText;
	private int mWindow_Default_Y, mWindow_Default_X;

	public static boolean send_show_row_id_level_up = false;
	public static int cur_book_index = -1;

	private Cursor mNotesCursor = null;

	private DbAdapter mDbHelper = null;
	private DbAlternateAdapter mAlternateDbHelper = null;
	private Cursor mAlternateCursor = null;

	DbHistoryAdapter mDbHistoryHelper = null;
	DbPreferenceAdapter mDbPreferenceHelper = null;
	private Cursor mHistoryCursor = null;

	static int go_offset = 0;
	public static int web_ui_db_change = 0;
	public static int web_ui_db_value_change;
	public static int web_ui_page_size_change = 0;
	public static int web_ui_db_name_change = 0;
	public static int web_ui_highlight_change = 0;
	public static int web_ui_db_op_change = 0;
	public static int web_ui_web_search_update = 0;
	public static int web_settings_word_emphasize;
	boolean use_web_search_in_webview_list = true;
	boolean use_web_search_auto_load = true;

	private int note_current_page = -1;
	private int note_page_count;
	public String current_database_file = "word.db";

	private long send_show_row_id;

	private ListView mDictListView; // dictionary list view
	public int hightLightColor;
	private static boolean __isRunning = false;
	private static boolean bHasAddedView = false;
	boolean bMaxWindowsStatus;
	boolean bClipboardCheck;
	String[] cur_list;

	private int mWinStatus;
	private boolean mWinSmallest;

	/**
	 * Optional action to run after a capture search completes; a null postRun means nothing extra
	 * happens.
	 */
	class SearchWordInfo {
		public SearchWordInfo() {
			postRun = null;
		}

		public SearchWordInfo(Runnable postR) {
			postRun = postR;
		}

		Runnable postRun = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean toNotification = true;

		if (intent != null) {
			EBLog.d("IWebHttpServer[EBDic]",
					"onStartCommand() action = " + intent.getAction() + ", cmd="
							+ intent.getStringExtra("command"));
		}

		if (EBDic.frequent_check_pro) {
			boolean changePro = EBDic.checkPro(this, mDbPreferenceHelper);
			updateEBDicNonPro(changePro);
		}

		if (intent != null) {
			String action = intent.getAction();
			if (action != null
					&& action.equals("com.drareza.webserver.servicecommand")) {
				toNotification = false;
				String cmd = intent
						.getStringExtra("command");

				// cmd is dereferenced without a null check, so any intent with this action must
				// carry a "command" extra.
				if (cmd.equals("cmd_theme_type")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					int bClearCache = (int) intent.getLongExtra(
							"command_value2", 0);
					BackgroundColor = value;

					if (bClearCache == 1) {
						this.clearCacheViewPager();
					}

					changeCaptureWindowTheme();
					this.refreshListContent(true);
					if (cur_book_index == -1 && isCaptureViewNote) {
						this.closeCaptureWindow();
					} else {
						this.refreshContent();
						this.clearViewPager(false);
					}

					int[] background_color_data = getThemeType();

					JsonArray jsonArray = new JsonArray();
					for (int i = 0; i < background_color_data.length; i++) {
						jsonArray.add(background_color_data[i]);
					}
					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_theme").add(
									"data", jsonArray);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_notebook_db_change")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_notebook_db_change")
							.add("data", value);

					// web_ui_db_value_change is reset to -1 only after a successful send, so a
					// value of -1 means nothing is pending.
					web_ui_db_change = 1;
					web_ui_db_value_change = value;

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					// The web_ui_*_change flags work as a pending marker: they are set before the
					// broadcast and cleared only when sendAllWebSocketMessage reports success, so
					// a change made while no client was connected stays flagged.
					if (send == true) {
						web_ui_db_change = 0;
						web_ui_db_value_change = -1;
					}
				} else if (cmd
						.equals("cmd_db_name_change")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					changeDbFile();

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_db_name_change")
							.add("current_database_file", current_database_file)
							.add("pageCount", getNotePageCount())
							.add("currentPage", getNoteCurrentPage() + 1);

					web_ui_db_name_change = 1;

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_db_name_change = 0;
					}
				} else if (cmd
						.equals("cmd_page_size")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_page_size").add(
									"data", value);

					web_ui_page_size_change = 1;

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_page_size_change = 0;
					}

					// A page size change resets to "no page selected" (-1) and reloads the page
					// count from the settings value.
					note_current_page = -1;
					note_page_count = EBDicSettings.notePageSize;
				} else if (cmd
						.equals("cmd_dictionary_title_size")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_dictionary_title_size")
							.add("value", value);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_web_search_method")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					use_web_search_in_webview_list = true;
					if (value == 1)	use_web_search_in_webview_list = false;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_web_search_method")
							.add("value", use_web_search_in_webview_list ? 1 : 0);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_web_search_auto_load")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					use_web_search_auto_load = true;
					if (value == 1)	use_web_search_auto_load = false;
				} else if (cmd.equals("cmd_update_capture_layout")) {
					if (bHasAddedView) {
						this.adjustCaptureLayout(
								EBDicCaptureSettings.ListHeightRatio,
								bHasAddedView);
						setCaptureLastMinOrSmallest();
					}
				} else if (cmd
						.equals("cmd_update_capture_split_view")) {
					if (bHasAddedView) {
						updateFullListScreen();
						setCaptureWindowFags(false);
					}
				} else if (cmd.equals("cmd_sync_dic_order")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					boolean bSynDicOrder = false;
					if (value == 1) {
						bSynDicOrder = true;
					}

					// Sending 1 means the capture window follows the main dictionary order; any
					// other value gives it its own order.
					use_separate_capture_order = !bSynDicOrder;

					// Any capture search still in progress is stopped before the order mode
					// changes, so it does not finish against the old dictionary order.
					synchronized (thread_start_obj) {
						if (thread_search_capture != null
								&& thread_search_capture.isAlive()
								&& capture_thread_start == true) {
							EBDic.StopSearchWord(1);
						}
					}

					if (mSearchDicsDialog != null
							&& mSearchDicsDialog.isShowing()) {
						mSearchDicsDialog.dismiss();
						mSearchDicsDialog = null;
					}

					// The order name and the native setting change together under the shared lock,
					// so other users of lock never see the name and the JNI mode out of step.
					synchronized (lock) {
						if (use_separate_capture_order) {
							updateCaptureOrderName(null, null, null);
						}
						EBDic.JniSetting(2, use_separate_capture_order ? 1
								: 0);
					}
				} else if (cmd.equals("cmd_update_smaller_icon")) {
					if (bHasAddedView
							&& (mWinSmallest || use_small_top_heigh_capture)) {
						mWinSmallest = false;
						setCaptureWindowSmallest();
					}
				} else if (cmd.equals("cmd_update_list_appearance")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					list_view_appearance = value;
					closeCaptureWindow(true);
				} else if (cmd.equals("cmd_update_context_swipe_gesture")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					EBDicCaptureSettings.context_swipe_gesture = value;
					closeCaptureWindow(true);
					updateWebView(EBDicCaptureSettings.context_swipe_gesture != 0);
				} else if (cmd.equals("cmd_capture_update_indicator_use")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					closeCaptureWindow(true);
				} else if (cmd.equals("cmd_capture_window_animation")) {
					updateWindowAnimatation();
				} else if (cmd.equals("cmd_capture_update_indicator_title_size")
						|| cmd.equals("cmd_capture_update_indicator_font_size")) {

					if (mPageIndicator != null) {
						mPageIndicator
								.setFontSize(EBDicCaptureSettings.indicatorFontSize);
					}
					if (bHasAddedView && mPageIndicator != null) {
						if (mPageIndicator.getVisibility() == View.VISIBLE) {
							mPageIndicator.notifyDataSetChanged(false);
							if (contentViewpager != null) {
								mPageIndicator.setCurrentTabItem(contentViewpager
										.getCurrentItem());
							} else {
								updateIndicatorPosition();
							}
						}
					}
				} else if (cmd.equals("cmd_capture_windows_reset")) {
					updateDisplaySize(true);
					saveCaptureWindowPosition(true);
					if (bHasAddedView) {
						// The reset position is always stored, but the current size is copied only
						// in normal state (the full size when not smallest, the width only in
						// state 1), so a minimized window keeps its collapsed height.
						mWindowParams.x = mWindow_Default_X;
						mWindowParams.y = mWindow_Default_Y;

						mWindowParams_now.x = mWindowParams.x;
						mWindowParams_now.y = mWindowParams.y;
						if (mWinStatus == 0 && mWinSmallest == false) {
							mWindowParams_now.width = mWindowParams.width;
							mWindowParams_now.height = mWindowParams.height;
						} else if (mWinStatus == 1) {
							mWindowParams_now.width = mWindowParams.width;
						}

						// A maximized window is not relaid out here; its stored normal position
						// takes effect when it leaves the maximized state.
						if (!(isCaptureMaxWindow() && bMaxWindowsStatus)) {
							mWindowManager.updateViewLayout(
									mCaptureWindowLayout, mWindowParams_now);
						}
					}
					Toast.makeText(
							this,
							R.string.capture_windows_position_size_reset_complete,
							Toast.LENGTH_LONG).show();
				} else if (cmd.equals("cmd_update_notification")) {
					toNotification = true;
				} else if (cmd.equals("cmd_debug_info")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					if (server != null) {
						// The debug info is collected on a separate thread so the service's main
						// thread is not blocked. stopDebug is cleared first so the new run is not
						// stopped at once.
						Runnable runGetDebugR = new Runnable() {
							public void run() {
								runGetDebug("tnw", false);
							}
						};
						stopDebug = false;
						thread_get_debug_info = new Thread(null, runGetDebugR,
								"get cmd debug info");
						thread_get_debug_info.start();
					}
				} else if (cmd.equals("cmd_seach_method")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					searchMethod = value;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_search_method")
							.add("data", value);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd.equals("cmd_pro_change")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					// The pro change command writes into searchMethod, the same field the search
					// method command uses.
					searchMethod = value;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_pro_change")
							.add("data", value);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_seach_full_info")) {
					String dic_name = intent
							.getStringExtra("dic_name");
					int progress = (int) intent.getLongExtra("progress", -1);
					int total_hits = (int) intent
							.getLongExtra("total_hits", -1);
					int dic_hits = (int) intent.getLongExtra("dic_hits", -1);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_search_full_info")
							.add("dic_name", (dic_name == null) ? "" : dic_name)
							.add("progress", progress).add("total_hits", total_hits)
							.add("dic_hits", dic_hits);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_dics_selection_change")) {
					EBDic.current_use_dics_index = (int) intent
							.getLongExtra("command_value", 0);

					int where = (int) intent.getLongExtra(
							"command_value2", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_dics_selection_change")
							.add("index", EBDic.current_use_dics_index);

					if (mSearchDicsDialog != null
							&& mSearchDicsDialog.isShowing()) {
						if (where != 2) {
							mSearchDicsDialog.dismiss();
							mSearchDicsDialog = null;
						}
					}

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}

				} else if (cmd.equals("cmd_capture_dics_selection_change")) {
					String order_name = intent.getStringExtra("command_value_string");

					// The search is rerun only in separate-order mode, and only when the changed
					// order is the capture window's own one or no capture order has been chosen
					// yet; in shared-order mode nothing is searched here.
					boolean doSearch = true;
					if (use_separate_capture_order
							&& dic_order_name_capture != null
							&& order_name != null
							&& dic_order_name_capture.equals(order_name)) {
						doSearch = true;
					} else if (use_separate_capture_order
							&& dic_order_name_capture == null) {
						doSearch = true;
					} else {
						doSearch = false;
					}
					if (doSearch) {
						updateSearchMehods(null, true, false);
					}
				} else if (cmd.equals("cmd_highlight_color_change")) {
					hightLightColor = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_highlight_color_change")
							.add("hightLightColor", hightLightColor);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd.equals("cmd_recent_words_close")) {
					if (mDbHistoryHelper != null) {
						if (mHistoryCursor != null) {
							mHistoryCursor.close();
							mHistoryCursor = null;
						}
						mDbHistoryHelper.close();
						mDbHistoryHelper = null;
					}
				} else if (cmd.equals("cmd_recent_words_change")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					String word = intent.getStringExtra("command_value_string");

					// Value 2 reopens the history database from the sdcard under lockHistory. If
					// the open fails, the helper is left null rather than half-open.
					if (value == 2) {
						String historyDb = sdcardEbdicDir + "/data/"
								+ "history.dat";
						synchronized (lockHistory) {
							mDbHistoryHelper = new DbHistoryAdapter(this);
							try {
								if (mDbHistoryHelper != null) {
									mDbHistoryHelper
											.openfullPathDB(historyDb);
								}
							} catch (SQLiteException sqle) {
								sqle.printStackTrace();
								EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + sqle.getMessage());

								mDbHistoryHelper = null;
							}
						}
					}

					// A word is sent only for value 0 and only when it is not blank; every other
					// case sends null with the value.
					if (value == 0 && word != null && word.trim().length() > 0) {
						SendWebHistoryWord(word, value);
					} else {
						SendWebHistoryWord(null, value);
					}
				} else if (cmd.equals("cmd_highlight_change")
						&& mNotesCursor != null && mDbHelper != null) {
					int page = (int) intent.getLongExtra(
							"command_value", 0);
					int offset = (int) intent.getLongExtra(
							"command_value2", 0);
					int book_index = (int) intent.getLongExtra(
							"command_value3", 0);
					// The value is cast to int before widening to long, so a row id above
					// Integer.MAX_VALUE is truncated.
					long row_id = (int) intent.getLongExtra(
							"command_value4", 0);

					// The notes cursor is reopened to pick up the highlight edit, and its old row
					// position is restored so paging stays in place.
					if (mNotesCursor != null) {
						int old_pos = mNotesCursor.getPosition();

						if (mNotesCursor != null) {
							mNotesCursor.close();
						}
						// The new cursor replaces the closed one at once, so the field never keeps
						// a closed cursor.
						mNotesCursor = mDbHelper.getall();

						mNotesCursor.moveToPosition(old_pos);
					}

					int delta_cursor = 0;

					if (go_offset >= offset) {
						delta_cursor = go_offset - offset;
					} else {
						delta_cursor = offset - go_offset;
					}

					web_ui_highlight_change = 1;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_highlight_change")
							.add("page", page).add("offset", offset)
							.add("book_index", book_index)
							.add("note_row_id", row_id);

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_highlight_change = 0;
					}
				} else if (cmd.equals("cmd_db_op_change")) {
					int page = (int) intent.getLongExtra(
							"command_value", 0);
					int add = (int) intent.getLongExtra(
							"command_value2", 0);

					// If no notes cursor is open it stays closed, and the page count below
					// reflects whatever getNotePageCount uses without one.
					if (mNotesCursor != null) {
						mNotesCursor.close();
						mNotesCursor = mDbHelper.getall();
					}

					int total_page = getNotePageCount();

					web_ui_db_op_change = 1;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_db_op_change")
							.add("page", page).add("add", add)
							.add("total_page", total_page);

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_db_op_change = 0;
					}

				} else if (cmd
						.equals("cmd_word_emphasize")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					web_settings_word_emphasize = value;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_word_emphasize")
							.add("value", value);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd.equals("cmd_play_web_sound")) {
					String word = intent.getStringExtra("command_play_sound_word");
					if (word != null && word.length() > 0) {

						JsonObject rspJsonObject = new JsonObject().add("cmd",
								"rsp_play_sound").add("word", word);

						if (server != null) {
							server.sendAllWebSocketMessage(rspJsonObject
									.toString());
						}
					}
				} else if (cmd.equals("cmd_send_word")) {
					final String	_word = intent.getStringExtra("command_play_sound_word");
					String			word = _word;
					final int _book_index = intent.getIntExtra(
							"command_value", -1);
					// getExtras() is dereferenced directly, so this command always needs an extras
					// bundle, which the "command" extra guarantees.
					int parse = intent.getExtras().getInt("parse", 0);
					String[] words = null;
					// With parse set to 1, the entry is split into two parts and the first becomes
					// the searched word. words stays null otherwise, which the check below relies
					// on by testing parse first.
					if (parse == 1) {
						words = new String[2];
						EBDic.parseHitEntry(word, words);
						word = words[0];
					}

					SearchWordInfo searchinfo = null;
					// The post-search jump runs only for non-ASCII words whose two parsed parts
					// differ. It uses the unparsed entry _word to find and select the matching
					// list item after the results load.
					if (parse == 1 && !EBDic.isAllASCII(word)
							&& !words[0].equals(words[1])) {
						Runnable postRun = new Runnable() {
							@Override
							public void run() {
								if (capture_dic_name_index != null
										&& capture_dic_name_index.size() > 0
										&& !EBDic.isHitSingleListItem(
												_word, cur_list[0])) {
									add_track_search_item_click(_word);
									if (mViewListGroup.getType() == 0) {
										IWebHttpServer.this.jumpToListItem(0,
												_word);
									} else {
										DicGoToCurrentIndexListEBPosition(0,
												true);
									}

									if ((EBDicMoreSettings.more_settings_click_item_clear_history == true && IWebHttpServer.use_full_capture_screen_list == true)
											|| IWebHttpServer.this.mDictListView
													.getCheckedItemPosition() == 0) {

									} else {
										// The jump adds a history entry. The one before it is
										// removed so the click does not leave an extra step,
										// except when the history is cleared on click or the first
										// item is already checked.
										history.remove(history.list.size() - 2);
									}
								}
							}
						};

						searchinfo = new SearchWordInfo(postRun);
					}
					mClipboardText = word;
					if (!bHasAddedView) {
						toNotification = true;
					}

					// The full-screen list keeps no back stack across sent words, so history and
					// anchors start empty for each word.
					if (use_full_capture_screen_list) {
						this.history.clear(true);
						this.anchor_stack_list.clear();
					}
					// With search_word_for_send_word set, the post-search jump is dropped and the
					// window searches the word itself.
					if (EBDicCaptureSettings.search_word_for_send_word) {
						searchinfo = null;
						showCaptureWindow(
								-1,
								null,
								true,
								0,
								_book_index,
								searchinfo);
					} else {
						showCaptureWindow(-1, null, false, 0, _book_index,
								searchinfo);
					}
				} else if (cmd.equals("cmd_play_sound")) {
					final String word = intent.getStringExtra("command_play_sound_word");
					PlayCaptureListItemWord(word, true);
				} else if (cmd.equals("cmd_send_row_id")) {
					long row_id = intent.getLongExtra(
							"command_value", 0);
					int where = intent.getIntExtra("command_value3", 0);
					
					send_show_row_id_level_up = false;
					// In widget test mode, a row sent from the widget (where == 1) stops an
					// auto-play timer that is running.
					if (EBDicAppWidgetSettings.use_test_mode
							&& EBDicAppWidgetSettings.test_mode) {
						if (where == 1 && widget_note_play_status == 1) {
							this.cancelUpdateTimer(this);
							this.setWidgetPlay(1);
						}
					}
					if (EBDicAppWidgetSettings.use_test_mode
							&& EBDicAppWidgetSettings.test_mode
							&& EBDicAppWidgetSettings.test_mode_hint_level < 1000
							&& where == 1 && bHasAddedView) {
						// Sending the same row again while the window is in normal state raises
						// the hint level by one, up to 1000, and refreshes every widget.
						if (mWinStatus == 0 && send_show_row_id == row_id) {
							EBDicAppWidgetSettings.test_mode_hint_level++;
							send_show_row_id_level_up = true;
							this.notifyAppWidgetUpdateAll(this,
									AppWidgetManager.INVALID_APPWIDGET_ID);
						}
					}

					final String db_name = intent
							.getStringExtra("command_value2");

					// Negative row ids are ignored, so no window opens for them.
					if (row_id >= 0) {
						if (mClipboardManager == null) {
							mClipboardManager = new MyClipboardManager(this);
						}
						if (mClipboardManager.hasText()) {
							mClipboardText = mClipboardManager.getText()
									.toString();
						}
						if (!bHasAddedView) {
							toNotification = true;
						}
						send_show_row_id = row_id;
						showCaptureWindow(row_id, db_name, false, 0, -1,
								null);
					}
				} else if (cmd.equals("cmd_close_capture_window")) {
					if (bHasAddedView) {
						toNotification = true;
					}
					closeCaptureWindow(false);
				} else if (cmd.equals("cmd_show_capture_window")) {
					if (!bHasAddedView) {
						toNotification = true;
					}
					if (!bHasAddedView) {
						mClipboardText = "";
						if (mClipboardManager == null) {
							mClipboardManager = new MyClipboardManager(this);
						}
						if (mClipboardManager.hasText()) {
							mClipboardText = mClipboardManager.getText()
									.toString();
						}
						if (EBDicCaptureSettings.search_word_for_send_word) {
							showCaptureWindow(-1, null, true, 0, -1,
									null);
						} else {
							showCaptureWindow(-1, null, false, 0, -1,
									null);
						}
					} else {
						setCaptureWindowNormal();
					}
					
				} else if (cmd.equals("cmd_min_capture_window")) {
					if (mWinSmallest == false) {
						setCaptureLastMinOrSmallest();
					}
				} else if (cmd
						.equals("cmd_start_check_clipboard_timer")) {
					if (bClipboardCheck == false && bHasAddedView) {
						startClipboardCheck();
					}
				} else if (cmd.equals("cmd_web_search_update")) {
					web_ui_web_search_update = 1;
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_web_search_site_list");

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_web_search_update = 0;
					} else {
						EBDic.readWebSearchData(this, web_search_data_list);
					}
				} else if (cmd.equals("cmd_wifi_connect")) {
					toNotification = true;
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					wifiAvailable = value;

				} else if (cmd.equals("cmd_start_webserver")) {
					try {
						startServer();
					} catch (Exception e) {
						EBLog.e("IWebHttpServer[EBDic]", "Error starting jetty", e);
						IWebServerToast.showServiceToast(this,
								R.string.server_not_started);
					}
					toNotification = true;
				} else if (cmd.equals("cmd_stop_webserver")) {
					try {
						if (server != null) {
							stopServer();
						} else {
							EBLog.i("IWebHttpServer[EBDic]", "Jetty not running");
						}
					} catch (Exception e) {
						EBLog.e("IWebHttpServer[EBDic]", "Error stopping jetty", e);
					}
					toNotification = true;
				} else if (cmd.equals("cmd_appwidget")) {
					handleAppWidgetCmd(intent);
				} else if (cmd.equals("cmd_close_alternate_db")) {
					if (mAlternateDbHelper != null) {
						if (mAlternateCursor != null) {
							mAlternateCursor.close();
							mAlternateCursor = null;
						}
						mAlternateDbHelper.close();
						mAlternateDbHelper = null;
					}
				} else if (cmd.equals("cmd_open_alternate_db")) {
					// Any open alternate database is closed before reopening, so repeating the
					// command never leaks a cursor or helper.
					if (mAlternateDbHelper != null) {
						if (mAlternateCursor != null) {
							mAlternateCursor.close();
							mAlternateCursor = null;
						}
						mAlternateDbHelper.close();
						mAlternateDbHelper = null;
					}

					String alternateDB = "/data/data/com.drareza.ebdic/alternate.db";
					File file = new File(alternateDB);
					// The helper is created only when the database file exists. A failed open
					// leaves it null, so later users must check for null.
					if (file.exists()) {
						mAlternateDbHelper = new DbAlternateAdapter(this);
						try {
							if (mAlternateDbHelper != null) {
								mAlternateDbHelper.open("alternate.db");
							}
						} catch (SQLiteException sqle) {
							EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + sqle.getMessage());

							mAlternateDbHelper = null;
						}
					}
				}
			}
		}

		// The notification is rebuilt only when a command asks for it or when a non-command intent
		// arrives, so most settings commands do not touch the foreground notification.
		if (toNotification) {
			// Display a notification about us starting. We put an icon in the
			// status bar.
			int showInNoti = 0;

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			android.net.NetworkInfo wifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			wifiAvailable = (wifi.isAvailable() && wifi.isConnected()) ? 1 : 0;
			// Hotspot is reported only when the wifi interface itself is unavailable, because a
			// device sharing wifi is not a normal wifi client.
			IWebHttpServer.hotspot = (!wifi.isAvailable() && isSharingWiFi(this)) ? 1
					: 0;
			// When the server is not running, both flags are forced to 0 even if wifi is
			// connected, so the notification never advertises an address that nothing is listening
			// on.
			if (!__isRunning) {
				wifiAvailable = 0;
				IWebHttpServer.hotspot = 0;
			}
			Intent mintent;
			PendingIntent pintent;
			// In the pro version with StayResident set to 0, tapping the notification opens the
			// capture window through this service; otherwise it brings the main activity to the
			// front.
			if (EBDicCaptureSettings.StayResident == 0
					&& EBDic.PROFESSION_VERSION) {
				mintent = new Intent(this, IWebHttpServer.class);

				mintent.setAction("com.drareza.webserver.servicecommand");
				mintent.putExtra("command", "cmd_show_capture_window");

				// FLAG_CANCEL_CURRENT replaces the earlier pending intent, so the tap always
				// follows the latest choice of target.
				pintent = PendingIntent.getService(this, 0, mintent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
				mintent = new Intent(Intent.ACTION_MAIN);
				mintent.addCategory(Intent.CATEGORY_LAUNCHER);
				mintent.setClassName(getApplicationContext().getPackageName(),
						EBDic.class.getName());
				mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				pintent = PendingIntent.getActivity(this, 0, mintent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			CharSequence text = "";
			text = GetServerAddress(this, wifiAvailable);

			if (wifiAvailable == 1 || IWebHttpServer.hotspot == 1) {
				showInNoti = 1;
				if (IWebHttpServer.hotspot == 1) {
					String hotspot = this.getString(R.string.hotspot);
					text = text.toString() + " (" + hotspot + ")";
				}
			} else {
				// With no network, the notification is shown only in the pro version, and only
				// when the service is not resident-only or the capture window is open.
				if (EBDic.PROFESSION_VERSION == true) {
					if (EBDicCaptureSettings.StayResident == 0
							|| bHasAddedView) {
						showInNoti = 1;
						text = this.getText(R.string.capture_notification);
					}
				}
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							R.drawable.ebdic)).setSmallIcon(R.drawable.ebdic_stat)
					.setContentTitle(this.getText(R.string.app_name))
					.setContentText(text);

			builder.setContentIntent(pintent);
			// showInNoti is passed as the notification id. When it is 0 (no wifi, no hotspot, and
			// the capture notification does not apply), Android does not show a foreground
			// notification for id 0, so the service runs without a visible one.
			startForeground(showInNoti, builder.build());
		}

		super.onStartCommand(intent, flags, startId);
		// START_STICKY makes the system restart the service after it is killed, and it redelivers
		// a null intent, which the null checks above allow for.
		return START_STICKY;
	}

	public ArrayList<CaptureDicNameIndex> capture_dic_name_index;

	boolean isCaptureViewNote = false;

	Object thread_start_obj;
	boolean capture_thread_start;
	Thread thread_search_capture;

	History history;

	public List<Integer> anchor_stack_list;

	Dialog mSearchDicsDialog;

	Object lockHistory;

	public int widget_note_play_status = 0;
	boolean stopDebug;
	Thread thread_get_debug_info;
}
