/*
 * Reports a skincare preview action. The static setSessionSource starts a builder with the
 * operation and "ver" "7", and the setters add picture count, page and acne-camera flag. send
 * wraps the builder's map in a new event and sends it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Remark: YMK_Skincare_Preview_Event
 * CLFlurry Event ID = YMK_Skincare_Preview
 */
public class SkincarePreviewEvent extends CLFlurryEvent {
    private SkincarePreviewEvent(final Map<String, String> params) {
        super("YMK_Skincare_Preview");
        // attachParams keeps the builder's own map and adds session keys to it, so the builder and
        // each event it sends share one map.
        attachParams(params);
    }

    public static SkincarePreviewBuilder setSessionSource(
            final String operation) {
        return new SkincarePreviewBuilder(operation);
    }

    public static class SkincarePreviewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public SkincarePreviewBuilder(final String operation) {
            params.put("operation", operation);
            params.put("ver", "7");
        }

        public SkincarePreviewBuilder setPicNum(final long picNum) {
            params.put("pic_num", String.valueOf(picNum));
            return this;
        }

        public SkincarePreviewBuilder setPage(final String page) {
            params.put("page", page);
            return this;
        }

        public SkincarePreviewBuilder setAcneCamShow(
                final boolean acneCamShow) {
            params.put("acne_cam_show", yesNo(acneCamShow));
            return this;
        }

        public void send() {
            new SkincarePreviewEvent(params).send();
        }
    }
}
