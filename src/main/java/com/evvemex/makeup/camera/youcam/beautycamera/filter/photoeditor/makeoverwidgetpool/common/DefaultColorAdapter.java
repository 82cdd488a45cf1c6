/*
 * Adds one shared default row, built from the none palette, to the colour list and answers
 * questions that must skip it. DEFAULT_ITEM is recognised only by identity, so list-building
 * methods insert that exact instance. The lookups walk past the default row to the first real
 * palette. getSkuColors uses that palette to ask the database for matching patterns and falls back
 * to the SKU unit's own patterns.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.app.Activity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DefaultColorAdapter<ITEM extends ColorAdapter.ColorItem, VH extends ColorAdapter.ColorViewHolder>
        extends ColorAdapter<ITEM, VH> {

    /**
     * Built in a field initializer, which runs after the ColorAdapter constructor returns but
     * before a subclass's fields are set. A subclass's createItem must therefore not depend on its
     * own fields.
     */
    public final ITEM DEFAULT_ITEM = createItem(SkuUnit.Palette.NONE);

    public DefaultColorAdapter(final Activity activity, final List<? extends ActionTriggers.ViewTypeFactory<VH>> reusableFactories) {
        this(activity, reusableFactories, true);
    }

    public DefaultColorAdapter(final Activity activity, final List<? extends ActionTriggers.ViewTypeFactory<VH>> factories, boolean subtractPadding) {
        super(activity, factories, subtractPadding);
    }


    @Override
    public void setItems(Iterable<SkuUnit.Palette> items) {
        // toItems returns a mutable list, so the default row can go in at index 0; palettes [A, B]
        // become [DEFAULT, A, B].
        final List<ITEM> ret = toItems(items);
        ret.add(0, DEFAULT_ITEM);

        replaceItems(ret);
    }

    /**
     * Puts the default item at index 0: in place of a leading none palette (the hair units list
     * one first), or before the palettes when none leads (a white list left it out).
     */
    protected final void putDefaultFirst(List<ITEM> items) {
        if (!items.isEmpty() && SkuUnit.Palette.NONE.getId().equals(items.get(0).getPalette().getId())) {
            items.set(0, DEFAULT_ITEM);
        } else {
            items.add(0, DEFAULT_ITEM);
        }
    }

    /**
     * Same list without the default row; isLocked and firstNonDefaultIndex then treat every row as
     * a real palette.
     */
    public void setItemsWithoutDefault(Iterable<SkuUnit.Palette> items) {
        replaceItems(toItems(items));
    }

    public boolean isDefaultItem(ITEM item) {
        return DEFAULT_ITEM == item;
    }

    /**
     * Only the default row is locked here, and -1 or a position past the end gives false. This
     * public method is separate from ColorAdapter's private isLocked, which onBindViewHolder and
     * isItemEnabled still call.
     */
    public boolean isLocked(int position) {
        if (position == -1) {
            return false;
        }
        if (position >= getItemCount()) {
            return false;
        }
        return isDefaultItem(getItem(position));
    }

    public boolean isSelectedNotDefault() {
        final int position = getSelectedPosition();
        return position != -1 && !isLocked(position);
    }

    /**
     * For [DEFAULT, A, B] this is 1. An empty list, or one holding only the default row, gives -1,
     * and allDefault then reports true.
     */
    public int firstNonDefaultIndex() {
        for (int i = 0; i < getItemCount(); i++) {
            if (!isLocked(i)) {
                return i;
            }
        }
        return -1;
    }

    public boolean allDefault() {
        return firstNonDefaultIndex() < 0;
    }

    /**
     * Only the first non-default row is used. Its palette id and source type select pattern GUIDs,
     * with modes ALL and THREE_D for 3D-capable units and null otherwise, and each GUID is wrapped
     * with the unit's selected SKU. A query with no results gives the unit's own patterns, and a
     * list with no real row gives an empty list.
     */
    public List<SkuUnit.Pattern2> getSkuColors(SkuUnit skuUnit) {
        int firstNonDefaultIndex = firstNonDefaultIndex();
        if (firstNonDefaultIndex == -1) {
            return Collections.emptyList();
        }
        List<SkuUnit.Pattern2> ret = new ArrayList<>();

        final SkuUnit.Palette palette = getItem(firstNonDefaultIndex).getPalette();

        final ImmutableList<YMKPrimitiveData.TextureSupportedMode> modes = skuUnit.supportsThreeD()
                ? ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D)
                : null;
        List<String> matchingPatterns = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(
                AppContextHolder.getReadableDatabase(), palette.getId(), palette.getData().getSourceType(), modes);
        if (!CollectionUtils2.isEmpty(matchingPatterns)) {
            for (String pattern : matchingPatterns) {
                ret.add(new SkuUnit.Pattern2(skuUnit.getSelectedSku(), pattern));
            }
        }
        return ret.isEmpty() ? skuUnit.getPatterns(): ret;
    }

    /** Selects the palette of the id. */
    public void highlight(String paletteId) {
        // An unknown id gives -1, which also clears any paired selection through
        // ColorAdapter.setSelectedPosition.
        setSelectedPosition(positionOfId(paletteId));
    }

    /** Whether the row holds a palette whose colours may be edited (not the default "none" row). */
    public boolean isEditable(int position) {
        return isValidPosition(position) && !isDefaultItem(getItem(position));
    }

    public void notifyPositions(List<Integer> positions) {
        // Rebinds each listed row separately instead of the whole list; a duplicate position is
        // notified twice.
        for (int position : positions) {
            notifyItemChanged(position);
        }
    }

    public void reloadItems() {
        refresh();
    }
}
