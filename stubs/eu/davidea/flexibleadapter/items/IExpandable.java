package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Stands in for flexible-adapter's expandable item (outside code): an item whose sub items the
 * adapter shows under it while it is expanded.
 */
public interface IExpandable<VH extends RecyclerView.ViewHolder, S extends IFlexible> extends IFlexible<VH> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<S> getSubItems();

    /** Nesting depth of this expandable; 0 for top-level items. */
    int getExpansionLevel();
}
