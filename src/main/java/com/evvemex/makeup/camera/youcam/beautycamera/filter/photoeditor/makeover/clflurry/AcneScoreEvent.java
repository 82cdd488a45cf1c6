/*
 * Reports one acne analysis result as the YMK_Acne_Score event. The constructor passes version "1"
 * so that createBaseParams can seed "ver". It then writes the grade and the pimple, blackhead and
 * mark counts for the left, front and right regions under fixed keys and attaches them. The caller
 * sends the event afterwards.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/**
 * YMK_Acne_Score_Event
 */
public class AcneScoreEvent extends CLFlurryEvent {
    public AcneScoreEvent(final int geaGrade,
                          final int leftPimples,
                          final int leftBlackheads,
                          final int leftMarks,
                          final int frontPimples,
                          final int frontBlackheads,
                          final int frontMarks,
                          final int rightPimples,
                          final int rightBlackheads,
                          final int rightMarks) {
        super("YMK_Acne_Score", "1");
        final Map<String, String> params = createBaseParams();
        // Each count is written as its decimal string with no range check, so 0 becomes "0" and a
        // negative count is sent unchanged.
        params.put("gea_grade", String.valueOf(geaGrade));
        params.put("left_pimples", String.valueOf(leftPimples));
        params.put("left_blackheads", String.valueOf(leftBlackheads));
        params.put("left_marks", String.valueOf(leftMarks));
        params.put("front_pimples", String.valueOf(frontPimples));
        params.put("front_blackheads", String.valueOf(frontBlackheads));
        params.put("front_marks", String.valueOf(frontMarks));
        params.put("right_pimples", String.valueOf(rightPimples));
        params.put("right_blackheads", String.valueOf(rightBlackheads));
        params.put("right_marks", String.valueOf(rightMarks));
        attachParams(params);
    }
}
