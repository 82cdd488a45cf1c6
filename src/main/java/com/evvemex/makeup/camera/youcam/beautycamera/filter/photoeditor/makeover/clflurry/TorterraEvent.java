/*
 * Builds the YMK_torterra event through TorterraBuilder. The builder's constructor fills launch,
 * size1, ver and user_idfa_limited from YMKTorterraProvider. Setters add accuracy, availability
 * and two colour values, and send wraps the builder's map in a new event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.YMKTorterraProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Remark: torterra
 */
public class TorterraEvent extends CLFlurryEvent {
    private TorterraEvent(final TorterraBuilder builder) {
        super("YMK_torterra");
        // attachParams keeps the builder's map object itself, so the builder and the sent event
        // share one map. A null value from the provider is dropped instead of sent.
        attachParams(builder.getParams());
    }

    public static final class TorterraBuilder {
        private final Map<String, String> params = new HashMap<>();

        public TorterraBuilder() {
            // Every builder starts with launch "yes" and ver "4".
            params.put("launch", "yes");
            params.put("size1", YMKTorterraProvider.LazyInitInfo.INSTANCE.macAddress);
            params.put("ver", "4");
            params.put("user_idfa_limited", YMKTorterraProvider.getAdvertisingId());
        }

        public TorterraBuilder setAccuracy(final String accuracy) {
            params.put("accuracy", accuracy);
            return this;
        }

        public TorterraBuilder setAvailable(final boolean available) {
            //Processing for storing in CLFlurry data
            params.put("available", yesNo(available));
            return this;
        }

        public TorterraBuilder setColor1(final String color1) {
            params.put("color1", color1);
            return this;
        }

        public TorterraBuilder setColor2(final String color2) {
            params.put("color2", color2);
            return this;
        }

        Map<String, String> getParams() {
            return params;
        }

        public void send() {
            new TorterraEvent(this).send();
        }
    }
}
