/*
 * A header row for one makeup mode in a FlexibleAdapter list that can expand to show its sub-items
 * and collapse back. Sub-items passed to addSubItem are also kept in a local list so each one can
 * be tagged FIRST, LAST, ONLY_ONE or NORMAL by its place. Binding shows the icon and title while
 * collapsed and a back button while expanded. It styles the title as activated when this item's
 * mode equals the StatusManager's current makeup mode. A click on the layout either collapses the
 * expanded row or goes to the listener, and equality rests only on the two resource ids.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.google.common.base.Objects;
import com.pf.common.utility.ColorUtils;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

public final class ExpandableMakeupItem
        extends eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem {

    /**
     * Every instance shares this one view type because it comes from the class object's identity
     * hash, so its value is not fixed between process runs.
     */
    public static final int VIEW_TYPE = ExpandableMakeupItem.class.hashCode();

    private final int titleRes;
    private final int iconRes;

    private final MakeupMode mode;
    private final YMKSavingPageEvent.Operation operation;
    private OnItemClickListener listener;

    /**
     * Mirrors the order of addSubItem calls and is used only to work out each sub-item's layout
     * type.
     */
    private final List<SubItem> subItems = new ArrayList<>();

    public interface OnItemClickListener{
        void onItemClick(int position, eu.davidea.viewholders.ExpandableViewHolder viewHolder);
    }

    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast holds only for holders built by createViewHolder; any other holder type throws
        // ClassCastException.
        bindItemView(adapter, (ExpandableMakeupViewHolder) holder, position, payloads);
    }


    @Override
    public eu.davidea.flexibleadapter.items.AbstractExpandableItem addSubItem(eu.davidea.flexibleadapter.items.IFlexible item) {
        // Passing anything that is not a SubItem throws ClassCastException here.
        return addSubItem((SubItem) item);
    }

    public ExpandableMakeupItem(int iconRes, int titleRes, MakeupMode mode, YMKSavingPageEvent.Operation operation) {
        super();
        this.titleRes = titleRes;
        this.iconRes = iconRes;

        setDraggable(false);
        setSelectable(true);
        setSwipeable(false);

        this.mode = mode;
        this.operation = operation;
    }

    @Override
    public int hashCode() {
        // Matches equals by using only the title and icon ids, so mode and operation are ignored
        // and two items with the same ids are equal.
        return Objects.hashCode(titleRes, iconRes);
    }

    @Override
    public int getItemViewType() {
        return VIEW_TYPE;
    }

    public YMKSavingPageEvent.Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object inObject) {
        return inObject instanceof ExpandableMakeupItem &&
                this.titleRes == ((ExpandableMakeupItem) inObject).titleRes && this.iconRes
                == ((ExpandableMakeupItem) inObject).iconRes;
    }

    public eu.davidea.flexibleadapter.items.AbstractExpandableItem addSubItem(SubItem subItem) {
        this.subItems.add(subItem);
        // Runs before the super call so the types are set before the adapter sees the new child.
        // Three adds give FIRST, NORMAL, LAST; a single add gives ONLY_ONE.
        updateLayoutTypes();
        return super.addSubItem(subItem);
    }

    private void updateLayoutTypes(){
        // first one is FIRST, last one is LAST, a single one is ONLY_ONE
        if(subItems.isEmpty()) return;

        // Every entry is reset first, so an item that was LAST before another add becomes NORMAL.
        for (SubItem item : this.subItems) {
            item.setLayoutType(SubItem.LayoutType.NORMAL);
        }

        SubItem first = this.subItems.get(0);
        SubItem last = this.subItems.get(subItems.size() - 1);
        // This is a reference check, so it is also true if the same SubItem object was added twice
        // as the only entries.
        if(first == last) {
            first.setLayoutType(SubItem.LayoutType.ONLY_ONE);
            return;
        }

        first.setLayoutType(SubItem.LayoutType.FIRST);
        last.setLayoutType(SubItem.LayoutType.LAST);

    }

    public ExpandableMakeupViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new ExpandableMakeupViewHolder(view, adapter);
    }

    public void bindItemView(eu.davidea.flexibleadapter.FlexibleAdapter adapter,
                             final ExpandableMakeupViewHolder holder, final int position, List payloads) {
        // When payloads are present the icon and title are not rebound; only the visibility,
        // margins and style below are refreshed.
        if (!payloads.isEmpty()) {
            Log.d(getClass().getSimpleName(), "GroupItem Payload " + payloads + " - " + titleRes);
        } else {
            Log.d(getClass().getSimpleName(), "GroupItem NoPayload - " + titleRes);
            holder.icon.setImageResource(this.iconRes);
            holder.title.setText(this.titleRes);
        }

        // Manage visibility of items
        holder.backButton.setVisibility(isExpanded() ? View.VISIBLE : View.INVISIBLE);
        // The cast assumes the back button's parent supplies margin layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.backButton.getLayoutParams();
        // The t6dp dimension is used while expanded and t16dp while collapsed, and it is applied
        // to both left and right margins.
        int margin = ColorUtils.getDimensionPixelSize(isExpanded() ? R.dimen.t6dp : R.dimen.t16dp);
        params.setMargins(margin, 0, margin, 0);
        holder.backButton.setLayoutParams(params);

        holder.icon.setVisibility(isExpanded() ? View.INVISIBLE : View.VISIBLE);
        holder.title.setVisibility(isExpanded() ? View.INVISIBLE : View.VISIBLE);

        // set text style and activation for the current mode
        final boolean isCurrentMode = isCurrentMode();
        final int TextStyleId = isCurrentMode ? R.style.EditBottomBarItemTextActivated : R.style.EditBottomBarItemText;
        holder.title.setTextAppearance(holder.title.getContext(), TextStyleId);
        // The activated state lets the content view's drawables reflect the current mode along
        // with the text style.
        holder.getContentView().setActivated(isCurrentMode);

        // While expanded the layout acts as a back button, otherwise the click goes to the listener
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expansion is read at click time, not bind time, so a stale bind still routes the
                // click correctly.
                if (isExpanded()) {
                    // Hands the click to the holder's own expandable click handling, which
                    // collapses the row because isViewCollapsibleOnClick returns true.
                    holder.onClick(holder.itemView);
                } else if (listener != null){
                    // The position is the holder's current adapter position.
                    listener.onItemClick(holder.getAdapterPosition(), holder);
                }
            }
        });
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public MakeupMode getMode() {
        return mode;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.makeup_menu_expandable_item;
    }

    private boolean isCurrentMode() {
        // MakeupMode is compared by reference; this is read on every bind, so a mode change only
        // shows after a rebind.
        return this.mode == StatusManager.getInstance().getMakeupMode();
    }

    static class ExpandableMakeupViewHolder extends eu.davidea.viewholders.ExpandableViewHolder {

        RelativeLayout layout;
        ImageView icon;
        View backButton;
        TextView title;

        ExpandableMakeupViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter, true);

            layout = (RelativeLayout) view.findViewById(R.id.makeup_menu_layout);
            icon = (ImageView) view.findViewById(R.id.makeup_menu_expandable_image);
            backButton = view.findViewById(R.id.makeup_menu_expandable_back_btn);
            title = (TextView) view.findViewById(R.id.makeup_menu_expandable_title);
        }

        /**
         * A click expands the row and a click also collapses it, but a long click never collapses
         * it.
         */
        @Override
        protected boolean isViewExpandableOnClick() {
            return true;
        }

        @Override
        protected boolean isViewCollapsibleOnLongClick() {
            return false;
        }

        @Override
        protected boolean isViewCollapsibleOnClick() {
            return true;
        }
    }
}
