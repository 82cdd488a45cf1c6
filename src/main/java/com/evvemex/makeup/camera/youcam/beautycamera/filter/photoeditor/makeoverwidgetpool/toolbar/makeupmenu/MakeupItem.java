/*
 * A plain makeup menu row showing an icon, a text and an optional label view, built on
 * MakeupMenuItem. All three bindViewHolder overloads cast the holder to MakeupMenuViewHolder and
 * route to bindItemView. bindItemView runs the parent binding first, then sets the activated state
 * from selection, the icon, the text and the label visibility. If the icon is an
 * AnimationDrawable, it starts the animation.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.util.List;

public class MakeupItem
        extends MakeupMenuItem {

    private final boolean showLabel;

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindItemView(adapter, (MakeupMenuViewHolder) holder, position, payloads);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter,
                               MakeupMenuItem.ItemViewHolder holder, int position, List payloads) {
        bindItemView(adapter, (MakeupMenuViewHolder) holder, position, payloads);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, eu.davidea.viewholders.FlexibleViewHolder holder, int position, List payloads) {
        bindItemView(adapter, (MakeupMenuViewHolder) holder, position, payloads);
    }


    /**
     * Used for rows with no mode; both modes are UNDEFINED, and the label shows only if showLabel
     * is set.
     */
    public MakeupItem(int icon, int text, View.OnClickListener listener, boolean showLabel) {
        this(icon, text, listener, MakeupMode.UNDEFINED, BeautyMode.UNDEFINED, showLabel);
    }

    /**
     * Used for mode rows; the label is always hidden.
     */
    public MakeupItem(int icon, int text, View.OnClickListener listener, MakeupMode mMode) {
        this(icon, text, listener, mMode, BeautyMode.UNDEFINED, false);
    }

    MakeupItem(int icon, int text, View.OnClickListener listener, MakeupMode mMode, BeautyMode bMode, boolean showLabel) {
        super(icon, text, listener, mMode, bMode);
        this.showLabel = showLabel;
    }

    @Override
    public boolean shouldNotifyChange(eu.davidea.flexibleadapter.items.IFlexible item) {
        // Only the text resource is compared, so icon or selection differences alone do not count
        // as a change. A non-MakeupItem argument throws ClassCastException.
        return this.getTextRes() != ((MakeupItem) item).getTextRes();
    }

    public MakeupMenuViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new MakeupMenuViewHolder(view, adapter);
    }

    public void bindItemView(eu.davidea.flexibleadapter.FlexibleAdapter adapter,
                             MakeupMenuViewHolder holder, int position, List payloads) {
        // The parent binding runs first, so the values set below win over anything it sets on the
        // same views.
        super.bindViewHolder(adapter, holder, position, payloads);


        holder.itemView.setActivated(isSelected());
        holder.iconView.setImageResource(getIconRes());
        holder.titleView.setText(getTextRes());

        // INVISIBLE keeps the label's space in the layout, so rows line up whether or not it
        // shows.
        holder.adView.setVisibility(showLabel ? View.VISIBLE : View.INVISIBLE);

        Drawable mDraw = holder.iconView.getDrawable();
        if (mDraw instanceof AnimationDrawable){
            AnimationDrawable mAnim = (AnimationDrawable)mDraw;
            // Skipping a running animation avoids restarting it on every rebind; setVisible with
            // restart true rewinds it to the first frame before start.
            if (!mAnim.isRunning()){
                mAnim.setVisible(true, true);
                mAnim.start();
            }

        }

    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_item;
    }

    static class MakeupMenuViewHolder
            extends MakeupMenuItem.ItemViewHolder {

        MakeupMenuViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
        }
    }


}
