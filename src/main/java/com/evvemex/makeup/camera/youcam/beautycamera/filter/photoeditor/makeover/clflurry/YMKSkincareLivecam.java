/*
 * Reports skincare live camera analytics while holding session state in static fields. setEnabled
 * gates every send, setSource picks the reported source, and markScoreShown latches a flag that
 * only getInitialId clears. The builder reads the source, the score flag and the stored intro test
 * group when it is constructed. The enabled flag is checked only at send time.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

public class YMKSkincareLivecam extends CLFlurryEvent {
    private static boolean enabled = false;
    private static Source source = Source.LAUNCHER;
    private static boolean scoreShown = false;

    public enum Source {
        LAUNCHER("launcher"),
        LIVECAM("livecam");
        
        private final String name;

        public String getName() {
            return this.name;
        }

        private Source(String name) {
            this.name = name;
        }
    }

    public static void setEnabled(boolean mEnabled) {
        enabled = mEnabled;
    }

    public static void setSource(Source mSource) {
        source = mSource;
    }

    /**
     * Passing false never clears the flag, so once a score is shown it stays reported as shown
     * until getInitialId resets it.
     */
    public static void markScoreShown(boolean isShown) {
        if (isShown) {
            scoreShown = true;
        }
    }

    public static void getInitialId() {
        scoreShown = false;
    }

    public static SkincareLivecamBuilder setSessionSource(String sessionSource) {
        return new SkincareLivecamBuilder(sessionSource);
    }

    private YMKSkincareLivecam(Map<String, String> params) {
        super("YMK_Skincare_Livecam");
        attachParams(params);
    }

    public static class SkincareLivecamBuilder {
        private final Map<String, String> params = new HashMap();

        public SkincareLivecamBuilder(String operation) {
            // The three listed operations add score_show and then fall through, with no break,
            // into default. Every operation therefore gets operation, ver, source and, unless the
            // group is UNDEFINED, group. A null operation throws NullPointerException from the
            // string switch.
            switch (operation) {
                // These operations also report whether the score was shown.
                case "skin_diary":
                case "back":
                case "enter_background":
                    this.params.put("score_show", CLFlurryEvent.yesNo(YMKSkincareLivecam.scoreShown));
                default:
                    this.params.put("operation", operation);
                    this.params.put("ver", "5");
                    this.params.put("source", YMKSkincareLivecam.source.getName());
                    ABTestController.ABTestSkinCareIntro abtest = PreferenceHelper.getSkinCareIntroGroup();
                    if (abtest != ABTestController.ABTestSkinCareIntro.UNDEFINED) {
                        this.params.put("group", abtest.getValue());
                    }
            }
        }

        public SkincareLivecamBuilder setStayTime(long stayTime) {
            this.params.put("staytime", String.valueOf(stayTime));
            return this;
        }

        public void send() {
            // When disabled, the collected parameters are dropped and no event is built.
            if (YMKSkincareLivecam.enabled) {
                new YMKSkincareLivecam(this.params).send();
            }
        }
    }
}
