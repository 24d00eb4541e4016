/*
 * EditText that reacts to Back before the IME handles it. When hosted in EBDic, it sets
 * EBDic.fromNoteEditKeyBack, then after 350 ms moves focus to SearchResultWebView, if present, and
 * clears the flag. The key event is still passed on to the default handling.
 */
package com.drareza.ebdic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class NoteEditText extends EditText {
	Context context;
	public NoteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) { 
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {			
			if( this.context instanceof EBDic )
			{
				final EBDic ebdic = ((EBDic) this.context);
				ebdic.fromNoteEditKeyBack = true;
				// The flag stays true for the 350 ms window, so EBDic code checking it during that
				// time can tell the Back came from this editor.
				postDelayed(new Runnable() {
					   @Override
		    		   public void run() {
						   if ( ebdic.SearchResultWebView != null ){
							   ebdic.SearchResultWebView.requestFocus();
							}
						   ebdic.fromNoteEditKeyBack = false;
					   	}
					}, 350);
				
			}
		}
    	
          return super.onKeyPreIme(keyCode, event);

   }
}
