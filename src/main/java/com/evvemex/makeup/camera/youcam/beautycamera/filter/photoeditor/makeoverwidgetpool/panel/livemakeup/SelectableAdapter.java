/*
 * Base adapter that keeps one selected index for a list. The index starts at 0, and
 * setSelectedIndex keeps only values inside getCount(): with 5 items, 4 is kept and 5 becomes -1,
 * and any value becomes -1 while the list is empty.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class SelectableAdapter extends BaseAdapter {

    final Context context;

    private int selectedIndex;

    public SelectableAdapter(final Context context) {
        this.context = context;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    // An out-of-range index clears the selection.
    public void setSelectedIndex(final int selectedIndex) {
        if (0 <= selectedIndex && selectedIndex < this.getCount()) {
            this.selectedIndex = selectedIndex;
        } else {
            this.selectedIndex = -1;
        }
    }
}
