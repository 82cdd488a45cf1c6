package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit;

import android.app.Activity;
import android.view.View;

/**
 * Slides a camera panel in from below and out again: the offset is how far below its place the
 * panel sits while hidden. Without the bottom container the panel moves at once, with no slide.
 */
public final class PanelAnimationUnit {
    private static final long DURATION_MILLIS = 250L;
    private final View panel;

    public PanelAnimationUnit(Activity activity, View panel) {
        this.panel = panel;
    }

    /** Puts the panel at its hidden place before it enters. */
    public void prepare(float offset) {
        panel.animate().cancel();
        panel.setTranslationY(offset);
    }

    public void startEnter(float offset, Runnable onEntered, boolean withoutBottom) {
        move(offset, 0f, onEntered, withoutBottom);
    }

    public void startExit(float offset, Runnable onExited, boolean withoutBottom) {
        move(0f, offset, onExited, withoutBottom);
    }

    /** Moves the panel to its hidden place at once. */
    public void hide(float offset) {
        prepare(offset);
    }

    private void move(float from, float to, Runnable then, boolean immediate) {
        panel.animate().cancel();
        panel.setTranslationY(from);
        if (immediate) {
            panel.setTranslationY(to);
            then.run();
            return;
        }
        panel.animate().translationY(to).setDuration(DURATION_MILLIS).withEndAction(then);
    }
}
