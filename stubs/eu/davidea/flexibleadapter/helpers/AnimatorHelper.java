package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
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

    /** Adds a fade-in and a slide from the right by percent of the list's width. */
    public static void slideInFromRightAnimator(List<Animator> animators, View view, RecyclerView recyclerView, float percent) {
        alphaAnimator(animators, view, 0f);
        animators.add(ObjectAnimator.ofFloat(view, "translationX", recyclerView.getLayoutManager().getWidth() * percent, 0));
    }
}
