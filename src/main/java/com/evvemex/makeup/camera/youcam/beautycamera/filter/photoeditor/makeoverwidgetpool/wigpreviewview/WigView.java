package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.wigpreviewview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryView;

import java.util.Collections;
import java.util.List;

/**
 * Overlay of the edit view's image for the wig: the wig's frame, dragged with a finger, with the
 * delete button at its corner. The frame is the one WigPreviewManager keeps.
 */
public class WigView extends AccessoryView {
    /** Touch listener of the wig panel; it sees every event after the frame has moved. */
    public interface OnWigTouchListener extends View.OnTouchListener {
    }

    public WigView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<RectF> getFrames() {
        RectF frame = WigPreviewManager.getInstance().getShownFrame();
        return frame == null ? Collections.<RectF>emptyList() : Collections.singletonList(frame);
    }

    RectF newFrame() {
        return defaultFrame();
    }
}
