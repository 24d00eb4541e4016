package com.ericharlow.DragNDrop;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a drag in DragNDropListView: its start on a row, each move, and its end.
 */
public interface DragListener {
	void onStartDrag(View itemView, int pos);

	void onDrag(int x, int y, ListView listView, int pos);

	void onStopDrag(View itemView, int pos);
}
