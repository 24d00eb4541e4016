package com.drareza.webserver;
import android.app.Service;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.R;
import com.drareza.ebdic.ShapeBuilder;
import com.viewpagerindicator.TabPageIndicator;

import it.gmariotti.android.example.colorpicker.dashclockpicker.ColorPickerDialogDash;
import java.util.ArrayList;
import java.util.List;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener,MyViewGroup.ScrollToScreenCallback,AudioManager.OnAudioFocusChangeListener{

    public static int BackgroundColor = 1;
    private static boolean bHasAddedView = false;

    public static int cur_book_index = -1;
    public static int cur_page = -1;
    public static int cur_offset = -1;
    public static String cur_word = "";
    MyViewGroup mViewListGroup;
    SharedPreferences pre;
    public static int CAPTURE_THEME_COLOR = 1;
    public static int CAPTURE_THEME_HIGHLIGHT_COLOR = 1;
    public static String CAPTURE_THEME_COLOR_KEY="CAPTURE_THEME_COLOR_KEY";
    TabPageIndicator mPageIndicator;
    String[] cur_list;
    private LinearLayout mCaptureWindowLayout;
    private LinearLayout mParentViewLayout;
    private View mLineView2;
    private View mLineView5;
    private EditText mKeywordEdit;
    private ImageButton mWindowCloseBtn;
    private ImageButton mWindowSchBtn;
    private ImageButton mWindowResizeBtn;
    private ImageView addBtn;
    private ImageView tagBtn;
    private ImageButton mWindowSettings;
    private ImageButton mWindowThumbpin;
    private ImageView webBackwardBtn;
    private int mWinStatus;
    Handler mhandler;
    private boolean mWinSmallest;
    public static boolean capture_thumbpin_attach = false;
    public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
    ArrayList <int []> capture_list_ref;
    public boolean use_viewpager;
    ListView []mWordListViews;
    private ListView mDictListView;

    History history;
    public  List<Integer> anchor_stack_list;
    private CaptureWebView mDictContentView;
    private CaptureWebView []mWebviews;

    /**
     * Restyles the capture window for the light (BackgroundColor 1) or dark theme. Nothing is
     * touched until the window has been added, because the widget fields are only used once the
     * window is shown.
     */
    void OldchangeCaptureWindowTheme() {
    	if(!bHasAddedView)
    		return;
    	
    	int pipe_border_color;
    	if(BackgroundColor == 1) {
    		pipe_border_color = -13395661;
    		addBtn.setAlpha(200);
    		tagBtn.setAlpha(200);
    		addBtn.setImageResource(R.drawable.capture_add_white);
    		tagBtn.setImageResource(R.drawable.capture_tag_white);
    		// With a custom theme color, setThemeColor(1) builds drawable backgrounds, so the
    		// stock white resources below must not overwrite it.
    		if (CAPTURE_THEME_COLOR != 1) {
    			setThemeColor(1,null);
    		}
    		else {
	    		if(mWinStatus==1) {    			
	    			mCaptureWindowLayout.setBackgroundResource(R.drawable.capture_window_bg_white_min);
	    		} else {
	    			mCaptureWindowLayout.setBackgroundResource(R.drawable.capture_window_bg_white);    		
	    		}
	    		mParentViewLayout.setBackgroundResource(R.drawable.capture_window_toolbar_white);
	    		mWindowCloseBtn.setImageResource(R.drawable.ic_btn_close);
	    		mWindowSchBtn.setImageResource(R.drawable.ic_btn_search);
	    		mWindowResizeBtn.setImageResource(R.drawable.ic_btn_move);
    		}
    		
    		mKeywordEdit.setBackgroundResource(R.drawable.capture_edit_bg_white);    		
    		mKeywordEdit.setTextColor(android.graphics.Color.BLACK);

	    	if(use_viewpager) {
	    		for (WebView wv : mWebviews) {
	    			wv.setBackgroundColor(Color.WHITE);
	    		}   		
	    	} else {
	    		mDictContentView.setBackgroundColor(Color.WHITE);
	    	} 
    		
    		mPageIndicator.setTheme(EBDic.THEME_BACKGROUND_COLOR, EBDic.THEME_BACKGROUND_FONT_COLOR);
    	} else {
    		pipe_border_color = -7895161;
	    	addBtn.setAlpha(200);
			tagBtn.setAlpha(200);
    		addBtn.setImageResource(R.drawable.capture_add_black);
    		tagBtn.setImageResource(R.drawable.capture_tag_black);
	    	
	    	mCaptureWindowLayout.setBackgroundResource(R.drawable.capture_window_bg_black);	   
	    	// setBackground exists only from API 16; older releases need the deprecated
	    	// setBackgroundDrawable to clear the toolbar.
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    		mParentViewLayout.setBackground(null);
	    	} else {
	    		mParentViewLayout.setBackgroundDrawable(null);
	    	}
	    	mKeywordEdit.setBackgroundResource(R.drawable.capture_edit_bg_black);
	    	mKeywordEdit.setTextColor(android.graphics.Color.WHITE);
   			mWindowCloseBtn.setImageResource(R.drawable.ic_btn_close_black);
   			mWindowSchBtn.setImageResource(R.drawable.ic_btn_search_black);
   			mWindowResizeBtn.setImageResource(R.drawable.ic_btn_move_black);
	    	if(use_viewpager) {
	    		for (WebView wv : mWebviews) {
	    			wv.setBackgroundColor(Color.BLACK);
	    		}   		
	    	} else {
	    		mDictContentView.setBackgroundColor(Color.BLACK);
	    	}
    		mPageIndicator.setTheme(EBDic.THEME_BACKGROUND_COLOR, EBDic.THEME_BACKGROUND_FONT_COLOR);
    	}
    	updateCaptureTopButtons();
    	// A custom color sets the divider lines from the derived border color; only the default
    	// theme uses the fixed pipe colors above.
    	if (CAPTURE_THEME_COLOR != 1) {
			setThemeColor(2,null);
		}
		else {
	    	mLineView2.setBackgroundColor(pipe_border_color);
	    	mLineView5.setBackgroundColor(pipe_border_color);
		}
    	if (EBDic.THEME_BACKGROUND_FONT_TYPE == 1) {
			webBackwardBtn.setImageResource(R.drawable.capture_backward_white);
   		} else {
   			webBackwardBtn.setImageResource(R.drawable.capture_backward_black);
   		}
    }
    /**
     * The value 1 stands for "no custom color" throughout and is returned unchanged. Otherwise the
     * HSV round trip keeps hue, saturation and value, but HSVToColor always returns an opaque
     * color, e.g. 0x80FF0000 gives 0xFFFF0000.
     */
    int getCaptureBorderColor(int color) {
    	int ccolor = 1;
    	if (color != 1) {
    		ccolor = color;
    		float [] hsv = new float[3];
    		android.graphics.Color.colorToHSV(ccolor, hsv);
    		ccolor = android.graphics.Color.HSVToColor(hsv);
    	}

    	return ccolor;
    }
    // updateType 1 and 3 redraw the backgrounds, 2 and 3 the border lines, 0, 3 and 4 the buttons;
    // below 3 only the button given in which is updated.
    void setThemeColor(int updateType, ImageButton which) {
    	// Colors are turned into "#%x" strings for ShapeBuilder and parseColor. parseColor accepts
    	// only 6 or 8 hex digits, so the top byte of a custom color must be at least 0x10; opaque
    	// colors give 8 digits.
    	String theme_color,border_line_color;
    	if(CAPTURE_THEME_COLOR  == 1) {
    		CAPTURE_THEME_HIGHLIGHT_COLOR = 1;
    		theme_color = "#ffC2E0C2";
    		border_line_color = "#ff339933";
    	} else {
    		theme_color = String.format("#%x", CAPTURE_THEME_COLOR);
    		border_line_color = String.format("#%x", getCaptureBorderColor(CAPTURE_THEME_COLOR));
    	}
		// The smallest window state keeps its current backgrounds; only the normal and minimised
		// layouts are redrawn.
		if((updateType==1 || updateType==3) && !mWinSmallest) {
	    	if(mWinStatus==1) {
		    	Drawable capture_window_bg_min = ShapeBuilder.buildShapeFromColors(border_line_color, theme_color, "",
		    			theme_color, dp2px(1), 0.0F, new float[]{dp2px(6), dp2px(6), dp2px(6), dp2px(6)});
		    	mCaptureWindowLayout.setBackgroundDrawable(capture_window_bg_min);
	    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    			mParentViewLayout.setBackground(null);
	    		} else {
	    			mParentViewLayout.setBackgroundDrawable(null);
	    		}
		    } else {
		    	String  bgColor = "#FFFFFFFF";
		    	if(EBDic.THEME_BACKGROUND_COLOR != 1)
		    		bgColor = String.format("#%x", EBDic.THEME_BACKGROUND_COLOR);
		    	Drawable capture_window_bg = ShapeBuilder.buildShapeFromColors(border_line_color, bgColor, "", bgColor,
		    			dp2px(1), 0.0F, new float[]{dp2px(6), dp2px(6), dp2px(6), dp2px(6)});
		    	Drawable capture_window_toolbar_bg = ShapeBuilder.buildShapeFromColors("#00000000", theme_color, "",
		    			theme_color, 0, 0.0F, new float[]{dp2px(5), dp2px(5), 0.0F, 0.0F});
		    	mCaptureWindowLayout.setBackgroundDrawable(capture_window_bg);
		    	mParentViewLayout.setBackgroundDrawable(capture_window_toolbar_bg);
	    	}
			
		}
		int button_color = Color.WHITE;
    	if(updateType==2 || updateType == 3) {
	    	mLineView2.setBackgroundColor(Color.parseColor(border_line_color));
	    	mLineView5.setBackgroundColor(Color.parseColor(border_line_color));
    	}
    	if(updateType==0 || updateType==3 || updateType == 4){
    		
	    	
	    	if(CAPTURE_THEME_COLOR==1) {
	   			// updateType 3 or 4 repaints every button; 0 repaints only the one passed in
	   			// which, so which may be null only with 3 or 4.
	   			if(which==mWindowCloseBtn  || updateType>=3) 
	   				mWindowCloseBtn.setImageResource(R.drawable.ic_btn_close);
	   			if(which==mWindowSchBtn  || updateType>=3)
	   				mWindowSchBtn.setImageResource(R.drawable.ic_btn_search);
	   			if(which==mWindowSettings  || updateType>=3)
	   				mWindowSettings.setImageResource(R.drawable.ic_btn_settings);
	   			if(mWinStatus==1) {
	   				if(which==mWindowResizeBtn  || updateType>=3)
	   					mWindowResizeBtn.setImageResource(R.drawable.ic_btn_nor_win);
	   			} else {
	   				if(which==mWindowResizeBtn  || updateType>=3)
	   					mWindowResizeBtn.setImageResource(R.drawable.ic_btn_min_win);
	   			}
	   			if(capture_thumbpin_attach) {
	   				if(which==mWindowThumbpin  || updateType>=3)
	   					mWindowThumbpin.setImageResource(R.drawable.ic_btn_thumb_pin_attach);
	   			} else {
	   				if(which==mWindowThumbpin  || updateType>=3)
	   					mWindowThumbpin.setImageResource(R.drawable.ic_btn_thumb_pin_deattach);
	   			}

	    	} else {
	   			if(which==mWindowCloseBtn  || updateType>=3) 
	   				mWindowCloseBtn.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_close));
	   			if(which==mWindowSchBtn  || updateType>=3)
	   				mWindowSchBtn.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_search));
	   			if(which==mWindowSettings  || updateType>=3)
	   				mWindowSettings.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_settings));
	   			if(mWinStatus==1) {
	   				if(which==mWindowResizeBtn  || updateType>=3)
	   					mWindowResizeBtn.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_nor_win));
	   			} else {
	   				if(which==mWindowResizeBtn  || updateType>=3)
	   					mWindowResizeBtn.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_min_win));
	   			}
	   			if(capture_thumbpin_attach) {
	   				if(which==mWindowThumbpin  || updateType>=3)
	   					mWindowThumbpin.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_thumb_pin_attach));
	   			} else {
	   				if(which==mWindowThumbpin  || updateType>=3)
	   					mWindowThumbpin.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_thumb_pin_deattach));
	   			}
	    	}
    	}
    }
    
    void ShowSelectColor(int title_id, int type) {
        int[] Colors = EBDic.colorChoice(this, type);
        int theme = 0;
        // The custom dialog style is only applied from API 11; earlier releases use theme 0.
        if (Build.VERSION.SDK_INT >= 11) {
            theme = com.drareza.ebdic.R.style.CustomColorDialogTheme;
        }
        // Only type 2 (capture theme) preselects a color; other types open with 0 selected.
        int cur_color = 0;
        if(type==2) {
        	if (CAPTURE_THEME_COLOR != 1)
        		cur_color = CAPTURE_THEME_COLOR;
        	else
        		cur_color = Color.parseColor("#ffC2E0C2");
        }
        ColorPickerDialogDash colordashfragment = ColorPickerDialogDash.newInstance(
                theme,
                title_id,
                Colors,
                null,
                cur_color,
                0, 5, this,type,false
                );
        colordashfragment.setOnColorSelectedListener(new ColorPickerDialogDash.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color, int pos) {
            	// Position 0 in the picker is the reset entry and restores the default sentinel 1.
            	if(pos==0) {
            		CAPTURE_THEME_COLOR = 1;
            		CAPTURE_THEME_HIGHLIGHT_COLOR = 1;
            	} else {
            		CAPTURE_THEME_COLOR = color;
            		String border_color = String.format("#%x", getCaptureBorderColor(CAPTURE_THEME_COLOR));
            		CAPTURE_THEME_HIGHLIGHT_COLOR = EBDic.getHightLightColor(CAPTURE_THEME_COLOR);
            	}
            	String sel_color = String.format("#%x", color);
            	// commit writes synchronously, so the color is stored before the UI is refreshed.
            	pre.edit().putInt(CAPTURE_THEME_COLOR_KEY, CAPTURE_THEME_COLOR).commit();
            	refreshListContent(false);
            	setThemeColor(3,null);
            }
        });
        // The picker is shown from a Service with no activity window, so it needs a system alert
        // window type.
        colordashfragment.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        colordashfragment.show();
    }
    /**
     * Rebuilds list adapters after a font or settings change, keeping each list's checked row. It
     * does nothing with no words or no dictionaries.
     */
    void updateListForSettingsChange() {
    	if(cur_list==null || cur_list.length<=0 || capture_dic_name_index.size()<=0)
    		return;
    	ArrayList <String> list = new ArrayList<String>();
    	for(int i=0;i<cur_list.length;i++) {
	    	list.add(cur_list[i]);
	    }
    		
    	EBDic.updateListGenerateFont(list);
    	
    	if(mViewListGroup!=null && mViewListGroup.getType()==0 && mDictListView!=null 
    			&& mDictListView.getAdapter()!=null) {
    		// setAdapter drops the checked state, so it is read before the swap and restored
    		// after.
    		int selected_index = mDictListView.getCheckedItemPosition();
    		EBDic.SearchListAdapter<String> _adapter = 
    				new EBDic.SearchListAdapter<String>(IWebHttpServer.this, R.layout.match_list_item, 
    						cur_list);
    		_adapter.setMainList(true);
    		_adapter.service = true;
			mDictListView.setAdapter(_adapter);
	    	mDictListView.setItemChecked(selected_index, true);
    	}
    	// In per-dictionary mode each list shows the slice of cur_list from its list_index to the
    	// next one, and the last slice runs to the end. Example: indices 0, 3, 7 with 10 words
    	// give [0,3), [3,7), [7,10). mWordListViews needs at least as many entries as
    	// capture_dic_name_index, and list_index values must rise.
    	if(mViewListGroup!=null && mViewListGroup.getType()==1 && mWordListViews!=null) {
    		
			for(int i=0;i<capture_dic_name_index.size();i++) {
				if(mWordListViews[i]!=null && mWordListViews[i].getAdapter()!=null) {
		    		int start = capture_dic_name_index.get(i).list_index;
		    		int end = cur_list.length;
		    		if(i<capture_dic_name_index.size()-1)
		    			end = capture_dic_name_index.get(i+1).list_index;
		    		String []cs = new String[end-start];
		    		int cs_count = 0;
		    		for(int k=start; k<end;k++) {
		    			cs[cs_count++] =cur_list[k];
		    		}
		    		int selected_index = mWordListViews[i].getCheckedItemPosition();
	    			EBDic.SearchListAdapter<String> _adapter =
				    new EBDic.SearchListAdapter<String>(this, R.layout.match_list_item, 
			    			cs, i)
			    	.setListIndex(i).setMainList(true);
			    	_adapter.service = true;
			    	_adapter.capture = true;
			    	((ListView)mViewListGroup.getView(i)).setAdapter(_adapter);
			    	mWordListViews[i].setItemChecked(selected_index, true);
		    	}
	    		
	    		
			}
    		
    	}
    	
    }
    /**
     * Redraws the current lists in place. When updateList is true, the adapters are also rebuilt
     * after the current message finishes.
     */
    void refreshListContent(boolean updateList) {
    	if(mViewListGroup!=null) {
    		mViewListGroup.requestLayout();
    	}
        if(mViewListGroup!=null && mViewListGroup.getType()==0 && mDictListView!=null 
    			&& mDictListView.getAdapter()!=null) {
			((BaseAdapter)mDictListView.getAdapter()).notifyDataSetInvalidated();
        	// In single-list mode the other word lists are detached so they hold no stale
        	// adapters.
        	if(mViewListGroup!=null && mWordListViews!=null)
        		for(int i=0;i<mWordListViews.length;i++) {
					if(mWordListViews[i]!=null && mDictListView != mWordListViews[i]) {
						if(mWordListViews[i].getAdapter()!=null)
							mWordListViews[i].setAdapter(null);
					}
				}
    		
    	}
    	if(mViewListGroup!=null && mViewListGroup.getType()==1 && mWordListViews!=null) {
    		
			for(int i=0;i<mWordListViews.length;i++) {
				if(mWordListViews[i]!=null && mWordListViews[i].getAdapter()!=null)
					((BaseAdapter)mWordListViews[i].getAdapter()).notifyDataSetInvalidated();
			}
    		
    	}
        if(updateList) {
        	// The zero delay still defers the rebuild until after the invalidations above have
        	// been handled.
        	mhandler.postDelayed( new Runnable() {
				@Override
				public void run() {
					updateListForSettingsChange();
				}
        	}, 0);
        	
        }
	    	
    }
    /**
     * cur_book_index -1 means no entry is shown, so there is nothing to reload.
     */
    void refreshContent() {
    	if(cur_book_index!=-1)
    		goCaptureWindowPosition(cur_page, cur_offset, cur_book_index, cur_word,null,"",null);	    		
    	
    }
    public static boolean isShowCaptureWindow() {
    	return bHasAddedView;
    }
	/**
	 * Resets every piece of capture state. The adapter is detached first so the list stops reading
	 * data that is about to be cleared.
	 */
	void clearCaptureAll() {
		mDictListView.setAdapter(null);
		capture_list_ref.clear();
		capture_dic_name_index.clear();
		cur_list = null;
		clearCurrentWordInfo(true);
		history.clear(true);
		anchor_stack_list.clear();
	}
}
