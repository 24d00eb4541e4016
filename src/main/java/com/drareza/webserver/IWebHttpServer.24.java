package com.drareza.webserver;
import android.app.Service;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.EBDic;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class IWebHttpServer extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {

    public String dics_type;
    public String dics_ids;
    public String dics_names;

    SharedPreferences pre;
    int dictionary_count;

    public static boolean use_separate_capture_order = false;

    void SyncDicNameList() {
        final String[] _options = EBDic.getDicNameList();
        EBDic.dicInfos = EBDic.getDicInfoList();

        // save currently supported dictionary count
        dictionary_count = _options.length;
        // The count is saved before the lists are rebuilt, so it always reflects the dictionaries
        // found on this pass.
        pre.edit().putInt("dic_total_count", dictionary_count).commit();

        EBDic.tnw_dic_get_index();

        EBDic.dics = new ArrayList<>(_options.length);
        EBDic.selections = new ArrayList<>(_options.length);
        EBDic.dicsIndexes = new ArrayList<>(_options.length);
        String dic_order = pre.getString("dictionary_order", "");
        String dic_select = pre.getString("dictionary_select", "");
        String dic_type = pre.getString("dictionary_type", "");
        String dic_info = pre.getString("dictionary_info", "");

        String[] dic_order_list;
        String[] dic_select_list;
        String[] dic_type_list;
        String[] dic_info_list;
        // A blank saved order means nothing was stored yet; all four lists start empty so every
        // dictionary is appended below with default values.
        if (dic_order.trim().length() <= 0) {
            dic_order_list = new String[0];
            dic_select_list = new String[0];
            dic_type_list = new String[0];
            dic_info_list = new String[0];
        } else {
            dic_order_list = dic_order.split(",");
            dic_select_list = dic_select.split(",");
            dic_type_list = dic_type.split(",");
            dic_info_list = dic_info.split(",");
        }

        // The type and info lists are aligned with the select list; if their lengths differ they
        // are replaced with defaults ("0" type, empty info) so the indexed reads below stay in
        // bounds.
        if (dic_select_list.length != dic_type_list.length) // protection
        {
            dic_type_list = new String[dic_select_list.length];
            for (int i = 0; i < dic_select_list.length; i++)
                dic_type_list[i] = "0";
        }

        if (dic_select_list.length != dic_info_list.length) // protection
        {
            dic_info_list = new String[dic_select_list.length];
            for (int i = 0; i < dic_select_list.length; i++)
                dic_info_list[i] = "";
        }

        // generate dic types
        dics_type = "";
        // These strings follow native dictionary order, not the user's order; names use ':' as
        // separator while types and ids use ','.
        for (int i = 0; i < _options.length; i++) {
            if (i == (_options.length - 1)) {
                dics_type = dics_type + EBDic.dicInfos[i].type;
            } else {
                dics_type = dics_type + EBDic.dicInfos[i].type + ",";
            }
        }

        // generate dic ids
        dics_ids = "";
        for (int i = 0; i < _options.length; i++) {
            if (i == (_options.length - 1)) {
                dics_ids = dics_ids + EBDic.dicInfos[i].id;
            } else {
                dics_ids = dics_ids + EBDic.dicInfos[i].id + ",";
            }
        }

        // generate dic names
        dics_names = "";
        for (int i = 0; i < _options.length; i++) {
            if (i == (_options.length - 1)) {
                dics_names = dics_names + EBDic.dicInfos[i].name;
            } else {
                dics_names = dics_names + EBDic.dicInfos[i].name + ":";
            }
        }

        Set<Integer> DicsIndexSet = new HashSet<>();

        // Rebuild the user's saved order: each saved entry takes the first installed dictionary it
        // matches, and saved entries with no match are dropped.
        for (int i = 0; i < dic_order_list.length; i++) {
            for (int j = 0; j < _options.length; j++) {
                int type = 0;

                try {
                    type = Integer.parseInt(dic_type_list[i]);
                } catch (java.lang.NumberFormatException e) {
                }

                int id = 0;
                if (dic_info_list[i].length() > 0)
                    id = EBDic.getInteger(EBDic.getDicInfoString(dic_info_list[i])[0]);

                // An entry matches only when name and type agree, the stored id is 0 (no id saved)
                // or equals the dictionary's id, and that dictionary was not already placed, so
                // duplicate saved names cannot claim the same dictionary twice.
                if (dic_order_list[i].compareTo(_options[j]) == 0 && type == EBDic.dicInfos[j].type && (id == 0 || id == EBDic.dicInfos[j].id) && !DicsIndexSet.contains(j)) {
                    EBDic.dics.add(dic_order_list[i]);
                    EBDic.printToFile(this, "[Service][SyncDicNameList] add " + dic_order_list[i]);
                    EBDic.dicsIndexes.add(j);
                    DicsIndexSet.add(j);

                    if (dic_select_list[i].compareTo("true") == 0)
                        EBDic.selections.add(true);
                    else
                        EBDic.selections.add(false);

                    break;
                }
            }
        }

        // Dictionaries missing from the saved order are appended in their native order and start
        // selected, so a newly installed dictionary is searched by default.
        for (int i = 0; i < _options.length; i++) {
            boolean flag_found = false;

            if (DicsIndexSet.contains(i))
                flag_found = true;

            if (!flag_found) {
                EBDic.dics.add(_options[i]);
                EBDic.dicsIndexes.add(i);
                EBDic.selections.add(true);
            }
        }

        String dics_paragrah_size_info = pre.getString("dictionary_paragrah_size", "");

        int sizes[] = new int[_options.length];
        int chinese_convert[] = new int[_options.length];
        boolean bSameValue = true;
        for (int i = 0; i < _options.length; i++) {
            // Clear all per-dictionary sizes first so dictionaries without a saved record end at
            // 0.
            EBDic.dicInfos[i].paragrah_size = 0;
            sizes[i] = 0;
            chinese_convert[i] = 0;
        }

        if (dics_paragrah_size_info.length() > 0) {
            String[] p_info = dics_paragrah_size_info.split(",");

            // Each saved record is four comma fields: name, type, id, and a colon list of
            // paragraph size, baseline, font size percent and chinese convert. For example
            // "A,1,5,12:3" gives size 12, baseline 3, and 0 for the rest; trailing fields that
            // don't make a full record are ignored.
            int dd_num = p_info.length / 4;

            String d_names[] = new String[dd_num];
            int d_types[] = new int[dd_num];
            int d_ids[] = new int[dd_num];
            String d_paragraph_size[] = new String[dd_num];
            String d_epwing_baseline[] = new String[dd_num];
            String d_percentage_font_size[] = new String[dd_num];
            String d_chinese_convert[] = new String[dd_num];

            for (int i = 0; i < dd_num; i++) {
                int ind = 4 * i;

                d_names[i] = p_info[ind];
                d_types[i] = EBDic.getInteger(p_info[ind + 1]);
                d_ids[i] = EBDic.getInteger(p_info[ind + 2]);
                String[] info_dic = p_info[ind + 3].split(":");
                d_paragraph_size[i] = info_dic[0];
                d_epwing_baseline[i] = "0";
                d_percentage_font_size[i] = "0";
                d_chinese_convert[i] = "0";

                if (info_dic.length > 1)
                    d_epwing_baseline[i] = info_dic[1];

                if (info_dic.length > 2)
                    d_percentage_font_size[i] = info_dic[2];

                if (info_dic.length > 3)
                    d_chinese_convert[i] = info_dic[3];
            }

            bSameValue = true;
            // Fast path: when the saved records line up one to one with the installed
            // dictionaries, values are copied by position. Any mismatch stops this and falls back
            // to a search by name, type and id.
            if (dd_num == _options.length) {
                for (int i = 0; i < _options.length; i++)
                    if (_options[i].compareTo(d_names[i]) != 0 || d_types[i] != EBDic.dicInfos[i].type || (d_types[i] != 0 && d_ids[i] != EBDic.dicInfos[i].id)) {
                        bSameValue = false;
                        break;
                    } else {
                        EBDic.dicInfos[i].paragrah_size = EBDic.getInteger(d_paragraph_size[i]);
                        sizes[i] = EBDic.dicInfos[i].paragrah_size;

                        EBDic.dicInfos[i].epwing_baseline = EBDic.getInteger(d_epwing_baseline[i]);
                        EBDic.dicInfos[i].percent_font_size = EBDic.getInteger(d_percentage_font_size[i]);
                        EBDic.dicInfos[i].chinese_convert = EBDic.getInteger(d_chinese_convert[i]);
                        chinese_convert[i] = EBDic.dicInfos[i].chinese_convert;
                    }
            } else
                bSameValue = false;

            // Partial results from the fast path are overwritten here, because every dictionary is
            // either matched again or reset.
            if (!bSameValue) {
                for (int i = 0; i < _options.length; i++) {
                    boolean bfound_dic = false;
                    for (int j = 0; j < dd_num; j++) {
                        if (_options[i].compareTo(d_names[j]) == 0 && d_types[j] == EBDic.dicInfos[i].type && (d_types[j] == 0 || d_ids[j] == EBDic.dicInfos[i].id)) {
                            EBDic.dicInfos[i].paragrah_size = EBDic.getInteger(d_paragraph_size[j]);
                            sizes[i] = EBDic.dicInfos[i].paragrah_size;

                            EBDic.dicInfos[i].epwing_baseline = EBDic.getInteger(d_epwing_baseline[j]);
                            EBDic.dicInfos[i].percent_font_size = EBDic.getInteger(d_percentage_font_size[j]);
                            EBDic.dicInfos[i].chinese_convert = EBDic.getInteger(d_chinese_convert[j]);
                            chinese_convert[i] = EBDic.dicInfos[i].chinese_convert;

                            bfound_dic = true;
                            break;
                        }
                    }

                    // Chinese convert is left untouched on the dictionary info here, only the
                    // array passed on is reset to 0.
                    if (!bfound_dic) {
                        EBDic.dicInfos[i].paragrah_size = 0;
                        sizes[i] = 0;
                        EBDic.dicInfos[i].epwing_baseline = 0;
                        EBDic.dicInfos[i].percent_font_size = 0;
                        chinese_convert[i] = 0;
                    }
                }
            }
        }

        EBDic.setDicsParagrahSize(sizes, chinese_convert);

        updateSearchMehods(_options, true);
    }

    void updateSearchMehods(String[] options, boolean updateCapture) {
        updateSearchMehods(options, updateCapture, true);
    }

    /**
     * Serialises the current order, selections, types and id:size info into comma lists, then
     * pushes the selection to the search engine. The main selection is updated only when
     * updateMain is set, and the capture order only when separate capture order is enabled and
     * updateCapture is set.
     */
    void updateSearchMehods(String[] options, boolean updateCapture, boolean updateMain) {
        if (EBDic.dics != null) {
            String dics_list = null;
            String select_list = null;
            String type_list = null;
            String info_list = null;

            for (int i = 0; i < EBDic.dics.size(); i++) {
                if (dics_list == null) {
                    dics_list = EBDic.dics.get(i);
                } else {
                    dics_list = dics_list + "," + EBDic.dics.get(i);
                }

                if (select_list == null) {
                    if (EBDic.selections.get(i)) {
                        select_list = new String("true");
                    } else {
                        select_list = new String("false");
                    }
                } else {
                    if (EBDic.selections.get(i)) {
                        select_list = select_list + "," + "true";
                    } else {
                        select_list = select_list + "," + "false";
                    }
                }

                if (type_list == null) {
                    // dicsIndexes maps each position in the user order back to its native index in
                    // dicInfos.
                    type_list = Integer.toString(EBDic.dicInfos[EBDic.dicsIndexes.get(i)].type);
                } else {
                    type_list = type_list + "," + Integer.toString(EBDic.dicInfos[EBDic.dicsIndexes.get(i)].type);
                }

                // Each info entry has the form "id:paragraph size", so it matches the form whose
                // first field is read as the id when the saved order is restored.
                String info = Integer.toString(EBDic.dicInfos[EBDic.dicsIndexes.get(i)].id) + ":" + Integer.toString(EBDic.dicInfos[EBDic.dicsIndexes.get(i)].paragrah_size);
                if (info_list == null) {
                    info_list = info;
                } else {
                    info_list = info_list + "," + info;
                }
            }

            // EBDic.dics, selections and dicsIndexes must all have the same length; they are
            // filled together in SyncDicNameList.
            int[] index = new int[EBDic.selections.size()];
            boolean[] sels = new boolean[EBDic.selections.size()];
            for (int i = 0; i < EBDic.selections.size(); i++) {
                // Look up the engine index by name, type and id, so dictionaries sharing a name
                // still resolve separately.
                index[i] = EBDic.getDicIndex(EBDic.dics.get(i), EBDic.dicInfos[EBDic.dicsIndexes.get(i)].type, EBDic.dicInfos[EBDic.dicsIndexes.get(i)].id);
                sels[i] = EBDic.selections.get(i);
            }

            if (updateMain)
                EBDic.setSelectedDicsName(sels, index, 0);

            if (IWebHttpServer.use_separate_capture_order && updateCapture) {
                updateCaptureOrderName(sels, index, options);
            }
        }
    }

}
