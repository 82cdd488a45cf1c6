/*
 * Adapters for the consultation-mode color palette list, turning palettes into ColorItems and
 * binding them to NONE or COLOR rows. OneBrandPaletteAdapter marks the selected row and gives
 * locked rows a spoken description built from its feature mode. Each subclass passes its own
 * ViewType enum as the view factories and returns a constant's ordinal from getItemViewType, so
 * each constant creates the holder for its row kind. The shade-finder, lipstick and hair-dye
 * subclasses then add to binding: a category label and best-match icon, a tinted lipstick mask
 * with gloss, or a Glide-loaded hair texture.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.PaletteInfos;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.PaletteInfos.PaletteInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase.YmkColorQuery;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ResourcePaths;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils;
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
import java.util.Collection;
import java.util.List;

/**
 * Base adapter for the palette list: all row kinds share its selection and accessibility binding,
 * and subclasses add only view types and extra drawing.
 */
class OneBrandPaletteAdapter extends DefaultColorAdapter<ColorItem, ColorViewHolder> {
    /**
     * Used only to name the feature in the spoken description of locked rows.
     */
    private final SkuBeautyMode.FeatureMode featureMode;

    /**
     * The factory list is indexed by view type; subclasses pass ViewType.values(), so each
     * constant's ordinal, as returned by getItemViewType, is its own index in this list.
     */
    public OneBrandPaletteAdapter(Activity activity, List<? extends ViewTypeFactory<ColorViewHolder>> list, SkuBeautyMode.FeatureMode featureMode) {
        super(activity, list);
        this.featureMode = featureMode;
    }

    @Override
    protected ColorItem createItem(SkuUnit.Palette palette) {
        // Each palette becomes a plain ColorItem; no subclass here overrides this.
        return new ColorItem(palette);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // The base binding runs first so the selection and description set below are the ones left
        // on the row.
        super.onBindViewHolder(holder, position);
        // The selected state is set on every bind, so a recycled row that was selected at another
        // position is cleared.
        holder.itemView.setSelected(position == getSelectedPosition());
        // For locked rows the description is the turn-off string, then the feature name, then the
        // button string, joined with no separator.
        if (isLocked(position)) {
            Resources resources = AppContext.getInstance().getResources();
            holder.itemView.setContentDescription(
                    resources.getString(R.string.accessibility_turn_off) +
                    AccessibilityText.getFeatureName(featureMode) +
                    resources.getString(R.string.accessibility_button));
        }
    }

    /**
     * Palette list for the skin-tone shade finder: locked rows show the empty NONE cell, others
     * show a swatch with a shade category label.
     */
    static class ShadeFinderPaletteAdapter extends OneBrandPaletteAdapter {
        public ShadeFinderPaletteAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.SKIN_TONE);
        }

        @Override
        public int getItemViewType(int position) {
            // NONE has ordinal 0 and COLOR ordinal 1, matching their places in the factory list
            // given to the constructor.
            return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            // The cast holds because both ViewType constants create ShadeFinderViewHolder
            // subclasses.
            super.onBindViewHolder(holder, position);
            ((ShadeFinderViewHolder) holder).bind(this, getItem(position));
        }

        /**
         * Each constant's createViewHolder hands off to its createHolder, which inflates the row
         * layout and wraps it in the matching holder.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ShadeFinderViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ShadeFinderViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ShadeFinderViewHolder.ShadeFinderNoneViewHolder(inflater.inflate(
                            R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ShadeFinderViewHolder.ShadeFinderColorViewHolder(inflater.inflate(
                            R.layout.consultation_camera_shade_finder_item_color, parent, false));
                }
            }
        }

        static class ShadeFinderViewHolder extends ColorViewHolder {
            /**
             * No-op for the NONE row, which has nothing to fill in past the base binding.
             */
            void bind(OneBrandPaletteAdapter owner, ColorItem item) {
            }

            public ShadeFinderViewHolder(View itemView) {
                super(itemView);
            }

            private static class ShadeFinderNoneViewHolder extends ShadeFinderViewHolder {
                public ShadeFinderNoneViewHolder(View itemView) {
                    super(itemView);
                }
            }

            private static class ShadeFinderColorViewHolder extends ShadeFinderViewHolder {
                private final TextView categoryText;

                public ShadeFinderColorViewHolder(View itemView) {
                    super(itemView);
                    // Looked up once here and reused on every rebind of this holder.
                    categoryText = (TextView) itemView.findViewById(R.id.shadeCategoryText);
                }

                @Override
                void bind(OneBrandPaletteAdapter owner, ColorItem item) {
                    // Categories are looked up on every bind from the palette's sku guid and
                    // palette id, so they follow the current item.
                    String skuGuid = item.getPalette().getSkuGuid();
                    final List<ShadeFinderUtils.ShadeFinderCategory> categories = ShadeFinderUtils.getShadeCategories(skuGuid, item.getPalette().getId());
                    // The label is set only when the sku has a shade category other than NONE,
                    // and cleared otherwise.
                    if (!categories.contains(ShadeFinderUtils.ShadeFinderCategory.NONE)) {
                        categoryText.setText(ShadeFinderUtils.getItemShadeLabel(item.getPalette().getId()));
                    } else {
                        // Clearing is needed because a recycled holder would otherwise keep the
                        // label of the palette it showed before.
                        categoryText.setText("");
                    }
                    // Set on every bind, true only for BEST_MATCH, so the hot icon never carries
                    // over from a recycled row.
                    setHotIconVisible(categories.contains(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH));
                }
            }
        }
    }

    /**
     * Lipstick palette list: it keeps the Ex NONE/COLOR layouts and draws a lipstick-type mask,
     * tinted by a palette index, with a gloss layer over it.
     */
    static class LipstickPaletteAdapter extends LivePaletteExAdapter {
        // paletteGuid -> PaletteInfo
        private final LoadingCache<String, PaletteInfo> paletteCache = CacheBuilder.newBuilder()
                .build(CacheLoader.from(n -> loadPaletteInfo(n)));

        /**
         * Loader scoped to the host activity, used to fetch cached mask drawables by serial name.
         */
        final ActivityImageLoader imageLoader;

        LipstickPaletteAdapter(Activity activity) {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            imageLoader = ActivityImageLoader.getForActivity(activity);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // The serial color is the item's first color, or null when it has none.
            holder.updateSerialColor(com.google.common.collect.Iterables.getFirst(getItem(position).getColors(), null));

            // The color name comes from the lipstick types queried for this palette's id, and the
            // serial name is then the canonical LipstickType name for it.
            final String colorName = getColorName(getItem(position).getPalette().getId());
            final String serialName = getSerialName(colorName);
            // With no serial name there is no lookup, so colorDrawable stays null.
            final BitmapDrawable colorDrawable = !TextUtils.isEmpty(serialName) ? imageLoader.getCachedDrawable(serialName) : null;

            // Two paths: if the color name is not a valid color or no mask is cached, only the
            // plain mask is set, null when there is no drawable; otherwise the mask is tinted and
            // gloss is added.
            if (!YMKPrimitiveData.isValidColor(colorName) || colorDrawable == null) {
                holder.setMaskBitmap(colorDrawable != null ? colorDrawable.getBitmap() : null);
            } else {
                final PaletteInfo serialInfo = getCachedPaletteInfo(getItem(position).getPalette().getId(), paletteCache);
                // NOT_FOUND is matched by identity; both a missing palette and a failed load fall
                // back to DEFAULT_INDEX.
                final int colorIndex = serialInfo != PaletteInfos.NOT_FOUND ? serialInfo.getIndex() : YMKPrimitiveData.DEFAULT_INDEX;
                holder.setMaskBitmapWithColor(colorDrawable.getBitmap(), colorIndex);
                // The gloss drawable comes from a loader found through the row's view rather than
                // from the imageLoader field.
                final BitmapDrawable glossDrawable = ActivityImageLoader.getForView(holder.itemView).getCachedDrawable(YMKPrimitiveData.getGlossMaskId());
                holder.setGlossBitmap(glossDrawable != null ? glossDrawable.getBitmap() : null);
            }
        }

        /**
         * Returns null for a null or empty name; otherwise the name of the LipstickType that
         * fromName resolves, e.g. any name accepted by fromName maps to that type's own name.
         */
        private static String getSerialName(String colorName) {
            String serialName;
            if (!TextUtils.isEmpty(colorName)) {
                serialName = YMKPrimitiveData.LipstickType.fromName(colorName).getName();
            } else {
                serialName = null;
            }
            return serialName;
        }

        /**
         * Returns the first lipstick type found for the given id, or "" when the query finds none,
         * so callers never get null here.
         */
        private static String getColorName(String skuGuid) {
            String colorName;
            List<String> colors = YmkColorQuery.queryLipstickTypes(AppContextHolder.getReadableDatabase(), skuGuid, (YMKPrimitiveData.SourceType) null);
            if (!CollectionUtils2.isEmpty((Collection) colors)) {
                colorName = colors.get(0);
            } else {
                colorName = "";
            }
            return colorName;
        }

        /**
         * Cache loader: every key is looked up under the HOLOGRAPHIC lipstick type name.
         */
        private static PaletteInfo loadPaletteInfo(String paletteName) {
            return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), paletteName);
        }

        /**
         * Any error from the cache, including Guava's exception when the loader returns null,
         * becomes NOT_FOUND; Guava does not keep failed loads, so the next bind tries the lookup
         * again.
         */
        private static PaletteInfo getCachedPaletteInfo(String paletteName, LoadingCache<String, PaletteInfo> info) {
            PaletteInfo result;
            try {
                result = info.get(paletteName);
            } catch (Throwable e) {
                result = PaletteInfos.NOT_FOUND;
            }
            return result;
        }
    }

    /**
     * Hair-dye palette list: locked rows show the NONE cell, others a texture thumbnail that is
     * loaded after the list is first shown.
     */
    static class LiveHairPaletteAdapter extends OneBrandPaletteAdapter {
        LiveHairPaletteAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        @Override
        public int getItemViewType(int position) {
            return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        @Override
        public void setItems(Iterable<SkuUnit.Palette> items) {
            // The items iterable is walked here and again for the thumbnail load below, so it must
            // allow more than one iteration.
            final List<ColorItem> result = toItems(items);
            // Position 0 always shows defaultItem. The list is shown at once, before the palettes
            // below finish loading.
            putDefaultFirst(result);
            // The list is replaced before the thumbnail load starts.
            replaceItems(result);


            // Thumbnails load off the main thread, and completion triggers a redraw through
            // onPalettesLoaded.
            HairDyePaletteAdapter.loadThumbnails(com.google.common.collect.Lists.newArrayList(items))
                .subscribe(this::onPalettesLoaded, RxSchedulers.io);
        }

        /** The palettes' thumbnails are loaded: redraw the list (on the main thread). */
        private void onPalettesLoaded() {
            // The completion can arrive on a background thread, so refresh is posted to the UI
            // thread.
            AppContext.runOnUiThread(this::refresh);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            // The cast holds because both of this adapter's ViewType constants create
            // LiveHairViewHolder subclasses.
            super.onBindViewHolder(holder, position);
            ((LiveHairViewHolder)holder).bind(this, getItem(position));
        }

        /**
         * The accessibility check runs when each holder is created, so holders made before a
         * change in that setting keep their earlier layout.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public LiveHairViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.LiveHairNoneViewHolder(
                            inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ?
                                    R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public LiveHairViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new LiveHairViewHolder.LiveHairColorViewHolder(
                            inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ? R.layout.consultation_camera_item_accessibility_color :
                                            R.layout.consultation_camera_hair_dye_item_color,
                                    parent, false));
                }
            }
        }

        static class LiveHairViewHolder extends ColorViewHolder {
            /**
             * No-op for the NONE row; only the color row has a texture to load.
             */
            void bind(OneBrandPaletteAdapter owner, ColorItem item) {
            }

            public LiveHairViewHolder(View itemView) {
                super(itemView);
            }

            private static class LiveHairNoneViewHolder extends LiveHairViewHolder {
                public LiveHairNoneViewHolder(View itemView) {
                    super(itemView);
                }
            }

            private static class LiveHairColorViewHolder extends LiveHairViewHolder {
                final ImageView texture;

                public LiveHairColorViewHolder(View itemView) {
                    super(itemView);
                    // The texture view is found once and reused for each bound palette.
                    texture = (ImageView) itemView.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(OneBrandPaletteAdapter owner, ColorItem item) {
                    // Cleared first so that a palette with no colors, which returns right after,
                    // shows a blank texture instead of the recycled row's old one.
                    texture.setImageBitmap(null);
                    if(item.getPalette().getColors().isEmpty())
                        return;

                    // Only the first detected color's texture is shown.
                    YMKPrimitiveData.DetectedColor detectedColor = item.getPalette().getColors().get(0);

                    // The load is tied to the owner's activity, and into() replaces any earlier
                    // load still pending for this ImageView, so a fast rebind cannot show the
                    // previous palette's texture.
                    Glide.with(owner.getActivity())
                            .load(ResourcePaths.getTexturePath(detectedColor.getTextureDirectory(), detectedColor.getTextureName()))
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade())
                            .into(texture);
                }
            }
        }
    }

    /**
     * Generic live palette list for any feature mode: locked rows use the NONE cell, others the Ex
     * color layout, both with plain ColorViewHolders.
     */
    static class LivePaletteExAdapter extends OneBrandPaletteAdapter {
        LivePaletteExAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode) {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position) {
            return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    // A plain ColorViewHolder, so the base binding is all this row gets.
                    return new ColorViewHolder(inflater.inflate(
                            ConsultationModeUnit.isAccessibilityEnabled() ?
                                    R.layout.item_color_none_accessibility :
                                    R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(
                            ConsultationModeUnit.isAccessibilityEnabled() ?
                                    R.layout.consultation_camera_item_accessibility_color:
                                    R.layout.item_color_ex, parent, false));
                }
            }
        }
    }

    /**
     * Live palette list whose NONE row is chosen by item identity rather than by lock state.
     */
    protected static class LivePaletteAdapter extends OneBrandPaletteAdapter {
        public LivePaletteAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode) {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position) {
            // DEFAULT_ITEM is matched by reference, so only that exact instance gets the NONE row
            // and an equal copy would get a COLOR row.
            return (getItem(position) == DEFAULT_ITEM ? ViewType.NONE : ViewType.COLOR).ordinal();
        }

        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityEnabled() ?
                            R.layout.item_color_none_accessibility :  R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public ColorViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ColorViewHolder(inflater.inflate(
                            ConsultationModeUnit.isAccessibilityEnabled() ?
                                    R.layout.consultation_camera_item_accessibility_color:
                                    R.layout.consultation_camera_item_color, parent, false));
                }
            }
        }
    }
}
