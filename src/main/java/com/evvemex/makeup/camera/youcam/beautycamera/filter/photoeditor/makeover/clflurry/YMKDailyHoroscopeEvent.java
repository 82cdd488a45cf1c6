/*
 * Builds community card events through a Builder that holds the operation and up to three cards:
 * one shown, one clicked and one impressed. send makes a new event with the operation lower-cased
 * and each card as its lower-cased name, so DAILY_HOROSCOPE goes as "daily_horoscope".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/**
 * The community cards on the home and result pages (daily horoscope, trending, actions): which
 * card was shown, impressed or clicked, and the operation.
 */
public class YMKDailyHoroscopeEvent extends CLFlurryEvent {
    YMKDailyHoroscopeEvent(Builder builder) {
        super("YMK_Daily_Horoscope", "1");
        // The operation is required: a null one throws NullPointerException here when send is
        // called.
        Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(Locale.US));
        // A card left unset is put as a null value rather than skipped, so all three keys are in
        // this map.
        params.put("show_card", builder.shown == null ? null : builder.shown.name().toLowerCase(Locale.US));
        params.put("click_card", builder.clicked == null ? null : builder.clicked.name().toLowerCase(Locale.US));
        params.put("impression_card", builder.impressed == null ? null : builder.impressed.name().toLowerCase(Locale.US));
        attachParams(params);
    }

    public enum Operation {
        NONE, CLICK_POST, SEE_MORE_HOROSCOPE, SLIP, FIND_INSPIRATION
    }

    public enum Card {
        DAILY_HOROSCOPE, TARGET_ACTION, FEATURE_ROOM_ACTION, TRENDING
    }

    public static final class Builder {
        final Operation operation;
        Card shown;
        Card clicked;
        Card impressed;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setShownCard(Card card) {
            shown = card;
            return this;
        }

        public Builder setClickedCard(Card card) {
            clicked = card;
            return this;
        }

        public Builder setImpressedCard(Card card) {
            impressed = card;
            return this;
        }

        public void send() {
            new YMKDailyHoroscopeEvent(this).send();
        }
    }
}
