package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

/** The looks list's item animator: the default animations with the given interpolator. */
public class LooksItemAnimator extends DefaultItemAnimator {
    private final Interpolator interpolator;

    public LooksItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        return interpolate(super.animateAdd(holder), holder);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        return interpolate(super.animateRemove(holder), holder);
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        return interpolate(super.animateMove(holder, fromX, fromY, toX, toY), holder);
    }

    private boolean interpolate(boolean pending, RecyclerView.ViewHolder holder) {
        holder.itemView.animate().setInterpolator(interpolator);
        return pending;
    }

    /** Runs the action once the running item animations end (at once when none runs). */
    public void runAfterAnimations(Runnable action) {
        isRunning(action::run);
    }
}
