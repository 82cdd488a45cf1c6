package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

/**
 * Short view animations of the panels and toolbars: fades of labels, and the slide of a category
 * flipper's pages (the new page comes in from the right as the old one leaves to the left).
 */
public final class ViewAnimationUtils {
    private static final long DURATION = 300L;

    private ViewAnimationUtils() {
    }

    public static Animation fadeIn(long duration) {
        Animation a = new AlphaAnimation(0f, 1f);
        a.setDuration(duration);
        a.setFillAfter(true);
        return a;
    }

    public static Animation fadeOut() {
        return fadeOut(DURATION);
    }

    public static Animation fadeOut(long duration) {
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(duration);
        a.setFillAfter(true);
        return a;
    }

    public static Animation createInAnimation() {
        return slide(1f, 0f);
    }

    public static Animation createOutAnimation() {
        return slide(0f, -1f);
    }

    private static Animation slide(float fromX, float toX) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        a.setDuration(DURATION);
        return a;
    }

    /** Runs an animation resource on the view (nothing for a null view). */
    public static void animate(View view, int animRes) {
        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animRes));
        }
    }
}
