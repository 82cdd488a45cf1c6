/*
 * Queues add and remove holders until runPendingAnimations starts a fade for each one, and tracks
 * each fade until its listener ends it. endAnimation and endAnimations settle queued holders at
 * once. When no list holds a holder any more, RecyclerView and the finished listener are told that
 * all animations are done.
 */
package eu.davidea.flexibleadapter.common;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for flexible-adapter's item animator (outside code): runs the add and remove
 * animations that subclasses define per holder and index (a fade by default); moves and changes
 * are applied at once. A finished listener is told when all animations are done.
 */
public class FlexibleItemAnimator extends SimpleItemAnimator {
    protected Interpolator mInterpolator = new LinearInterpolator();
    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
    private ItemAnimatorFinishedListener animationsFinishedListener;

    public void setAnimationsFinishedListener(ItemAnimatorFinishedListener listener) {
        animationsFinishedListener = listener;
    }

    protected void animateRemoveImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView).alpha(0).setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator).setListener(new DefaultRemoveVpaListener(holder)).start();
    }

    /** Prepares the view before its add animation; true when one will run. */
    protected boolean preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setAlpha(0);
        return true;
    }

    protected void animateAddImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView).alpha(1).setDuration(getAddDuration())
                .setInterpolator(mInterpolator).setListener(new DefaultAddVpaListener(holder)).start();
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (!preAnimateAddImpl(holder)) {
            dispatchAddFinished(holder);
            return false;
        }
        pendingAdditions.add(holder);
        return true;
    }

    /**
     * Moves finish at once here with no animation, unlike the library's animator, which slides the
     * view from its old place to its new one.
     */
    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        dispatchMoveFinished(holder);
        return false;
    }

    /**
     * Changes also finish at once here, whereas the library animates the old and new holders.
     */
    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    /**
     * All queued removals and additions start together here; the library starts additions only
     * after the removals, moves and changes have run.
     */
    @Override
    public void runPendingAnimations() {
        for (int i = 0; i < pendingRemovals.size(); i++) {
            RecyclerView.ViewHolder holder = pendingRemovals.get(i);
            removeAnimations.add(holder);
            animateRemoveImpl(holder, i);
        }
        pendingRemovals.clear();
        for (int i = 0; i < pendingAdditions.size(); i++) {
            RecyclerView.ViewHolder holder = pendingAdditions.get(i);
            addAnimations.add(holder);
            animateAddImpl(holder, i);
        }
        pendingAdditions.clear();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        if (pendingRemovals.remove(holder)) {
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            clear(holder.itemView);
            dispatchAddFinished(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemovals)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdditions)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(removeAnimations)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(addAnimations)) {
            ViewCompat.animate(holder.itemView).cancel();
        }
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty()
                || !removeAnimations.isEmpty() || !addAnimations.isEmpty();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
            if (animationsFinishedListener != null) {
                animationsFinishedListener.onAnimationsFinished();
            }
        }
    }

    private static void clear(View view) {
        view.setAlpha(1);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    /** Ends a remove animation of holder. */
    protected class DefaultRemoveVpaListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        public DefaultRemoveVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchRemoveStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            clear(view);
            dispatchRemoveFinished(holder);
            removeAnimations.remove(holder);
            dispatchFinishedWhenDone();
        }

        @Override
        public void onAnimationCancel(View view) {
            clear(view);
        }
    }

    /** Ends an add animation of holder. */
    protected class DefaultAddVpaListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            dispatchAddStarting(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            dispatchAddFinished(holder);
            addAnimations.remove(holder);
            dispatchFinishedWhenDone();
        }

        @Override
        public void onAnimationCancel(View view) {
            clear(view);
        }
    }
}
