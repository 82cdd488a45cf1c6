package com.pf.common.utility;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/** Stands in for the maker's view animation helpers: fade-in and animation listeners. */
public final class ViewAnimationUtils {
    private static final long FADE_MILLIS = 300L;

    private ViewAnimationUtils() {
    }

    /** A listener whose steps are optional to override. */
    public static class SimpleAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /** A listener for the end of an animation. */
    public abstract static class AnimationEndListener extends SimpleAnimationListener {
        @Override
        public abstract void onAnimationEnd(Animation animation);
    }

    public static Animation createFadeInAnimation() {
        Animation a = new AlphaAnimation(0f, 1f);
        a.setDuration(FADE_MILLIS);
        return a;
    }

    /** Shows the view with a fade-in. */
    public static void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(createFadeInAnimation());
    }
}
