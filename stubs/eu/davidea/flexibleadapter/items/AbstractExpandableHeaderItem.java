package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.ExpandableViewHolder;

/**
 * Stands in for flexible-adapter's expandable header (outside code): an expandable item that is
 * also the header of its sectionable sub items.
 */
public abstract class AbstractExpandableHeaderItem<VH extends ExpandableViewHolder, S extends ISectionable>
        extends AbstractExpandableItem<VH, S> implements IHeader<VH> {
    public AbstractExpandableHeaderItem() {
        setDraggable(false);
    }
}
