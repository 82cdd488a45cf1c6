package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.List;

/**
 * Stands in for flexible-adapter's animator helper (outside code): builds item animators.
 */
public final class AnimatorHelper {
    private AnimatorHelper() {
    }

    /** Adds a fade from alphaFrom to opaque for view. */
    public static void alphaAnimator(List<Animator> animators, View view, float alphaFrom) {
        view.setAlpha(0);
        animators.add(ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 1f));
    }
}
