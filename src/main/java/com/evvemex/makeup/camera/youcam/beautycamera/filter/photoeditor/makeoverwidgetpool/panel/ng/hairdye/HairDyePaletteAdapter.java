package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;

import java.util.Arrays;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * The hair colours of the photo editor's hair dye panel: a "none" row, then one row per palette of
 * the selected series.
 */
public class HairDyePaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {
    enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder> {
        NONE(R.layout.item_color_none_hair), COLOR(R.layout.item_color_hair_dye_large);

        private final int layout;

        ViewType(int layout) {
            this.layout = layout;
        }

        @Override
        public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return new ColorAdapter.ColorViewHolder(inflater.inflate(layout, parent, false));
        }
    }

    public HairDyePaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    /** Null or the empty palette: no hair colour. */
    public static boolean isNone(SkuUnit.Palette palette) {
        return palette == null || palette == SkuUnit.Palette.NONE;
    }

    /** Reads the palettes' colours in the background, so that their rows show them at once. */
    public static Completable loadThumbnails(List<SkuUnit.Palette> palettes) {
        return Completable.fromAction(() -> {
            for (SkuUnit.Palette palette : palettes) {
                palette.getData();
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        return (isDefaultItem(getItem(position)) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    public void setPalettes(Iterable<SkuUnit.Palette> palettes) {
        setItems(palettes);
    }

    /** The row of the palette, or -1. */
    public int indexOf(SkuUnit.Palette palette) {
        for (int i = 0; palette != null && i < getItemCount(); i++) {
            ColorAdapter.ColorItem item = getItem(i);
            if (!isDefaultItem(item) && TextUtils.equals(item.getPalette().getId(), palette.getId())) {
                return i;
            }
        }
        return -1;
    }

    /** A palette row (not the "none" row), whose colours the colour picker may change. */
    public boolean isCustomizable(int position) {
        return position >= 0 && position < getItemCount() && !isDefaultItem(getItem(position));
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }
}
