/*
 * FlexibleAdapter for makeup menu rows. It gives every bound row view one shared touch listener,
 * which swallows touches while StatusManager is inactive or the beautifier has an apply pending or
 * running.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

public class MakeupMenuAdapter extends FlexibleAdapter<AbstractFlexibleItem<? extends FlexibleViewHolder>> {
    private final View.OnTouchListener touchListener = new TouchBlocker();
    public MakeupMenuAdapter(List<AbstractFlexibleItem<? extends FlexibleViewHolder>> items,
                                    Object listeners) {
        super(items, listeners);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // Set again on every bind because holders are recycled. One stateless instance serves all
        // rows.
        holder.itemView.setOnTouchListener(touchListener);
    }


    private static final class TouchBlocker implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true consumes the touch, so the row's press and click never happen.
            // Because the fades in StatusAwareFragment set StatusManager inactive, rows ignore
            // touches while they run. Returning false lets the view handle the touch normally.
            return !StatusManager.getInstance().isActive() ||
                    BeautifierManager.getInstance().hasPendingApply() ||
                    BeautifierManager.getInstance().isApplying();
        }
    }
}
