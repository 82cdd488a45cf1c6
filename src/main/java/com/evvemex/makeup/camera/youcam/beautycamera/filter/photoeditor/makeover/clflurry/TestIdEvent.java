/*
 * Reports a user's A/B test group as YMK_test_id. TestIdBuilder turns a skincare-intro group into
 * a key/value pair, and send posts an event with that pair plus "ver" "1". UNDEFINED groups are
 * skipped.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.util.Pair;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;

import java.util.HashMap;
import java.util.Map;

/**
 * Remark: YMK_test_id
 */
public class TestIdEvent extends CLFlurryEvent {

    /**
     * Sentinel compared by identity in send, so an equal pair built elsewhere would not count as
     * empty.
     */
    private static final Pair<String, String> EMPTY_PAIR = new Pair<>("", "");

    private TestIdEvent(final Pair<String, String> pair) {
        super("YMK_test_id");

        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put(pair.first, pair.second);
        attachParams(params);
    }

    public static final class TestIdBuilder {

        private final Pair<String, String> pair;

        // [skincare intro ab test]
        public TestIdBuilder(final ABTestController.ABTestSkinCareIntro abTestSkinCareIntro) {
            if (abTestSkinCareIntro == ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                pair = EMPTY_PAIR;
            } else {
                // The pair's first element becomes the param key, here always "skincare_tutorial".
                pair = new Pair<>("skincare_tutorial", abTestSkinCareIntro.getValue());
            }
        }

        public void send() {
            if (pair != EMPTY_PAIR) {
                new TestIdEvent(pair).send();
            }
        }
    }
}
