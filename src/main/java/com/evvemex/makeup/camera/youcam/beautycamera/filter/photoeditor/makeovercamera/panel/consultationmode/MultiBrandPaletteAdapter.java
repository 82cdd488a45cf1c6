/*
 * Adapters that show palette color items in a selectable list for the consultation camera panel:
 * one base class and several nested variants. The base binds each row, marks the row at the
 * selected position, and gives locked rows a spoken description built from the feature mode. Each
 * variant supplies two view types: a "none" cell for locked positions and a color cell for the
 * rest. It picks their layouts by checking accessibility mode when each holder is created. The
 * lipstick variant also resolves a texture and shade index per row through a database query and a
 * shade cache, and the hair variant loads textures with Glide once thumbnails are fetched.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ResourcePaths;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.YmkColorQuery;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.PaletteInfos;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.PaletteInfos.PaletteInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorViewHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.ViewTypeFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

class MultiBrandPaletteAdapter
        extends DefaultColorAdapter<ColorItem, ColorViewHolder> {

    /**
     * Feature whose readable name goes into the content description of locked rows; in this file
     * it is read nowhere else.
     */
    private final SkuBeautyMode.FeatureMode mode;

    /**
     * Private, so only the nested subclasses below can build it; each passes its own view type
     * factories, listed in ordinal order.
     */
    private MultiBrandPaletteAdapter(
            Activity activity,
            List<? extends ViewTypeFactory<ColorViewHolder>> viewTypes,
            SkuBeautyMode.FeatureMode mode
    ) {
        super(activity, viewTypes);
        this.mode = mode;
    }

    @Override
    protected ColorItem createItem(SkuUnit.Palette candidate) {
        return new ColorItem(candidate);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Runs on every bind, because holders are recycled; an unselected row resets the flag to
        // false instead of keeping a reused holder's highlight.
        holder.itemView.setSelected(position == getSelectedPosition());
        // Locked rows are read as the turn-off string, the feature name and the button string,
        // joined with no separators.
        if (isLocked(position)) {
            Resources resources = AppContext.getInstance().getResources();
            holder.itemView.setContentDescription(
                    resources.getString(R.string.accessibility_turn_off)
                            + AccessibilityText.getFeatureName(mode)
                            + resources.getString(R.string.accessibility_button)
            );
        }
    }

    /**
     * Variant using the standard none and color cell layouts.
     */
    protected static class LivePaletteAdapter extends MultiBrandPaletteAdapter {

        /**
         * The constant order matters: values() is handed to the superclass, so NONE sits at index
         * 0 and COLOR at 1, the same numbers getItemViewType returns.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent);
                }

                private ColorViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                    // The layout is fixed when the holder is inflated, so a holder created before
                    // accessibility mode changes keeps its old layout.
                    return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent);
                }

                private ColorViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }
            }
        }

        public LivePaletteAdapter(
                Activity activity,
                SkuBeautyMode.FeatureMode mode
        ) {
            super(activity, Arrays.asList(ViewType.values()), mode);
        }

        @Override
        public int getItemViewType(int position) {
            // Locked positions get the none cell and every other position gets a color cell.
            return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }
    }


    /**
     * Same as the live variant, except that outside accessibility mode it inflates the "_ex" none
     * and color layouts.
     */
    static class MultiBrandPaletteExAdapter extends MultiBrandPaletteAdapter {

        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent);
                }

                private ColorViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_color_none_accessibility : R.layout.item_color_none_ex, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent);
                }

                private ColorViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
                }
            }
        }

        MultiBrandPaletteExAdapter(Activity activity,
                                   SkuBeautyMode.FeatureMode mode) {
            super(activity, Arrays.asList(ViewType.values()), mode);
        }

        @Override
        public int getItemViewType(int position) {
            return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }
    }

    /**
     * Lipstick rows draw a texture mask chosen from the palette's lipstick type. For
     * holographic-capable colors they also tint it by a shade index and overlay a gloss layer.
     */
    static class LipstickPaletteAdapter2 extends MultiBrandPaletteExAdapter {

        /**
         * Guava cache with no size or time limit, keyed by palette id; each id is looked up
         * through loadShade once and kept for the adapter's lifetime.
         */
        private final LoadingCache<String, PaletteInfo> shadeCache = CacheBuilder.newBuilder()
                .build(CacheLoader.from(LipstickPaletteAdapter2::loadShade));

        private static PaletteInfo loadShade(String id) {
            // Always asks for the holographic lipstick type's palette info, whatever type the row
            // has.
            return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), id);
        }


        /**
         * Loader tied to the owning activity; it is used only for cached type textures.
         */
        final ActivityImageLoader textureLoader;

        LipstickPaletteAdapter2(Activity activity) {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            this.textureLoader = ActivityImageLoader.getForActivity(activity);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder cvh, int position) {
            super.onBindViewHolder(cvh, position);
            // Uses the first color of the item, or null when the item has no colors.
            cvh.updateSerialColor(com.google.common.collect.Iterables.getFirst(getItem(position).getColors(), null));
            final SQLiteDatabase database = AppContextHolder.getReadableDatabase();

            String id = getItem(position).getPalette().getData().getGuid();
            // Lipstick type names stored for the palette's guid, with no source-type filter; no
            // rows gives an empty string below, which leaves colorType null and the drawable null.
            List<String> colors = YmkColorQuery.queryLipstickTypes(database, id, (YMKPrimitiveData.SourceType) null);
            String color = !CollectionUtils2.isEmpty(colors) ? colors.get(0) : "";

            // Round-trips the stored name through the enum so the texture key is the canonical
            // type name.
            String colorType = TextUtils.isEmpty(color) ? null : YMKPrimitiveData.LipstickType.fromName(color).getName();

            // Only an already cached drawable is used; nothing is loaded here, so an uncached type
            // draws no mask.
            BitmapDrawable glossDrawable = TextUtils.isEmpty(colorType) ? null : textureLoader.getCachedDrawable(colorType);
            if (YMKPrimitiveData.isValidColor(color) && glossDrawable != null) {
                // holographic colors tint the mask with the shade index and add the default gloss layer
                PaletteInfo paletteInfo = findShade(getItem(position).getPalette().getId(), shadeCache);
                // A missing or failed lookup returns the EMPTY sentinel, compared by identity, and
                // falls back to the default shade index.
                int shade = (paletteInfo == PaletteInfos.EMPTY) ? YMKPrimitiveData.DEFAULT_INDEX : paletteInfo.getIndex();
                cvh.setMaskBitmapWithColor(glossDrawable.getBitmap(), shade);
                // The gloss mask comes from the loader found through the row's view, not from
                // textureLoader; if it is not cached, the gloss bitmap is cleared.
                glossDrawable = ActivityImageLoader.getForView(cvh.itemView).getCachedDrawable(YMKPrimitiveData.getGlossMaskId());
                cvh.setGlossBitmap(glossDrawable != null ? glossDrawable.getBitmap() : null);
            } else {
                // Setting null when no texture is cached clears any mask left on a recycled
                // holder.
                cvh.setMaskBitmap(glossDrawable != null ? glossDrawable.getBitmap() : null);
            }
        }

        /**
         * Any Throwable from the cache, including Guava's exception for a loader that returns
         * null, becomes EMPTY, so binding never fails on a shade lookup.
         */
        private static PaletteInfo findShade(String shadeId, LoadingCache<String, PaletteInfo> shadeCache) {
            try {
                return shadeCache.get(shadeId);
            } catch (Throwable e) {
                return PaletteInfos.EMPTY;
            }
        }
    }

    /**
     * Hair dye rows show each palette's first color as a texture image loaded asynchronously.
     */
    static class LiveHairPaletteAdapter extends MultiBrandPaletteAdapter {

        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {

                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent);
                }

                private LiveHairViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.NoneViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return inflate(inflater, parent);
                }

                private LiveHairViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.HairColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ?
                            R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
                }
            }
        }

        LiveHairPaletteAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        @Override
        public void setItems(Iterable<SkuUnit.Palette> items) {
            // The items iterable is walked twice, here and again when thumbnails are loaded, so it
            // must be re-iterable.
            List<ColorItem> list = toItems(items);
            // the first slot always holds the default item
            putDefaultFirst(list);
            replaceItems(list);

            // Thumbnails load after the list is already shown; when loading finishes,
            // onItemsLoaded redraws the rows.
            HairDyePaletteAdapter.loadThumbnails(com.google.common.collect.Lists.newArrayList(items)).subscribe(this::onItemsLoaded, RxSchedulers.MAIN_THREAD);
        }

        /** The palettes' thumbnails are loaded: redraw the list (on the main thread). */
        private void onItemsLoaded() {
            // The refresh is posted to the UI thread, because adapter redraws must run there.
            AppContext.runOnUiThread(this::refresh);
        }

        @Override
        public int getItemViewType(int position) {
            // Locked positions take NONE's ordinal; other positions take the COLOR ordinal of
            // OneBrandPaletteAdapter's hair adapter.
            return isLocked(position) ? ViewType.NONE.ordinal()
                    : OneBrandPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The cast holds because both ViewType factories in this class create
            // LiveHairViewHolder subclasses.
            LiveHairViewHolder lhvh = (LiveHairViewHolder) holder;
            lhvh.bind(this, getItem(position));
        }

        static class LiveHairViewHolder extends ColorViewHolder {

            public LiveHairViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Does nothing by default, which is all NoneViewHolder needs.
             */
            void bind(MultiBrandPaletteAdapter adapter, ColorItem item) {
            }

            private static class NoneViewHolder extends LiveHairViewHolder {

                public NoneViewHolder(View itemView) {
                    super(itemView);
                }
            }

            private static class HairColorViewHolder extends LiveHairViewHolder {
                final ImageView colorTexture;

                public HairColorViewHolder(View itemView) {
                    super(itemView);
                    colorTexture = itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(MultiBrandPaletteAdapter adapter, ColorItem item) {
                    // Cleared before the early return, so a recycled holder whose new item has no
                    // colors shows no texture from its previous row.
                    colorTexture.setImageBitmap(null);
                    if (item.getPalette().getColors().isEmpty()) {
                        return;
                    }
                    // Only the first color's texture is shown; the rest of the palette's colors
                    // are ignored here.
                    YMKPrimitiveData.DetectedColor color = item.getPalette().getColors().get(0);
                    // The Glide request is scoped to the adapter's activity, and the texture
                    // cross-fades in once it loads into colorTexture.
                    Glide.with(adapter.getActivity())
                            .load(ResourcePaths.getTexturePath(color.getTextureDirectory(), color.getTextureName()))
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                            .into(colorTexture);
                }
            }
        }
    }
}
