/*
 * CheckBox with an extra public int pos, defaulting to 0, for callers to store a position in; the
 * three constructors only forward to CheckBox.
 */
package com.drareza.ebdic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class NoteListCheckBox extends CheckBox {

	public NoteListCheckBox(Context context) {
		super(context, null);
	}
	
	public NoteListCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NoteListCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	public int pos;
}
