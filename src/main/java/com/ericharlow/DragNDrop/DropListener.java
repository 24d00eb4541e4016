package com.ericharlow.DragNDrop;

/**
 * Told by DragNDropListView when a dragged row is let go: it moved from one position to another.
 */
public interface DropListener {
	void onDrop(int from, int to);
}
