package com.drareza.webserver;
import android.app.Service;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.easymorse.scroll.MyViewGroup;
import com.easymorse.scroll.PageControlView;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDic.SearchListAdapter;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EncodingUtil;
import com.drareza.ebdic.R;
import java.util.ArrayList;
import java.util.List;

public class IWebHttpServer extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener,
		MyViewGroup.ScrollToScreenCallback,
		AudioManager.OnAudioFocusChangeListener{

    public static boolean use_indicator = true;

    private static WebHttpServer server;

    private PageControlView pageControl;

    MyViewGroup mViewListGroup;
    boolean use_web_search_in_webview_list = true;

    private ListView mDictListView;
    private EditText mKeywordEdit;
    private CaptureWebView mDictContentView;
    private CaptureWebView[] mWebviews;

    public static List<String[]> web_search_data_list = new ArrayList<String[]>();

    public static int KEYWORD_COLOR = 0xF77400;

    String web_search_title;
    String cur_keyword;
    String []cur_list;
    Handler mhandler;

    DelaySetCaptureMessageRunnable delaySetCaptureMessageRunnable; 
    Object syncSearchObj;
    String thread_capture_search_word=null;
    boolean searchCanAddHistory;

    public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
    public ArrayList<String[]> web_search_list_ref;
    int web_search_list_start_index;
    ArrayList<int[]> capture_list_ref;
    boolean use_multple_list;
    int view_pager_cur_pos;
    History history;

    class CaptureDicNameIndex {
    	int[] index;
    	String[] info;
    	int list_index;
    }

    // Fills the word list with the capture results and the web search entries, then shows the first item
    class searchCaptureWindowRunnable implements Runnable{
		String []cur_list = null;
		String search_result = null;
		String word="";
		int search_method=0;
		int temp_search_method = -1;
		int flag = 0;
		SearchWordInfo searchwordInfo=null;
		
		boolean show_webview_first=true;

    	@Override
		public void run(){
    		thread_capture_search_word = null;
    		
    		// search was stopped: only release the thread count
			if(search_result!=null && search_result.equals("<stop>")){
				synchronized(syncSearchObj){
		    		// More than one search is counted, so one waiter blocked on syncSearchObj is
		    		// woken before this run gives up its count.
		    		if(search_thread_count>1) syncSearchObj.notify();
		    		search_thread_count--;
		    		// The progress bars and the pending delayed capture message are cleared only
		    		// when no search remains outstanding, so overlapping searches keep the spinner
		    		// visible.
		    		if(search_thread_count<=0){
		    			mhandler.removeCallbacks(delaySetCaptureMessageRunnable);
		    			mProgressbar.setVisibility(View.GONE);
		    			mListProgressbar.setVisibility(View.GONE);
		    		}
		    	}
				return;
			}
			webview_back_yPos = -1;
			webview_back_yPosf = -1d;
    		searchCanAddHistory=true;
    		refresShowAllList = false;    		
    		// Search methods 5 and 6 never add to history and never get web search entries
    		// appended to the list.
    		if(temp_search_method==5||temp_search_method==6)
    			searchCanAddHistory = false; 
    		int first_page=-1;
    		int first_offset=-1;
    		int first_book_index=-1;
    		String first_item_content = null;
       		clear_track_search_item_click();
    		// An "<increment>" result keeps the current selection and content; it skips selecting
    		// the first item, focusing the content and listing web search entries.
    		boolean increment_list= (search_result!=null && search_result.equals("<increment>"));
    		capture_dic_name_index.clear();
    		// With no capture results, the list is rebuilt from the web search sites alone,
    		// provided a word was searched and at least one site exists.
    		if(capture_list_ref.size()<=0){
    			boolean showWebSearch = false;
    			if(use_multple_list){
    				pageControl.disableArrowButton();
    				pageControl.setCount(1);
    				mViewListGroup.setScreenMaxCount(1);
    				pageControl.generatePageControl(0);
    				mViewListGroup.setType(0);
    				mViewListGroup.resetScreen();
    				mDictListView.setAdapter(null);
    			}
    			// no result: list only the web search sites
    			if(use_web_search_in_webview_list && !increment_list && web_search_data_list.size()>=1 && word.length()>0
    					&& temp_search_method!=5 && temp_search_method!=6){
    				cur_list = new String[web_search_data_list.size()];
    				web_search_list_start_index = 0;
    				web_search_list_ref.clear();
    				String websearch_keyword = mKeywordEdit.getText().toString().trim();
    				for(int i=0; i<web_search_data_list.size(); i++){
    					String []site = web_search_data_list.get(i);
    					String web_title = web_search_title;
    					// KEYWORD_COLOR is written as hex without padding; 0xF77400 gives
    					// "f77400", but a value below 0x100000 would give fewer than six digits.
    					String label = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> " + web_title + " </font> " + site[0];
    					// The fourth slot holds the site's font size and exists only when
    					// EBDic.use_website_font_size is set; site[3] is read later under the same
    					// flag.
    					String web_search_refs [] = new String[ EBDic.use_website_font_size? 4: 3];
    					web_search_refs[0]=site[0];
    					web_search_refs[1]=site[1];
    					web_search_refs[2]=websearch_keyword;
    					if(EBDic.use_website_font_size)
    						web_search_refs[3]=site[2];
    					web_search_list_ref.add(web_search_refs);
    					int value[] = new int[3];
    					// A web search row is marked by page -4, its site number in the offset
    					// slot and book index -1, so it groups apart from every dictionary.
    					value[0]=-4;
    					value[1]=i;
    					value[2]=-1;
    					capture_list_ref.add(value);
    					cur_list[i]= label;
    					// Only the first site starts a group in capture_dic_name_index, so all web
    					// search rows count as one page.
    					if(i==0){
    						CaptureDicNameIndex di = new CaptureDicNameIndex();
    						di.info = web_search_refs;
    						di.index = value;
    						di.list_index = 0;
    						capture_dic_name_index.add(di);
    					}
    				}
    				SearchListAdapter<String> adapter =  new SearchListAdapter<String>( 
    						IWebHttpServer.this, 
    						R.layout.match_list_item, cur_list);
    				adapter.setMainList(true);
    				adapter.service=true;
    				adapter.capture=true;
    				mDictListView.setAdapter(adapter);
    				mDictListView.setItemChecked(0, true);
    				String web_search_keyword = mKeywordEdit.getText().toString().trim();
    				String []site = web_search_list_ref.get(0);
    				web_search_keyword = EncodingUtil.encodeURIComponent(web_search_keyword);
    				// The keyword is URL-encoded before it replaces every "%s" in the site's URL
    				// template.
    				String web_url = site[1].replaceAll("%s", web_search_keyword);
    				showWebSearch = true;
    				int font_size = EBDic.use_website_font_size ? EBDic.getInteger(site[3]) : 0;
    				goToWebSearchUrl(web_url, site[0], EBDic.getWebZoomText(font_size), false, true);
    				cur_word = cur_list[0];
    				// cur_word ends up as the typed keyword, not the coloured label.
    				cur_word = websearch_keyword;
    				mDictListView.setItemChecked(0, true);
    				IWebHttpServer.this.cur_list = cur_list;
    			}else{
    				mDictListView.setAdapter(null);
    			}
    			if(use_viewpager){
    				if(increment_list){
    					swapWebView(0, view_pager_cur_pos);
    				}
    				setupViewPager(1);
    				if(!increment_list)
    					setContentRequestFocus();
    			}else if(use_indicator){
    				setupIndicators(increment_list?-1:0, 1);
    			}
    			if(!increment_list && !showWebSearch){
    				clearCurrentWordInfo(true);
    				search_result = getString(R.string.title_not_found);
    				anchor_stack_list.clear();
    				addBtn.setVisibility(View.GONE);
    				if(word.length()>0){
    					EBDic.showHtmlContent(search_result, mDictContentView, 
    							IWebHttpServer.this, "", 0, 1,
    							cur_book_index, cur_page,0);
    				}else{
    					EBDic.showHtmlContent("", mDictContentView, 
    							IWebHttpServer.this, "", 0, 1,
    							cur_book_index, cur_page,0);
    				}
    			}
    			// Every path out of run() must reach this decrement once, or search_thread_count
    			// never returns to zero and the progress bars stay visible.
    			synchronized(syncSearchObj){
    				if(search_thread_count>1) syncSearchObj.notify();
    				search_thread_count--;
    				if(search_thread_count<=0){
    					mhandler.removeCallbacks(delaySetCaptureMessageRunnable);
    					mProgressbar.setVisibility(View.GONE);
    					mListProgressbar.setVisibility(View.GONE);
    				}
    			}
    			return;
    		}
    		mDictListView.setAdapter(null);
	        // When updateAutoPlaySound is 0 the first entry is shown before the list is built;
	        // otherwise it is shown after the list and pages are set up.
	        show_webview_first=(EBDicAppWidgetSettings.updateAutoPlaySound==0);	
    		if(show_webview_first && !increment_list){
	        	if(capture_list_ref.size()>0){
	                int [] first_value = capture_list_ref.get(0);
	            	first_item_content = cur_list[0];
	            	int[]ddi = capture_list_ref.get(0);
	            	first_book_index = ddi[2];
	            	first_page = ddi[0];
	            	first_offset= ddi[1];	
	            	// The first entry is recorded in history and becomes the current word only
	            	// when it belongs to a book (index not -1) and non-EPWING lists are not
	            	// merged.
	            	if(first_value[2]!=-1&&EBDic.merge_non_epwing_dics_list==0){
		                	history.add(first_value[0],first_value[1],first_value[2], cur_list[0]);
		            		cur_book_index = first_value[2];
		            		cur_page = first_value[0];
		            		cur_offset = first_value[1];
		            		cur_word = cur_list[0];	
		            		cur_keyword = mKeywordEdit.getText().toString().trim();
		            		cur_from_note=false;
		            		add_track_search_item_click(cur_word);
	                } 
	            }else{
	            	clearCurrentWordInfo();
		        	search_result = getString(R.string.title_not_found);
	            }    	
	        	if(use_viewpager)
	        		mDictContentView=mWebviews[0];
	        	if(cur_book_index!=-1)
	        		search_result = EBDic.tnw_dic_replace_phonetic(cur_book_index, search_result, cur_word);
	        	// With merged lists the first entry is opened by position when it has a book, or
	        	// searched again by its text when its page is -3; otherwise the raw result text is
	        	// shown with the keyword emphasized.
	        	if(EBDic.merge_non_epwing_dics_list!=0 && search_method!= 4 && capture_list_ref.size()>0){
	        		addBtn.setVisibility(View.VISIBLE);
	        		anchor_stack_list.clear();
	        		if(first_book_index!=-1){
	        			goCaptureWindowPosition(first_page, first_offset, first_book_index, cur_word, null, "",null);
	        		}else if(first_page==-3 && first_item_content!=null){
	        			goSearchWord(first_item_content, true);
	        		}
	        	} else{
	        		anchor_stack_list.clear();
	        		addBtn.setVisibility(View.VISIBLE);
		            go_capture_position_label=cur_word;
	            	EBDic.showHtmlContent(EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(search_result, cur_book_index), 
	            		mKeywordEdit.getText().toString().trim(), KEYWORD_COLOR, search_method, 1, cur_book_index), 
	            	    mDictContentView, 
	            		IWebHttpServer.this, "", 0, 1,
	            		cur_book_index, cur_page,0);
	            }
    		}
	    	
	    	// Web search rows are appended after the capture results only when more than one site
	    	// exists; with exactly one site they are left out here.
	    	if(use_web_search_in_webview_list && !increment_list && web_search_data_list.size()>1
	    			&& temp_search_method!=5 && temp_search_method!=6){
	    	 	String[] _cur_list=cur_list;
	    	 	if(_cur_list==null)
	    	 		_cur_list = new String[0];
	    	 	String[] new_cur_list = new String[_cur_list.length + web_search_data_list.size()];
	    	 	// cur_list is dereferenced here although _cur_list guards it against null just
	    	 	// above, so cur_list must be non-null on this path.
	    	 	web_search_list_start_index = cur_list.length;
	    	 	web_search_list_ref.clear();
    	    	String websearch_keyword = mKeywordEdit.getText().toString().trim();
	    	 	for(int i=0; i<cur_list.length; i++){
	    	 		new_cur_list[i] = _cur_list[i];
	    	 	}
	    		// A new group starts wherever the book index changes between consecutive rows, so
	    		// rows from the same book must be contiguous to share a page.
	    		int ps=-1;
	    		for(int i=0; i<cur_list.length; i++){
		 			int [] v = capture_list_ref.get(i);		 			
		 			if(v[2]!=ps){
		 				CaptureDicNameIndex di = new CaptureDicNameIndex();
		 				di.info = null;
    					di.index = v;
    					capture_dic_name_index.add(di);
    					di.list_index = i;
    					ps = v[2];
		 			}
		 		} 
	    		for(int i=0; i<web_search_data_list.size(); i++){
	    			String []site = web_search_data_list.get(i);
					String web_title = web_search_title;
					String label = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> " + web_title + " </font> " + site[0];	    			 			
	 			
	    			String web_search_refs [] = new String[ EBDic.use_website_font_size? 4: 3];   	
	    			web_search_refs[0]=site[0];
	    			web_search_refs[1]=site[1];
	    			web_search_refs[2]=websearch_keyword;
	    			if(EBDic.use_website_font_size)
	    				web_search_refs[3]=site[2];
		    		web_search_list_ref.add(web_search_refs);
		    		int value[] = new int[3];
		    		value[0]=-4;
		    		value[1]=i;
		    		value[2]=-1;
		    		capture_list_ref.add(value);
	    			new_cur_list[web_search_list_start_index+i]= label;
		 			if(i==0){
		 				CaptureDicNameIndex di = new CaptureDicNameIndex();
		 				di.info = web_search_refs;
		 				di.index = value;
    					// The web search group starts right after the last capture result, at
    					// web_search_list_start_index.
    					di.list_index = cur_list.length;
    					capture_dic_name_index.add(di);
		 			}	    			 			
	    		}
		 		cur_list= new_cur_list;
	    	}else{
	    		int ps=-1;
	    		for(int i=0; i<cur_list.length; i++){
		 			int [] v = capture_list_ref.get(i);
		 			if(v[2]!=ps){
		 				CaptureDicNameIndex di = new CaptureDicNameIndex();
		 				di.info = null;
		 				di.index = v;
    					di.list_index = i;
		 				capture_dic_name_index.add(di);
	 					ps = v[2];
		 			}
		 		}
	    	}
	    	IWebHttpServer.this.cur_list = cur_list;
	    	// The first row is read again because web search rows may now be appended; with
	    	// results present it is still a capture row.
	    	if(cur_list!=null && cur_list.length>0 && capture_list_ref.size()>0){
	    		first_item_content = cur_list[0];
	    		int[]ddi = capture_list_ref.get(0);
	    		first_book_index = ddi[2];
	    		first_page = ddi[0];
	    		first_offset= ddi[1];	
	    	}
	    	
	    	boolean bTempSingleMode = false;
	    	if(use_multple_list){
	    		int multiMinsize = capture_list_ref.size();
	    		// With fewer results than MultiListMinSize, the multi-page layout is turned off
	    		// for this search only and bTempSingleMode restores it at the end.
	    		if( multiMinsize<EBDicCaptureSettings.MultiListMinSize && list_view_appearance==1){
	    			list_view_appearance = 0;
	    			bTempSingleMode = true;
	    		}   		
	    	}
	    	if( use_multple_list && list_view_appearance==1){
				int vi=0;
				int start_index=0;
				int end_index=-1;
				String[] cs = cur_list;
				// The first page shows only the rows of the first group, up to where the second
				// group starts; with a single group it shows the whole list.
				if(capture_dic_name_index.size()>1)
					end_index = capture_dic_name_index.get(1).list_index;
				if(end_index>=0){
					cs = new String[end_index-start_index];
					for(int i=0; i<end_index-start_index; i++)
						cs[i] = cur_list[i];
				}
		    	Adapter adapter = ((ListView)mViewListGroup.getView(vi)).getAdapter();
	    		// An existing adapter is reused and only its data is replaced, then scrolled to
	    		// the top on a later loop pass once the list has refreshed.
	    		if(adapter!=null && adapter instanceof SearchListAdapter<?>){
	    			((SearchListAdapter<?>)adapter).setObjects(cs);
	    			((SearchListAdapter<?>)adapter).setListIndex(vi);
	    			((SearchListAdapter<?>)adapter).notifyDataSetChanged();
	    			final int _vi = vi;
	        		mhandler.post(new Runnable(){
						@Override
						public void run() {
							((ListView)mViewListGroup.getView(_vi)).setSelection(0);
						}});
	    		}else {
					SearchListAdapter<String> _adapter =  new SearchListAdapter<String>( 
				    		IWebHttpServer.this, 
				        	R.layout.match_list_item, cs, vi).setListIndex(vi).setMainList(true);
		        	_adapter.service=true;
		        	_adapter.capture=true;
    	    		((ListView)mViewListGroup.getView(vi)).setAdapter(_adapter);
	    		}
    		
		    	// There is one page per group, so the page count equals the number of book and web
		    	// search groups.
		    	vi=capture_dic_name_index.size();
		        pageControl.setCount(vi); 
		        mViewListGroup.setScreenMaxCount(vi);       
		        pageControl.generatePageControl(0); 
		    	mViewListGroup.setType(1);
	        	mViewListGroup.resetScreen();
		        refresShowAllList = false;
		        addHistoryWordForChangeList = false;
	    	} else{
	    		pageControl.setCount(1); 
	   	        mViewListGroup.setScreenMaxCount(1);    		
		        pageControl.generatePageControl(0); 
		    	mViewListGroup.setType(0);
		    	mViewListGroup.resetScreen();
		    	if(cur_list!=null){	    	    	
	    			SearchListAdapter<String> _adapter =  new SearchListAdapter<String>( 
	 		    		IWebHttpServer.this, 
	 		        	R.layout.match_list_item, cur_list);
	 	    		_adapter.setMainList(true);
	 	        	_adapter.service=true;
	 	       		mDictListView.setAdapter(_adapter);    			
		    	}else{
		    		mDictListView.setAdapter(null);
		    	}
	        	refresShowAllList = true;
	        	addHistoryWordForChangeList = false;
		    }
	    	if(temp_search_method==5||temp_search_method==6){
	    		addHistoryWordForChangeList=true;
	    	}
			if(cur_list!=null&&cur_list.length>0 && !increment_list){
				mDictListView.setItemChecked(0, true);
			}else{
				// Checking position -1 clears the selection on increments and empty lists.
				mDictListView.setItemChecked(-1, true);
			}
		     
			// The full-screen list clears history for a fresh non-increment search with results
			// unless flag is 1.
			if(use_full_capture_screen_list && flag!=1 && !increment_list){
				if(capture_list_ref.size()>0)
					history.clear(true);
			}
			
	        if(use_viewpager){
	        	if(increment_list){
	        		swapWebView(0, view_pager_cur_pos);
	        	}
	        	int pager_size=1;
				// Swipe gesture mode 1 gives one pager page per group and mode 2 one per list row;
				// any other value keeps a single page.
				if(EBDicCaptureSettings.context_swipe_gesture==1)
					pager_size=capture_dic_name_index.size();
				else if(EBDicCaptureSettings.context_swipe_gesture==2)
					if(cur_list!=null)
						pager_size= cur_list.length;
	        	setupViewPager(pager_size);
	        	if(!increment_list)
	        		setContentRequestFocus();
	        }else if(use_indicator){
	        	setupIndicators(increment_list?-1:0, capture_dic_name_index.size());
	        }
	    	if(!show_webview_first && !increment_list){
	    		if(capture_list_ref.size()>0){
	                int [] first_value = capture_list_ref.get(0);
	                if(first_value[2]!=-1&&EBDic.merge_non_epwing_dics_list==0){
		                	history.add(first_value[0],first_value[1],first_value[2], cur_list[0]);
		            		cur_book_index = first_value[2];
		            		cur_page = first_value[0];
		            		cur_offset = first_value[1];
		            		cur_word = cur_list[0];	
		            		cur_keyword = mKeywordEdit.getText().toString().trim();
		            		cur_from_note=false;
		            		add_track_search_item_click(cur_word);
	                } 
	            }else{
	            	clearCurrentWordInfo();
		        	search_result = getString(R.string.title_not_found);
	            }
	        	if(cur_book_index!=-1)
	        		search_result = EBDic.tnw_dic_replace_phonetic(cur_book_index, search_result, cur_word);
	        	if(EBDic.merge_non_epwing_dics_list!=0 && search_method!= 4 && capture_list_ref.size()>0){
	        		addBtn.setVisibility(View.VISIBLE);
	        		anchor_stack_list.clear();
	        		if(first_book_index!=-1){
	        			goCaptureWindowPosition(first_page, first_offset, first_book_index, cur_word, null, "", null);
	        		}else if(first_page==-3 && first_item_content!=null){
	        			goSearchWord(first_item_content, true);
	        		}
	        		
	        	}else{
	        		anchor_stack_list.clear();
	        		addBtn.setVisibility(View.VISIBLE);
	            	go_capture_position_label=cur_word;
	            	EBDic.showHtmlContent(EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(search_result, cur_book_index), 
	            		mKeywordEdit.getText().toString().trim(), KEYWORD_COLOR, search_method, 1, cur_book_index), 
	            	    mDictContentView, 
	            		IWebHttpServer.this, "", 0, 1,
	            		cur_book_index, cur_page,0);
	            }
	    	}
			// Restores the multi-page layout that was switched off for a short result list.
			if(bTempSingleMode) list_view_appearance=1;
			synchronized(syncSearchObj){
	    		if(search_thread_count>1) syncSearchObj.notify();
	    		search_thread_count--;
	    		if(search_thread_count<=0){
	    			mhandler.removeCallbacks(delaySetCaptureMessageRunnable);
	    			mProgressbar.setVisibility(View.GONE);
	    			mListProgressbar.setVisibility(View.GONE);
	    		}
	    	}
			// postRun is posted to the handler rather than run directly, so it runs only after
			// this update and the thread count release have finished.
			if(searchwordInfo!=null && searchwordInfo.postRun!=null)
  				mhandler.post(new Runnable(){
					@Override
					public void run() {
						searchwordInfo.postRun.run();						
					}});
		}
    }
    
    public static int cur_book_index=-1, cur_page=-1, cur_offset = -1;
    public static boolean cur_from_note = false;
    public static String cur_word="";
	public static int webview_back_yPos = -1;
	public static double  webview_back_yPosf = -1d;
     
    public static boolean use_full_capture_screen_list = false;
    int search_thread_count;
    public static int list_view_appearance = 0;
    
    boolean refresShowAllList;
    boolean addHistoryWordForChangeList;
    public List<Integer> anchor_stack_list;
    String go_capture_position_label;   
    public boolean use_viewpager;
    
    private ImageView addBtn;
	
	private RelativeLayout mProgressbar;
	private RelativeLayout mListProgressbar;
}
