/*
 * An item animator that scales rows: removed rows shrink to zero and added rows grow from zero to
 * full size. Both are delayed in proportion to adapter position, so rows further down move later.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

public class MakeupItemAnimator extends eu.davidea.flexibleadapter.common.FlexibleItemAnimator{
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener listener;

    public MakeupItemAnimator(Interpolator mInterpolator) {
        // mInterpolator is an inherited field shared by the add and remove animations.
        this.mInterpolator = mInterpolator;
    }

    public void setFinishedListener(RecyclerView.ItemAnimator.ItemAnimatorFinishedListener listener) {
        this.listener = listener;
        // Registers the listener with the base ItemAnimator, which calls it once when no item
        // animations are running, either right away or when they finish.
        isRunning(this.listener);
    }

    // Removal: shrink the item, staggered by position
    @Override
    protected void animateRemoveImpl(final RecyclerView.ViewHolder holder, final int position) {
        // Removal waits 10 ms per position, so a row at position 3 starts shrinking after 30 ms.
        ViewCompat.animate(holder.itemView)
                .scaleX(0).scaleY(0)
                .setDuration(getRemoveDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder))
                .setStartDelay(position*10L)
                .start();
    }

    // Addition starts from a zero scale
    @Override
    protected boolean preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        // The scale must be zero before the add animation runs, or the row would flash at full
        // size first.
        holder.itemView.setScaleX(0);
        holder.itemView.setScaleY(0);
        return true;
    }

    // Addition: grow the item back to full size, staggered by position
    @Override
    protected void animateAddImpl(final RecyclerView.ViewHolder holder,final int position) {
        // Addition waits 50 ms per position, so a row at position 4 starts growing after 200 ms.
        ViewCompat.animate(holder.itemView)
                .scaleX(1).scaleY(1)
                .setDuration(getAddDuration())
                .setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder))
                .setStartDelay(position*50L)
                .start();
    }


}
