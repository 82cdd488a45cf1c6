/*
 * Base for pattern lists shown in a fragment. It keeps one shared default row built from
 * Pattern2.NONE, recognised by identity, and tests whether a position or the selection is that
 * row. getTextures finds the first row of the texture view type and asks the database which
 * palettes belong to its pattern, falling back to the SKU unit's own palettes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FragmentTextureAdapter<ITEM extends BaseFragmentListAdapter.PatternItem, VH extends BaseFragmentListAdapter.FragmentViewHolder> extends
        BaseFragmentListAdapter<ITEM, VH> {

    /**
     * Created in a field initializer after the base constructor returns, so a subclass's
     * createItem runs before that subclass's own fields are set.
     */
    public final ITEM DEFAULT_ITEM = createItem(SkuUnit.Pattern2.NONE);

    public FragmentTextureAdapter(final Fragment fragment, final RecyclerView recyclerView,
                                  final List<? extends ActionTriggers.ViewTypeFactory<VH>> factories) {
        super(fragment, recyclerView, factories);
    }


    public boolean isDefaultItem(ITEM item) {
        return DEFAULT_ITEM == item;
    }

    /**
     * -1 and positions past the end give false without reaching getItem.
     */
    public boolean isDefaultAt(int position) {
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
        return position != -1 && !isDefaultAt(position);
    }

    /** The view type of texture items; the first factory's unless a subclass says otherwise. */
    protected int getPatternViewType() {
        return 0;
    }

    /**
     * Scans by view type rather than by DEFAULT_ITEM, so rows of other view types are skipped. It
     * returns -1 when no row has the texture type.
     */
    private int findFirstTextureIndex() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == getPatternViewType()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses only the first texture row's pattern GUID, and the query gets null as its last
     * argument. Each palette GUID found becomes a palette for the unit's selected SKU. A query
     * with no results gives skuUnit.getPalettes(), and a list with no texture row gives an empty
     * list.
     */
    public List<SkuUnit.Palette> getTextures(SkuUnit skuUnit) {
        int firstIndex = findFirstTextureIndex();
        if (firstIndex == -1) {
            return Collections.emptyList();
        }
        List<SkuUnit.Palette> ret = new ArrayList<>();
        final YMKPrimitiveData.PatternData item = getItem(firstIndex).getPattern().getData();
        List<String> matchingPalettes = YmkDatabase.YmkColorQuery.getPaletteGuidsByPattern(
                AppContextHolder.getReadableDatabase(), item.getGuid(), null);
        if (!CollectionUtils2.isEmpty((matchingPalettes))) {
            for (String palette : matchingPalettes) {
                ret.add(new SkuUnit.Palette(skuUnit.getSelectedSku(), palette));
            }
        }
        return ret.isEmpty() ? skuUnit.getPalettes() : ret;
    }

    /**
     * Wraps one pattern in the subclass's item type; it is also called for DEFAULT_ITEM during
     * construction.
     */
    protected abstract ITEM createItem(SkuUnit.Pattern2 pattern);

}
