/*
 * Divider row for a FlexibleAdapter list. Every DividerItem equals every other, binding does
 * nothing, it never asks for change notification, and its holder fades in from alpha 0 on scroll.
 * It uses the makeup_menu_divider layout.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

public class DividerItem extends AbstractFlexibleItem {

    @Override
    public boolean equals(Object o) {
        // All dividers are equal, and hashCode returns the class hash to match, so the adapter
        // treats any two dividers as the same item.
        return o instanceof DividerItem;
    }

    @Override
    public int hashCode() {
        return DividerItem.class.hashCode();
    }

    public DividerItem.DividerViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The holder made here is the type the cast in the generic bindViewHolder expects.
        return new DividerItem.DividerViewHolder(view, adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, DividerViewHolder holder, int position, List payloads) {
        // No Bind.
    }

    @Override
    public boolean shouldNotifyChange(IFlexible item) {
        // always false.
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_divider;
    }

    /**
     * Casts, so the holder must come from createViewHolder.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (DividerItem.DividerViewHolder) holder, position, payloads);
    }

    @Override
    public String toString() {
        return "Divider[" + super.toString() + "]";
    }


    static final class DividerViewHolder extends FlexibleViewHolder {
        DividerViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
        }

        @Override
        public void scrollAnimators(List<Animator> animators, int i,
                       boolean b) {
            // Ignores the position and direction arguments and always builds an alpha animator
            // that starts at 0 on the item view.
            eu.davidea.flexibleadapter.helpers.AnimatorHelper.alphaAnimator(animators, itemView, 0f);
        }
    }
}
