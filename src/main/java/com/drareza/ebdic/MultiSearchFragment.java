/*
 * Builds the input form for one multi-search. For each entry in EBDic.multi_search_entry_lists at
 * this fragment's index, it adds a label and a single-line input, plus a ">" button when the entry
 * has candidates. The button fetches candidates through EBDic while holding IWebHttpServer.lock
 * and lists them in a dialog. Choosing a candidate that has its own candidates drills down and
 * records history for the back button; any other choice fills the input with the candidate's data.
 * The search button sends all inputs and multi_id to EBDic and finishes the host activity. The
 * call order matters: onCreate sets multi_id, onCreateView sets context and fragment_container,
 * and onActivityCreated builds the form from both.
 */
package com.drareza.ebdic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drareza.webserver.IWebHttpServer;

import java.util.ArrayList;
import java.util.List;

public class MultiSearchFragment extends Fragment {

	private static final String TAG = "MultiSearchFragment";

	LinearLayout rootView = null;
	LinearLayout fragment_container = null;
	/**
	 * Set from the "index" argument in onCreate; it stays -1 until then.
	 */
	int multi_id = -1;
	
	Context context;
	/**
	 * Index of the input whose ">" button was last pressed; a chosen leaf candidate is written
	 * into inputEdits at this index, and m_entry_label becomes the dialog title.
	 */
	int m_entry_id = -1;
	String m_entry_label = "";
	EditText inputEdits[] = null;
	String save_inputs[] = null;
	
	
	List<MultiSearchEntry> multi_search_entry_candidates = null;
	Dialog mCandidatesDialog = null;
	ListView candidates_ListView = null;
	/**
	 * Entries whose candidate lists were shown before the current one; a ">" press clears it,
	 * drilling down pushes onto it, and the back button pops from it.
	 */
	List<MultiSearchEntry> history = new ArrayList<MultiSearchEntry>();
	
	@Override 
    public void onActivityCreated(Bundle savedInstanceState) { 
      super.onActivityCreated(savedInstanceState); 
      EBLog.d(TAG, "[onActivityCreated] id="+multi_id);

      // Inputs saved before recreation are applied below once the EditTexts exist; they rely on
      // the entry list keeping the same order and length.
      if ( savedInstanceState != null ) {
    	  save_inputs = savedInstanceState.getStringArray("inputs");
      }

      List<MultiSearchEntry> entrylist = EBDic.multi_search_entry_lists.get(multi_id);
      
      int i=0;
      
      // Runs parallel to entrylist: inputEdits[i] holds the value for entry i, and that order is
      // what the search intent receives.
      inputEdits = new EditText[entrylist.size()];
      
      for ( ; i<entrylist.size(); i++) {
    	  final MultiSearchEntry entry = entrylist.get(i);
    	  TextView tv = new TextView(context);
    	  tv.setText(entry.label);
    	  fragment_container.addView(tv);
    	  
    	  inputEdits[i] = new EditText(context);
		  // The Done action and IME_FLAG_NO_EXTRACT_UI keep the full-screen extract editor from
		  // appearing, e.g. in landscape.
		  inputEdits[i].setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		  inputEdits[i].setSingleLine(true); 
		   
    	  
		  if ( entry.haveCandidates){
			  LinearLayout lnlayout = new LinearLayout(context);
			  lnlayout.setOrientation(LinearLayout.HORIZONTAL);
			  // Weight 1 lets the input take whatever width the fixed-width button leaves in the
			  // row.
			  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);		  
			  inputEdits[i].setLayoutParams(params);
		
			  Button btn = new Button(context);
			  btn.setText(">");
			  // The button is a fixed 65 dp wide, converted to pixels by dp2px.
			  LinearLayout.LayoutParams parambtn = new LinearLayout.LayoutParams(dp2px(65), LinearLayout.LayoutParams.WRAP_CONTENT);
			  btn.setLayoutParams(parambtn);
			  // Final copy of i so the listener records which input the candidates belong to.
			  final int entry_id = i;
			  btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_entry_label = entry.label;
						m_entry_id = entry_id;
						// Each ">" press starts a new drill-down, so the back history from any
						// earlier one is dropped.
						history.clear();
						getAndShowCandidates(entry);									
					}						  
				  });
			  lnlayout.addView(inputEdits[i]);
			  lnlayout.addView(btn);
			  fragment_container.addView(lnlayout);
		  } else {
		      fragment_container.addView(inputEdits[i]);
		  }		  

		  // Assumes the saved array has at least as many elements as there are entries.
		  if ( save_inputs != null ) {
			  inputEdits[i].setText(save_inputs[i]);
		  }
    	  
      }
      
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(metrics);
      
      ImageButton completeBtn = new ImageButton(context);
      completeBtn.setImageDrawable(getResources().getDrawable(R.drawable.search));
      completeBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      // Full-width search button, 48 dp high: 48 * density truncated to int, e.g. 72 px at density
      // 1.5.
      fragment_container.addView(completeBtn, LinearLayout.LayoutParams.MATCH_PARENT, (int)(48*metrics.density));
      // Guarded because an empty entry list has no inputEdits[0].
      if ( entrylist.size() > 0 )
        inputEdits[0].requestFocus();
      
      
      completeBtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
				// Collects the texts in entry order so index i in "inputs" matches entry i of the
				// list named by multi_id.
				String[] inputs = new String[inputEdits.length];
				for ( int i=0; i<inputEdits.length; i++)
					inputs[i] = inputEdits[i].getText().toString();
				
				Intent intent = new Intent(context, EBDic.class);
        		// With CLEAR_TOP and SINGLE_TOP, an EBDic already in the task is brought to the
        		// top and handed this intent instead of a new instance being stacked.
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		// The request is identified by an "action" extra, not by the intent's own action.
        		intent.putExtra("action", "com.drareza.ebdic.multiSarchAction" );
		
				intent.putExtra("multi_id", multi_id);
				intent.putExtra("inputs", inputs);
				
		        MultiSearchFragment.this.startActivity(intent);
		        // For finish MultiSearchActivity
		        MultiSearchFragment.this.getActivity().finish();
		}
	});
    } 
	  
	
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) {
      EBLog.d(TAG, "[onCreateView] id="+multi_id);
      
      int style_id;
      // A BackgroundColor of 0 selects the dark theme and any other value the light one; Holo
      // themes are used from API 11.
      if (Build.VERSION.SDK_INT >= 11) {
          style_id = android.R.style.Theme_Holo_Light;//holo;
    	  if (EBDicSettings.BackgroundColor == 0)//holo dark
    	  	style_id = android.R.style.Theme_Holo;
    	} else {
    		style_id = android.R.style.Theme_Light;
      	  	if (EBDicSettings.BackgroundColor == 0)//dark
      	  		style_id = android.R.style.Theme_Black;
      	 }
      Context contextThemeWrapper = 
    		  new ContextThemeWrapper(getActivity(), style_id);      
  
 
      // Only views inflated from the layout get the themed context; the views built in
      // onActivityCreated use context, which is taken from container rather than from the wrapper.
      rootView = (LinearLayout)inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_multi_search, container, false);
      context  = container.getContext();
      fragment_container = (LinearLayout)rootView.findViewById(R.id.fragment_container);
      return rootView;
    } 
    
    @Override 
    public void onAttach(Activity activity) { 
      super.onAttach(activity); 
      EBLog.d(TAG, "[onAttach] ");
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
      super.onCreate(savedInstanceState);      
      // Reads the "index" put in by MultiSearchActivity; unboxing throws if it is absent.
      multi_id = (Integer)getArguments().get("index");
      EBLog.d(TAG, "[onCreate] id="+multi_id);
    } 
      
    @Override 
    public void onStart() { 
      super.onStart(); 
      EBLog.d(TAG, "[onStart] id="+multi_id);
      
    }

    @Override 
    public void onResume() { 
      super.onResume();
      EBLog.d(TAG, "[onResume] id="+multi_id);
      // Puts back the texts that onPause captured, so typing survives a pause of the fragment.
      if ( save_inputs != null  && inputEdits != null) {
    	  for (int i=0; i<inputEdits.length ; i++) {
                if ( save_inputs != null )
                	inputEdits[i].setText(save_inputs[i]);
    	  }
      }
      
    }
      
    @Override 
    public void onPause() { 
      super.onPause(); 
      EBLog.d(TAG, "[onPause] id="+multi_id);
      // Snapshots the current texts on every pause so that onResume can restore them.
      if ( inputEdits != null) {
    	  String[] inputs = new String[inputEdits.length];
    	  for (int i=0; i<inputEdits.length; i++) {
    		  inputs[i] = inputEdits[i].getText().toString();
    	  }
    	  
    	  save_inputs = inputs;
      }
    }
      
    @Override 
    public void onDestroy() { 
      super.onDestroy(); 
      EBLog.d(TAG, "[onDestroy] id="+multi_id);
    } 
      
    @Override 
    public void onDetach() { 
      super.onDetach(); 
      EBLog.d(TAG, "[onDetach] id="+multi_id);
    } 
    
    /**
     * This bundle copy survives recreation of the fragment and is read back in onActivityCreated.
     */
    @Override 
    public void onSaveInstanceState(Bundle outState) { 
      super.onSaveInstanceState(outState); 
      EBLog.d(TAG, "[onSaveInstanceState] id="+multi_id);
      if ( inputEdits != null ) {
    	  String[] inputs = new String[inputEdits.length];
    	  for (int i=0; i<inputEdits.length; i++) {
    		  inputs[i] = inputEdits[i].getText().toString();
    	  }
    	  
    	  outState.putStringArray("inputs", inputs);
      }
    } 

    
    /**
     * Converts dp to px, rounding half away from zero: 65 dp at density 1.5 gives 97.5 + 0.5 = 98
     * px.
     */
    public int dp2px(int dip)
    {
    	float scale = this.getResources().getDisplayMetrics().density;
    	return  (int) (dip * scale + (dip >=  0 ? 0.5f :  -0.5f));
    }    
    
    /**
     * Clears the shared EBDic candidate list and calls StopSearchWord(0) before parsing. The parse
     * and copy run while IWebHttpServer.lock is held. Each candidate is copied into this
     * fragment's own list because the EBDic list is shared and is cleared again on the next call.
     * Stored history is not changed here.
     */
    void getAndShowCandidates(MultiSearchEntry entry)
    {
    	EBDic.multi_search_entry_candidates.clear();
    	multi_search_entry_candidates = new ArrayList<MultiSearchEntry>();
    	
    	EBDic.StopSearchWord(0);
    	synchronized (IWebHttpServer.lock) {
	    	EBDic.getAndParseMultiSearchCandidates(entry.page, entry.offset, entry.book_index, 0);
	    	
	    	for (int j=0; j<EBDic.multi_search_entry_candidates.size(); j++)
			{    		
				MultiSearchEntry c_entry = EBDic.multi_search_entry_candidates.get(j);				
				MultiSearchEntry entry_copy = new MultiSearchEntry( c_entry);
				
				multi_search_entry_candidates.add(entry_copy);	
			}
    	}
    	ShowCandidatesDialog(entry);	    	
    }
   
    void ShowCandidatesDialog(final MultiSearchEntry _entry )
    {
    	// The dialog's theme depends on EBDic.THEME_BACKGROUND_FONT_TYPE, where 0 selects the dark
    	// variant.
    	if ( multi_search_entry_candidates != null ) {
    		int style_id;
    		if (Build.VERSION.SDK_INT >= 11) {
    			style_id = android.R.style.Theme_Holo_Light_Dialog;
    		   	if (EBDic.THEME_BACKGROUND_FONT_TYPE == 0)
    			    	style_id = android.R.style.Theme_Holo_Dialog;
        		mCandidatesDialog = new Dialog(context, style_id);
    		} else {
    			style_id = android.R.style.Theme_Light;
        		if (EBDic.THEME_BACKGROUND_FONT_TYPE == 0)
        			style_id = android.R.style.Theme_Black;
        		mCandidatesDialog = new Dialog(context, style_id);
    		}
    		// Parallel arrays of labels and flags, in candidate order, for the list adapter.
    		String[] CandidateTexts = new String[multi_search_entry_candidates.size()];
    		boolean[] haveCandidates = new boolean[multi_search_entry_candidates.size()];
    		for ( int i=0; i<multi_search_entry_candidates.size(); i++) {
    			MultiSearchEntry entry = multi_search_entry_candidates.get(i);
    			CandidateTexts[i] = entry.label;
    			haveCandidates[i] = entry.haveCandidates;
    		}
    		
    		mCandidatesDialog.setContentView(R.layout.multi_search_candidates_dialog);
    		mCandidatesDialog.setTitle(m_entry_label);
    		
    		mCandidatesDialog.setCancelable(true);
    		mCandidatesDialog.setCanceledOnTouchOutside(true);
    		// Cancelling by Back or by a touch outside also drops the dialog reference.
    		mCandidatesDialog.setOnCancelListener(new Dialog.OnCancelListener(){@Override
    			public void onCancel(DialogInterface dialog) {
    				dialog.dismiss();
    				mCandidatesDialog = null;
    			}});
    		
    		candidates_ListView = (ListView) mCandidatesDialog.findViewById(R.id.dialog_candidates_list);
    		
    		EBDic.CandidatesListAdapter adapter = new EBDic.CandidatesListAdapter(context, R.layout.candidate_list_item, CandidateTexts, haveCandidates);
    		candidates_ListView.setAdapter(adapter);
    		
    		candidates_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                {
            		mCandidatesDialog.dismiss();
            		mCandidatesDialog = null;
            		// position indexes multi_search_entry_candidates directly, because the adapter
            		// arrays were built in that same order.
            		final MultiSearchEntry entry = multi_search_entry_candidates.get(position);
            		
            		if ( entry.haveCandidates )
            		{
            			// _entry is the entry whose list is on screen, so pushing it lets back
            			// reopen this list. Example: ">" on A, then choose B (history [A]), then
            			// choose C (history [A, B]).
            			history.add(_entry);
            			getAndShowCandidates(entry);
            		} else {
            			// A leaf candidate fills the input whose ">" button opened the chain.
            			inputEdits[ m_entry_id ].setText(entry.data);            			
            		}
                }
            });
    		candidates_ListView.setFastScrollEnabled(true);
    		candidates_ListView.setFocusableInTouchMode(true);
    		candidates_ListView.requestFocus();
    		
    		
    		Button candidates_cancel_button = (Button) mCandidatesDialog.findViewById(R.id.candidates_cancel_button);	
    		candidates_cancel_button.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				mCandidatesDialog.dismiss();
    				mCandidatesDialog = null;	
    				}   
    			});
    		
    		Button candidates_backward_button = (Button) mCandidatesDialog.findViewById(R.id.candidates_backward_button);	
    		candidates_backward_button.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				mCandidatesDialog.dismiss();
    				mCandidatesDialog = null;
    				// Pops the last entry and reloads its list. Continuing the example, back from
    				// C's list shows B's list and leaves the history as [A].
    				if ( history.size() >= 1) {
    					MultiSearchEntry entry = history.get(history.size()-1);
    					history.remove(history.size()-1);
    					getAndShowCandidates(entry);																
    				}	
    			}
    		});    		
                		
    		// At the first level there is nothing to go back to, so the back button is hidden.
    		if ( history.size() <= 0 )
    		   candidates_backward_button.setVisibility(View.GONE);
                		
    		mCandidatesDialog.show();    		   		   	
    	}
    }    
}
