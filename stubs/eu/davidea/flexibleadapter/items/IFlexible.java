package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * Stands in for flexible-adapter's item contract (outside code; the served release needs
 * androidx): an item knows its layout, makes and binds its own view holder.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {
    boolean isEnabled();

    boolean isSelectable();

    void setSelectable(boolean selectable);

    boolean isDraggable();

    void setDraggable(boolean draggable);

    boolean isSwipeable();

    void setSwipeable(boolean swipeable);

    /** Whether a rebind is due when this item is replaced by newItem in updateDataSet. */
    boolean shouldNotifyChange(IFlexible newItem);

    int getItemViewType();

    int getLayoutRes();

    VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter);

    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads);
}
