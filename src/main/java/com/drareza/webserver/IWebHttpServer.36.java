package com.drareza.webserver;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DetectHomeScreen;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.R;
import java.util.HashSet;
import java.util.Random;

/**
 * Android Service that also acts as media-completion, media-error, text-to-speech init,
 * screen-scroll and audio-focus listener; the notebook widget commands below all run through it.
 */
public class IWebHttpServer extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener,
		MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {

	// Saves the state of the server

	public static int status = 1;

	private static WebHttpServer server;
	SharedPreferences pre;

	private static boolean bHasAddedView = false;

	public static boolean useRemoteLockScreenControls = true;

	private static boolean currentVersionSupportLockScreenControls = false;

	public static boolean timer_directly_send_to_server;
	public static boolean use_appwedget_play_num;
	public static boolean use_cusor_view_appwidget_list;
	private RemoteControlClient remoteControlClient;
	boolean bIntEB = false;
	private ImageView addBtn;
	private ImageView tagBtn;

	private ImageView tag_next;
	private ImageView next_dics;
	private ImageView test_mode_answer;

	private int mWinStatus;
	private boolean mWinSmallest;
	boolean isCaptureViewNote;

	private DbAdapter mDbWidgetHelper;
	private Cursor mWidgetNotesCursor;
	public String current_widget_database_file;
	boolean initWidget;
	public int widget_note_play_status;
	Dialog mSearchNoteDialog;
	private long current_appWidget_row_id;
	boolean use_ignore_appwidget;
	private int appwiget_play_sound_count;
	HashSet<Long> ignore_rowid_set;
	private long play_start_rowId;
	private long play_end_rowId;

	/**
	 * Dispatches one widget command, read from the "cmd_appwidget_action" extra. A null extra
	 * throws at the first equals call, so every sender must set it. Most branches move the shared
	 * mWidgetNotesCursor, and what the widgets show is read from wherever that cursor is left.
	 */
	void handleAppWidgetCmd(Intent intent) {

		String cmd = intent.getStringExtra("cmd_appwidget_action");

		EBDic.printToFile(this, "[handleAppWidgetCmd]  cmd= " + cmd);

		// Without an initialised dictionary, every widget is told to show the no-dictionary text
		// with code -5, and the service stops itself instead of handling the command.
		if (!bIntEB) {
			notifyAppWidgetUpdateAll(this,
					getString(R.string.toastr_no_dic), -5);

			stopSelf();
		} else {

			// The first command after a start sets up the widget state lazily, so every branch
			// below can rely on it.
			if (!initWidget) {
				AppWidgetInit(this);
			}

			if (cmd.equals("cmd_appwidget_action_init")) {

			} else if (cmd.equals("cmd_appwidget_action_update")) {

				if (mWidgetNotesCursor != null) {
					int[] appWidgetIds = intent
							.getIntArrayExtra("widget_ids");

					// If the current note is ignored, checkWidgetIgnore is given the widget ids
					// and the update stops here. No update is built for that note in this branch.
					if (mWidgetNotesCursor.getCount() > 0 && (checkWidgetIgnore(
							mWidgetNotesCursor.getLong(0), appWidgetIds, true))) {
						return;
					}

					// Every widget gets the same note, database and play status: one value per id,
					// taken from the cursor's current row.
					String[] msgs = new String[appWidgetIds.length];
					String[] dbs = new String[appWidgetIds.length];
					long[] rowIds = new long[appWidgetIds.length];
					int[] play_staus = new int[appWidgetIds.length];

					int[] cusror_indexes = null;
					if (use_cusor_view_appwidget_list) {
						cusror_indexes = new int[appWidgetIds.length];
					}

					int count = mWidgetNotesCursor.getCount();

					for (int i = 0; i < appWidgetIds.length; i++) {

						// An empty cursor fills each slot with an empty message and row id -1,
						// plus cursor index -1 when list view is on.
						if (count <= 0) {
							msgs[i] = "";
							rowIds[i] = -1;

							if (use_cusor_view_appwidget_list) {
								cusror_indexes[i] = -1;
							}

						} else {
							msgs[i] = getNoteString(mWidgetNotesCursor);
							rowIds[i] = mWidgetNotesCursor.getLong(0);
							if (use_cusor_view_appwidget_list) {
								cusror_indexes[i] = mWidgetNotesCursor
										.getPosition();
							}
						}

						dbs[i] = current_widget_database_file;
						play_staus[i] = widget_note_play_status;

					}

					// An empty id array sends no update at all.
					if (appWidgetIds.length > 0) {
						notifyAppWidgetUpdate(this, appWidgetIds, msgs, dbs,
								rowIds, play_staus, cusror_indexes);
					}

				}

			} else if (cmd.equals("cmd_appwidget_action_update_db")) {

				String db_name = intent.getStringExtra("db_name");

				updateWidgetDB(this, db_name);

				// After the widget database changes, the capture window's note buttons are hidden
				// while it shows a note.
				if (bHasAddedView && isCaptureViewNote) {
					tagBtn.setVisibility(View.GONE);
					addBtn.setVisibility(View.GONE);

					if (EBDic.use_jquery && tag_next != null) {
						tag_next.setVisibility(View.GONE);
					}
					if (EBDic.use_jquery && next_dics != null) {
						next_dics.setVisibility(View.GONE);
					}

					if (test_mode_answer != null) {
						test_mode_answer.setVisibility(View.GONE);
					}

				}

				notifyAppWidgetUpdateAll(this, 0);

				// A follow-up command to this service sends the current row to the capture window.
				// This happens only when word content auto-plays (setting 0), the window is shown,
				// not minimised and in status 0.
				if (EBDicAppWidgetSettings.updateAutoPlayWordContent == 0 && isShowCaptureWindow()
						&& !mWinSmallest && mWinStatus == 0) {
					if (mWidgetNotesCursor != null
							&& mWidgetNotesCursor.getCount() > 0) {
						long rowId = mWidgetNotesCursor.getLong(0);

						Intent mIntent = new Intent(this, IWebHttpServer.class);
						mIntent.setAction("com.drareza.webserver.servicecommand");
						mIntent.putExtra("command", "cmd_send_row_id");
						mIntent.putExtra("command_value2", current_widget_database_file);
						mIntent.putExtra("command_value", rowId);
						startService(mIntent);

					}
				}

			} else if (cmd.equals("cmd_appwidget_action_update_all")) {

				// In the non-profession version, an update-all during playback stops playback
				// instead of advancing the widget.
				if (!EBDic.PROFESSION_VERSION
						&& widget_note_play_status == 1) {
					cancelUpdateTimer(this);
					widget_note_play_status = 0;

				} else {

					PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
					int type = intent.getIntExtra("type", 0);
					int timer = intent.getIntExtra("timer", 0);

					if (!EBDic.isThreadDBOperationBusy()) {
						if (EBDicAppWidgetSettings.updateAutoPlaySound == 1) {

							// With automatic sound set to 1, the timer stops while the screen is
							// off, and a timer tick only refreshes the widgets. A tick with the
							// screen on but the home screen not in front is dropped.
							if (!pm.isScreenOn()) {
								cancelUpdateTimer(this);

								if (timer == 1) {
									notifyAppWidgetUpdateAll(this, 0);
									return;
								}

							} else {
								if (!DetectHomeScreen.isHomeRunning(this)) {
									if (timer == 1) {

										return;
									}
								}
							}
						}

						if (timer == 0 || type == 0) {
							notifyAppWidgetUpdateAll(this, type);
						} else {
							// A timer tick moves to the next note only every
							// updateAutoPlaySoundCount ticks; the counter is reset when that
							// happens and then incremented. Example: with a count of 3, the note
							// advances on the first tick, then stays for two ticks, then advances
							// again.
							if (appwiget_play_sound_count >= EBDicAppWidgetSettings.updateAutoPlaySoundCount) {
								notifyAppWidgetUpdateAll(this, type);

								appwiget_play_sound_count = 0;
								if (timer == 1 && EBDicAppWidgetSettings.updateAutoPlayWordContent == 0
										&& isShowCaptureWindow()
										&& !mWinSmallest
										&& mWinStatus == 0) {
									if (mWidgetNotesCursor != null
											&& mWidgetNotesCursor.getCount() > 0
											&& pm.isScreenOn()) {
										Intent mIntent = new Intent(this,
												IWebHttpServer.class);
										mIntent.setAction("com.drareza.webserver.servicecommand");
										mIntent.putExtra("command",
												"cmd_send_row_id");
										long row_id = mWidgetNotesCursor
												.getLong(0);
										mIntent.putExtra("command_value",
												row_id);
										mIntent.putExtra("command_value2", current_widget_database_file);
										startService(mIntent);
									}
								}
							}
							appwiget_play_sound_count++;

						}
						// When the setting is 0, the current word is spoken on each timer tick,
						// even on ticks that do not change the note.
						if (mWidgetNotesCursor != null && timer == 1
								&& EBDicAppWidgetSettings.updateAutoPlaySound == 0
								&& mWidgetNotesCursor.getCount() > 0) {
							PlayCaptureListItemWord(
									mWidgetNotesCursor.getString(1), false);
						}

					}
				}

			} else if (cmd.equals("cmd_appwidget_action_play_note")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else if (mWidgetNotesCursor != null) {

					int status = intent.getIntExtra("status", 0);
					int src = intent.getIntExtra("src", 0);

					// A matching status, or -1, toggles play and pause. Any other status leaves
					// the play state unchanged, but the timer is still restarted or kept
					// cancelled.
					if (widget_note_play_status == status || status == -1) {
						if (widget_note_play_status == 1) {
							widget_note_play_status = 0;
						} else {
							widget_note_play_status = 1;
						}
					}

					cancelUpdateTimer(this);

					if (widget_note_play_status == 0) {
						appwiget_play_sound_count = 0;

						if (currentVersionSupportLockScreenControls
								&& EBDicAppWidgetSettings.lock_screen_control) {
							remoteControlClient
									.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

							// Audio focus is given up on pause only when src is 0.
							if (src == 0)
								abandonAudioFocus();

						}

					} else {
						startUpdateTimer(this, EBDicAppWidgetSettings.updatePlayPeriod);

						if (EBDicAppWidgetSettings.updateAutoPlaySound == 0
								&& mWidgetNotesCursor.getCount() > 0) {

							// The counter starts at 1 because the word is spoken right away, and
							// that counts as the first play.
							appwiget_play_sound_count = 1;
							PlayCaptureListItemWord(
									mWidgetNotesCursor.getString(1), false);
						}

						if (currentVersionSupportLockScreenControls
								&& EBDicAppWidgetSettings.lock_screen_control) {
							remoteControlClient
									.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
						}

					}

					// The new play state is reported to the flash-card service as "0" or "1".
					SendFlashCardToService("play_status",
							Integer.toString(widget_note_play_status));

					notifyAppWidgetUpdateAll(this, 0);

				}

			} else if (cmd
					.equals("cmd_appwidget_action_update_play_period")) {

				if (widget_note_play_status == 1) {
					cancelUpdateTimer(this);
					startUpdateTimer(this, EBDicAppWidgetSettings.updatePlayPeriod);
				}

			} else if (cmd.equals("cmd_appwidget_action_destroy_widget")) {

				destroyWidget();

			} else if (cmd.equals("cmd_appwidget_action_start_timer")) {

				if (widget_note_play_status == 1) {
					cancelUpdateTimer(this);
					startUpdateTimer(this, EBDicAppWidgetSettings.updatePlayPeriod);
				}

			} else if (cmd.equals("cmd_appwidget_action_user_present")) {

				if (widget_note_play_status == 0
						&& useRemoteLockScreenControls) {
					abandonAudioFocus();

				}
			} else if (cmd.equals("cmd_appwidget_action_change_db")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					ShowWidgetDbFileSelectionDialog();
				}

			} else if (cmd.equals("cmd_appwidget_action_reset_ignore")) {
				if (!EBDic.isThreadDBOperationBusy()) {
					int[] appWidgetIds = intent
							.getIntArrayExtra("widget_ids");
					ShowAppWidgetDbResetIgnoreDialog(appWidgetIds);
				}

			} else if (cmd.equals("cmd_appwidget_action_ignore_change")) {
				ignore_rowid_set.clear();
			} else if (cmd
					.equals("cmd_appwidget_action_auto_play_sound_change")) {
				int change = intent.getIntExtra("change", 0);

				if (change == 1) {
					if (EBDicAppWidgetSettings.updateAutoPlaySound == 1) {
						EBDicAppWidgetSettings.updateAutoPlaySound = 0;
					} else
						EBDicAppWidgetSettings.updateAutoPlaySound = 1;

					String []settings_yes_no = this.getResources().getStringArray(R.array.settings_yes_no);
					SharedPreferences mSharePerfs = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor mEditor = mSharePerfs.edit();
					// The new setting (0 or 1) is used as an index into the yes/no string array,
					// and that string is stored in preferences.
					mEditor.putString("widget_update_auto_play_sound",settings_yes_no[EBDicAppWidgetSettings.updateAutoPlaySound]);
					mEditor.commit();

				}

				notifyAppWidgetUpdateAll(this, 0);

			} else if (cmd
					.equals("cmd_appwidget_action_auto_test_mode_change")) {
				if (EBDicAppWidgetSettings.test_mode) {

					EBDicAppWidgetSettings.test_mode = false;

					if (test_mode_answer != null)
						test_mode_answer.setVisibility(View.VISIBLE);

				} else {
					EBDicAppWidgetSettings.test_mode = true;
					// Entering test mode resets the hint level to its default.
					EBDicAppWidgetSettings.test_mode_hint_level = EBDicAppWidgetSettings.test_mode_hint_default_level;

				}

				pre.edit().putBoolean("widget_test_mode", EBDicAppWidgetSettings.test_mode).commit();

				notifyAppWidgetUpdateAll(this, 0);

			} else if (cmd
					.equals("cmd_appwidget_action_auto_test_hint")) {

				if (EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode) {

					// A hint raises the level to 1000, which the code treats as fully revealed. It
					// is applied only once per note, and the current row is re-sent to the capture
					// window.
					if (EBDicAppWidgetSettings.test_mode_hint_level < 1000) {
						EBDicAppWidgetSettings.test_mode_hint_level = 1000;
						notifyAppWidgetUpdateAll(this, 0);

						if (current_appWidget_row_id >= 0 && bHasAddedView
								&& mWinStatus == 0) {
							SendRowIdToCaptureWindow(this, current_appWidget_row_id);
						}

					}
				}

			} else if (cmd
					.equals("cmd_appwidget_action_lock_screen_control")) {
				abandonAudioFocus();
			} else if (cmd.equals("cmd_appwidget_action_select_tag")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					showSelectTag();
				}
			} else if (cmd
					.equals("cmd_appwidget_action_reset_play_count")) {
				appwiget_play_sound_count = 0;

			} else if (cmd.equals("cmd_appwidget_action_play_word_num")) {

				int type = intent.getIntExtra("type", 0);

				appWidgetIgnoreClear();
				// Setting -1 turns off the word-number range and clears the saved start row.
				// Otherwise, type 1 checks that the current note is still inside the range and
				// jumps to its start if not.
				if (EBDicAppWidgetSettings.updateAutoPlayWordNum == -1) {

					use_appwedget_play_num = false;

					PreferenceManager.getDefaultSharedPreferences(this);

					removePrefRowId(this, "", 1);
					play_start_rowId = -1;

				} else {
					use_appwedget_play_num = true;
					int count = mWidgetNotesCursor.getCount();

					if (type == 1) {
						if (count > 0) {
							adjustStartRowID();

							// A cursor before the first row is moved to the last row, so getLong
							// has a row to read.
							if (mWidgetNotesCursor.getPosition() < 0) {
								mWidgetNotesCursor.moveToLast();
							}

							long rowId = mWidgetNotesCursor.getLong(0);

							if (!checkInAppWidgetPlayRange(rowId)) {
								gotoRowid(mWidgetNotesCursor, play_start_rowId);
							}
						}
					}
				}

				notifyAppWidgetUpdateAll(this, 0);

			} else if (cmd.equals("cmd_appwidget_action_select_index")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					long rowId = intent.getLongExtra("rowId", -1);
					int cursor_index = intent.getIntExtra("cursor_index", -1);

					ShowSearchNoteBookialog(rowId, cursor_index);
				}
			} else if (cmd.equals("cmd_appwidget_action_ignore")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					long rowId = intent.getLongExtra("rowId", -1);
					if (rowId >= 0)
						appWidgetIgnoreAdd(rowId);

					if (timer_directly_send_to_server) {
						int[] appWidgetIds = intent
								.getIntArrayExtra("widget_ids");
						String service_cmd = "cmd_appwidget_action_next";

						Intent nIntent = getServerIntent(this, service_cmd);
						nIntent.putExtra("widget_ids", appWidgetIds);
						startService(nIntent);

					}

				}

			} else if (cmd.equals("cmd_appwidget_action_ebdic")) {

				if (EBDic.isThreadDBOperationBusy()) {

					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {

					long rowId = intent.getLongExtra("rowId", -1);

					String keyword = null;

					if (rowId >= 0) {
						Cursor cursor = mDbWidgetHelper.get(rowId);
						if (cursor.getCount() > 0) {
							keyword = cursor.getString(1);
						}
						cursor.close();

					}

					if (keyword == null) {
						Toast.makeText(this, R.string.toastr_word_note_not_exist, Toast.LENGTH_SHORT)
								.show();
					} else {
						if (keyword == null || keyword.length() <= 0) {
							if (keyword.length() <= 0) {
								Toast.makeText(this, R.string.keyword_is_empty,
										Toast.LENGTH_SHORT).show();
							}

						} else {
							closeCaptureWindow();
							if (keyword.length() > 0) {
								Intent mintent = new Intent(
										Intent.ACTION_MAIN);
								mintent.addCategory(Intent.CATEGORY_LAUNCHER);
								mintent.setClassName(getPackageName(),
										EBDic.class.getName());
								mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								mintent.putExtra(
										"action",
										"com.drareza.ebdic.sendAction");
								mintent.putExtra(
										"keyword",
										keyword);
								mintent.putExtra(
										"from",
										2);
								mintent.putExtra("parse", 1);

								startActivity(mintent);
							} else {
								Intent mintent = new Intent(
										Intent.ACTION_MAIN);
								mintent.addCategory(Intent.CATEGORY_LAUNCHER);
								mintent.setClassName(getPackageName(),
										EBDic.class.getName());
								mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								mintent.putExtra(
										"from",
										2);
								startActivity(mintent);

							}
						}
					}

				}
			} else if (cmd.equals("cmd_appwidget_action_db_op")) {

				if (EBDic.isThreadDBOperationBusy()) {

					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {

					if (mWidgetNotesCursor != null) {
						String db_name = intent.getStringExtra("db_name");
						int type = intent.getIntExtra("type", 0);
						long expect_rowId = intent.getLongExtra("rowId", -1);

						// A database operation counts only when it is on the widget's own
						// database. Any open search dialog is closed first, because its rows may
						// be stale after the change.
						if (db_name.equals(current_widget_database_file)
								&& mDbWidgetHelper != null
								&& mWidgetNotesCursor != null) {

							if (mSearchNoteDialog != null
									&& mSearchNoteDialog.isShowing()) {
								mSearchNoteDialog.dismiss();
								mSearchNoteDialog = null;
							}

							// Type 3 refreshes the cursor in place and keeps the same position.
							// The widget and capture window update only when the affected row is
							// the one being shown.
							if (type == 3)
							{

								if (mWidgetNotesCursor.getCount() > 0) {
									int old_pos = mWidgetNotesCursor
											.getPosition();

									mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
									mWidgetNotesCursor.moveToPosition(old_pos);
									if (current_appWidget_row_id != -1
											&& expect_rowId == current_appWidget_row_id) {

										if (isCaptureViewNote) {
											closeCaptureWindow();
										}

										notifyAppWidgetUpdateAll(this, 0);

									}
								}

							} else {

								// The position and row id are saved before the cursor is rebuilt,
								// so the same note can be found again afterwards. An empty old
								// cursor marks the case where the first note is being added.
								int db_pos = -1;
								long db_row_id = -1;
								boolean update_add_0 = false;

								int count = mWidgetNotesCursor.getCount();

								if (count > 0) {
									db_pos = mWidgetNotesCursor.getPosition();
									db_row_id = mWidgetNotesCursor.getLong(0);

								} else {
									update_add_0 = true;

								}

								if (mWidgetNotesCursor != null) {
									mWidgetNotesCursor.close();
									mWidgetNotesCursor = null;
								}
								mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
								mWidgetNotesCursor.moveToFirst();

								boolean m = false;
								count = mWidgetNotesCursor.getCount();

								// A requested row id takes priority over the previously shown row.
								if (expect_rowId != -1) {
									m = gotoRowid(mWidgetNotesCursor,
											expect_rowId);

								} else if (db_pos != -1) {
									m = gotoRowid(mWidgetNotesCursor, db_row_id);

								}

								boolean adjustStartRow = false;
								// If the old row is gone, or this is the first note, the position
								// moves to a nearby row if there was one and to a random row
								// otherwise. When the range is on, the start row is saved to
								// preferences.
								if ((count > 0 && db_pos != -1 && !m)
										|| (count > 0 && update_add_0)) {
									if (db_row_id >= 0) {
										adjustRowIDFirst(db_row_id, true);

										if (use_appwedget_play_num) {

											if (getRowIdPos(
													mWidgetNotesCursor,
													play_start_rowId) < 0) {
												adjustStartRowID();
											}

											adjustStartRow = true;

										}

									} else {
										// count is positive here, so nextInt gets a valid bound.
										Random ran = new Random();
										int index = ran.nextInt(count);
										mWidgetNotesCursor.moveToPosition(index);

										if (use_appwedget_play_num) {
											play_start_rowId = mWidgetNotesCursor
													.getLong(0);
											PreferenceManager
													.getDefaultSharedPreferences(
															this)
													.edit()
													.putLong(getPrefWidgetKeyString(true),
															play_start_rowId)
													.commit();

											adjustStartRow = true;
										}

									}
								} else if (count == 1) {
									mWidgetNotesCursor.moveToFirst();
									if (use_appwedget_play_num) {
										play_start_rowId = mWidgetNotesCursor
												.getLong(0);
										PreferenceManager
												.getDefaultSharedPreferences(this)
												.edit()
												.putLong(getPrefWidgetKeyString(true),
														play_start_rowId).commit();

										adjustStartRow = true;
									}

								}

								// A range start row that no longer exists is fixed only when
								// nothing above has already set it.
								if (use_appwedget_play_num
										&& count > 0
										&& !adjustStartRow
										&& (type == 1 || (type == 2 && EBDicAppWidgetSettings.useTagWord == 0))) {

									if (getRowIdPos(mWidgetNotesCursor,
											play_start_rowId) < 0) {
										adjustStartRowID();
									}
								}

								if (type == 1
										|| (type == 2 && EBDicAppWidgetSettings.useTagWord == 0)
										|| (count > 0 && update_add_0)) {
									notifyAppWidgetUpdateAll(this, 0);
								}

							}
						}
					}

				}
			} else if (cmd.equals("cmd_appwidget_action_use_tag")) {

				if (mWidgetNotesCursor != null) {

					int prev_tag = intent.getIntExtra("value", 0);
					int refresh = intent.getIntExtra("refresh", 0);

					long cur_row_id = -1;

					if (mWidgetNotesCursor != null
							&& mWidgetNotesCursor.getCount() > 0) {
						cur_row_id = mWidgetNotesCursor.getLong(0);
					}

					// Before the tag filter flips, the current row is saved under the old tag so
					// it can be restored when switching back. The profession level-tag mode uses
					// the tag passed in instead.
					if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
						setPrefWidgetRowId(cur_row_id, prev_tag);
					} else {
						if (refresh == 1) {
							setPrefWidgetRowId(cur_row_id, EBDicAppWidgetSettings.useTagWord);
						} else {
							setPrefWidgetRowId(cur_row_id, EBDicAppWidgetSettings.useTagWord == 1 ? 0
									: 1);

						}
					}

					if (mWidgetNotesCursor != null) {
						mWidgetNotesCursor.close();
						mWidgetNotesCursor = null;
					}

					mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
					if (mWidgetNotesCursor.getCount() > 0) {

						cur_row_id = getPrefWidgetRowId(
								current_widget_database_file);

						boolean resetPos = false;

						if (cur_row_id == -1) {
							resetPos = true;
						} else {
							if (!checkInAppWidgetPlayRange(cur_row_id)) {
								cur_row_id = play_start_rowId;
							}

							if (!gotoRowid(mWidgetNotesCursor, cur_row_id))
								resetPos = true;
						}

						// If the saved row is missing, the position falls back to the last row in
						// order mode 0, or to a random row. That row becomes the new range start.
						if (resetPos) {
							if (EBDicAppWidgetSettings.updateOrder == 0)
								mWidgetNotesCursor.moveToLast();
							else {

								int count = mWidgetNotesCursor.getCount();
								Random ran = new Random();
								int index = ran.nextInt(count);
								mWidgetNotesCursor.moveToPosition(index);
							}

							cur_row_id = mWidgetNotesCursor.getLong(0);
							if (use_appwedget_play_num) {
								play_start_rowId = mWidgetNotesCursor.getLong(0);
								PreferenceManager
										.getDefaultSharedPreferences(this)
										.edit()
										.putLong(getPrefWidgetKeyString(true),
												play_start_rowId).commit();

							}
						}
					}

					notifyAppWidgetUpdateAll(this, 0);

					if (EBDicAppWidgetSettings.updateAutoPlayWordContent == 0 && isShowCaptureWindow()
							&& !mWinSmallest && mWinStatus == 0) {
						if (mWidgetNotesCursor != null
								&& mWidgetNotesCursor.getCount() > 0
								&& mWidgetNotesCursor.getPosition() >= 0) {
							long _row_id = mWidgetNotesCursor.getLong(0);

							Intent mIntent = new Intent(this,
									IWebHttpServer.class);
							mIntent.setAction("com.drareza.webserver.servicecommand");
							mIntent.putExtra("command", "cmd_send_row_id");
							mIntent.putExtra("command_value2", current_widget_database_file);
							mIntent.putExtra("command_value", _row_id);
							startService(mIntent);

						}
					}

				}

			}

			else if (cmd
					.equals("cmd_appwidget_action_next_next")
					|| cmd.equals("cmd_appwidget_action_prev_prev")) {

				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();

				} else {

					if (mWidgetNotesCursor != null) {
						int count = mWidgetNotesCursor.getCount();

						if (count > 0) {
							int server = intent.getIntExtra("server", 0);
							appWidgetIgnoreClear();

							// Jumping by set stops playback first.
							if (widget_note_play_status == 1) {
								cancelUpdateTimer(this);
								widget_note_play_status = 0;
							}

							int[] appWidgetIds = intent
									.getIntArrayExtra("widget_ids");

							// A stale start row is replaced before stepping by set.
							if (getRowIdPos(mWidgetNotesCursor, play_start_rowId) < 0) {
								adjustStartRowID();
							}

							long result = 0;
							if (cmd.equals("cmd_appwidget_action_next_next")) {
								// -2 means there is no further set, and -3 from the previous-set
								// step means the second set. The flash-card service is given "0",
								// "1" or "2" when the request came from the server.
								result = goNextStartRowID(play_start_rowId);

								if (result == -2) {

									if (server == 0) {
										Toast.makeText(
												this,
												R.string.widget_next_next_last_set,
												Toast.LENGTH_SHORT).show();
									} else {
										SendFlashCardToService(
												"end_section", "0");

									}
								}
							}
							else {
								result = goPrevStartRowID(play_start_rowId);

								if (result == -2) {
									if (server == 0) {
										Toast.makeText(
												this,
												R.string.widget_prev_prev_first_set,
												Toast.LENGTH_SHORT).show();

									} else {
										SendFlashCardToService(
												"end_section", "1");

									}
								} else if (result == -3) {
									if (server == 0) {
										Toast.makeText(
												this,
												R.string.widget_prev_prev_second_set,
												Toast.LENGTH_SHORT).show();

									} else {
										SendFlashCardToService(
												"end_section", "2");

									}
								}
							}

							// When keepIgnore is 0 and the note landed on is flagged ignore=1, the
							// widgets are only refreshed and no per-widget update is sent.
							if (result >= 0 && EBDicAppWidgetSettings.keepIgnore == 0) {

								long row_id = mWidgetNotesCursor.getLong(0);

								int ignore = 0;

								String ignore_value = EBDic
										.getExtra("ignore",
												mWidgetNotesCursor);

								if (ignore_value != null
										&& ignore_value.length() > 0) {
									ignore = Integer.parseInt(ignore_value);
								}

								if (ignore == 1) {
									notifyAppWidgetUpdateAll(this, 0);
									return;
								}
							}

							if (result >= 0) {

								String[] msgs = new String[appWidgetIds.length];
								String[] dbs = new String[appWidgetIds.length];

								long[] rowIds = new long[appWidgetIds.length];
								int[] play_staus = new int[appWidgetIds.length];

								int[] cusror_indexes = null;

								if (use_cusor_view_appwidget_list) {
									cusror_indexes = new int[appWidgetIds.length];
								}

								for (int i = 0; i < appWidgetIds.length; i++) {

									if (count <= 0) {
										msgs[i] = "";

										rowIds[i] = -1;

										if (use_cusor_view_appwidget_list) {
											cusror_indexes[i] = -1;
										}

									} else {
										msgs[i] = getNoteString(mWidgetNotesCursor);

										rowIds[i] = mWidgetNotesCursor
												.getLong(0);

										if (use_cusor_view_appwidget_list) {
											cusror_indexes[i] = mWidgetNotesCursor
													.getPosition();
										}

									}

									dbs[i] = current_widget_database_file;
									play_staus[i] = widget_note_play_status;
								}

								notifyAppWidgetUpdate(this, appWidgetIds, msgs,
										dbs, rowIds, play_staus,
										cusror_indexes);

								if (server == 0
										&& EBDicAppWidgetSettings.updateAutoPlayWordContent == 0
										&& isShowCaptureWindow()
										&& !mWinSmallest
										&& mWinStatus == 0
										&& mWidgetNotesCursor != null
										&& mWidgetNotesCursor.getCount() > 0) {
									Intent mIntent = new Intent(this,
											IWebHttpServer.class);
									mIntent.setAction("com.drareza.webserver.servicecommand");
									mIntent.putExtra("command",
											"cmd_send_row_id");
									mIntent.putExtra("command_value2", current_widget_database_file);
									mIntent.putExtra("command_value",
											rowIds[0]);
									startService(mIntent);
								}

							}
							return;
						}
					}
				}
			} else if (cmd.equals("cmd_appwidget_action_next")
					|| cmd.equals("cmd_appwidget_action_prev")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();

				} else {
					if (mWidgetNotesCursor != null) {
						int count = mWidgetNotesCursor.getCount();

						if (count > 0) {
							int server = intent.getIntExtra("server", 0);

							if (widget_note_play_status == 1) {
								cancelUpdateTimer(this);
								widget_note_play_status = 0;
							}

							int[] appWidgetIds = intent
									.getIntArrayExtra("widget_ids");
							boolean play_range = false;

							play_range = false;

							// In order mode 0, "next" moves toward lower cursor positions and
							// "prev" toward higher ones. Without a range, each end wraps around to
							// the other.
							if (EBDicAppWidgetSettings.updateOrder == 0) {
								if (cmd.equals("cmd_appwidget_action_next")) {

									if (use_ignore_appwidget) {
										int res = checkIgnoreGoPrevious();

										// checkIgnoreGoPrevious returns 0 after a normal move, 1
										// at the last word, and anything else when no note is
										// left. In that last case the widgets show the empty
										// message with code -6.
										if (res == 0) {

										} else if (res == 1) {
											Toast.makeText(
													this,
													getString(R.string.widget_word_last),
													Toast.LENGTH_SHORT).show();
										} else {
											notifyAppWidgetUpdateAll(this,
													getString(R.string.widget_word_empty),
													-6, appWidgetIds);
											return;
										}

									} else if (use_appwedget_play_num) {
										boolean bCheckNext = mWidgetNotesCursor
												.moveToPrevious();

										if (bCheckNext) {
											long rowId = mWidgetNotesCursor
													.getLong(0);
											if (checkInAppWidgetPlayRange(rowId)) {
												play_range = true;
											}
										}

										// Leaving the range, or running off the cursor, sends the
										// position back to the range start.
										if (!bCheckNext || !play_range) {
											if (!gotoRowid(mWidgetNotesCursor,
													play_start_rowId)) {
												adjustStartRowID();
											}
										}

									} else {
										if (!mWidgetNotesCursor.moveToPrevious()) {
											mWidgetNotesCursor.moveToLast();
										}
									}

								} else {
									if (use_ignore_appwidget) {
										int res = checkIgnoreGoNext();

										if (res == 0) {

										} else if (res == 1) {
											Toast.makeText(
													this,
													getString(R.string.widget_word_last),
													Toast.LENGTH_SHORT).show();
										} else {
											notifyAppWidgetUpdateAll(this,
													getString(R.string.widget_word_empty),
													-6, appWidgetIds);
											return;
										}

									} else if (use_appwedget_play_num) {
										boolean bCheckNext = mWidgetNotesCursor
												.moveToNext();

										if (bCheckNext) {
											long rowId = mWidgetNotesCursor
													.getLong(0);
											if (checkInAppWidgetPlayRange(rowId)) {
												play_range = true;
											}
										}
										// Stepping past the range end lands on play_end_rowId,
										// which is recalculated first if the cursor ran out.
										if (!bCheckNext || !play_range) {
											if (!bCheckNext) {
												calAppWidgetPlayRange();
											}

											gotoRowid(mWidgetNotesCursor,
													play_end_rowId);
										}

									} else {
										if (!mWidgetNotesCursor.moveToNext()) {
											mWidgetNotesCursor.moveToFirst();
										}
									}
								}

							} else {

								if (use_ignore_appwidget) {

									// Random order with ignore on picks random offsets back from
									// the start row within the range, until it finds a row that is
									// neither ignored nor the current one.
									int range = calAppWidgetPlayRange();

									int start_index = getRowIdPos(
											mWidgetNotesCursor, play_start_rowId);

									boolean char_ch = false;

									int rcount = 0;

									long rowId = 0;

									long old_rowId = mWidgetNotesCursor
											.getLong(0);

									Random ran;

									int index;

									int ig_count = calIgnoreCount();

									do {
										if (char_ch) {
											break;
										}

										// If only one unignored note is left, it moves to that
										// note and reports the last word. If none are left, it
										// reports empty.
										if ((range - ig_count) == 1) {

											checkIgnoreGoPrevious();
											Toast.makeText(
													this,
													getString(R.string.widget_word_last),
													Toast.LENGTH_SHORT).show();
											break;
										} else if ((range - ig_count) <= 0) {
											notifyAppWidgetUpdateAll(this,
													getString(R.string.widget_word_empty),
													-6, appWidgetIds);
											return;
										}

										rcount++;

										ran = new Random();
										index = ran.nextInt(range);

										// Example: a start at position 10 with a range of 4 gives
										// positions 7 to 10.
										index = start_index - index;

										mWidgetNotesCursor.moveToPosition(index);

										rowId = mWidgetNotesCursor.getLong(0);


										char_ch = (!AppWidgetIgnoreContains(mWidgetNotesCursor, rowId)) && (old_rowId != rowId);
										
										if (!char_ch) {
											// no random pick fits: step back to the previous word not ignored
											if (mWidgetNotesCursor.getCount() >= rcount) {
												char_ch = true;
												do {
													int res = checkIgnoreGoPrevious();
													if (res == 0) {

													} else if (res == 1) {
														Toast.makeText(
																this,
																getString(R.string.widget_word_last),
																Toast.LENGTH_SHORT)
																.show();
														break;
													} else {
														notifyAppWidgetUpdateAll(this,
																getString(R.string.widget_word_empty),
																-6, appWidgetIds);
														return;
													}
													
													rowId = mWidgetNotesCursor.getLong(0);

												} while (old_rowId == rowId);
												break;
											}
										}

									} while (true);
									
								} else if (use_appwedget_play_num) {
									int start_index = getRowIdPos(
											mWidgetNotesCursor, play_start_rowId);

									// A missing start row is replaced, and the cursor's position
									// after that fix is used as the start.
									if (start_index < 0) {
										adjustStartRowID();
										start_index = mWidgetNotesCursor.getPosition();
									}

									int range = calAppWidgetPlayRange();

									Random ran = new Random();
									int index = ran.nextInt(range);

									index = start_index - index;

									mWidgetNotesCursor.moveToPosition(index);

								} else {
									Random ran = new Random();
									int index = ran.nextInt(count);

									mWidgetNotesCursor.moveToPosition(index);
								}

							}

							int cur_pos = mWidgetNotesCursor.getPosition();

							String[] msgs = new String[appWidgetIds.length];
							String[] dbs = new String[appWidgetIds.length];
							long[] rowIds = new long[appWidgetIds.length];

							int[] play_staus = new int[appWidgetIds.length];

							int[] cusror_indexes = null;

							if (use_cusor_view_appwidget_list) {
								cusror_indexes = new int[appWidgetIds.length];
							}

							for (int i = 0; i < appWidgetIds.length; i++) {

								if (count <= 0) {
									msgs[i] = "";
									rowIds[i] = -1;

									if (use_cusor_view_appwidget_list) {
										cusror_indexes[i] = -1;
									}

								} else {
									msgs[i] = getNoteString(mWidgetNotesCursor);

									rowIds[i] = mWidgetNotesCursor.getLong(0);

									if (use_cusor_view_appwidget_list) {
										cusror_indexes[i] = mWidgetNotesCursor
												.getPosition();
									}
								}

								dbs[i] = current_widget_database_file;
								play_staus[i] = widget_note_play_status;

							}

							notifyAppWidgetUpdate(this, appWidgetIds, msgs, dbs,
									rowIds, play_staus, cusror_indexes);

							// Only requests that did not come from the server push the shown row
							// to the capture window.
							if (isShowCaptureWindow() && server == 0) {
								Intent mIntent = new Intent(this,
										IWebHttpServer.class);
								mIntent.setAction("com.drareza.webserver.servicecommand");
								mIntent.putExtra("command", "cmd_send_row_id");
								mIntent.putExtra("command_value2", current_widget_database_file);
								mIntent.putExtra("command_value", rowIds[0]);
								startService(mIntent);
							}

							if (EBDicAppWidgetSettings.updateAutoPlaySound == 0 && count > 0) {
								PlayCaptureListItemWord(
										mWidgetNotesCursor.getString(1), false);
							}

							return;
						}
					}

				}
			}
		}

	}

}
