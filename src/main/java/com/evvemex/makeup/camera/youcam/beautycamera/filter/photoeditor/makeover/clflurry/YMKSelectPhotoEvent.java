/*
 * The photo picker's analytics event is built in steps. A builder takes an operation and a page,
 * may add an ad placement, and its send creates the event that maps these to parameters.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The photo picker's event: an operation on a page, with the ad placement when an ad was shown. */
public class YMKSelectPhotoEvent extends CLFlurryEvent {
    YMKSelectPhotoEvent(SelectPhotoEventBuilder builder) {
        super("YMK_Select_Photo", "1");
        Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(Locale.US));
        // NONE means no page, so the "page" key is left out instead of being sent as "none". ALBUM
        // is sent as "album".
        if (builder.page != Page.NONE) {
            params.put("page", builder.page.name().toLowerCase(Locale.US));
        }
        // The placement is always put, as null when setPlacement was never called.
        params.put("placement", builder.placement);
        attachParams(params);
    }

    public enum Operation {
        LIVE_CAM, AD_SHOW
    }

    public enum Page {
        NONE, ALBUM, SELECT_PHOTO
    }

    public static class SelectPhotoEventBuilder {
        final Operation operation;
        final Page page;
        String placement;

        public SelectPhotoEventBuilder(Operation operation, Page page) {
            this.operation = operation;
            this.page = page;
        }

        public SelectPhotoEventBuilder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        /**
         * Every call creates a new event from the builder's current fields.
         */
        public void send() {
            new YMKSelectPhotoEvent(this).send();
        }
    }
}
