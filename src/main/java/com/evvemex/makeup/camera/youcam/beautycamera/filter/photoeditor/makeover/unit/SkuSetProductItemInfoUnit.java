/*
 * Shows the product items of a SKU set's current state as a list in a RecyclerView, and the unit
 * shows or hides that list. The adapter takes its items from those cached on the SkuSetState, or
 * builds them from the color-reference JSON of the set's first pattern and caches them back. On
 * each bind, an item's ProductInfo is loaded once and kept on the item, and then its brand,
 * product and item names and its cached image are bound, with empty parts hidden. The list is
 * reloaded at construction and again on each show.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ProductInfoLoader;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This unit is for contain a sku set item info.
 * <p>
 * When call {@link #hide()} / {@link #show()} method, The items are hide or visible
 * in recyclerView(RecyclerView.setVisibility).
 * </p>
 */

public final class SkuSetProductItemInfoUnit {
    private RecyclerView recyclerView;
    private SkuSetProductItemInfoAdapter adapter;

    public SkuSetProductItemInfoUnit(@NonNull Activity activity, @NonNull BeautyMode mode, View parentView, SkuSetUnit skuSetUnit, boolean showTitle) {
        // With no parent view, or no list view inside it, recyclerView and adapter stay null; show
        // and hide check only recyclerView.
        if (parentView == null) {
            return;
        }

        recyclerView = (RecyclerView) parentView.findViewById(R.id.skuSetItemsInfo);
        if (recyclerView != null) {
            adapter = new SkuSetProductItemInfoAdapter(activity, recyclerView, mode, skuSetUnit, showTitle);
            recyclerView.setAdapter(adapter);
        }
    }

    public boolean hasDifferentSource(SkuSetUnit source) {
        return adapter.source != source;
    }

    public void show() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            // The items are reloaded on every show, so the list follows the set that is current at
            // that moment.
            adapter.refreshAll();
        }
    }

    public void hide() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    public static final class SkuSetProductItemInfoAdapter extends ListAdapter<SkuSetProductItemInfoAdapter.AdapterItem, SkuSetProductItemInfoAdapter.ItemViewHolder> {

        private final SkuSetUnit source;
        private final BeautyMode mode;
        private final boolean showTitle;
        private final RecyclerView recycler;

        SkuSetProductItemInfoAdapter(@NonNull Activity activity, RecyclerView recycler, @NonNull BeautyMode mode, SkuSetUnit skuSetUnit, boolean showTitle) {
            super(activity, Arrays.asList(ViewType.values()));
            this.source = skuSetUnit;
            this.mode = mode;
            this.showTitle = showTitle;
            this.recycler = recycler;
            // The list is filled at construction, so it has items before the first show.
            refreshAll();
        }

        void refreshAll() {
            loadItems(mode, source);
        }

        @Override
        public final void onBindViewHolder(ItemViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            AdapterItem item = getItem(position);
            bindItem(holder, item);
        }

        public void bindItem(ItemViewHolder holder, AdapterItem adapterItem) {
            // fill product info
            // First time fill info into cached State.
            // Following time take info from cached State.
            ProductInfoLoader.ProductInfo state = adapterItem.getState();
            // EMPTY is a sentinel for "not loaded yet", compared by identity; after the first
            // load, the loaded info is reused on every later bind of the item.
            if (state == ProductInfoLoader.ProductInfo.EMPTY) {
                state = ProductInfoLoader.load(adapterItem.getInfo().mode, adapterItem.getInfo().id);
                if (state.getSkuMetadata() == SkuManager2.PERFECT_SKU) {
                    // A result carrying PERFECT_SKU is logged as an error but is still cached and
                    // bound like any other.
                    Log.error("SkuSetProductItemInfoUnit", "The sku id " + adapterItem.getInfo().id + " not in ready Sku.", new IllegalArgumentException());
                }

                adapterItem.setState(state);
            }

            holder.itemView.setVisibility(View.VISIBLE);
            bindViews(holder, adapterItem, state);
            // Posted so this runs after the current bind and layout pass. It leaves the list
            // unfrozen, so scrolling and later layouts keep working.
            AppContext.postToMainThread(this::freezeLayout);
        }

        private void freezeLayout() {
            recycler.setLayoutFrozen(false);
        }

        private void bindViews(ItemViewHolder holder, final AdapterItem item, ProductInfoLoader.ProductInfo state) {
            // The brand is shown only when titles are enabled and a brand name exists; each empty
            // text is set to GONE so that it takes no space.
            if (showTitle && !TextUtils.isEmpty(state.getBrandName())) {
                holder.brandName.setText(state.getBrandName());
                holder.brandName.setVisibility(View.VISIBLE);
            } else {
                holder.brandName.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(state.getProductName())) {
                holder.productName.setText(state.getProductName());
                holder.productName.setVisibility(View.VISIBLE);
            } else {
                holder.productName.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(state.getItemName())) {
                holder.itemName.setText(state.getItemName());
                holder.itemName.setVisibility(View.VISIBLE);
            } else {
                holder.itemName.setVisibility(View.GONE);
            }

            String imagePath = resolveImagePath(state.getSkuMetadata(), item.getInfo().mode);
            // With no image view or no path, the image view is left as it was, which may still
            // hold content from a previously bound item.
            if (holder.imageView != null && !TextUtils.isEmpty(imagePath)) {
                // Load image
                final BitmapDrawable drawable = ActivityImageLoader.getForActivity(getActivity())
                        .getCachedDrawable(imagePath);

                if (drawable != null && drawable.getBitmap() != null) {
                    Bitmap originBitmap = drawable.getBitmap();

                    // Keeps the top three quarters of the cached bitmap at full width: a 200 by
                    // 400 bitmap becomes 200 by 300, and the height is truncated by the int cast.
                    Bitmap cropBitmap = Bitmap.createBitmap(originBitmap,
                            0,
                            0,
                            originBitmap.getWidth(),
                            (int) (originBitmap.getHeight() * 0.75));
                    holder.imageView.setImageBitmap(cropBitmap);
                    holder.imageView.setVisibility(View.VISIBLE);
                } else {
                    // Nothing is fetched here; if the image is not already in the activity's
                    // cache, the view is hidden.
                    holder.imageView.setVisibility(View.GONE);
                }
            }
        }

        public static String resolveImagePath(SkuMetadata metadata, BeautyMode mode) {
            // Template SKUs share a path per feature mode; other SKUs use their downloaded image,
            // found by guid and the whitelist flag.
            if (SkuManager2.isTemplateSku(metadata)) {
                SkuBeautyMode.FeatureMode featureMode = getFeatureMode(mode);
                return SkuTemplateUtils.getTemplatePath(featureMode);
            } else {
                return SkuManager2.getSkuDownloadCompletable().getImagePath(metadata.getGuid(), SkuUnit.isSkuWhiteListed(metadata.getGuid()));
            }
        }

        static SkuBeautyMode.FeatureMode getFeatureMode(BeautyMode mode) {
            String featureType = mode.getFeatureType().toString();
            // Built from the mode's feature type with the NONE subtype name.
            return SkuTemplateUtils.toFeatureMode(featureType, ItemSubType.NONE.getName());
        }

        @Override
        public int getItemViewType(int position) {
            // There is only one view type, and it matches the single entry passed to the
            // superclass.
            return ViewType.SKU_SET_ITEM.ordinal();
        }

        private void loadItems(@NonNull BeautyMode mode, SkuSetUnit skuSetUnit) {
            SkuSetUnit.SkuSetState skuSetState = skuSetUnit.getCurrentSkuSet();
            List<AdapterItem> skuItems = skuSetState.getProductItems();
            // Prepare sku set item info. it will be next step: Refresh info(image)
            if (CollectionUtils2.isEmpty(skuItems)) {
                Log.info("SkuSetProductItemInfoUnit", "The sku items info is not ready, need prepare items");
                List<AdapterItem> newAddedItems = new ArrayList<>();
                SkuSetSupportedPattern pattern = skuSetState.getFirstPattern();
                if (pattern != null && pattern.getMetadata() != null) {
                    String skuColorString = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                    // The COLOR_REFERENCES metadata value is parsed as a JSON array of color
                    // references.
                    List<SkuSetSupportedPattern.SkuColorReference> colorReferences = BaseResult.GSON.
                            fromJson(skuColorString,
                                    new TypeToken<ArrayList<SkuSetSupportedPattern.SkuColorReference>>() {
                                    }.getType());
                    if (CollectionUtils2.isEmpty(colorReferences)) {
                        Log.d("SkuSetProductItemInfoUnit", "ColorReferences is empty, SkuSetInfo: " + skuSetState.getSkuSet(), new NotAnError());
                        // An empty list is shown and nothing is cached, so the next refresh parses
                        // the metadata again.
                        replaceItems(newAddedItems);
                        return;
                    }

                    // Each color reference becomes one item, keyed by the mode and its palette
                    // guid, in JSON order.
                    for (SkuSetSupportedPattern.SkuColorReference colorReference : colorReferences) {
                        newAddedItems.add(new AdapterItem(new SkuItemKey(mode, colorReference.paletteGuid)));
                    }

                    replaceItems(newAddedItems);
                    // save set info to sku set holder
                    skuSetState.setProductItems(newAddedItems);
                } else {
                    Log.d("SkuSetProductItemInfoUnit", "skuSetHolder.getSkuSetSupportedPatterns() or MetadataMap is null, SkuSetInfo: " + skuSetState.getSkuSet(), new NotAnError());
                    // With no pattern or no metadata, the list is emptied and nothing is cached.
                    replaceItems(newAddedItems);
                }
            } else {
                // Take items to refresh UI
                Log.info("SkuSetProductItemInfoUnit", "The sku items info already exist");
                replaceItems(skuItems);
            }
        }

        public enum ViewType implements ActionTriggers.ViewTypeFactory<ItemViewHolder> {
            SKU_SET_ITEM {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return createItemViewHolder(inflater, parent);
                }

                // Ignores the inflater argument and inflates from the parent's context; it passes
                // attachToRoot false because RecyclerView attaches holder views itself.
                public ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.unit_sku_set_product_item_info, parent, false);

                    return new ItemViewHolder(v);
                }
            }
        }

        /**
         * Field initializers run after super(v) returns, so these lookups run once the
         * holder has its view.
         */
        static final class ItemViewHolder extends ActionTriggers.TriggerEvent {
            final ImageView imageView = (ImageView) findView(R.id.imgSeriesProduct);
            final TextView brandName = (TextView) findView(R.id.productBrandName);
            final TextView productName = (TextView) findView(R.id.productName);
            final TextView itemName = (TextView) findView(R.id.productItemName);

            ItemViewHolder(View v) {
                super(v);
            }
        }

        public static final class AdapterItem implements ListAdapter.ListItem {
            public static final AdapterItem EMPTY = new AdapterItem();

            /**
             * Starts as the EMPTY sentinel until bindItem loads the item's info.
             */
            private ProductInfoLoader.ProductInfo state = ProductInfoLoader.ProductInfo.EMPTY;
            private final SkuItemKey info;

            AdapterItem() {
                // Used only by the EMPTY placeholder item, which is keyed by SkuItemKey.EMPTY.
                info = SkuItemKey.EMPTY;
            }

            public AdapterItem(SkuItemKey skuItemKey) {
                this.info = skuItemKey;
            }

            public SkuItemKey getInfo() {
                return info;
            }

            public ProductInfoLoader.ProductInfo getState() {
                return state;
            }

            public void setState(ProductInfoLoader.ProductInfo state) {
                this.state = state;
            }
        }
    }

    /**
     * Identifies one SKU item by its beauty mode and id; EMPTY pairs UNDEFINED with an empty id.
     */
    public static final class SkuItemKey {
        public final BeautyMode mode;
        public final String id;
        public static final SkuItemKey EMPTY = new SkuItemKey(BeautyMode.UNDEFINED, "");

        public SkuItemKey(@NonNull BeautyMode mode, String id) {
            this.mode = mode;
            this.id = id;
        }
    }

}
