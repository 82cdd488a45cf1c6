package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.content.Intent;

/** Where the looks store was opened from, carried on the opening intent. */
public final class YMKLooksStoreEvent {
    public static final String EXTRA_SOURCE = "YMKLooksStoreEvent.Source";

    private YMKLooksStoreEvent() {
    }

    public enum Source {
        PHOTO_EDIT_MORE;

        public void putInto(Intent intent) {
            intent.putExtra(EXTRA_SOURCE, name());
        }
    }
}
