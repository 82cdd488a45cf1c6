package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.wigpreviewview;

import android.graphics.RectF;
import android.view.View;

/**
 * Keeps the wig's preview frame for the wig view: shown once the first wig preview is rendered,
 * hidden while the panel works, kept as the preview state that the stylist stores.
 */
public final class WigPreviewManager {
    private static final WigPreviewManager INSTANCE = new WigPreviewManager();
    private WigView wigView;
    private RectF frame;
    private boolean enabled;
    private boolean shown;

    public static WigPreviewManager getInstance() {
        return INSTANCE;
    }

    /** The wig room's view over the photo: shown while the room keeps it, hidden when it lets it go (null). */
    public void setWigView(WigView view) {
        if (wigView != null && view == null) {
            wigView.setVisibility(View.GONE);
        }
        wigView = view;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setPreviewEnabled(boolean enabled) {
        this.enabled = enabled;
        refreshPreview();
    }

    public void hidePreview() {
        shown = false;
        refreshPreview();
    }

    /** The wig is drawn: its frame is shown from now on. */
    public void onFirstPreviewReady() {
        enabled = true;
        shown = true;
        refreshPreview();
    }

    /** A wig is drawn: its frame shows again, once the preview is enabled. */
    public void showPreview() {
        if (enabled) {
            shown = true;
            refreshPreview();
        }
    }

    /** No wig: the frame starts afresh with the next one. */
    public void resetPreview() {
        frame = null;
        shown = false;
        refreshPreview();
    }

    public void refreshPreview() {
        if (wigView != null) {
            wigView.postInvalidate();
        }
    }

    /** Where the wig's frame lies on the photo (image pixels), or null with no frame or view. */
    public RectF getPlacement() {
        return frame == null || wigView == null ? null : wigView.toImage(frame);
    }

    /** A copy of the wig's frame (view coordinates), or null with none. */
    public RectF getPreviewState() {
        return frame == null ? null : new RectF(frame);
    }

    RectF getShownFrame() {
        if (!enabled || !shown || wigView == null) {
            return null;
        }
        if (frame == null) {
            frame = wigView.newFrame();
        }
        return frame;
    }
}
