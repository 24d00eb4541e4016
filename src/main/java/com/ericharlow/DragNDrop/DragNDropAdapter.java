package com.ericharlow.DragNDrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows for DragNDropListView over parallel lists: row i shows content[i] with a check box bound to
 * selections[i]. A drop or a removal changes selections, indexes, content and the icon ids
 * together. itemIDs are the row's text, drag-handle image, check box and (optional) icon views.
 * A row whose visible flag is false is drawn invisible.
 */
public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

	private final LayoutInflater mInflater;
	private final int[] mLayouts;
	final int[] mIds;
	private final ArrayList<Boolean> mSelections;
	private final ArrayList<Integer> mIndexes;
	private final ArrayList<String> mContent;
	private final boolean[] mVisible;
	private ArrayList<Integer> mIconIds;
	// Image for the drag handle, given by the list view; 0 keeps the layout's image.
	int mDragImg = 0;

	public DragNDropAdapter(Context context, ArrayList<Boolean> selections, ArrayList<Integer> indexes,
			int[] itemLayouts, int[] itemIDs, ArrayList<String> content, boolean[] visible) {
		mInflater = LayoutInflater.from(context);
		mSelections = selections;
		mIndexes = indexes;
		mLayouts = itemLayouts;
		mIds = itemIDs;
		mContent = content;
		mVisible = visible;
	}

	public DragNDropAdapter setIconIds(ArrayList<Integer> iconIds) {
		mIconIds = iconIds;
		return this;
	}

	public int getCount() {
		return mContent.size();
	}

	public String getItem(int position) {
		return mContent.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = mInflater.inflate(mLayouts[0], parent, false);

		TextView text = (TextView) v.findViewById(mIds[0]);
		if (text != null)
			text.setText(mContent.get(position));
		ImageView handle = mIds.length > 1 ? (ImageView) v.findViewById(mIds[1]) : null;
		if (handle != null) {
			if (mDragImg != 0)
				handle.setImageResource(mDragImg);
			handle.setVisibility(View.VISIBLE);
		}
		CheckBox check = mIds.length > 2 ? (CheckBox) v.findViewById(mIds[2]) : null;
		if (check != null) {
			// Not focusable, so a long press on the row still reaches the list.
			check.setFocusable(false);
			check.setOnCheckedChangeListener(null);
			check.setChecked(mSelections.get(position));
			check.setTag(position);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					mSelections.set((Integer) button.getTag(), isChecked);
				}
			});
		}
		ImageView icon = mIds.length > 3 ? (ImageView) v.findViewById(mIds[3]) : null;
		if (icon != null && mIconIds != null)
			icon.setImageResource(mIconIds.get(position));

		boolean visible = mVisible == null || position >= mVisible.length || mVisible[position];
		v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		return v;
	}

	public void onRemove(int which) {
		if (which < 0 || which >= mContent.size())
			return;
		mContent.remove(which);
		mSelections.remove(which);
		mIndexes.remove(which);
		if (mIconIds != null)
			mIconIds.remove(which);
		notifyDataSetChanged();
	}

	public void onDrop(int from, int to) {
		if (from < 0 || to < 0 || from >= mContent.size() || to >= mContent.size() || from == to)
			return;
		mContent.add(to, mContent.remove(from));
		mSelections.add(to, mSelections.remove(from));
		mIndexes.add(to, mIndexes.remove(from));
		if (mIconIds != null)
			mIconIds.add(to, mIconIds.remove(from));
		notifyDataSetChanged();
	}
}
