/*
 * Child entry of an ExpandableMakeupItem. It takes its makeup mode from its beauty mode, acts as
 * an ISectionable whose header is its parent, and uses a layout with border-hider views set by a
 * LayoutType. Binding runs the parent bind, then sets the borders, then applies the sub-item text
 * style. Every bind overload ends in the SubItemViewHolder version.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.List;

public class SubItem extends MakeupMenuItem implements ISectionable {
    /**
     * getParentItem, getHeader and setHeader all use this one field.
     */
    private ExpandableMakeupItem parentItem;
    /**
     * NORMAL by default, which shows both hiders until setLayoutType changes it. Read at bind
     * time.
     */
    private LayoutType layoutType = LayoutType.NORMAL;

    public ExpandableMakeupItem getParentItem() {
        return parentItem;
    }

    @Override
    public IHeader getHeader() {
        return getParentItem();
    }

    /**
     * Casts, so the parent given here must be an ExpandableMakeupItem. getHeader() returns the same field.
     */
    @Override
    public void setHeader(IHeader parent) {
        setParentItem((ExpandableMakeupItem) parent);
    }

    public void setParentItem(ExpandableMakeupItem parentItem) {
        this.parentItem = parentItem;
    }

    public SubItem(int iconRes, int textRes, View.OnClickListener clickListener, BeautyMode beautyMode,
                    ExpandableMakeupItem parent) {
        // The makeup mode is derived as beautyMode.getMakeupMode(), so beautyMode must not be
        // null.
        super(iconRes, textRes, clickListener, beautyMode.getMakeupMode(), beautyMode);
        setParentItem(parent);
    }

    public SubItem(int iconRes, int textRes, View.OnClickListener clickListener, BeautyMode beautyMode,
                    ExpandableMakeupItem parent, ItemSubType itemSubType) {
        super(iconRes, textRes, clickListener, beautyMode.getMakeupMode(), beautyMode, itemSubType);
        setParentItem(parent);
    }

    public SubItem.SubItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The bind overloads cast to this holder type, so the adapter must build holders through
        // this method.
        return new SubItem.SubItemViewHolder(view, adapter);
    }


    /**
     * super.bindViewHolder sets the main item text style first, and the sub-item style set here must come after
     * it to win.
     */
    public void bindViewHolder(FlexibleAdapter adapter, SubItem.SubItemViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        // Borders are set after the parent bind and before the text style.
        holder.updateBorders(layoutType);
        holder.titleView
                .setTextAppearance(holder.titleView.getContext(),
                        isSelected() ? R.style.EditBottomBarTextSubItemActivated : R.style.EditBottomBarTextSubItem);
    }

    /**
     * All three bind overloads cast, so the holder must come from createViewHolder.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (SubItem.SubItemViewHolder) holder, position, payloads);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MakeupMenuItem.ItemViewHolder holder, int position, List payloads) {
        // This overload and the next override the inherited signatures, so whichever one the
        // adapter or the superclass calls, it reaches the sub-item bind.
        bindViewHolder(adapter, (SubItem.SubItemViewHolder) holder, position, payloads);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (SubItem.SubItemViewHolder) holder, position, payloads);
    }

    static final class SubItemViewHolder extends MakeupMenuItem.ItemViewHolder {
        View leftBorderHider;
        View rightBorderHider;

        SubItemViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            leftBorderHider = view.findViewById(R.id.makeup_menu_sub_item_border_left_hider);
            rightBorderHider = view.findViewById(R.id.makeup_menu_sub_item_border_right_hider);
        }

        /**
         * Per type: ONLY_ONE makes both hiders INVISIBLE, FIRST shows only the right one, NORMAL
         * shows both, and LAST shows only the left one. INVISIBLE keeps the view's space, unlike
         * GONE.
         */
        void updateBorders(LayoutType layoutType) {
            switch (layoutType) {
                case LAST:
                    leftBorderHider.setVisibility(View.VISIBLE);
                    rightBorderHider.setVisibility(View.INVISIBLE);
                    break;
                case FIRST:
                    leftBorderHider.setVisibility(View.INVISIBLE);
                    rightBorderHider.setVisibility(View.VISIBLE);
                    break;
                case NORMAL:
                    leftBorderHider.setVisibility(View.VISIBLE);
                    rightBorderHider.setVisibility(View.VISIBLE);
                    break;
                case ONLY_ONE:
                    leftBorderHider.setVisibility(View.INVISIBLE);
                    rightBorderHider.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Chooses which border hiders updateBorders shows.
     */
    enum LayoutType {
        ONLY_ONE,
        FIRST,
        NORMAL,
        LAST
    }

    void setLayoutType(LayoutType layoutType) {
        // The new type shows only after the item is bound again.
        this.layoutType = layoutType;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_sub_item;
    }
}
