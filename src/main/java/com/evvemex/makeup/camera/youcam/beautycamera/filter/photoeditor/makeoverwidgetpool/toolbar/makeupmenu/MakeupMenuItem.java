/*
 * Menu entry tied to a makeup mode, a beauty mode and an optional sub type. Binding fills in the
 * icon, title, tip label and activated styling, and selection is read from StatusManager again on
 * each bind. A click goes to the stored listener. performClick calls that listener with a null
 * view, so the listener must not rely on the view. The adapter is told of a change only when the
 * text resource differs.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

public abstract class MakeupMenuItem<VH extends MakeupMenuItem.ItemViewHolder> extends IdentifiedItem<VH> {
    private final View.OnClickListener clickListener;
    private final MakeupMode makeupMode;
    private final BeautyMode beautyMode;

    private ItemSubType subType = ItemSubType.NONE;

    /**
     * With this constructor subType stays NONE.
     */
    MakeupMenuItem(int iconRes, int textRes, View.OnClickListener clickListener,
                    MakeupMode makeupMode, BeautyMode beautyMode) {
        super(iconRes, textRes);
        this.clickListener = clickListener;
        this.makeupMode = makeupMode;
        this.beautyMode = beautyMode;
    }

    MakeupMenuItem(int iconRes, int textRes, View.OnClickListener clickListener,
                   MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType subType) {
        super(iconRes, textRes);
        this.clickListener = clickListener;
        this.makeupMode = makeupMode;
        this.beautyMode = beautyMode;
        this.subType = subType;
    }

    @Override
    public boolean shouldNotifyChange(IFlexible item) {
        // Casts without a check, so the adapter must only compare this item with MakeupMenuItem
        // instances.
        MakeupMenuItem other = (MakeupMenuItem) item;
        return this.getTextRes() != other.getTextRes();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        // Selection is computed once here and drives both the activated state and the text style.
        boolean isSelected = isSelected();
        holder.itemView.setActivated(isSelected);
        holder.iconView.setImageResource(getIconRes());
        holder.adView.setVisibility(tipShown ? View.VISIBLE : View.GONE);
        holder.titleView.setText(getTextRes());
        holder.titleView
                .setTextAppearance(holder.titleView.getContext(), isSelected ?
                        R.style.EditBottomBarItemTextActivated : R.style.EditBottomBarItemText);
        // If the icon is an AnimationDrawable it is started. setVisible(true, true) restarts it
        // from its first frame, and the isRunning check keeps a rebind from restarting an
        // animation that is already playing.
        Drawable drawable = holder.iconView.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            if (!animationDrawable.isRunning()) {
                animationDrawable.setVisible(true, true);
                animationDrawable.start();
            }
        }
    }

    public void performClick() {
        // The listener receives null instead of a view.
        clickListener.onClick(null);
    }

    boolean isSelected() {
        // TODO why need to special treatment for UNDEFINED?
        if (beautyMode == BeautyMode.FACE_CONTOUR) {
            // Face contour items compare only their sub type with the current one. The beauty mode
            // is ignored here.
            return subType == StatusManager.getInstance().getItemSubType();
        }else {
            // Otherwise the item is selected when its beauty mode is defined and matches the
            // current one, or when both it and the current makeup mode are LOOKS. An item with an
            // UNDEFINED beauty mode that is not LOOKS is never selected.
            return  (beautyMode != BeautyMode.UNDEFINED && beautyMode == StatusManager.getInstance().getBeautyMode()) ||
                    (makeupMode == MakeupMode.LOOKS && MakeupMode.LOOKS == StatusManager.getInstance().getMakeupMode());
        }
    }

    static class ItemViewHolder extends FlexibleViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView adView;

        ItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // These ids come from makeup_menu_item. SubItemViewHolder also looks them up in its
            // own layout.
            iconView =  view.findViewById(R.id.makeup_menu_item_icon);
            titleView =  view.findViewById(R.id.makeup_menu_item_title);
            adView = view.findViewById(R.id.makeup_menu_item_ad);
        }
    }

    /** The item's tip label (its ad view) is up; nothing in the menu puts one up yet. */
    private boolean tipShown;

    /** The item's tip label goes away. */
    public void hideTip() {
        // Takes effect at the next bind, which is where the flag is read.
        tipShown = false;
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public ItemSubType getSubType() {
        return subType;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_item;
    }
}
