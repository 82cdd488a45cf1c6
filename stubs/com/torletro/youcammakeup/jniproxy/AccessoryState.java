package com.torletro.youcammakeup.jniproxy;

import android.graphics.RectF;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the state of the accessories drawn on a photo,
 * here the place of one on the photo (image pixels).
 */
public class AccessoryState {
    private final RectF placement;

    public AccessoryState() {
        this(new RectF());
    }

    public AccessoryState(RectF placement) {
        this.placement = new RectF(placement);
    }

    /** Where the accessory lies on the photo; empty before it is placed. */
    public RectF getPlacement() {
        return new RectF(placement);
    }
}
