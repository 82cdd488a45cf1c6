/*
 * Receives the look menu's actions for one long press and routes them back to LookLongPressAction
 * or to the toolbar.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;

class LookMenuActions implements EditViewActivity.LookMenuListener {

    final LookLongPressAction runnable;
    /**
     * The favorite state when the menu was opened; a favorite click removes the look when this is
     * true and adds it when false.
     */
    final boolean isSaved;

    LookMenuActions(LookLongPressAction runnable, boolean isSaved) {
        this.runnable = runnable;
        this.isSaved = isSaved;
    }

    @Override
    public void onFavoriteClicked() {
        if (isSaved) {
            runnable.removeFromFavorite();
        } else {
            runnable.addToFavorite();
        }
    }

    @Override
    public void onApplyClicked() {
        // The confirm state is set before applyLook, so a second apply click while it is still
        // shown does nothing.
        if (runnable.touchListener.toolbar.confirmState.isShown()) {
            return;
        }

        runnable.touchListener.toolbar.confirmState.setShown(true);
        runnable.touchListener.toolbar.applyLook(runnable.touchListener.touchedPosition);
    }

    @Override
    public void onDismissed() {
        if (runnable.touchListener.toolbar.getLooksData().isFavoriteMode()) {
            runnable.touchListener.toolbar.getLooksData().setFavoriteMode(false);
        }
    }
}
