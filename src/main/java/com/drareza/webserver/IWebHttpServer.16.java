package com.drareza.webserver;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DetectHomeScreen;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.R;
import com.viewpagerindicator.TabPageIndicator;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service implements 
MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener{
	
	
	public static int fontSize=16;
	public static int BackgroundColor=1;//0 is black , 1 is white;
	public static int max_img_width = 0;
	private WindowManager.LayoutParams mWindowParams;
	private WindowManager.LayoutParams mWindowParams2;
	private WindowManager.LayoutParams mWindowParams_now;
	public static int status=1;
	public static boolean use_indicator = true;
	public static boolean use_full_capture_screen_list = false;

	public static int WEBVIEW_PAGER_NUM = 3;

	MyViewGroup mViewListGroup;
	TabPageIndicator mPageIndicator;
	private RelativeLayout relativeContent;
	private ViewPager contentViewpager;
	private  CaptureWebView mDictContentView;
	private CaptureWebView[] mWebviews;
	private ListView mDictListView;

	String[] cur_list;


	Handler mhandler;
	boolean isCaptureViewNote;
	public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
	int toolbar_transparent_value;
	boolean isToolBarLongClickSettings;
	boolean use_multple_list;
	int view_pager_cur_pos;
	boolean update_pager_selected;
	boolean bShowloadding;
	public boolean use_viewpager;
	boolean prevent_pager_flash;
	ViewPager.OnPageChangeListener mViewPagerListener; 
	 
	
	TabPageIndicator.OnTabSelectedListener pageIndicatorTabListener;
	View.OnLongClickListener pageIndicatorTabLongClickListener;
	
	
	TextView mPagerMessage;
	Runnable stopPagerMessageTimer;

	boolean use_pager_messager_fade;
	

	CaptureWebView.OnScrollChangedCallback webviewScrollChangeCallback;
	View.OnKeyListener closeWindowKeyListener;
	View.OnTouchListener webViewTouchListener;
	WebViewClient webClient;
	
	
	
	void setPagerPosition(int position){
		int list_position = position;
		
		// Either the viewpager is off while the indicator is on, or swiping is off while the
		// indicator is visible with more than one dictionary; in both cases only the indicator tab
		// is moved.
		if(use_viewpager ==false && use_indicator ==true || (
				use_indicator == true  && EBDicCaptureSettings.context_swipe_gesture == 0
				&& mPageIndicator.getVisibility() == View.VISIBLE 
				&& capture_dic_name_index.size() >1) ){
			//only the indicator follows the list position

			if(!isCaptureViewNote){
				getMultipleListPostion(position);
				if( mViewListGroup.getType() != 0 ){
					mPageIndicator.setCurrentTabItem( mViewListGroup.getCurrentIndex() );
				}else{
					mPageIndicator.setCurrentTabItem( getDicIndexformSingleList(position) );
				}
			}
		}else if( EBDicCaptureSettings.context_swipe_gesture != 0){
			//dic list and dic list item context 
			if(use_multple_list){
				// In multiple-list mode, position is changed to a position within the current
				// list; list_position keeps the original for the single-list lookup.
				position = getMultipleListPostion(position);
			}	
			
			if(EBDicCaptureSettings.context_swipe_gesture == 1){//dict list
				if( mViewListGroup.getType() == 0 ){
					int _index=getDicIndexformSingleList(list_position);
				
					setPagerIndex(_index);
				}else{
					setPagerIndex( mViewListGroup.getCurrentIndex() );
				}						
			}else if(EBDicCaptureSettings.context_swipe_gesture == 2 ){//dic list item
				setPagerIndex(position);
			}			
		}	
	}
	
	
	void setPagerIndex(int index){
		if(use_viewpager==true && EBDicCaptureSettings.context_swipe_gesture != 0){
			
			// Views are recycled by position modulo WEBVIEW_PAGER_NUM, so with 3 views pages 0, 3
			// and 6 share mWebviews[0]; index must be non-negative or the modulo goes negative and
			// the array access throws.
			mDictContentView = mWebviews[index%WEBVIEW_PAGER_NUM];
			// Clearing update_pager_selected marks the coming onPageSelected as a code-driven
			// move, so it only records the position and does not load the next or previous entry.
			if(contentViewpager.getCurrentItem()!=index)
				update_pager_selected = false;
			// With prevent_pager_flash set, the pager is moved only when the target view is
			// detached; an attached view is already showing, and moving to it again would redraw
			// it.
			if(prevent_pager_flash == false || mDictContentView.getParent() == null){
				contentViewpager.setCurrentItem( index, false);
			}
				
			if(EBDic.use_page_indicator_pre_set==true){
				mPageIndicator.setCurrentTabItem(index);
			}
			
			// virtual_index records the logical page a recycled view is currently showing.
			mDictContentView.virtual_index = index;
			setContentRequestFocus();//for tools
		}													
	}
	
	public WebView[] getViewPagerWebViews(){
		return mWebviews;
	}

	void swapWebView(int from,int to){
		if(use_viewpager==false)
			return ;
	}
	
	boolean setupIndicators(int index,int pager_size) {
		boolean result=false;
		if(!isCaptureViewNote && capture_dic_name_index.size() > 1){
			result = true;
			mPageIndicator.setViewPager(null);
			mPageIndicator.setPageAdapter( new MyViewPagerAdapter(null,pager_size) );
			mPageIndicator.setOnPageChangeListener(null);
			mPageIndicator.setVisibility(View.VISIBLE);
			if(index >= 0)
				mPageIndicator.setCurrentTabItem(index);
		}else{
			mPageIndicator.setViewPager(null);
			mPageIndicator.setVisibility(View.GONE);
		}

		return result;
	}
	
	

	
	void setupViewPager(int pager_size) {
		if(use_viewpager == true )
			setupViewPager(pager_size,0);
	}
	
	
	void setupViewPager(int pager_size,int pos) {
		if(use_viewpager==false )
			return ;
		// An adapter needs at least one page, so zero or negative sizes become 1.
		if(pager_size <=0 )
			pager_size =1;

		// The adapter is replaced only when the page count changes, so pages already loaded are
		// not rebuilt without cause.
		if(contentViewpager.getAdapter() == null || 
				contentViewpager.getAdapter().getCount() != pager_size ){

			contentViewpager.setAdapter( new MyViewPagerAdapter( mWebviews,pager_size ) );
		}

		// In dictionary-swipe mode (gesture 1) the indicator gets its own adapter sized to the
		// dictionary count and is not tied to the pager.
		if(use_indicator == true && isCaptureViewNote == false 
				&& EBDicCaptureSettings.context_swipe_gesture !=1 
				&& capture_dic_name_index.size() > 1 ){
			
			
			setupIndicators(0,capture_dic_name_index.size());
			
			
		}else if(isCaptureViewNote == false && use_indicator == true && capture_dic_name_index.size() > 1){
			
			mPageIndicator.setViewPager( contentViewpager,false);
			mPageIndicator.setOnPageChangeListener(mViewPagerListener);
			mPageIndicator.setVisibility(View.VISIBLE);
			if(contentViewpager != null)
				mPageIndicator.setCurrentTabItem( contentViewpager.getCurrentItem() );
		}else{
			mPageIndicator.setViewPager( null);
			mPageIndicator.setVisibility(View.GONE);
		}
		
		// Set to true before the position change so the page selection triggered below is treated
		// as settled.
		update_pager_selected = true;
	
		view_pager_cur_pos = pos;
		
		// Same modulo mapping as setPagerIndex: pos 4 with 3 views selects mWebviews[1].
		mDictContentView = mWebviews[pos%WEBVIEW_PAGER_NUM];
		
		
		if(prevent_pager_flash == false){
			contentViewpager.setCurrentItem( pos, false);
		}
		// This unconditional call repeats the guarded one above, so the pager always ends at pos
		// whatever prevent_pager_flash holds.
		contentViewpager.setCurrentItem( pos, false);
		mDictContentView.virtual_index = pos;
	}
	
	
	
	void clearViewPager(boolean bAll) {	
		
		if(use_viewpager==false || mWebviews == null	)
			return ;
	
		int i=0;
		for(i=0;i<WEBVIEW_PAGER_NUM;i++){
			// The current content view is never cleared; when bAll is true every view is skipped,
			// so nothing is blanked.
			if(mWebviews[i] != null && mWebviews[i] != mDictContentView){
				if(bAll==true){
					continue;
				}
				mWebviews[i].stopLoading();
				mWebviews[i].loadUrl("about:blank");
			}
		}
		
	}
	
	
	void initViewPager(int ignore_index){
		
		contentViewpager = new ViewPager(this);
		contentViewpager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		relativeContent.addView(contentViewpager, 0);
		
		mViewPagerListener = new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// Reselecting the current page, or a position past the end of the dictionary or
				// item list, only stores the position and loads nothing.
				if(	view_pager_cur_pos == position	){
					update_pager_selected = true;
					view_pager_cur_pos = position;
					return ;
				}
				
				if(EBDicCaptureSettings.context_swipe_gesture == 0){
					update_pager_selected = true;
					view_pager_cur_pos = position;
					return ;
				}
				
				if(EBDicCaptureSettings.context_swipe_gesture == 1 && capture_dic_name_index.size() <= position){
					update_pager_selected = true;
					view_pager_cur_pos = position;
					return ;						
				}else if( EBDicCaptureSettings.context_swipe_gesture == 2 && (cur_list == null || cur_list.length <= position) ){
					update_pager_selected = true;
					view_pager_cur_pos = position;
					return ;
				}
				
				// old_pos is read before view_pager_cur_pos is overwritten; the comparison below
				// uses it to decide whether the swipe went forward or back.
				int old_pos=view_pager_cur_pos;
				
				view_pager_cur_pos = position;
				mDictContentView = mWebviews[position%WEBVIEW_PAGER_NUM];
				mDictContentView.virtual_index = position;
				if(update_pager_selected == false ){
					//page was set from code, not by a swipe
					update_pager_selected = true;
					return ;
				}
				
				// bShowloadding stays true only when the move succeeds; next_prev_dic returns 0 on
				// success, while nextListItem and prevListItem return true.
				bShowloadding = true;
				if(EBDicCaptureSettings.context_swipe_gesture == 1){
					int res;
					if(position > old_pos){
						res=next_prev_dic(true);
					}else{
						res=next_prev_dic(false);
					}
					
					if(res != 0){
						bShowloadding = false;
					}else{
						setPagerMessage();
					}
				}else{
					boolean resb;
					if(position > old_pos){
						resb=nextListItem(true);
					}else{
						resb=prevListItem(true);
					}
					
					if(resb == false){
						bShowloadding = false;
					}else{
						setPagerMessage();
					}
				}
			}};
			contentViewpager.setOnPageChangeListener(mViewPagerListener);
			
			mPageIndicator.setFontSize(EBDicCaptureSettings.indicatorFontSize);
			mPageIndicator.setOnPageChangeListener(mViewPagerListener);
			mPageIndicator.setOnTabSelectedListener(pageIndicatorTabListener);
	        mPageIndicator.setOnTabLongClickListener(pageIndicatorTabLongClickListener);

	       
			// The slot equal to ignore_index is left null so the caller can put an existing view
			// there; updateWebView passes 0 and then fills mWebviews[0] itself.
			mWebviews = new CaptureWebView[WEBVIEW_PAGER_NUM];
			for(int i=0;i<WEBVIEW_PAGER_NUM;i++){
				if(ignore_index == i){
					continue;
				}
				mWebviews[i] = new CaptureWebView(this);
				mWebviews[i].id = i;
				mWebviews[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				intWebViewListener(mWebviews[i]);
			}
			
			// Only a fresh start (ignore_index -1) sets up the adapter here; updateWebView calls
			// setupViewPager once its own view is in place.
			if(ignore_index == -1)
				setupViewPager(1);
			
	}
	
	boolean isShowPagerMessage(){
		return (use_indicator == false && use_full_capture_screen_list == true  );
	}
	int[] parseItemContent(String content){		
		String[] p=null;
		
		//list items end with a "<ref x:y:z>" tag
		Pattern pa = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
		Matcher	m=pa.matcher(content);
		if(m.find()){
			p=  m.group(1).split(":");
		}
		// Returns null when no tag is found; a field larger than int range makes parseInt throw.
		return p == null ? null : new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
	}
	
	String getCurrentItemContent(){
		if(mDictListView == null || mDictListView.getAdapter() == null)
			return null;
		EBDic.SearchListAdapter adapter=(EBDic.SearchListAdapter)mDictListView.getAdapter();
		int current_pos=mDictListView.getCheckedItemPosition();
		if(current_pos<0)
			return null;
		
		return (String) adapter.getItem(current_pos);
	}
	
	void initPagerMessage(){
		mPagerMessage= new TextView(this);

		mPagerMessage.setBackgroundColor(0xFFCFDDF0);
		mPagerMessage.setTextColor(0xFF003030);
		

		mPagerMessage.setSingleLine(true);
		mPagerMessage.setEllipsize(TextUtils.TruncateAt.END);   
		mPagerMessage.setPadding(0, 0, 0, 0);  
		
		
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	                                                                      ViewGroup.LayoutParams.WRAP_CONTENT);
	    int margin=dp2px(1.5f);
	    lp.setMargins(margin, margin, margin, margin);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        relativeContent.addView(mPagerMessage,lp);
        mPagerMessage.setVisibility(View.GONE);
        
	}
	

	
	 void setPagerMessage(){
		
		if(mPagerMessage == null || isShowPagerMessage() == false)
			return ;
       String content=getCurrentItemContent();
       if(content == null)
    	   return ;
       
       int[] value=parseItemContent(content);
       if(value==null){
    	   if(status == 1)
    		   setPagerMessage(getString(R.string.web_search));
    	   return ;
       }
       
       String msg=null;
       
       // The third field is the book index and the first is the page; book -1 with page -4, -3 or
       // -2 selects a built-in title, any other pair leaves msg null.
       int book_index = value[2];
       int page=value[0];
        
        if( book_index >=0 ){
        	msg = EBDic.dicInfos[book_index].name;
        }else if(book_index ==-1 && page==-4){
        	
        	msg = getString(R.string.web_search);
        }else if(book_index ==-1 && page==-3){
        	msg = getString(R.string.search_word);
        }else if(book_index ==-1 && page==-2){
        	msg = getString(R.string.custom_word_title);
        }  

        setPagerMessage(getDicSearchInfo(false)+msg); 
        
	}
	 
	
	 void setPagerMessage(String msg){
			if(mPagerMessage == null || isShowPagerMessage() == false)
				return ;
							
			
			double msgfontSize= EBDicSettings.fontSize;
			double capture_font_scale;
			if(EBDicCaptureSettings.capture_context_font_size != 0){//changed
				// Each font step scales the size by DIC_FONT_SIZE_STEP percent; for example with
				// step 10 and setting 2, the scale is (2*10+100)/100 = 1.2, so 16 becomes 19.2.
				capture_font_scale = (((double)EBDicCaptureSettings.capture_context_font_size * EBDic.DIC_FONT_SIZE_STEP) + 100) / 100;
				msgfontSize *= capture_font_scale;
			}
			
	        // Any running fade and any pending hide are cancelled first, so a new message is not
	        // hidden by an older timer.
	        mPagerMessage.clearAnimation();
	        mhandler.removeCallbacks(stopPagerMessageTimer);
	        
	        mPagerMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)msgfontSize); 
	        
			// The left padding grows with the text size: 6 px at size 16, 12 px at size 32.
			mPagerMessage.setPadding((int)(6*msgfontSize/16), 0, 0, 0); 	        
	        
	        mPagerMessage.setText(msg);
	        mPagerMessage.setVisibility(View.VISIBLE);
	        
	    }
	 
//animation
	 private void fadePagerMessageBar(final View view){
			if(view==null)
				return ;	
			// Below Honeycomb, or when fading is off, the bar is hidden at once instead of
			// animated.
			if(use_pager_messager_fade == false || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){//3.0
				
				view.setVisibility(View.GONE);
			}else{
				
				final  float toolbar_transparent= toolbar_transparent_value/ 100f;
		        AlphaAnimation alphaAnim =  new AlphaAnimation( 1 , 0 );
		        alphaAnim.setDuration(500);
		        // setFillAfter keeps the bar at alpha 0 until onAnimationEnd hides it, so it does
		        // not flash back to full opacity.
		        alphaAnim.setFillAfter(true); 
		        alphaAnim.setAnimationListener(new Animation.AnimationListener(){  
		            @Override  
		            public void onAnimationRepeat(Animation animation) {}  
		            @Override  
		            public void onAnimationStart(Animation animation) {}  
		              
		            @Override  
		            public void onAnimationEnd(Animation animation) {  
		            	view.setVisibility(View.GONE);
		            }  
		              
		        });
		        view.startAnimation(alphaAnim);	
			}				
					
		}
	 
	 void stopPagerMessage(){
			
			if(mPagerMessage ==null || isShowPagerMessage() == false)
				return ;
			
			if(use_pager_messager_fade == true){
				// The hide is delayed 200 ms when fading (which then takes 500 ms) and 350 ms when
				// not.
				mhandler.postDelayed(stopPagerMessageTimer, 200);
			}else{
		        mhandler.postDelayed(stopPagerMessageTimer, 350);
			}		
	 }

	 
		
		void intWebViewListener(WebView webview){
			EBDic.setWebViewSettings(webview,0);
			// Adds this service to the page's JavaScript under the name "android".
			webview.addJavascriptInterface(this,"android");
			webview.setWebViewClient(webClient);
			webview.setOnTouchListener(webViewTouchListener);
			webview.setOnKeyListener(closeWindowKeyListener);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				webview.addOnLayoutChangeListener(
				 	new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right,  int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// Width available for images: the view width less 1 px, the keyword
							// indent scaled by fontSize, and 2 dp.
							max_img_width = right - left - 1 - (int)(fontSize * EBDic.html_keyword_intent) - dp2px(2);					
						}
				});
			}

			((CaptureWebView)webview).setOnScrollChangedCallback(webviewScrollChangeCallback);
			((CaptureWebView)webview).setOnSizeChangedCallback( new CaptureWebView.OnSizeChangedCallback(){

				@Override
				public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
					boolean bWidthChange = w != oldw;
					boolean bHeightChange = h != oldh;
					final  boolean  bWidthChange2 = bWidthChange;
					final  boolean  bHeightChange2 = bHeightChange;

					if(bWidthChange || bHeightChange){
						// The toolbar update is posted so it runs after the current size change
						// has finished.
						mhandler.post(new Runnable() {
							@Override
							public void run() {
								boolean updateTool=true;
								//only the page currently shown updates the tool bars
								if(use_viewpager == true){
									int cur_id=-1;
									for(int i=0;i<WEBVIEW_PAGER_NUM;i++){
										if(webview == mWebviews[i])
											cur_id = i;
									}
									// A page is shown when the pager's current item maps to this
									// view's slot, so recycled views that are off-screen do not
									// resize the tool bars.
									int id= contentViewpager.getCurrentItem() %WEBVIEW_PAGER_NUM;
									if(id == cur_id)
										updateTool=true;
									else
										updateTool=false;	
								}
								
								if(updateTool==false)
									return ;
								isToolBarLongClickSettings=false;
								if(bWidthChange2)
									updateToolBar();
								if(bHeightChange2)
									updateRToolBar();
								updateToolButton();
							}						
						});						
					}
				}			
			});
		}
	 
	
	 void updateIndicators() {
			boolean show = setupIndicators(0,capture_dic_name_index.size());
			if(show ==true ){
				if( mViewListGroup.getType() == 0 ){
					int current_pos=mDictListView.getCheckedItemPosition();
					if(current_pos >= 0)
						mPageIndicator.setCurrentTabItem( getDicIndexformSingleList(current_pos) );
				}else{
					mPageIndicator.setCurrentTabItem( mViewListGroup.getCurrentIndex()  );
				}
			}		
	}	
	 
	 void updateIndicatorPosition() {
			if( mViewListGroup.getType() == 0 ){
				int current_pos=mDictListView.getCheckedItemPosition();
				if(current_pos >= 0)
					mPageIndicator.setCurrentTabItem( getDicIndexformSingleList(current_pos) );
			}else{
				mPageIndicator.setCurrentTabItem( mViewListGroup.getCurrentIndex()  );
			}
	}	
	 

	 
	//update webview when settings changed
	 void updateWebView(final boolean bPager) {
		 if(use_viewpager && !bPager){
			 //remove the viewpager and keep the current webview
			 contentViewpager.setAdapter(null);
			 for(int i=0;i<WEBVIEW_PAGER_NUM;i++){
				 ViewGroup p = (ViewGroup) mWebviews[i].getParent();
				 if(p != null)
					 p.removeView(mWebviews[i]);
			 }

			contentViewpager.removeAllViews();
			 
			// Only the slot of the current page survives; the other views are destroyed and their
			// slots set to null.
			int index = this.view_pager_cur_pos % WEBVIEW_PAGER_NUM;
			for(int i=0;i<WEBVIEW_PAGER_NUM;i++){
				if(index != i){
					destroyWebView(mWebviews[i]);
					mWebviews[i] = null;
				}
			}	
			relativeContent.removeView(contentViewpager);
			contentViewpager = null;
			mDictContentView = mWebviews[index];
			// With the pager gone, there is only one page and it becomes index 0.
			mDictContentView.virtual_index = 0;
			relativeContent.addView(mDictContentView, 0);
			
			use_viewpager = false;
			
			if(use_indicator == false){
				mPageIndicator.setViewPager(null);
				mPageIndicator.setVisibility(View.GONE);
			}else{
				updateIndicators();
			}					
		 }else if(use_viewpager == false && bPager){
			 
			//move the content webview into the viewpager
			relativeContent.removeView(mDictContentView);
			 
			// Slot 0 is not created here because it receives the existing content view, which is
			// re-added with its content intact.
			initViewPager(0);
			
			mWebviews[0] = mDictContentView;
			mWebviews[0].id=0;
			mDictContentView.virtual_index=0;
			for(WebView wv:mWebviews){
				if(BackgroundColor==1){//white background
					wv.setBackgroundColor(Color.WHITE);
				}else{
					wv.setBackgroundColor(Color.BLACK);
				}
			} 

			setupViewPager(1);
			 
			
			if(use_indicator == false){
				mPageIndicator.setViewPager(null);
				mPageIndicator.setVisibility(View.GONE);
			}else{
				mPageIndicator.setVisibility(View.VISIBLE);
			}				
			 
			// The flag is set last, so the setupViewPager call above, which returns at once when
			// use_viewpager is false, does not build the pager.
			use_viewpager = true;
			
		 }
		 
				 
	 }

	 void updateWindowAnimatation() {
		 if(EBDicCaptureSettings.window_capture_animated == true){
			 if(mWindowParams != null)
				 mWindowParams.windowAnimations = R.style.WindowAnimal;	
			 if(mWindowParams2 != null)
				 mWindowParams2.windowAnimations = R.style.WindowAnimal;	
			 if(mWindowParams_now != null)
				 mWindowParams_now.windowAnimations = R.style.WindowAnimal;	
		 }else{
			 if(mWindowParams != null)
				 mWindowParams.windowAnimations = 0;	
			 if(mWindowParams2 != null)
				 mWindowParams2.windowAnimations = 0;	
			 if(mWindowParams_now != null)
				 mWindowParams_now.windowAnimations = 0;	
		 }
	 }
	 
	 boolean detectIsHomeRunning(){
		AppWidgetManager widgetManager=AppWidgetManager.getInstance(this);  
		ComponentName widgetComponent = new ComponentName( this, EBDicAppWidget.class);  
		int[] widgetIds = widgetManager.getAppWidgetIds( widgetComponent );
		// Home detection is attempted only when at least one of this app's widgets is placed;
		// otherwise the result is false.
		if(widgetIds != null && widgetIds.length > 0 ){
			return DetectHomeScreen.isHomeRunning(this);
		}
		return false;
	}

}
