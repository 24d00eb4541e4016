package com.drareza.webserver;

import android.app.Service;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DicOrder;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAnkiDroidSettings;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.EBDicRemoteSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that holds the app-wide display, search and capture settings in static fields, so code
 * running outside an Activity reads the values restorePrefs loaded last.
 */
public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
        AudioManager.OnAudioFocusChangeListener {

    public static int searchMethod = 0;
    public static int autoSearch = 0;
    public static int TextViewSize = 5;
    public static int ListViewSize = 20;
    public static int ListAutoSearchViewSize = 200;

    public static int fontSize = 16;
    public static int listDictionaryTitleSize = 3;

    public static int CaptureSearchMothod = 2;
    public static int ListfontSize = 20;
    public static int currentTextColor = 0;
    public static int BackgroundColor = 1;
    public static int FontImageAlgorithm = 0;


    public static List<String[]> web_search_data_list = new ArrayList<>();

    public static Object lock = new Object();


    public static int KEYWORD_COLOR = 16217088;
    public static int LINK_COLOR = -13388315;

    public static boolean use_indicator = true;
    public static int CAPTURE_THEME_COLOR = 1;
    public static int CAPTURE_THEME_HIGHLIGHT_COLOR = 1;
    public static String CAPTURE_THEME_COLOR_KEY = "CAPTURE_THEME_COLOR_KEY";
    public static boolean use_full_capture_screen_list = false;
    public static int list_view_appearance = 0;

    public static int capture_top_buttons_flag = 9;
    public static boolean capture_thumbpin_attach = false;


    public static boolean use_small_small_capture_icon = false;


    public static int limit_paragraph_move;
    public static int current_use_dics_index_capture = 0;
    public static boolean use_separate_capture_order = false;
    public static int web_settings_paragraphs_size;
    public static int web_settings_list_size;
    public static int web_settings_inc_list_size;
    public static int web_settings_volume;
    public static int web_settings_font_size;
    public static String web_settings_font_family;
    public static int web_settings_list_font_size;
    public static String web_settings_list_font_family;
    public static float web_settings_line_height;
    public static int web_settings_only_increment = 0;
    public static int web_settings_show_highlight_tool;
    public static int web_settings_click_search = 0;
    public static int web_settings_autocomplete = 0;
    public static int web_settings_web_search_in_new_tab = 0;
    public static int web_settings_word_emphasize = 0;
    public static float web_settings_list_layout_ratio;
    public static int web_settings_romaji_to_hiragana = 0;


    SharedPreferences pre;


    boolean use_web_search_in_webview_list = true;
    boolean use_web_search_auto_load = true;

    String web_search_title;
    String search_word_title;


    boolean ToolbarTransparent;

    boolean RToolbarTransparent;
    int toolbar_transparent_value;
    int rtoolbar_transparent_value;


    public boolean use_viewpager = false;

    public int hightLightColor = 0;

    private int note_page_count;


    // Reads the saved preferences and applies them to the settings fields.
    private void restorePrefs() {
        web_search_title = getString(R.string.web_search);
        search_word_title = getString(R.string.search_word);
        web_settings_list_size = pre.getInt("web_settings_list_size", 10);
        web_settings_inc_list_size = pre.getInt("web_settings_inc_list_size", 5);
        web_settings_volume = pre.getInt("web_settings_volume", 50);
        web_settings_font_family = pre.getString("web_settings_font_family", "");
        web_settings_font_size = pre.getInt("web_settings_font_size", 16);
        web_settings_list_font_family = pre.getString("web_settings_list_font_family", "");
        web_settings_list_font_size = pre.getInt("web_settings_list_font_size", 16);
        web_settings_line_height = pre.getFloat("web_settings_line_height", 1.5f);
        web_settings_only_increment = pre.getInt("web_settings_only_increment", 0);
        web_settings_paragraphs_size = pre.getInt("web_settings_paragraphs_size", 6);
        web_settings_show_highlight_tool = pre.getInt("web_settings_show_highlight_tool", 1);
        web_settings_click_search = pre.getInt("web_settings_click_search", 0);
        web_settings_list_layout_ratio = pre.getFloat("web_settings_list_layout_ratio", 0.275f);
        web_settings_autocomplete = pre.getInt("web_settings_autocomplete", 0);
        web_settings_web_search_in_new_tab = pre.getInt("web_settings_web_search_in_new_tab", 0);
        EBDicCaptureSettings.window_capture_animated = pre.getBoolean("capture_window_animation",
                true);
        // Both branches read the same keys; only the default for
        // "more_settings_notebook_jump_highlight" differs, true when tnw_flag is 1 and false
        // otherwise.
        if (EBDic.tnw_flag == 1) {
            EBDicMoreSettings.more_settings_jump_hit = pre.getBoolean("more_settings_jump_hit",
                    true);
            EBDicMoreSettings.more_settings_click_set_text = pre.getBoolean(
                    "more_settings_click_item_set_text",
                    true);

            EBDicMoreSettings.more_settings_english_past_detect = pre.getBoolean("more_settings_english_past_detect",
                    true);

            EBDicMoreSettings.more_settings_notebook_jump_highlight =
                    pre.getBoolean("more_settings_notebook_jump_highlight",
                            true);


        } else {
            EBDicMoreSettings.more_settings_jump_hit = pre.getBoolean("more_settings_jump_hit",
                    true);
            EBDicMoreSettings.more_settings_click_set_text = pre.getBoolean(
                    "more_settings_click_item_set_text",
                    true);

            EBDicMoreSettings.more_settings_english_past_detect = pre.getBoolean("more_settings_english_past_detect",
                    true);

            EBDicMoreSettings.more_settings_notebook_jump_highlight =
                    pre.getBoolean("more_settings_notebook_jump_highlight",
                            false);


        }

        EBDic.ebdic_jni_exception_debug = pre.getBoolean("key_ebdic_jni_exception_debug", false);

        // Setting 4 receives the debug flag as 1 or 0, so this must run after the flag is read on
        // the line above.
        EBDic.JniSetting(4, EBDic.ebdic_jni_exception_debug ? 1 : 0);

        EBDicAnkiDroidSettings.ankidroid_auto_play_sound = pre.getBoolean("ankidroid_auto_play_sound", false);

        CAPTURE_THEME_COLOR = pre.getInt(CAPTURE_THEME_COLOR_KEY, 1);
        // The highlight color is derived from the theme color, so it has to be computed after
        // CAPTURE_THEME_COLOR is loaded.
        CAPTURE_THEME_HIGHLIGHT_COLOR = EBDic.getHightLightColor(CAPTURE_THEME_COLOR);


        EBDic.THEME_BACKGROUND_COLOR_INDEX = pre.getInt(EBDic.THEME_BACKGROUND_COLOR_INDEX_KEY,
                0);
        String[] color_array = getResources().getStringArray(
                R.array.default_background_color_choice_values);

        // A stored index can be out of range for the current resource array, for example 7 when
        // the array has 5 entries; it falls back to index 0 instead of failing a later lookup.
        if (EBDic.THEME_BACKGROUND_COLOR_INDEX >= color_array.length) {
            EBDic.THEME_BACKGROUND_COLOR_INDEX = 0;
        }

        // Index 0 uses the fixed value 1 for every theme field; other indexes look each value up
        // from the resources by that index.
        if (EBDic.THEME_BACKGROUND_COLOR_INDEX == 0) {

            EBDic.THEME_BACKGROUND_COLOR = 1;
            EBDic.THEME_BACKGROUND_FONT_COLOR = 1;
            EBDic.THEME_BACKGROUND_HIGHLIGHT_COLOR = 1;
            EBDic.THEME_BACKGROUND_FONT_TYPE = 1;

        } else {
            EBDic.THEME_BACKGROUND_COLOR = EBDic.getBackgroundColorChoice(this,
                    EBDic.THEME_BACKGROUND_COLOR_INDEX);
            EBDic.THEME_BACKGROUND_FONT_COLOR = EBDic.getBackgroundFontColorChoice(this,
                    EBDic.THEME_BACKGROUND_COLOR_INDEX);

            // The focus color comes from the background color just chosen, so the order of these
            // two assignments matters.
            EBDic.THEME_BACKGROUND_HIGHLIGHT_COLOR =
                    EBDic.getBackGroundFocusColor(EBDic.THEME_BACKGROUND_COLOR);

            EBDic.THEME_BACKGROUND_FONT_TYPE = EBDic.getBackgroundFontTypeChoice(this,
                    EBDic.THEME_BACKGROUND_COLOR_INDEX);

        }


        EBDic.use_search_word_convert = pre.getBoolean("more_settings_search_word_convert", false);

        // Without the profession version, word conversion is forced off whatever the stored
        // preference says.
        if (EBDic.PROFESSION_VERSION == false) {
            EBDic.use_search_word_convert = false;
        }


        // Setting 0 receives the English past-tense detection flag, which was read near the top of
        // the method.
        EBDic.JniSetting(0, EBDicMoreSettings.more_settings_english_past_detect ? 1 : 0);


        CaptureSearchMothod = pre.getInt("capture_search_method", 0);

        EBDic.setCaptureSearchMethod(CaptureSearchMothod);

        hightLightColor = pre.getInt("highlight_color", 0);

        EBDicMoreSettings.more_settings_click_search_jump_same_dic = pre.getBoolean("more_settings_click_search_jump_same_dic", false);

        EBDicMoreSettings.more_settings_click_item_clear_history =
                pre.getBoolean("more_settings_click_item_clear_history", true);


        ToolbarTransparent = pre.getBoolean("capture_toolbar_transparent", true);

        RToolbarTransparent = pre.getBoolean("capture_rtoolbar_transparent", true);

        toolbar_transparent_value = pre.getInt("capture_toolbar_transparency", 20);

        rtoolbar_transparent_value = pre.getInt("capture_rtoolbar_transparency", 20);


        String moreSettingsContinuousSlideSize = pre.getString("more_settings_continuous_slide_size", "50");

        // The preference is stored as a string, so a value that is not a number makes parseInt
        // throw NumberFormatException and ends the method at this point.
        EBDicMoreSettings.limit_paragraph_move = Integer.parseInt(moreSettingsContinuousSlideSize);

        // The stored distance is in dp; the field keeps the pixel value for this screen's density.
        limit_paragraph_move = dp2px(EBDicMoreSettings.limit_paragraph_move);

        EBDic.current_history_dbfile = pre.getString("history_db", "");

        String chineseConverts = pre.getString("more_settings_chinese_convert", "0");

        // getInteger takes 0 as its fallback, so a value it cannot parse becomes 0 rather than an
        // error.
        EBDicMoreSettings.more_settings_chinese_convert = EBDic.getInteger(chineseConverts, 0);
        if (EBDic.PROFESSION_VERSION == false) {
            EBDicMoreSettings.more_settings_chinese_convert = 0;
        }

        // The native setting is changed while holding the shared lock, so it does not overlap
        // other code that synchronizes on the same object.
        synchronized (lock) {
            EBDic.JniSetting(3, EBDicMoreSettings.more_settings_chinese_convert);
        }


        EBDicMoreSettings.more_settings_phonetic_replace =
                pre.getBoolean("more_settings_phonetic_replace", true);

        EBDicMoreSettings.more_settings_use_baseline_grid =
                pre.getBoolean("more_settings_use_baseline_grid", false);

        EBDicMoreSettings.more_settings_roma_kana =
                pre.getBoolean("more_settings_roma_kana", false);


        EBDicMoreSettings.more_settings_paragraph_title = pre.getBoolean("paragraph_title", true);
        EBDic.JniSetting(1, EBDicMoreSettings.more_settings_paragraph_title ? 1 : 0);

        EBDicRemoteSettings.bAddWordToRemoteDevice = pre.getBoolean(
                "key_add_word_to_remote_device", false);

        EBDicRemoteSettings.bRemoteDeviceClipboardSearch = pre.getBoolean("remote_device_clipboard_search", false);


        EBDicSettings.adjustImage = pre.getBoolean("adjust_image", true);


        EBDicSettings.bUseClipboardSearch = pre.getBoolean(
                "key_ebdic_clipboard_search", false);


        EBDicSettings.clipboardSearchOptions = pre.getInt("key_ebdic_clipboard_search_options", 0);

        // Without the profession version, clipboard search options can only be 0 or 1, matching
        // the on/off switch; a different stored value is overwritten and saved.
        if (EBDic.PROFESSION_VERSION == false) {
            int mask = 0;
            if (EBDicSettings.bUseClipboardSearch) {
                mask = 1;
            }
            if (EBDicSettings.clipboardSearchOptions != mask) {
                EBDicSettings.clipboardSearchOptions = mask;
                pre.edit().putInt("key_ebdic_clipboard_search_options",
                        EBDicSettings.clipboardSearchOptions).commit();
            }
        }


        web_settings_romaji_to_hiragana = pre.getInt("web_settings_romaji_to_hiragana", 0);

        EBDicAppWidgetSettings.lock_screen_control =
                pre.getBoolean("widget_lock_screen_control", false);

        boolean bSyncDicOrder = pre.getBoolean("capture_sync_dic_order", true);

        // The stored preference means "keep in sync", so separate capture order is its inverse;
        // setting 2 receives that inverse.
        use_separate_capture_order = !bSyncDicOrder;
        EBDic.JniSetting(2, use_separate_capture_order ? 1 : 0);

        // The gesture maps for content (0) and top (1) fall back to generated default strings when
        // no preference has been saved.
        String default_gestures_settings = getGestureDefaultPrefString(0);
        String gesturesSettings = pre.getString("capture_content_gesture_settings", default_gestures_settings);

        setGestrueIndexMap(gesturesSettings, 0);

        String default_top_gestures_settings = getGestureDefaultPrefString(1);
        String gesturesTopSettings = pre.getString("capture_content_top_gesture_settings", default_top_gestures_settings);

        setGestrueIndexMap(gesturesTopSettings, 1);


        // Without the profession version and without full search, the main search always uses
        // index -1 and any saved index is ignored.
        if (EBDic.PROFESSION_VERSION == false && EBDic.use_full_search == false) {
            EBDic.current_use_dics_index = -1;
            EBDic.setSearchDics(EBDic.current_use_dics_index, 0);
        } else {
            EBDic.current_use_dics_index = pre.getInt("search_dics_index", -1);
            EBDic.setSearchDics(EBDic.current_use_dics_index, 0);
        }

        current_use_dics_index_capture = pre.getInt("search_dics_index_capture", -1);
        // The capture window keeps its own dictionary index, passed under slot 2, separate from
        // slot 0 for the main search.
        EBDic.setSearchDics(current_use_dics_index_capture, 2);


        // Dictionary order loading runs only while bInitDicOrderList is false.
        if (EBDic.bInitDicOrderList == false) {

            if (EBDic.PROFESSION_VERSION == false && EBDic.use_full_search == false) {
                EBDic.dic_order_name = null;
                EBDic.mDicOrderList = null;
            } else {
                if (pre.contains("dic_order_name")) {

                    EBDic.dic_order_name = pre.getString("dic_order_name", getString(R.string.search_dics_setting));

                    EBDic.mDicOrderList = EBDic.dicOrder_getListsFromFile(this);

                    // The saved order name is kept only if a list with that name exists in the
                    // file; otherwise the first list becomes current and its dictionaries,
                    // selections and types are written back to the preferences.
                    if (EBDic.mDicOrderList != null) {
                        // check file valid.
                        boolean bFindOrderName = false;
                        for (int i = 0; i < EBDic.mDicOrderList.size(); i++) {
                            DicOrder order = EBDic.mDicOrderList.get(i);
                            if (EBDic.dic_order_name != null &&
                                    order.getName().equals(EBDic.dic_order_name)) {
                                bFindOrderName = true;
                                break;
                            }
                        }

                        // If not find, set first order as current order.
                        if (bFindOrderName == false) {
                            // get(0) assumes the list from the file is not empty; an empty list
                            // would throw here, because only the other branch checks size.
                            DicOrder order = EBDic.mDicOrderList.get(0);

                            EBDic.dicOrder_setName(order.getName(), this);

                            pre.edit().putString("dictionary_order", order.getDicsString()).commit();
                            pre.edit().putString("dictionary_select", order.getSelectionsString()).commit();
                            pre.edit().putString("dictionary_type", order.getTypesString()).commit();

                        }


                    } else {
                        // Without an order file the stored name is dropped, so a later start does
                        // not look for a list that cannot be loaded.
                        EBDic.dic_order_name = null;
                        pre.edit().remove("dic_order_name").commit();
                    }
                } else {
                    // With no saved name, the first list in the file, if there is one, is made
                    // current and its strings are saved.
                    EBDic.mDicOrderList = EBDic.dicOrder_getListsFromFile(this);
                    EBDic.dic_order_name = null;

                    if (EBDic.mDicOrderList != null && EBDic.mDicOrderList.size() > 0) {
                        DicOrder order = EBDic.mDicOrderList.get(0);

                        EBDic.dicOrder_setName(order.getName(), this);

                        pre.edit().putString("dictionary_order", order.getDicsString()).commit();
                        pre.edit().putString("dictionary_select", order.getSelectionsString()).commit();
                        pre.edit().putString("dictionary_type", order.getTypesString()).commit();

                    }

                }
            }
        }


        String[] ClipboardTexts = getResources()
                .getStringArray(R.array.clipboard_text);
        String ClipboardText = pre.getString("clipboard_text",
                ClipboardTexts[1]);

        // Clipboard text is on only in the profession version and only when the stored choice is
        // not entry 1 of the resource array.
        if (EBDic.PROFESSION_VERSION == true) {
            EBDicSettings.ClipboardText = true;
            if (ClipboardText.equals(ClipboardTexts[1])) {
                EBDicSettings.ClipboardText = false;
            }
        } else {
            EBDicSettings.ClipboardText = false;
        }
        if (EBDic.PROFESSION_VERSION == true) {

            EBDicSettings.bTagLevel = pre.getBoolean("use_tag_level", true);

        } else {
            EBDicSettings.bTagLevel = false;
        }

        boolean note_tag_mode = pre.getBoolean("show_words_tag", false);

        String[] settings_tag_or_all_word = getResources().getStringArray(R.array.settings_capture_tags_level);
        String default_tag_or_all_word = settings_tag_or_all_word[0];
        if (note_tag_mode) {
            default_tag_or_all_word = settings_tag_or_all_word[1];
        }


        String TagOrAllWord = pre.getString("db_tag_or_all_word", default_tag_or_all_word);


        // The stored string is matched against the resource labels to get an index from 0 to 4; an
        // unknown label stays 0.
        int tagOrAllWord = 0;

        if (TagOrAllWord.equals(settings_tag_or_all_word[1])) {
            tagOrAllWord = 1;
        } else if (TagOrAllWord.equals(settings_tag_or_all_word[2])) {
            tagOrAllWord = 2;
        } else if (TagOrAllWord.equals(settings_tag_or_all_word[3])) {
            tagOrAllWord = 3;
        } else if (TagOrAllWord.equals(settings_tag_or_all_word[4])) {
            tagOrAllWord = 4;
        }

        // Without the profession version, only levels 0 and 1 are allowed; a higher choice is
        // saved back as entry 1, but tagOrAllWord itself is not changed in this method.
        if (EBDic.PROFESSION_VERSION == false) {
            if (tagOrAllWord > 1) {
                pre.edit().putString("db_tag_or_all_word", settings_tag_or_all_word[1]).commit();
            }
        }


        // font image algorithm
        String[] fontImageAlgorithms = getResources().getStringArray(R.array.settings_font_image_algorithm);
        String sFontImageAlgorithm = pre.getString("font_image_algorithm", fontImageAlgorithms[0]);
        FontImageAlgorithm = 0;
        if (sFontImageAlgorithm.equals(fontImageAlgorithms[1])) {
            FontImageAlgorithm = 1;
        }

        if (sFontImageAlgorithm.equals(fontImageAlgorithms[2])) {
            FontImageAlgorithm = 2;
        }

        if (sFontImageAlgorithm.equals(fontImageAlgorithms[3])) {
            FontImageAlgorithm = 3;
        }

        // Always use 0.
        FontImageAlgorithm = 0;


        String LinkDecoration = pre.getString("link_decoration", "0");

        EBDicSettings.LinkDecoration = Integer.parseInt(LinkDecoration);

        String listSize = pre.getString("list_view_size", "200");

        // The defaults are swapped compared with the field initializers: the list size falls back
        // to 200 here and the auto-search size to 20.
        ListViewSize = Integer.parseInt(listSize);

        String listAutoSearchSize = pre.getString("list_auto_search_view_size", "20");

        ListAutoSearchViewSize = Integer.parseInt(listAutoSearchSize);


        String TextSize = pre.getString("text_view_size", "5");

        TextViewSize = Integer.parseInt(TextSize);

        int m = pre.getInt("search_method", 0);

        searchMethod = m;

        String f = pre.getString("font_size", "22");

        fontSize = Integer.parseInt(f);
        EBDicSettings.fontSize = fontSize;

        String textColor = pre.getString("text_color", "0");

        currentTextColor = Integer.parseInt(textColor);

        String TextLineHeight = pre.getString("text_line_hight", "1.2");

        EBDicSettings.TextLineHeight = Double.parseDouble(TextLineHeight);

        String NotePageSize = pre.getString("note_page_size", "8");

        note_page_count = Integer.parseInt(NotePageSize);

        String lf = pre.getString("list_font_size", "20");

        ListfontSize = Integer.parseInt(lf);
        EBDicSettings.ListfontSize = ListfontSize;

        String[] backgroundColors = getResources().getStringArray(R.array.settings_background_color);
        String sBackgroundColor = pre.getString("background_color", backgroundColors[1]);
        BackgroundColor = 0;
        if (sBackgroundColor.equals(backgroundColors[1])) {
            BackgroundColor = 1;
        }

        // Always on.
        BackgroundColor = 1;


        KEYWORD_COLOR = pre.getInt(EBDic.KEY_KEYWORD_COLOR, 16217088);
        LINK_COLOR = pre.getInt(EBDic.KEY_LINK_COLOR, -13388315);


        String[] settings_yes_no = getResources().getStringArray(R.array.settings_yes_no);
        String KeyowrdEmphasize = pre.getString("emphasize_word", settings_yes_no[0]);
        // Emphasis is on unless the stored value equals the "no" entry, settings_yes_no[1].
        web_settings_word_emphasize = 1;
        if (KeyowrdEmphasize.equals(settings_yes_no[1])) {
            web_settings_word_emphasize = 0;
        }

        String list_dictionary_title_size = pre.getString("list_dictionary_title_size", "3");

        listDictionaryTitleSize = Integer.parseInt(list_dictionary_title_size);


        String[] autoSearchs = getResources()
                .getStringArray(R.array.settings_auto_search);
        String AutoSearch = pre.getString("auto_search",
                autoSearchs[0]);

        // Entry 0 of the auto-search array means the feature is off and maps to -1; any other
        // stored value must be a number, or parseInt throws.
        if (autoSearchs[0].equals(AutoSearch)) {
            autoSearch = -1;
        } else {
            autoSearch = Integer.parseInt(AutoSearch);
        }


        String[] settings_tts_language = getResources().getStringArray(R.array.settings_tts_language);
        String TTSLanguage = pre.getString("tts_language",
                settings_tts_language[0]);

        EBDicSettings.TTSLanguage = 0;
        if (TTSLanguage.equals(settings_tts_language[1])) {
            EBDicSettings.TTSLanguage = 1;
        }

        getResources().getStringArray(R.array.settings_web_search_method);
        // The yes/no labels are used here, not the web search method array on the line above,
        // whose result is thrown away.
        String WebSearchMehod = pre.getString("web_search_method", settings_yes_no[0]);

        use_web_search_in_webview_list = true;
        if (WebSearchMehod.equals(settings_yes_no[1])) {
            use_web_search_in_webview_list = false;
        }

        String WebSearchAutoLoad = pre.getString("web_search_auto_load", settings_yes_no[0]);
        use_web_search_auto_load = true;
        if (WebSearchAutoLoad.equals(settings_yes_no[1])) {
            use_web_search_auto_load = false;
        }


        String[] settings_searchOrientation = getResources().getStringArray(
                R.array.settings_orientation);
        String or = pre.getString("orientation", settings_searchOrientation[0]);
        // A stored value that matches none of the four labels leaves EBDicSettings.orientation at
        // whatever value it already had.
        if (or.compareTo(settings_searchOrientation[0]) == 0) {
            EBDicSettings.orientation = 0;
        } else if (or.compareTo(settings_searchOrientation[1]) == 0) {
            EBDicSettings.orientation = 1;
        } else if (or.compareTo(settings_searchOrientation[2]) == 0) {
            EBDicSettings.orientation = 2;
        } else if (or.compareTo(settings_searchOrientation[3]) == 0) {
            EBDicSettings.orientation = 3;
        }


        String LinkVibration = pre.getString("link_vibration", settings_yes_no[0]);
        EBDicSettings.LinkVibration = 0;
        if (LinkVibration.equals(settings_yes_no[1])) {
            EBDicSettings.LinkVibration = 1;
        }

        capture_top_buttons_flag = pre.getInt("KEY_CAPTURE_TOP_BUTTONS_FLAG", 3);
        capture_thumbpin_attach = pre.getBoolean("KEY_CAPTURE_THUMBPIN_ATTACH", false);

        String CaptureContextFontSize = pre.getString("capture_dic_context_font_size", "0");
        EBDicCaptureSettings.capture_context_font_size = EBDic.getInteger(CaptureContextFontSize, 0);

        String MultiListMinSize = pre.getString("capture_multilist_min_size", "16");

        EBDicCaptureSettings.MultiListMinSize = Integer.parseInt(MultiListMinSize);


        String[] settings_list_appearance = getResources().getStringArray(R.array.settings_list_appearance);
        String listAppearance = pre.getString("capture_list_appearance", settings_list_appearance[1]);
        list_view_appearance = 0;
        if (listAppearance.equals(settings_list_appearance[1])) {
            list_view_appearance = 1;
        }


        use_indicator = pre.getBoolean("capture_use_indicator", true);


        // The default swipe gesture is 0 below API 19 and 1 from API 19 up; a value that cannot be
        // parsed becomes 0.
        String contextSwipeGesture = pre.getString("capture_context_swipe_gesture", Build.VERSION.SDK_INT < 19 ? "0" : "1");
        EBDicCaptureSettings.context_swipe_gesture = EBDic.getInteger(contextSwipeGesture, 0);
        use_viewpager = (EBDicCaptureSettings.context_swipe_gesture != 0);

        // Below API 19 the view pager is forced off unless tnw_flag is not 0.
        if (Build.VERSION.SDK_INT < 19 && EBDic.tnw_flag == 0) {
            EBDicCaptureSettings.context_swipe_gesture = 0;
            use_viewpager = false;
        }


        String CaptureClickSearch = pre.getString("capture_click_search", "0");

        EBDicCaptureSettings.capture_click_search = Integer.parseInt(CaptureClickSearch);

        EBDicCaptureSettings.search_word_for_send_word = pre.getBoolean("capture_search_word_for_send_word", false);

        String AutoMin = pre.getString("capture_auto_min", settings_yes_no[0]);
        EBDicCaptureSettings.AutoMin = 0;
        if (AutoMin.equals(settings_yes_no[1])) {
            EBDicCaptureSettings.AutoMin = 1;
        }


        String[] settings_text_double_tap = getResources().getStringArray(R.array.settings_capture_text_double_tap);
        String TextDoubleTap = pre.getString("capture_text_double_tap", settings_text_double_tap[0]);
        EBDicCaptureSettings.TextDoubleTap = 0;
        if (TextDoubleTap.equals(settings_text_double_tap[1])) {
            EBDicCaptureSettings.TextDoubleTap = 1;
        } else if (TextDoubleTap.equals(settings_text_double_tap[2])) {
            EBDicCaptureSettings.TextDoubleTap = 2;
        } else if (TextDoubleTap.equals(settings_text_double_tap[3])) {
            EBDicCaptureSettings.TextDoubleTap = 3;
        } else if (TextDoubleTap.equals(settings_text_double_tap[4])) {
            EBDicCaptureSettings.TextDoubleTap = 4;
        } else if (TextDoubleTap.equals(settings_text_double_tap[5])) {
            EBDicCaptureSettings.TextDoubleTap = 5;
        } else if (TextDoubleTap.equals(settings_text_double_tap[6])) {
            EBDicCaptureSettings.TextDoubleTap = 6;
        }


        String StayResident = pre.getString("capture_stay_resident", settings_yes_no[0]);

        boolean lagerIcon = pre.getBoolean("capture_smaller_min_icon", false);

        // The preference is named for a larger icon, so the small-icon field holds its inverse.
        use_small_small_capture_icon = !lagerIcon;

        EBDicCaptureSettings.capture_no_split_show_title =
                pre.getBoolean("capture_no_split_show_title", false);

        EBDicCaptureSettings.StayResident = 0;
        if (StayResident.equals(settings_yes_no[1])) {
            EBDicCaptureSettings.StayResident = 1;
        }


        String ListHeightRatio = pre.getString("capture_list_height_ratio", "0.3");

        EBDicCaptureSettings.ListHeightRatio = Double.parseDouble(ListHeightRatio);


        String ListWidthRatio = pre.getString("capture_list_Landscape_width_ratio", "0.3");

        EBDicCaptureSettings.ListLandscapeWidthRatio = Double.parseDouble(ListWidthRatio);


        String[] settings_capture_orientation = getResources().getStringArray(
                R.array.settings_capture_orientation);
        String captureOrientation = pre.getString("capture_orientation", settings_capture_orientation[0]);
        EBDicCaptureSettings.orientation = 0;
        if (captureOrientation.equals(settings_capture_orientation[1])) {
            EBDicCaptureSettings.orientation = 1;
        } else if (captureOrientation.equals(settings_capture_orientation[2])) {
            EBDicCaptureSettings.orientation = 2;
        } else if (captureOrientation.equals(settings_capture_orientation[3])) {
            EBDicCaptureSettings.orientation = 3;
        }

        // Only capture orientation 0 uses the full-screen list; orientations 1 to 3 do not.
        if (EBDicCaptureSettings.orientation == 0) {
            use_full_capture_screen_list = true;
        } else {
            use_full_capture_screen_list = false;
        }

        String CapturelistSize = pre.getString("capture_list_view_size", "30");

        EBDicCaptureSettings.ListViewSize = Integer.parseInt(CapturelistSize);

        String CapturelistAutoSearchSize = pre.getString("capture_list_auto_search_view_size", "20");

        EBDicCaptureSettings.ListAutoSearchViewSize = Integer.parseInt(CapturelistAutoSearchSize);

        // Both capture list sizes must be parsed before they are passed on together here.
        EBDic.setCaptureSearchListSize(EBDicCaptureSettings.ListViewSize, EBDicCaptureSettings.ListAutoSearchViewSize);


        String indicator_title_size = pre.getString("capture_indicator_title_size", "3");

        EBDicCaptureSettings.indicatorTitleSize = Integer.parseInt(indicator_title_size);


        // The default indicator font size is worked out from the widget font size array, with 12
        // given to checkFontSize.
        String indicator_font_size = pre.getString("capture_indicator_font_size",
                EBDic.checkFontSize(R.array.settings_widget_font_size, 12, this));

        EBDicCaptureSettings.indicatorFontSize = Integer.parseInt(indicator_font_size);


        // The gesture maps set above are checked only after every capture setting has been loaded.
        checkGestureAllOP();


        // read web search data.
        EBDic.readWebSearchData(this, web_search_data_list);

    }

}
