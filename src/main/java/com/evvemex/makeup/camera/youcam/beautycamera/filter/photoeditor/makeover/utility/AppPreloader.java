package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;

/**
 * Work the launcher runs off the main thread before its SKU queries, so that they find what they
 * read already loaded.
 */
public final class AppPreloader {
    private AppPreloader() {
    }

    /** The preload jobs, each a Runnable body. */
    public static final class Jobs {
        private Jobs() {
        }

        /** Opens (creating or upgrading on first use) the content database the SKU and panel queries read. */
        public static void openDatabase() {
            AppContextHolder.getWritableDatabase();
        }
    }
}
