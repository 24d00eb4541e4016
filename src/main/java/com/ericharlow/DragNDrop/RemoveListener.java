package com.ericharlow.DragNDrop;

/**
 * Removes the row at a position from a DragNDropListView's data.
 */
public interface RemoveListener {
	void onRemove(int which);
}
