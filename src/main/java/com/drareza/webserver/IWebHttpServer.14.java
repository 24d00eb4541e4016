package com.drareza.webserver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.R;
import java.util.ArrayList;
import java.util.List;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
        AudioManager.OnAudioFocusChangeListener {

    public static DisplayMetrics mMetrics = new DisplayMetrics();

    static List<Integer> search_tool_bar_button = new ArrayList<Integer>();
    static List<Integer> search_tool_bar_long_click_button = new ArrayList<Integer>();
    static List<Integer> notebook_tool_bar_button = new ArrayList<Integer>();
    static List<Integer> notebook_tool_bar_long_click_button = new ArrayList<Integer>();
    static List<Integer> search_rtool_bar_button = new ArrayList<Integer>();
    static List<Integer> search_rtool_bar_long_click_button = new ArrayList<Integer>();
    static List<Integer> notebook_rtool_bar_button = new ArrayList<Integer>();
    static List<Integer> notebook_rtool_bar_long_click_button = new ArrayList<Integer>();
    public static int TOOLBAR_RBUTTON_HEIGHT = 30;
    public static int TOOLBAR_BUTTON_MAX_WIDTH = 48;
    public static int TOOLBAR_BUTTON_MIN_WIDTH = 30;
    public static int TOOLBAR_BUTTON_MIN_HEIGHT = 30;
    public static int TOOLBAR_BUTTON_EDGE_WIDTH = 6;
    public static int TOOLBAR_BUTTON_MAX_EDGE_WIDTH = 8;
    public static int TOOLBAR_BUTTON_MAX_EDGE_NUM = 4; // if not larger than this, set MAX_EDGE_WIDTH, else set EDGE_WIDTH.
    public static int TOOLBAR_BUTTON_PADDING = 3;
    public static int TOOLBAR_BUTTON_LR_PADDING = 2;
    ImageView rightarrow;
    private CaptureWebView mDictContentView;

    int tool_bar_emphasize_word_index;
    int RTOOL_DIVIDER;
    boolean isHaveEmphasizedWordToolBarButton;

    /**
     * run receives true when called for the initial state; every call in this class passes false.
     * The view is the pressed button, or null when the entry was picked from a pop menu or list.
     */
    public interface OnEBDicToolBarListener {
        public boolean run(boolean isInitState, View view);
    }

    public class DialogButtonClickHandler implements Dialog.OnClickListener {
        Runnable execute = null;
        boolean closeDialog = true;

        public DialogButtonClickHandler() {
            execute = null;
            closeDialog = true;
        }

        public DialogButtonClickHandler(Runnable execute) {
            this.execute = execute;
            closeDialog = true;
        }

        public DialogButtonClickHandler(Runnable execute, boolean closeDialog) {
            this.execute = execute;
            this.closeDialog = closeDialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (execute != null)
                        execute.run();
                    // With closeDialog false, the dialog stays open after the positive action
                    // runs.
                    if (closeDialog)
                        dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    // Cancel always clears m_dbFileDialog, even when this handler is attached to
                    // another dialog, as it is in the long-click settings dialog.
                    m_dbFileDialog = null;
                    break;
            }
        }
    }

    /**
     * pos is the slot on the bar and index the map entry it shows. index is -1 for the pop menu
     * button.
     */
    class ToolBarButton extends ImageButton {
        public int pos = -1;
        public int index = -1;
        public int mode = -1;
        boolean bFullList = false;

        public ToolBarButton(Context context, int mode, int index, int pos, boolean bFullList) {
            super(context);
            this.mode = mode;
            this.index = index;
            this.pos = pos;
            this.bFullList = bFullList;
        }
    }

    List<ToolBarButton>[] main_toolbar_list;
    List<ToolBarButton>[] main_rtoolbar_list; // right toolbar

    String tool_bar_search_default;
    String tool_bar_search_long_key_pro_default;
    String tool_bar_search_long_key_default;
    String tool_bar_notebook_default;
    String tool_bar_notebook_long_key_default;
    Object toolbar_search_map_array[][];
    Object toolbar_notebook_map_array[][];
    boolean isToolBarLongClickSettings;
    boolean toobar_long_click_stick_to_button;
    boolean useToolBarPopMenu;
    private WindowManager mWindowManager;

    void updateToolBarHandler(final LinearLayout toolBar, final int status_mode) {
        if (toolBar != null) {
            // mMetrics is static and shared, so every rebuild refreshes it from the current
            // display before any size is derived from density.
            final DisplayMetrics metrics = mMetrics;
            mWindowManager.getDefaultDisplay().getMetrics(metrics);
            final Resources res = getResources();
            // remove all buttons and rebuild tool
            toolBar.removeAllViews();

            if (Build.VERSION.SDK_INT >= 11) {
                // hc and higher
                toolBar.setDividerDrawable(res.getDrawable(R.drawable.toolbar_divider));
                toolBar.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            }
            toolBar.setBackgroundColor(0);

            int padding = (int) (TOOLBAR_BUTTON_PADDING * metrics.density);
            toolBar.setPadding(0, padding, 0, padding);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toolBar.setLayoutParams(lp);

            // The list is cleared together with the views, so it holds only buttons of the current
            // layout. addToolBarButton appends to it again.
            main_toolbar_list[status_mode].clear();

            // Status mode 1 is the notebook bar; every other value uses the search bar list.
            List<Integer> tool_bar_button = search_tool_bar_button;
            if (status_mode == 1)
                tool_bar_button = notebook_tool_bar_button;

            int num_button = tool_bar_button.size();
            int cur_screen_width = mDictContentView.getWidth();
            int button_max_width = (int) (TOOLBAR_BUTTON_MAX_WIDTH * metrics.density);
            int button_min_width = (int) (TOOLBAR_BUTTON_MIN_WIDTH * metrics.density);
            int extra_edge_width = (int) (TOOLBAR_BUTTON_EDGE_WIDTH * metrics.density);
            int button_padding = (int) (TOOLBAR_BUTTON_LR_PADDING * metrics.density);
            int max_num_button = 0, min_num_button = 0;
            // When the right arrow exists, its width replaces the fixed side padding, so the
            // buttons leave room for it on both sides.
            if (rightarrow != null)
                button_padding = rightarrow.getWidth();
            int divider = (int) (4f * metrics.density);

            // Bars with TOOLBAR_BUTTON_MAX_EDGE_NUM buttons or fewer get the wider edge.
            if (num_button <= TOOLBAR_BUTTON_MAX_EDGE_NUM) {
                extra_edge_width = (int) (TOOLBAR_BUTTON_MAX_EDGE_WIDTH * metrics.density);
            }

            int tool_bar_rest_screen_width = cur_screen_width - extra_edge_width * 2 - button_padding * 2;
            int buttonWidth = 0;

            // The bar is rebuilt only when at least one button is configured and the space left
            // after the edges and side padding can hold one minimum-width button. Otherwise it
            // stays empty, because all views were removed above.
            if (tool_bar_rest_screen_width > 0 && num_button > 0 && tool_bar_rest_screen_width >= button_min_width) {

                // With density 2, 6 buttons and a 720 px wide view with no right arrow, the edge
                // is 16 px and the padding 4 px, so rest = 720 - 32 - 8 = 680. That gives
                // min_num_button = 680 / (96 + 8) = 6 and max_num_button = 680 / (60 + 8) = 10.
                // Because 6 <= 6, every button gets the full 96 px.
                min_num_button = tool_bar_rest_screen_width / (button_max_width + divider);
                max_num_button = tool_bar_rest_screen_width / (button_min_width + divider);

                int cal_num_button = 0;
                if (num_button <= min_num_button) {
                    cal_num_button = num_button;
                    buttonWidth = button_max_width;
                } else if (num_button >= max_num_button && max_num_button != 0) {
                    cal_num_button = max_num_button;
                    buttonWidth = button_min_width;
                    // if the left button is wide, still use it
                    int t_button_width = (tool_bar_rest_screen_width - (cal_num_button - 1) * divider)
                            / cal_num_button;
                    if (t_button_width > button_min_width)
                        buttonWidth = t_button_width;
                } else {
                    cal_num_button = num_button;
                    buttonWidth = (tool_bar_rest_screen_width - (num_button - 1) * divider)
                            / num_button;
                    // if the left button is wide, still use it
                    int t_button_width = (tool_bar_rest_screen_width - (cal_num_button - 1) * divider)
                            / cal_num_button;
                    if (t_button_width > button_min_width)
                        buttonWidth = t_button_width;
                }

                // Never shows more buttons than are configured. The middle branch can otherwise
                // keep cal_num_button equal to num_button.
                if (cal_num_button >= num_button)
                    cal_num_button = num_button;

                // A lone slot with more buttons configured becomes a pop menu button. Its menu
                // offset is cal_num_button - 1 = 0, so the menu lists every configured button.
                if (cal_num_button == 1 && num_button > 1)
                    addToolBarButton(metrics, toolBar,
                            buttonWidth, 1, 0, status_mode, cal_num_button, true, false);
                else if (cal_num_button == 1)
                    addToolBarButton(metrics, toolBar,
                            buttonWidth, 1, 0, status_mode, cal_num_button, false, false);
                else
                    for (int i = 0; i < cal_num_button; i++) {
                        // Type codes used by addToolBarButton: 0 is the left edge, 1 a normal
                        // button, 2 the right edge and 3 a right-toolbar button. Only the two edge
                        // buttons get the extra edge width.
                        int type = 1;
                        boolean bPopMenu = false;
                        int w = buttonWidth;
                        int pos = i;
                        if (i == 0) {
                            type = 0;
                            w += extra_edge_width;
                        } else if (i == cal_num_button - 1) {
                            type = 2;
                            w += extra_edge_width;
                            // if not all buttons fit, the last one opens
                            // a pop menu with the rest.
                            if (cal_num_button < num_button)
                                bPopMenu = true;
                        }
                        addToolBarButton(metrics, toolBar, w, type,
                                pos, status_mode, cal_num_button, bPopMenu, false);
                    }
                updateToolBarButtonEmphasizedWord(status_mode);
            }
        }
    }

    /**
     * Only the search bar (status_mode 0) is checked. The flag is set when either
     * tool_bar_emphasize_word_index or the index after it is among the search buttons. For the
     * notebook bar the flag keeps its previous value.
     */
    void updateToolBarButtonEmphasizedWord(int status_mode) {
        if (status_mode == 0) {
            isHaveEmphasizedWordToolBarButton = false;
            int emphasize1 = tool_bar_emphasize_word_index;
            int emphasize2 = tool_bar_emphasize_word_index + 1;
            for (int i = 0; i < search_tool_bar_button.size(); i++) {
                int index = search_tool_bar_button.get(i);
                if (index == emphasize1 || index == emphasize2) {
                    isHaveEmphasizedWordToolBarButton = true;
                    return;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private ImageButton addToolBarButton(final DisplayMetrics metrics, final LinearLayout toolBar,
                                         int width, int type, final int pos, final int status_mode,
                                         final int count_buttons, boolean bPopMenu, boolean bFullList) {
        Object toolbar_map_array[][] = toolbar_search_map_array;
        List<Integer> tool_bar_button = search_tool_bar_button;
        List<Integer> tool_bar_long_click_button = search_tool_bar_long_click_button;
        // Right-toolbar buttons read their own button and long-click lists. Only status_mode
        // decides between the search and notebook map.
        if (type == 3) {
            tool_bar_button = search_rtool_bar_button;
            tool_bar_long_click_button = search_rtool_bar_long_click_button;
        }
        if (status_mode == 1) {
            toolbar_map_array = toolbar_notebook_map_array;
            if (type == 3) {
                tool_bar_button = notebook_rtool_bar_button;
                tool_bar_long_click_button = notebook_rtool_bar_long_click_button;
            } else {
                tool_bar_button = notebook_tool_bar_button;
                tool_bar_long_click_button = notebook_tool_bar_long_click_button;
            }
        }

        final Object _toolbar_map_array[][] = toolbar_map_array;
        final List<Integer> _tool_bar_button = tool_bar_button;
        final List<Integer> _tool_bar_long_click_button = tool_bar_long_click_button;

        // A pop menu button has index -1 because it stands for several entries, not one map entry.
        final ToolBarButton toolButton = new ToolBarButton(this, status_mode,
                bPopMenu ? -1 : tool_bar_button.get(pos), pos, bFullList);
        if (type == 3)
            main_rtoolbar_list[status_mode].add(toolButton);
        else
            main_toolbar_list[status_mode].add(toolButton);
        toolButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        final int padding = (int) (0f * metrics.density);
        int resId;
        if (bPopMenu)
            resId = R.drawable.pop_menu;
        else {
            int click_index = tool_bar_button.get(pos);
            resId = (Integer) toolbar_map_array[click_index][1];
        }
        toolButton.setImageResource(resId);

        // A width of -1 means the button is laid out by weight (weight 1 along the bar) rather
        // than with a fixed pixel width.
        if (width == -1) {
            toolButton.setBackgroundResource(R.drawable.toolbar_button_bg);
            toolButton.setPadding(padding, padding, padding, padding);
        } else if (type == 0) {
            /* left edge */
            if (Build.VERSION.SDK_INT >= 12) {
                toolButton.setBackgroundResource(R.drawable.toolbar_button_left_bg);
            } else {
                toolButton.setBackgroundResource(R.drawable.toolbar_button_left_bg_old);
            }
            toolButton.setPadding(padding, padding, padding, padding);
        } else if (type == 2) {
            /* right edge */
            if (Build.VERSION.SDK_INT >= 12) {
                toolButton.setBackgroundResource(R.drawable.toolbar_button_right_bg);
            } else {
                toolButton.setBackgroundResource(R.drawable.toolbar_button_right_bg_old);
            }
            toolButton.setPadding(padding, padding, padding, padding);
        } else if (type == 3) {
            /* right toolbar button */
            toolButton.setBackgroundResource(R.drawable.toolbar_rbutton_bg);
            toolButton.setPadding(padding, padding, padding, padding);
        } else {
            /* normal button */
            toolButton.setBackgroundResource(R.drawable.toolbar_button_bg);
            toolButton.setPadding(padding, padding, padding, padding);
        }

        final boolean bRightTool = (type == 3);
        if (bPopMenu) {
            // The menu starts at count_buttons - 1 because this last slot shows the pop menu icon
            // instead of its own button. With 10 configured and 6 shown, the menu lists entries 5
            // to 9.
            final Object obj = setToolBarPopMenu(toolButton, count_buttons - 1, tool_bar_button, toolbar_map_array);
            toolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isToolBarLongClickSettings) {
                        if (!toobar_long_click_stick_to_button)
                            ShowToolBarLongClickSettingsDialog(status_mode, pos, bRightTool);
                    } else if (Build.VERSION.SDK_INT >= 11 && useToolBarPopMenu)
                        ((PopupMenu) obj).show();
                    else {
                        // important that floating layer
                        ((Dialog) obj).getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        ((Dialog) obj).show();
                    }
                }
            });
            toolButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!toobar_long_click_stick_to_button) {
                        if (isToolBarLongClickSettings)
                            ShowToolBarLongClickSettingsDialog(status_mode, pos, bRightTool);
                        else {
                            int long_click_index = _tool_bar_long_click_button.get(pos);
                            OnEBDicToolBarListener long_click_handler = null;
                            if (long_click_index < _toolbar_map_array.length) {
                                // -1 in a long-click list means no action is assigned. Indexes
                                // past the map are ignored too, so a stale saved value does
                                // nothing.
                                if (long_click_index != -1)
                                    long_click_handler = (OnEBDicToolBarListener) _toolbar_map_array[long_click_index][0];
                                if (long_click_handler != null) {
                                    long_click_handler.run(false, toolButton);
                                }
                            }
                        }
                    }
                    // The long click is always consumed, so a normal click does not also fire.
                    return true;
                }
            });
        } else {
            toolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isToolBarLongClickSettings) {
                        int index = pos;
                        // When long-click settings stick to the button, the settings are keyed by
                        // the button's map index instead of its position on the bar. The
                        // long-click list is then indexed the same way.
                        if (toobar_long_click_stick_to_button)
                            index = _tool_bar_button.get(pos);
                        ShowToolBarLongClickSettingsDialog(status_mode, index, bRightTool);
                    } else {
                        int click_index = _tool_bar_button.get(pos);
                        // Click indexes outside the map are ignored, but an index inside it is
                        // assumed to have a non-null handler.
                        if (click_index < _toolbar_map_array.length) {
                            OnEBDicToolBarListener click_handler = (OnEBDicToolBarListener) _toolbar_map_array[click_index][0];
                            click_handler.run(false, toolButton);
                        }
                    }
                }
            });

            toolButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int index = pos;
                    if (toobar_long_click_stick_to_button)
                        index = _tool_bar_button.get(pos);

                    if (isToolBarLongClickSettings)
                        ShowToolBarLongClickSettingsDialog(status_mode, index, bRightTool);
                    else {
                        int long_click_index = _tool_bar_long_click_button.get(index);
                        OnEBDicToolBarListener long_click_handler = null;
                        if (long_click_index < _toolbar_map_array.length) {
                            if (long_click_index != -1)
                                long_click_handler = (OnEBDicToolBarListener) _toolbar_map_array[long_click_index][0];
                            if (long_click_handler != null) {
                                long_click_handler.run(false, toolButton);
                            }
                        }
                    }
                    return true;
                }
            });
        }

        if (width == -1) {
            LinearLayout.LayoutParams params;
            if (type == 3)
                params = new LinearLayout.LayoutParams((int) (TOOLBAR_RBUTTON_HEIGHT * metrics.density), 0, 1f);
            else
                params = new LinearLayout.LayoutParams(0, (int) (TOOLBAR_BUTTON_MIN_HEIGHT * metrics.density), 1f);
            toolBar.addView(toolButton, params);
        } else {
            if (type == 3)
                toolBar.addView(toolButton, width, width);
            else
                toolBar.addView(toolButton, width, (int) (TOOLBAR_BUTTON_MIN_HEIGHT * metrics.density));
            // Before API 11 the bar has no divider drawable, so a 2 dp transparent spacer is added
            // by hand. It is skipped after the right edge and for a single button, so no trailing
            // gap appears. Right-toolbar buttons always get a spacer of RTOOL_DIVIDER dp.
            if ((Build.VERSION.SDK_INT < 11 && type != 2 && count_buttons != 1) || type == 3) {
                View divider = new View(this);
                divider.setBackgroundColor(0);
                if (type == 3)
                    toolBar.addView(divider, width, (int) (RTOOL_DIVIDER * metrics.density));
                else
                    toolBar.addView(divider, (int) (2f * metrics.density),
                            (int) (TOOLBAR_BUTTON_MIN_HEIGHT * metrics.density));
            }
        }
        return toolButton;
    }

    Object setToolBarPopMenu(View view, final int count_buttons, final List<Integer> tool_bar_button,
                             final Object[][] toolbar_map_array) {
        if (Build.VERSION.SDK_INT >= 11 && useToolBarPopMenu) {
            ContextThemeWrapper dwrapper = new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog);
            PopupMenu popupMenu = new PopupMenu(dwrapper, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Menu item ids are 0-based from the offset, so item id i maps back to
                    // tool_bar_button entry i + count_buttons.
                    int click_index = tool_bar_button.get(item.getItemId() + count_buttons);
                    ((OnEBDicToolBarListener) toolbar_map_array[click_index][0]).run(false, null);
                    return true;
                }
            });
            Menu menu = popupMenu.getMenu();
            EBDic.setIconEnable(menu, true);

            int num = tool_bar_button.size() - count_buttons;
            menu.clear();
            for (int i = 0; i < num; i++) {
                int click_index = tool_bar_button.get(i + count_buttons);
                menu.add(0, i, 0, getString((Integer) toolbar_map_array[click_index][2])).setIcon(
                        (Integer) toolbar_map_array[click_index][1]);
            }
            return popupMenu;
        } else {
            // Without PopupMenu, the overflow entries are shown as a single-choice list that
            // closes as soon as a row is picked, before the action runs.
            int num = tool_bar_button.size() - count_buttons;
            String[] options = new String[num];
            for (int i = 0; i < num; i++) {
                int click_index = tool_bar_button.get(i + count_buttons);
                options[i] = getString((Integer) toolbar_map_array[click_index][2]);
            }

            return new AlertDialog.Builder(IWebHttpServer.this)
                    .setSingleChoiceItems(options, -1, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            int click_index = tool_bar_button.get(count_buttons + which);
                            ((OnEBDicToolBarListener) toolbar_map_array[click_index][0]).run(false, null);
                        }
                    }).setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    void ShowToolBarLongClickSettingsDialog(int status_mode, int pos, boolean bRightTool) {
        Object toolbar_map_array[][] = toolbar_search_map_array;
        List<Integer> tool_bar_long_click_button = search_tool_bar_long_click_button;
        if (bRightTool)
            tool_bar_long_click_button = search_rtool_bar_long_click_button;

        if (status_mode == 1) {
            toolbar_map_array = toolbar_notebook_map_array;
            if (bRightTool)
                tool_bar_long_click_button = notebook_rtool_bar_long_click_button;
            else
                tool_bar_long_click_button = notebook_tool_bar_long_click_button;
        }
        int value = tool_bar_long_click_button.get(pos);

        // Item 0 of the dialog is the "no" choice, so a stored value of -1 (no action) selects
        // item 0 and map entry k selects item k + 1.
        int option_index = -1;
        if (pos >= toolbar_map_array.length)
            option_index = -1;
        else
            option_index = value + 1;
        String[] items = new String[toolbar_map_array.length + 1];
        items[0] = getString(R.string.no);
        for (int i = 0; i < toolbar_map_array.length; i++) {
            items[i + 1] = getString((Integer) toolbar_map_array[i][2]);
        }

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.gesture_toolbar_settings_long_click)
                .setSingleChoiceItems(items, option_index,
                        new DialogToolBarLongClickSettingsHandler(status_mode, pos, bRightTool))
                .setNegativeButton(R.string.cancel, new DialogButtonClickHandler()).create();
        // important that floating layer
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();

        // The selected row is only centred when a choice is checked.
        if (option_index >= 0) {
            EBDic.centerAlterDialogSeletedItem(dialog, null, option_index, items.length, -1);
        }
    }

    void restoreToolBar() {
        // Main bars fall back to the stored defaults; the right toolbars fall back to an empty
        // string. The professional build uses its own search long-click default.
        getToolBarKey("capture_search_tool_bar_button", tool_bar_search_default, 0, false);
        getToolBarKey("capture_notebook_tool_bar_button", tool_bar_notebook_default, 1, false);

        if (EBDic.PROFESSION_VERSION)
            getToolBarLongClickKey("capture_search_tool_bar_long_click_button",
                    tool_bar_search_long_key_pro_default, 0, false);
        else
            getToolBarLongClickKey("capture_search_tool_bar_long_click_button",
                    tool_bar_search_long_key_default, 0, false);
        getToolBarLongClickKey("capture_notebook_tool_bar_long_click_button",
                tool_bar_notebook_long_key_default, 1, false);

        getToolBarKey("capture_search_rtool_bar_button", "", 0, true);
        getToolBarKey("capture_notebook_rtool_bar_button", "", 1, true);
        getToolBarLongClickKey("capture_search_rtool_bar_long_click_button", "", 0, true);
        getToolBarLongClickKey("capture_notebook_rtool_bar_long_click_button", "", 1, true);
    }
}
