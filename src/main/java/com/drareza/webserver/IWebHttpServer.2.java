package com.drareza.webserver;
import android.app.Service;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.R;
import java.util.ArrayList;

// Static settings and state of the service, with their defaults; loading the class also loads the native library.
public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener{
	
	/**
	 * Five rows of two ints each; the second value in each row is an index into
	 * gesture_option_string_ids, so it must stay below that array's length of 32.
	 */
	public static int[][] gesture_top_index_map =  new int[][]{
		new int[] {0,0},
    	new int[] {0,0},
    	new int[] {0,1},
    	new int[] {0,0},
    	new int[] {0,0},
	};
	
	/**
	 * Second values 18, 2 and 9 select gesture_next_paragraph, dialog_dictionary_selection_title
	 * and gesture_prev_dic entries of gesture_option_string_ids.
	 */
	public static int[][] gesture_tnw_index_map =  new int[][]{
		new int[] {0,18},
    	new int[] {0,2},
    	new int[] {0,9},
    	new int[] {0,0},
    	new int[] {0,0},
	};
	/**
	 * Second values 8 and 24 select the gesture and gesture_next_highlight entries of
	 * gesture_option_string_ids; zero selects the "no" entry.
	 */
	public static int[][] gesture_top_tnw_index_map =  new int[][]{
		new int[] {0,8},
    	new int[] {0,24},
    	new int[] {0,0},
    	new int[] {0,0},
    	new int[] {0,0},
	};
	
	/**
	 * Order matters: the gesture maps above refer to these strings by position, so inserting or
	 * removing an entry shifts every later index they use.
	 */
	static public int[] gesture_option_string_ids = new int[] {
		R.string.no, 
		R.string.dialog_dictionary_selection_title,
		R.string.text_double_tap_full_screen,
		R.string.text_double_tap_soft_keyboard,
		R.string.search,
		R.string.dialog_search_history_title,
		R.string.gesture_dictionies_for_search_mode,
		R.string.setting_play_sound,
		R.string.gesture,
		R.string.toolbar_prev_dic,
		R.string.toolbar_next_dic,
		R.string.gesture_prev_list_item,
		R.string.gesture_next_list_item,
		R.string.gesture_page_up,
		R.string.gesture_page_down,
		R.string.gesture_page_up_top,
		R.string.gesture_page_down_bottom,
		R.string.gesture_prev_paragraph,
		R.string.gesture_next_paragraph,
		R.string.gesture_prev_emphasized_word,
		R.string.gesture_next_emphasized_word,
		R.string.gesture_zoom_in,
		R.string.gesture_zoom_out,
		R.string.gesture_prev_highlight,
		R.string.gesture_next_highlight,
		R.string.exact_search,
		R.string.gesture_search_words_search,
		R.string.gesture_search_words_dics,
		R.string.capture_max_window_toggle,
		R.string.capture_min,
		R.string.search_relative_words,
		R.string.app_name
	};
	
	static boolean gesture_emphasize = false;

	public static boolean use_small_small_capture_icon = true;
	public static boolean use_small_top_heigh_capture = true;

	public static int limit_paragraph_move = 0;
	private static boolean bAddClipChangedListener = false; 
	/**
	 * Both capture lists start as null rather than empty, so readers must check for null before
	 * use.
	 */
	public static ArrayList<Boolean> capture_selections = null;
	public static ArrayList<Integer> capture_dicsIndexes = null;
	/**
	 * -1 means no capture dictionary index has been chosen yet.
	 */
	public static int current_use_dics_index_capture = -1;
	public static boolean use_separate_capture_order = false;
	public static String dic_order_name_capture = null;
	
	public static boolean thread_start = false;

	public static long notebook_row_id = -1;
	static int scroll_to_bottom = 1;	
	static int notebook_db_pos = -1;
	
	/**
	 * The go_ fields default to -1, empty strings or false, which read as no pending jump request.
	 */
	static int go_page = -1;
	static int go_offset = -1;
	static int go_book_index = -1;
	static long go_note_row_id = -1;
	static String go_db_name = "";
	static String go_search_word_data = "";
	static int go_history = 0;
	static int go_status = 0;
	
	static boolean go_custom_word = false;
	
	static boolean go_search_word = false;
	static boolean go_web_search_word = false;
	
	static long flash_card_row_id = -1;
	static String flash_card_db_name = null;
	
	public static int current_dics_start_index = -1;
	
	public static int current_dialog_dics_index = 0;
	static String data_hightlight_extra = "";
	
	//UI Update Request
	public static boolean ui_history_word_change = false;
	public static boolean ui_method_change = false;
	public static boolean ui_notebook_change = false;
	public static boolean ui_search_dics_change = false;
	public static boolean ui_search_notebook_db_change = false;
	public static boolean ui_highlight_change = false;
	public static boolean ui_search_notebook_db_op = false;
	
	public static boolean ui_web_search_update = false;
	public static boolean ui_highlight_color_change = false;
	public static boolean ui_check_close_custom_word_activity = false;
	//UI Update Request	

	public static int web_ui_db_change = 0;
	/**
	 * Starts at -1 as a no-value marker, unlike the other web_ui_ counters, which start at 0.
	 */
	public static int web_ui_db_value_change = -1;
	public static int web_ui_page_size_change = 0;
	public static int web_ui_db_name_change = 0;
	public static int web_ui_highlight_change = 0;
	public static int web_ui_db_op_change = 0;
	public static int web_ui_web_search_update = 0;

	public static int web_settings_paragraphs_size = 10;
	public static int web_settings_list_size = 100;
	public static int web_settings_inc_list_size = 10;
	public static int web_settings_volume  = 50;
	public static int web_settings_font_size  = 16;
	public static String web_settings_font_family  = "";
	public static int web_settings_list_font_size  = 16;
	public static String web_settings_list_font_family = "";
	public static float web_settings_line_height  = 1.5f;
	public static int web_settings_only_increment = 1;
	public static int web_settings_show_highlight_tool = 1;
	public static int web_settings_click_search = 0;
	public static int web_settings_autocomplete = 0;
	public static int web_settings_web_search_in_new_tab = 0;
	public static int web_settings_word_emphasize = 1;
	/**
	 * Fraction of the layout given to the list, here 0.275 of the width or height.
	 */
	public static float web_settings_list_layout_ratio = 0.275f;	
	public static int web_settings_romaji_to_hiragana = 0;
	
	static {
		// Runs once when the class is first loaded; if the EBDic native library cannot be found,
		// loading fails with UnsatisfiedLinkError before any field or the service is usable.
		System.loadLibrary( "EBDic" );
	}

	public static boolean timer_directly_send_to_server = true;
	
	public static Thread thread_db_operation = null;

	public static boolean use_appwedget_play_num = true;
	public static boolean use_cusor_view_appwidget_list = true;
	
}
