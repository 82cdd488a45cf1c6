/*
 * Finds the adapter positions that have become shown since the last check. A BitSet records which
 * positions were shown last time. getNewlyVisiblePositions returns the positions shown now but not
 * then, and rewrites the set for all current positions. resetShownItems clears it, so every shown
 * position counts as new again.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

public class VisibleItemTracker {

    private final RecyclerView recyclerView;
    private final BitSet shownItems = new BitSet();
    
    public VisibleItemTracker(RecyclerView rcv) {
    	recyclerView = rcv;
    }
    
    public final void resetShownItems() {
    	shownItems.clear();
    }
    
	public final Collection<Integer> getNewlyVisiblePositions() {
		Collection<Integer> newShownPositions = new ArrayList<Integer>();
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			return newShownPositions;
		}
		int itemCount = adapter.getItemCount();

		for (int i = 0; i < itemCount; i++) {
			if (!shownItems.get(i) && RecyclerViewScroller.isPositionShown(recyclerView, i)) {
				newShownPositions.add(i);
			}
			// The bit is rewritten for each position, so an item that scrolls out is cleared and
			// is reported again when it comes back.
			shownItems.set(i, RecyclerViewScroller.isPositionShown(recyclerView, i));
		}

        StringBuilder newPos = new StringBuilder();
        for (Integer pos : newShownPositions) {
            newPos.append(pos).append(", ");
        }
		
		return newShownPositions;
	}
}
