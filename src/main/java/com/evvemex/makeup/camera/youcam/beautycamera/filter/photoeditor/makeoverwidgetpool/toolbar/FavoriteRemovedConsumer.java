/*
 * Finishes removing a favorite look once the asynchronous removal reports back on the main thread.
 * It is built with the touched position and the selection as they were before removal. It drops
 * the result from the looks data, then repairs the selection: for a user's own look it shifts or
 * resets the selected index, and otherwise it resets the selection outright. Both paths reselect a
 * look if favorite mode is left with nothing selected, then refresh the look tab and set the
 * toolbar's refresh flag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;

class FavoriteRemovedConsumer implements Consumer {

    final LookLongPressAction runnable;
    final int position;
    /**
     * The selected index captured before removal started; it is never reread, so it describes the
     * list as it was before the item at position disappeared.
     */
    final int selectedPosition;
    final boolean wasMyLook;

    FavoriteRemovedConsumer(LookLongPressAction runnable, int position, int selectedPosition, boolean wasMyLook) {
        this.runnable = runnable;
        this.position = position;
        this.selectedPosition = selectedPosition;
        this.wasMyLook = wasMyLook;
    }

    @Override
    public void accept(Object result) throws Exception {
        // The subscription delivers an untyped value; anything other than a FavoriteResult throws
        // ClassCastException here.
        handleFavoriteRemoved((LooksImageAdapter.FavoriteResult) result);
    }

    public void handleFavoriteRemoved(LooksImageAdapter.FavoriteResult result) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "onFavoriteRemoved succeed for position: " + position);
        runnable.touchListener.toolbar.getLooksData().removeFavoriteItem(result);
        int selected = selectedPosition;
        if (wasMyLook) {
            int removed = position;
            // Example with position 3: a selection of 3 falls back to the default look and index
            // 0, a selection of 5 becomes 4 because each later item moved up by one, and a
            // selection of 2 stays as it is.
            if (selected == removed) {
                MakeupLooksBottomToolbar.applyDefaultLook(runnable.touchListener.toolbar, "default_original_looks", null, false);
                runnable.touchListener.toolbar.getLooksData().setSelectedPosition(0);
            } else if (selected > removed) {
                selected--;
                runnable.touchListener.toolbar.getLooksData().setSelectedPosition(selected);
            }

            if (runnable.touchListener.toolbar.getLooksData().isFavoriteMode() &&
                    !runnable.touchListener.toolbar.getLooksData().hasSelection()) {
                runnable.touchListener.toolbar.reselectLook();
            }

            runnable.touchListener.toolbar.getLooksData().notifyDataSetChanged();
            runnable.touchListener.toolbar.refreshLookTab(true);
            MakeupLooksBottomToolbar.setRefreshFlag(runnable.touchListener.toolbar, true);
        } else {
            runnable.touchListener.toolbar.resetSelection();
            if (runnable.touchListener.toolbar.getLooksData().isFavoriteMode() &&
                    !runnable.touchListener.toolbar.getLooksData().hasSelection()) {
                runnable.touchListener.toolbar.reselectLook();
            }

            runnable.touchListener.toolbar.refreshLookTab(true);
            MakeupLooksBottomToolbar.setRefreshFlag(runnable.touchListener.toolbar, true);
        }
    }
}
