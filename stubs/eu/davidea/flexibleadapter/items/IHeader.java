package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Stands in for flexible-adapter's header item (outside code): the item that a sectionable item
 * belongs to.
 */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
