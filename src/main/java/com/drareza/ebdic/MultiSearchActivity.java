/*
 * Hosts one tab per name in EBDic.multi_search_list, each tab a MultiSearchFragment told its
 * position through the "index" argument. The title is the name of the book at
 * EBDic.multi_search_selected_book_index. Both statics therefore have to be filled before this
 * activity is created.
 */
package com.drareza.ebdic;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.WindowManager;

public class MultiSearchActivity extends FragmentActivity  {
	
	private static final String TAG = "MultiSearchActivity";
    private FragmentTabHost mTabHost;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setting values 0 to 3 map to sensor, user, portrait and landscape; any other value
        // leaves the requested orientation unchanged.
        if (EBDicSettings.orientation == 0)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else if(EBDicSettings.orientation == 1)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        else if(EBDicSettings.orientation == 2)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if(EBDicSettings.orientation == 3)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        
        setContentView(R.layout.multisearch);
		String dic_name = EBDic.getDicName(EBDic.multi_search_selected_book_index);
		setTitle(dic_name);        		
        
		initView();
        
	}
    
	private void initView () {
	    mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
	    // setup must run before addTab; fragments are placed into the tabcontent container.
	    mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
	    
	    for ( int i=0; i<EBDic.multi_search_list.size(); i++) {
	    	Bundle b = new Bundle();
	    	b.putInt("index", i );
	    	// The list text is both the tab tag and its label, so two equal names give two tabs
	    	// with the same tag.
	    	String tag = EBDic.multi_search_list.get(i);
	    	mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tag),
	    			        MultiSearchFragment.class, b);
	    }
		// Keeps the soft keyboard hidden when the tabs first appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
}
