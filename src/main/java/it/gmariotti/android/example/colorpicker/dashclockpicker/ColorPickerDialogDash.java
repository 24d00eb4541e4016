/*
 * Shows a modal grid of round colour swatches built in code, with no layout file. newInstance
 * fills the fields and builds the grid once, so colours, names and the selected colour must be set
 * before buildGrid runs, and the grid's adapter reads them each time it draws a swatch. A tap on a
 * swatch passes that colour and its index to the listener, if one is set, and then closes the
 * dialog.
 */
package it.gmariotti.android.example.colorpicker.dashclockpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * A dialog offering a grid of colour swatches; the current colour is ringed. Picking one tells the
 * listener the colour and its position, then closes the dialog.
 */
public class ColorPickerDialogDash extends Dialog {

	public interface OnColorSelectedListener {
		void onColorSelected(int color, int pos);
	}

	private int[] mColors;
	private String[] mColorNames;
	private int mSelectedColor;
	private boolean mShowNames;
	private OnColorSelectedListener mListener;

	/**
	 * Private, so instances come only from newInstance, which sets the fields the grid reads.
	 */
	private ColorPickerDialogDash(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * theme 0 is the default dialog theme; size is the swatch size in dp (0: 48); colorNames are
	 * shown on the swatches when showNames is set; type is the caller's colour setting, which the
	 * dialog itself does not need.
	 */
	public static ColorPickerDialogDash newInstance(int theme, int titleResId, int[] colors, String[] colorNames,
			int selectedColor, int size, int columns, Context context, int type, boolean showNames) {
		ColorPickerDialogDash dialog = new ColorPickerDialogDash(context, theme);
		dialog.mColors = colors;
		dialog.mColorNames = colorNames;
		dialog.mSelectedColor = selectedColor;
		dialog.mShowNames = showNames;
		if (titleResId != 0)
			dialog.setTitle(titleResId);
		// A size of 0 or less falls back to 48 dp.
		dialog.setContentView(dialog.buildGrid(context, size > 0 ? size : 48, columns));
		return dialog;
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mListener = listener;
	}

	private View buildGrid(final Context context, int sizeDp, int columns) {
		final float density = context.getResources().getDisplayMetrics().density;
		// Converts dp to px, truncating. For example, 48 dp at density 2.0 gives 96 px, used as
		// the cell size and, as a quarter, 24 px of padding.
		final int size = (int) (sizeDp * density);
		GridView grid = new GridView(context);
		grid.setNumColumns(columns);
		grid.setGravity(Gravity.CENTER);
		grid.setColumnWidth(size);
		grid.setVerticalSpacing((int) (8 * density));
		grid.setPadding(size / 4, size / 4, size / 4, size / 4);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return mColors == null ? 0 : mColors.length;
			}

			public Object getItem(int position) {
				return mColors[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView swatch = convertView != null ? (TextView) convertView : new TextView(context);
				swatch.setLayoutParams(new AdapterView.LayoutParams(size, size));
				swatch.setGravity(Gravity.CENTER);
				GradientDrawable circle = new GradientDrawable();
				circle.setShape(GradientDrawable.OVAL);
				circle.setColor(mColors[position]);
				// The ring is 3 dp dark grey on a swatch whose ARGB value equals the selected
				// colour exactly, and 1 dp light grey otherwise. At density 2.0 that is 6 px
				// against 2 px.
				circle.setStroke((int) ((mColors[position] == mSelectedColor ? 3 : 1) * density),
						mColors[position] == mSelectedColor ? Color.DKGRAY : Color.LTGRAY);
				swatch.setBackground(circle);
				boolean named = mShowNames && mColorNames != null && position < mColorNames.length;
				// An empty text clears a name left on a reused view. When there are fewer names
				// than colours, the last swatches stay bare.
				swatch.setText(named ? mColorNames[position] : "");
				return swatch;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mListener != null)
					mListener.onColorSelected(mColors[position], position);
				// Closes whether or not a listener is set.
				dismiss();
			}
		});
		return grid;
	}
}
