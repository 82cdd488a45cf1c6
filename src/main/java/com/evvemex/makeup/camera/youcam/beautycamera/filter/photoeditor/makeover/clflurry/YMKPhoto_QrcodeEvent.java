/*
 * Builds the YMK_Photo_Qrcode event and passes its source from the opening page through an intent
 * extra. Source.attachToIntent writes the constant's name, and fromIntent reads it back. The
 * Builder takes that result together with an operation, and Builder.log constructs and sends the
 * event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.content.Intent;

import java.util.Locale;
import java.util.Map;

/** The photo QR code page: shown, with the card that opened it. */
public class YMKPhoto_QrcodeEvent extends CLFlurryEvent {
    private static final String EXTRA_SOURCE = "YMKPhoto_QrcodeEvent.Source";

    YMKPhoto_QrcodeEvent(Builder builder) {
        super("YMK_Photo_Qrcode", "1");
        Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(Locale.US));
        params.put("source", builder.source == null ? null : builder.source.name().toLowerCase(Locale.US));
        attachParams(params);
    }

    public enum Operation {
        SHOW
    }

    public enum Source {
        B_A_CARD;

        public void attachToIntent(Intent intent) {
            intent.putExtra(EXTRA_SOURCE, name());
        }

        /** The source that attachToIntent put on the intent, or null. */
        public static Source fromIntent(Intent intent) {
            String name = intent == null ? null : intent.getStringExtra(EXTRA_SOURCE);
            // A name that matches no constant makes valueOf throw IllegalArgumentException; a
            // missing extra or intent gives null, which the constructor puts as a null source.
            return name == null ? null : valueOf(name);
        }
    }

    public static class Builder {
        final Operation operation;
        final Source source;

        public Builder(Operation operation, Source source) {
            this.operation = operation;
            this.source = source;
        }

        public void log() {
            new YMKPhoto_QrcodeEvent(this).send();
        }
    }
}
