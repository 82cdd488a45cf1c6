/*
 * Supplies the live face-contour palette list. Each palette becomes a ContourColorItem, and each
 * row is drawn either as a "none" cell when the position is locked or as a two-color swatch when
 * it is not. The constructor passes every ViewType to the base adapter, and getItemViewType
 * returns an ordinal of that same enum. A ContourColorItem shows the session's cached contour
 * colors when its palette is the one the session holds for FACE_CONTOUR, and its own colors
 * otherwise. Swatch bitmaps come from one static cache keyed by drawable resource id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorViewHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.ColorChooserPanel;
import com.pf.common.cache.BitmapLruCache;
import com.pf.common.utility.Bitmaps;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContourPaletteAdapter extends DefaultColorAdapter<ColorItem, ColorViewHolder> {

    public ContourPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    protected List<YMKPrimitiveData.DetectedColor> getColors(ColorItem item) {
        return item.getColors();
    }

    @Override
    protected ColorItem createItem(SkuUnit.Palette palette) {
        return new ContourColorItem(palette);
    }

    @Override
    public int getItemViewType(int position) {
        // NONE is ordinal 0 and PALETTE is ordinal 1. For example, if isLocked(3) is true, row 3
        // reports 0 and gets the none layout; an unlocked row reports 1.
        ViewType viewType = ViewType.NONE;
        if (!isLocked(position)) {
            viewType = ViewType.PALETTE;
        }
        return viewType.ordinal();
    }

    protected enum ViewType implements ActionTriggers.ViewTypeFactory<ColorViewHolder> {

        NONE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // NONE uses a plain PaletteViewHolder over the eye-color "none" layout, so its
                // setColors is the inherited ColorViewHolder one.
                return new PaletteViewHolder(inflater.inflate(R.layout.item_color_none_eye_color_video, parent, false));
            }
        },

        PALETTE {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PaletteViewHolder.TwoColorPaletteViewHolder(inflater.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false));
            }
        };
    }

    static class PaletteViewHolder extends ColorViewHolder {

        PaletteViewHolder(View itemView) {
            super(itemView);
        }

        static final class TwoColorPaletteViewHolder extends PaletteViewHolder {

            /**
             * The cache is static, so every TwoColorPaletteViewHolder shares it, and a drawable is
             * decoded only when its id is not already cached.
             */
            private static final BitmapLruCache<Integer> bitmapCache = new BitmapLruCache<Integer>(64) {
                @Override
                protected Bitmap create(Integer id) {
                    return loadBitmap(id);
                }

                protected Bitmap loadBitmap(Integer id) {
                    // Three tries in order: the base cache's create, then decoding the resource,
                    // then a blank 1x1 ARGB_8888 bitmap. Because of the last fallback,
                    // BitmapDrawable never receives null from this cache.
                    Bitmap bitmap = super.create(id);
                    if (Bitmaps.isValid(bitmap)) {
                        return bitmap;
                    }
                    bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), id);
                    if (Bitmaps.isValid(bitmap)) {
                        return bitmap;
                    }
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
            };

            private final ColorChooserPanel panel;

            TwoColorPaletteViewHolder(View itemView) {
                super(itemView);
                // Takes the first two chooser ids as color views and no texture views, so the
                // panel has two color slots.
                panel = new ColorChooserPanel.Builder(itemView)
                        .setColorViewIds(ColorChooserPanel.chooserIds.subList(0, 2))
                        .setTextureViewIds(Collections.emptyList())
                        .setColorDrawable(new BitmapDrawable(Globals.getInstance().getResources(),
                                bitmapCache.get(R.drawable.colorbtn_eyeshadow_color)))
                        .setShineDrawable(new BitmapDrawable(Globals.getInstance().getResources(),
                                bitmapCache.get(R.drawable.colorbtn_eyeshadow_color_shine)))
                        .build();
                // INVISIBLE hides the close icon but keeps its space in the layout, unlike GONE.
                findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
            }

            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
                panel.setColors(colors);
                // The row is made visible every time colors are set on it.
                itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    static class ContourColorItem extends ColorItem {

        public ContourColorItem(SkuUnit.Palette palette) {
            super(palette);
        }

        @Override
        public List<YMKPrimitiveData.DetectedColor> getColors() {
            String guid = CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.FACE_CONTOUR);
            SkuUnit.Palette palette = getPalette();
            // Falls back to the palette's own colors when the session guid is null or empty, or
            // when it names another palette. The id comparison ignores case: a session guid "ABC"
            // matches palette id "abc".
            if (TextUtils.isEmpty(guid) || !palette.getId().equalsIgnoreCase(guid)) {
                return super.getColors();
            }
            List<YMKPrimitiveData.DetectedColor> colors = CameraSessionManager.getInstance().getCachedColors(BeautyMode.FACE_CONTOUR);
            // A session that has the guid but null or empty cached colors also falls back to the
            // palette's own colors.
            if (colors == null || colors.isEmpty()) {
                return super.getColors();
            }
            // unmodifiableList wraps rather than copies, so callers cannot change the list through
            // it, but it still reflects whatever list getCachedColors returned.
            return Collections.unmodifiableList(colors);
        }
    }
}
