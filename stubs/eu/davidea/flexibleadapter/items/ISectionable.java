package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Stands in for flexible-adapter's sectionable item (outside code): an item that knows its header.
 */
public interface ISectionable<VH extends RecyclerView.ViewHolder, H extends IHeader> extends IFlexible<VH> {
    H getHeader();

    void setHeader(H header);
}
