/*
 * Base menu item whose identity is its pair of icon and text resource ids. equals compares both
 * ids and hashCode XORs them, so equal items hash alike.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

abstract class IdentifiedItem<VH extends FlexibleViewHolder> extends AbstractFlexibleItem<VH> {
    private final int textRes;
    private final int iconRes;

    IdentifiedItem(int iconRes, int textRes) {
        this.textRes = textRes;
        this.iconRes = iconRes;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IdentifiedItem) {
            IdentifiedItem other = (IdentifiedItem) o;
            return this.textRes == other.textRes && iconRes == other.iconRes;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR lets swapped pairs collide: icon 5 with text 3 and icon 3 with text 5 both hash to
        // 6, but equals still tells them apart.
        return textRes ^ iconRes;
    }

    /**
     * Binds nothing. Subclasses override this and call super first.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads) {
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTextRes() {
        return textRes;
    }
}
