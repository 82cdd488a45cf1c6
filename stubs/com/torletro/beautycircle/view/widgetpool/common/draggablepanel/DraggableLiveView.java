package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stands in for outside code: the draggable layout of a live show.
 */
public class DraggableLiveView extends DraggableView {
    public DraggableLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts a dragged window back in place. */
    public void resetDrag() {
        maximize();
    }
}
