/*
 * Defines the named facial landmarks as an enum and hands out fixed subsets of them, grouped by
 * face region, as lists. Each getter passes a literal array to Guava's Lists.newArrayList, which
 * builds a new mutable ArrayList on every call, so a caller can sort, add to or remove from its
 * list without changing what any other caller receives. Element order in each list is the order
 * written in its array, not the enum's declaration order, and two of the full-face lists hold the
 * same points in different orders. A second enum names twelve feature sets.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.featurepoints;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members and no fields, so nothing is shared between calls and no setup or call
 * order is needed before using any getter.
 */
public class FeaturePointsDef {
    /**
     * Returns 55 of the 64 landmarks. It leaves out both ear-bottom points, MOUTH_BOTTOM_LIP_2,
     * MOUTH_CENTER, both *_EYEBROW_BOTTOM points and all three forehead points. The jaw, mouth,
     * nose and brow runs inside it appear in the same relative order as in the smaller region
     * lists below.
     */
    public static List<FeaturePoints> getFaceFeaturePoints() {
        // Groups come in this order: the two eye centers, the five jaw points, eye contours (left,
        // right, top, bottom for each eye), 15 mouth points, 5 nose points, the two ear tops, 6
        // eyebrow points and 12 3D brow points. So index 7 is LEFT_EYE_LEFT and index 35 is
        // LEFT_EAR_TOP.
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER
                , FeaturePoints.RIGHT_EYE_CENTER
                , FeaturePoints.LEFT_SHAPE_TOP
                , FeaturePoints.LEFT_SHAPE_BOTTOM
                , FeaturePoints.RIGHT_SHAPE_TOP
                , FeaturePoints.RIGHT_SHAPE_BOTTOM
                , FeaturePoints.CHIN_CENTER
                , FeaturePoints.LEFT_EYE_LEFT
                , FeaturePoints.LEFT_EYE_RIGHT
                , FeaturePoints.LEFT_EYE_TOP
                , FeaturePoints.LEFT_EYE_BOTTOM
                , FeaturePoints.RIGHT_EYE_LEFT
                , FeaturePoints.RIGHT_EYE_RIGHT
                , FeaturePoints.RIGHT_EYE_TOP
                , FeaturePoints.RIGHT_EYE_BOTTOM
                , FeaturePoints.MOUTH_LEFT_CORNER
                , FeaturePoints.MOUTH_RIGHT_CORNER
                , FeaturePoints.MOUTH_TOP_LIP_1
                , FeaturePoints.MOUTH_INTERP_TOP_LEFT
                , FeaturePoints.MOUTH_INTERP_TOP_RIGHT
                , FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT
                , FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT
                , FeaturePoints.MOUTH_INTERP_LOWER_RIGHT
                , FeaturePoints.MOUTH_INTERP_LOWER_LEFT
                , FeaturePoints.MOUTH_INTERP_UPPER_RIGHT
                , FeaturePoints.MOUTH_INTERP_UPPER_LEFT
                , FeaturePoints.MOUTH_TOP_LIP_2
                , FeaturePoints.MOUTH_BOTTOM_LIP_1
                , FeaturePoints.MOUTH_INTERP_INNER_RIGHT
                , FeaturePoints.MOUTH_INTERP_INNER_LEFT
                , FeaturePoints.NOSE_TOP
                , FeaturePoints.NOSE_RIGHT
                , FeaturePoints.NOSE_BOTTOM
                , FeaturePoints.NOSE_LEFT
                , FeaturePoints.NOSE_BRIDGE_TOP
                , FeaturePoints.LEFT_EAR_TOP
                , FeaturePoints.RIGHT_EAR_TOP
                , FeaturePoints.RIGHT_EYEBROW_LEFT
                , FeaturePoints.RIGHT_EYEBROW_TOP
                , FeaturePoints.RIGHT_EYEBROW_RIGHT
                , FeaturePoints.LEFT_EYEBROW_LEFT
                , FeaturePoints.LEFT_EYEBROW_TOP
                , FeaturePoints.LEFT_EYEBROW_RIGHT
                , FeaturePoints.BROW_3D_RIGHT_OUTER
                , FeaturePoints.BROW_3D_RIGHT_TOP_OUTER
                , FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE
                , FeaturePoints.BROW_3D_RIGHT_TOP_INNER
                , FeaturePoints.BROW_3D_RIGHT_INNER
                , FeaturePoints.BROW_3D_RIGHT_BOTTOM
                , FeaturePoints.BROW_3D_LEFT_OUTER
                , FeaturePoints.BROW_3D_LEFT_TOP_OUTER
                , FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE
                , FeaturePoints.BROW_3D_LEFT_TOP_INNER
                , FeaturePoints.BROW_3D_LEFT_INNER
                , FeaturePoints.BROW_3D_LEFT_BOTTOM});
    }

    /**
     * Five points, in the same order they hold at indices 2 to 6 of the face list: the two left
     * shape points, the two right shape points, then CHIN_CENTER.
     */
    public static List<FeaturePoints> getJawPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_SHAPE_TOP
                , FeaturePoints.LEFT_SHAPE_BOTTOM
                , FeaturePoints.RIGHT_SHAPE_TOP
                , FeaturePoints.RIGHT_SHAPE_BOTTOM
                , FeaturePoints.CHIN_CENTER});
    }

    /**
     * Gives a caller that needs no landmarks a size-zero list instead of null, so loops and size
     * checks still work. The zero capacity only sets the initial backing array, and the list grows
     * normally on the first add.
     */
    public static List<FeaturePoints> getEmptyPoints() {
        return new ArrayList<>(0);
    }

    /**
     * Ten points, five per eye, with the left eye first. Each eye runs center, left, top, right,
     * bottom, which matches the enum's declaration order. The face list instead puts both centers
     * first and orders each contour left, right, top, bottom.
     */
    public static List<FeaturePoints> getEyePoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER
                , FeaturePoints.LEFT_EYE_LEFT
                , FeaturePoints.LEFT_EYE_TOP
                , FeaturePoints.LEFT_EYE_RIGHT
                , FeaturePoints.LEFT_EYE_BOTTOM
                , FeaturePoints.RIGHT_EYE_CENTER
                , FeaturePoints.RIGHT_EYE_LEFT
                , FeaturePoints.RIGHT_EYE_TOP
                , FeaturePoints.RIGHT_EYE_RIGHT
                , FeaturePoints.RIGHT_EYE_BOTTOM});
    }

    /**
     * Seventeen points. Indices 0 to 9 repeat getEyePoints exactly, so an index into that list
     * finds the same eye point here. Indices 10 to 14 are the five nose points, and 15 and 16 are
     * the two ear tops; the ear bottoms are not included.
     */
    public static List<FeaturePoints> getEyeNoseEarPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER
                , FeaturePoints.LEFT_EYE_LEFT
                , FeaturePoints.LEFT_EYE_TOP
                , FeaturePoints.LEFT_EYE_RIGHT
                , FeaturePoints.LEFT_EYE_BOTTOM
                , FeaturePoints.RIGHT_EYE_CENTER
                , FeaturePoints.RIGHT_EYE_LEFT
                , FeaturePoints.RIGHT_EYE_TOP
                , FeaturePoints.RIGHT_EYE_RIGHT
                , FeaturePoints.RIGHT_EYE_BOTTOM
                , FeaturePoints.NOSE_TOP
                , FeaturePoints.NOSE_RIGHT
                , FeaturePoints.NOSE_BOTTOM
                , FeaturePoints.NOSE_LEFT
                , FeaturePoints.NOSE_BRIDGE_TOP
                , FeaturePoints.LEFT_EAR_TOP
                , FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Fifteen points, in the same order as indices 15 to 29 of the face list. MOUTH_BOTTOM_LIP_2
     * and MOUTH_CENTER are not in it, so code that looks either one up in this list will not find
     * it.
     */
    public static List<FeaturePoints> getMouthPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.MOUTH_LEFT_CORNER
                , FeaturePoints.MOUTH_RIGHT_CORNER
                , FeaturePoints.MOUTH_TOP_LIP_1
                , FeaturePoints.MOUTH_INTERP_TOP_LEFT
                , FeaturePoints.MOUTH_INTERP_TOP_RIGHT
                , FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT
                , FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT
                , FeaturePoints.MOUTH_INTERP_LOWER_RIGHT
                , FeaturePoints.MOUTH_INTERP_LOWER_LEFT
                , FeaturePoints.MOUTH_INTERP_UPPER_RIGHT
                , FeaturePoints.MOUTH_INTERP_UPPER_LEFT
                , FeaturePoints.MOUTH_TOP_LIP_2
                , FeaturePoints.MOUTH_BOTTOM_LIP_1
                , FeaturePoints.MOUTH_INTERP_INNER_RIGHT
                , FeaturePoints.MOUTH_INTERP_INNER_LEFT});
    }

    /**
     * Twenty points. The three right-eyebrow points come first, then the three left ones, then the
     * six right and six left 3D brow points. The two ear tops close the list. The *_EYEBROW_BOTTOM
     * constants are not included.
     */
    public static List<FeaturePoints> getEyebrowEarPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.RIGHT_EYEBROW_LEFT
                , FeaturePoints.RIGHT_EYEBROW_TOP
                , FeaturePoints.RIGHT_EYEBROW_RIGHT
                , FeaturePoints.LEFT_EYEBROW_LEFT
                , FeaturePoints.LEFT_EYEBROW_TOP
                , FeaturePoints.LEFT_EYEBROW_RIGHT
                , FeaturePoints.BROW_3D_RIGHT_OUTER
                , FeaturePoints.BROW_3D_RIGHT_TOP_OUTER
                , FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE
                , FeaturePoints.BROW_3D_RIGHT_TOP_INNER
                , FeaturePoints.BROW_3D_RIGHT_INNER
                , FeaturePoints.BROW_3D_RIGHT_BOTTOM
                , FeaturePoints.BROW_3D_LEFT_OUTER
                , FeaturePoints.BROW_3D_LEFT_TOP_OUTER
                , FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE
                , FeaturePoints.BROW_3D_LEFT_TOP_INNER
                , FeaturePoints.BROW_3D_LEFT_INNER
                , FeaturePoints.BROW_3D_LEFT_BOTTOM
                , FeaturePoints.LEFT_EAR_TOP
                , FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Fourteen points: the four contour points of each eye without the centers, the two upper
     * shape points, both ear bottoms, then both ear tops. Ear bottoms come before ear tops here,
     * while every other list that holds all four puts the tops first.
     */
    public static List<FeaturePoints> getEyeContourPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_LEFT
                , FeaturePoints.LEFT_EYE_TOP
                , FeaturePoints.LEFT_EYE_RIGHT
                , FeaturePoints.LEFT_EYE_BOTTOM
                , FeaturePoints.RIGHT_EYE_LEFT
                , FeaturePoints.RIGHT_EYE_TOP
                , FeaturePoints.RIGHT_EYE_RIGHT
                , FeaturePoints.RIGHT_EYE_BOTTOM
                , FeaturePoints.LEFT_SHAPE_TOP
                , FeaturePoints.RIGHT_SHAPE_TOP
                , FeaturePoints.LEFT_EAR_BOTTOM
                , FeaturePoints.RIGHT_EAR_BOTTOM
                , FeaturePoints.LEFT_EAR_TOP
                , FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Sixty points: the face list's 55, plus both ear bottoms and the three forehead points. The
     * four ear points run left top, right top, left bottom, right bottom, so index 36 is
     * RIGHT_EAR_TOP and index 37 is LEFT_EAR_BOTTOM.
     */
    public static List<FeaturePoints> getFullPointsWithForehead() {
        // The forehead points are written left, middle, right, although the enum declares
        // FOREHEAD_MIDDLE first.
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER
                , FeaturePoints.RIGHT_EYE_CENTER
                , FeaturePoints.LEFT_SHAPE_TOP
                , FeaturePoints.LEFT_SHAPE_BOTTOM
                , FeaturePoints.RIGHT_SHAPE_TOP
                , FeaturePoints.RIGHT_SHAPE_BOTTOM
                , FeaturePoints.CHIN_CENTER
                , FeaturePoints.LEFT_EYE_LEFT
                , FeaturePoints.LEFT_EYE_RIGHT
                , FeaturePoints.LEFT_EYE_TOP
                , FeaturePoints.LEFT_EYE_BOTTOM
                , FeaturePoints.RIGHT_EYE_LEFT
                , FeaturePoints.RIGHT_EYE_RIGHT
                , FeaturePoints.RIGHT_EYE_TOP
                , FeaturePoints.RIGHT_EYE_BOTTOM
                , FeaturePoints.MOUTH_LEFT_CORNER
                , FeaturePoints.MOUTH_RIGHT_CORNER
                , FeaturePoints.MOUTH_TOP_LIP_1
                , FeaturePoints.MOUTH_INTERP_TOP_LEFT
                , FeaturePoints.MOUTH_INTERP_TOP_RIGHT
                , FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT
                , FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT
                , FeaturePoints.MOUTH_INTERP_LOWER_RIGHT
                , FeaturePoints.MOUTH_INTERP_LOWER_LEFT
                , FeaturePoints.MOUTH_INTERP_UPPER_RIGHT
                , FeaturePoints.MOUTH_INTERP_UPPER_LEFT
                , FeaturePoints.MOUTH_TOP_LIP_2
                , FeaturePoints.MOUTH_BOTTOM_LIP_1
                , FeaturePoints.MOUTH_INTERP_INNER_RIGHT
                , FeaturePoints.MOUTH_INTERP_INNER_LEFT
                , FeaturePoints.NOSE_TOP
                , FeaturePoints.NOSE_RIGHT
                , FeaturePoints.NOSE_BOTTOM
                , FeaturePoints.NOSE_LEFT
                , FeaturePoints.NOSE_BRIDGE_TOP
                , FeaturePoints.LEFT_EAR_TOP
                , FeaturePoints.RIGHT_EAR_TOP
                , FeaturePoints.LEFT_EAR_BOTTOM
                , FeaturePoints.RIGHT_EAR_BOTTOM
                , FeaturePoints.RIGHT_EYEBROW_LEFT
                , FeaturePoints.RIGHT_EYEBROW_TOP
                , FeaturePoints.RIGHT_EYEBROW_RIGHT
                , FeaturePoints.LEFT_EYEBROW_LEFT
                , FeaturePoints.LEFT_EYEBROW_TOP
                , FeaturePoints.LEFT_EYEBROW_RIGHT
                , FeaturePoints.BROW_3D_RIGHT_OUTER
                , FeaturePoints.BROW_3D_RIGHT_TOP_OUTER
                , FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE
                , FeaturePoints.BROW_3D_RIGHT_TOP_INNER
                , FeaturePoints.BROW_3D_RIGHT_INNER
                , FeaturePoints.BROW_3D_RIGHT_BOTTOM
                , FeaturePoints.BROW_3D_LEFT_OUTER
                , FeaturePoints.BROW_3D_LEFT_TOP_OUTER
                , FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE
                , FeaturePoints.BROW_3D_LEFT_TOP_INNER
                , FeaturePoints.BROW_3D_LEFT_INNER
                , FeaturePoints.BROW_3D_LEFT_BOTTOM
                , FeaturePoints.FOREHEAD_LEFT
                , FeaturePoints.FOREHEAD_MIDDLE
                , FeaturePoints.FOREHEAD_RIGHT});
    }

    /**
     * Holds the same sixty points as getFullPointsWithForehead. The only difference is the ear
     * order, which here is left top, left bottom, right top, right bottom. Only indices 36 and 37
     * differ: here they are LEFT_EAR_BOTTOM and RIGHT_EAR_TOP, where the other list has
     * RIGHT_EAR_TOP and LEFT_EAR_BOTTOM.
     */
    public static List<FeaturePoints> getFullPointsWithForeheadAlt() {
        // Every entry outside the ear run matches the other full list position by position, so
        // code that indexes either list gets the same point at indices 0 to 35 and 38 to 59.
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER
                , FeaturePoints.RIGHT_EYE_CENTER
                , FeaturePoints.LEFT_SHAPE_TOP
                , FeaturePoints.LEFT_SHAPE_BOTTOM
                , FeaturePoints.RIGHT_SHAPE_TOP
                , FeaturePoints.RIGHT_SHAPE_BOTTOM
                , FeaturePoints.CHIN_CENTER
                , FeaturePoints.LEFT_EYE_LEFT
                , FeaturePoints.LEFT_EYE_RIGHT
                , FeaturePoints.LEFT_EYE_TOP
                , FeaturePoints.LEFT_EYE_BOTTOM
                , FeaturePoints.RIGHT_EYE_LEFT
                , FeaturePoints.RIGHT_EYE_RIGHT
                , FeaturePoints.RIGHT_EYE_TOP
                , FeaturePoints.RIGHT_EYE_BOTTOM
                , FeaturePoints.MOUTH_LEFT_CORNER
                , FeaturePoints.MOUTH_RIGHT_CORNER
                , FeaturePoints.MOUTH_TOP_LIP_1
                , FeaturePoints.MOUTH_INTERP_TOP_LEFT
                , FeaturePoints.MOUTH_INTERP_TOP_RIGHT
                , FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT
                , FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT
                , FeaturePoints.MOUTH_INTERP_LOWER_RIGHT
                , FeaturePoints.MOUTH_INTERP_LOWER_LEFT
                , FeaturePoints.MOUTH_INTERP_UPPER_RIGHT
                , FeaturePoints.MOUTH_INTERP_UPPER_LEFT
                , FeaturePoints.MOUTH_TOP_LIP_2
                , FeaturePoints.MOUTH_BOTTOM_LIP_1
                , FeaturePoints.MOUTH_INTERP_INNER_RIGHT
                , FeaturePoints.MOUTH_INTERP_INNER_LEFT
                , FeaturePoints.NOSE_TOP
                , FeaturePoints.NOSE_RIGHT
                , FeaturePoints.NOSE_BOTTOM
                , FeaturePoints.NOSE_LEFT
                , FeaturePoints.NOSE_BRIDGE_TOP
                , FeaturePoints.LEFT_EAR_TOP
                , FeaturePoints.LEFT_EAR_BOTTOM
                , FeaturePoints.RIGHT_EAR_TOP
                , FeaturePoints.RIGHT_EAR_BOTTOM
                , FeaturePoints.RIGHT_EYEBROW_LEFT
                , FeaturePoints.RIGHT_EYEBROW_TOP
                , FeaturePoints.RIGHT_EYEBROW_RIGHT
                , FeaturePoints.LEFT_EYEBROW_LEFT
                , FeaturePoints.LEFT_EYEBROW_TOP
                , FeaturePoints.LEFT_EYEBROW_RIGHT
                , FeaturePoints.BROW_3D_RIGHT_OUTER
                , FeaturePoints.BROW_3D_RIGHT_TOP_OUTER
                , FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE
                , FeaturePoints.BROW_3D_RIGHT_TOP_INNER
                , FeaturePoints.BROW_3D_RIGHT_INNER
                , FeaturePoints.BROW_3D_RIGHT_BOTTOM
                , FeaturePoints.BROW_3D_LEFT_OUTER
                , FeaturePoints.BROW_3D_LEFT_TOP_OUTER
                , FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE
                , FeaturePoints.BROW_3D_LEFT_TOP_INNER
                , FeaturePoints.BROW_3D_LEFT_INNER
                , FeaturePoints.BROW_3D_LEFT_BOTTOM
                , FeaturePoints.FOREHEAD_LEFT
                , FeaturePoints.FOREHEAD_MIDDLE
                , FeaturePoints.FOREHEAD_RIGHT});
    }

    /**
     * Follows the enum's declaration order, so any constant added to the enum shows up here
     * automatically and shifts every later index. It holds 64 points, four more than the full
     * forehead lists: MOUTH_BOTTOM_LIP_2, MOUTH_CENTER and the two *_EYEBROW_BOTTOM points.
     */
    public static List<FeaturePoints> getAllPoints() {
        return Lists.newArrayList(FeaturePoints.values());
    }

    /**
     * Declaration order fixes each constant's ordinal() and the order of getAllPoints, so
     * inserting or moving a constant changes both. The hand-written lists above name constants
     * directly and keep their order. The constants group by feature (eyes, nose, jaw, ears, chin,
     * mouth, brows, forehead) rather than following any list's order.
     */
    public static enum FeaturePoints {
        LEFT_EYE_CENTER,
        LEFT_EYE_LEFT,
        LEFT_EYE_TOP,
        LEFT_EYE_RIGHT,
        LEFT_EYE_BOTTOM,
        RIGHT_EYE_CENTER,
        RIGHT_EYE_LEFT,
        RIGHT_EYE_TOP,
        RIGHT_EYE_RIGHT,
        RIGHT_EYE_BOTTOM,
        NOSE_TOP,
        NOSE_RIGHT,
        NOSE_BOTTOM,
        NOSE_LEFT,
        NOSE_BRIDGE_TOP,
        LEFT_SHAPE_TOP,
        LEFT_SHAPE_BOTTOM,
        RIGHT_SHAPE_TOP,
        RIGHT_SHAPE_BOTTOM,
        LEFT_EAR_TOP,
        LEFT_EAR_BOTTOM,
        RIGHT_EAR_TOP,
        RIGHT_EAR_BOTTOM,
        CHIN_CENTER,
        MOUTH_LEFT_CORNER,
        MOUTH_RIGHT_CORNER,
        MOUTH_TOP_LIP_1,
        MOUTH_TOP_LIP_2,
        /**
         * Together with MOUTH_CENTER, this is one of two mouth constants that only getAllPoints
         * returns, since getMouthPoints and the face lists leave it out.
         */
        MOUTH_BOTTOM_LIP_1,
        MOUTH_BOTTOM_LIP_2,
        MOUTH_INTERP_TOP_LEFT,
        MOUTH_INTERP_TOP_RIGHT,
        MOUTH_INTERP_BOTTOM_LEFT,
        MOUTH_INTERP_BOTTOM_RIGHT,
        MOUTH_INTERP_LOWER_RIGHT,
        MOUTH_INTERP_LOWER_LEFT,
        MOUTH_INTERP_UPPER_RIGHT,
        MOUTH_INTERP_UPPER_LEFT,
        MOUTH_INTERP_INNER_RIGHT,
        MOUTH_INTERP_INNER_LEFT,
        MOUTH_CENTER,
        RIGHT_EYEBROW_LEFT,
        RIGHT_EYEBROW_TOP,
        RIGHT_EYEBROW_RIGHT,
        /**
         * The two *_EYEBROW_BOTTOM constants appear only in getAllPoints; getEyebrowEarPoints and
         * the full-face lists carry just the left, top and right eyebrow points.
         */
        RIGHT_EYEBROW_BOTTOM,
        LEFT_EYEBROW_LEFT,
        LEFT_EYEBROW_TOP,
        LEFT_EYEBROW_RIGHT,
        LEFT_EYEBROW_BOTTOM,
        BROW_3D_RIGHT_OUTER,
        BROW_3D_RIGHT_TOP_OUTER,
        BROW_3D_RIGHT_TOP_MIDDLE,
        BROW_3D_RIGHT_TOP_INNER,
        BROW_3D_RIGHT_INNER,
        BROW_3D_RIGHT_BOTTOM,
        BROW_3D_LEFT_OUTER,
        BROW_3D_LEFT_TOP_OUTER,
        BROW_3D_LEFT_TOP_MIDDLE,
        BROW_3D_LEFT_TOP_INNER,
        BROW_3D_LEFT_INNER,
        BROW_3D_LEFT_BOTTOM,
        /**
         * The middle forehead point is declared before left and right, so in getAllPoints the
         * order is middle, left, right. The full-face lists name the three in left, middle, right
         * order.
         */
        FOREHEAD_MIDDLE,
        FOREHEAD_LEFT,
        FOREHEAD_RIGHT;
    }

    /**
     * Twelve constants, whose ordinals follow this declaration order, so inserting one shifts the
     * ordinal of every constant after it.
     */
    public static enum FeatureSets {
        SKIN_SET,
        RESHAPE_SET,
        PIMPLE_SET,
        EYE_SET,
        CONTOUR_NOSE_SET,
        MOUTH_SET,
        EYEBROW_SET,
        LOOK_SET,
        FACE_TATTOO_SET,
        HAIR_SET,
        EYE_FEATURE_SET,
        ACCESSORY_SET;
    }
}
