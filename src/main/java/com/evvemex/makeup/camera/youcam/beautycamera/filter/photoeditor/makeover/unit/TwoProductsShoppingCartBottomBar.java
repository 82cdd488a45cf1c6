/*
 * Shows a bottom bar with up to two purchasable products from the current SKU set's first pattern.
 * Each time show() runs, bitmaps from the data provider are paired in order with the pattern's
 * first two color palettes. Pairs without a shop URI are dropped, and the rest are bound on the
 * main thread to one or two product views whose clicks start a purchase. An empty pattern, empty
 * result or any error hides the bar. Builder fills in the activity, container view, SKU set unit,
 * beauty mode and an optional data provider.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.Palette;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import java.net.URI;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

public final class TwoProductsShoppingCartBottomBar {
    private final Activity activity;
    private final View bottomBar;
    private final SkuSetUnit skuManager;
    private final DataProvider dataSource;
    private final BeautyMode beautyMode;
    /**
     * Starts already disposed, so the first refreshData can call dispose() without a null check.
     */
    private Disposable disposable = Disposables.disposed();
    private View firstProductView;
    private View secondProductView;
    private ImageView firstColorBall;
    private ImageView secondColorBall;

    private TwoProductsShoppingCartBottomBar(Builder builder) {
        activity = builder.activity;
        // The builder's view is a container, and the bar itself is found inside it by id.
        bottomBar = builder.bottomBar.findViewById(R.id.twoProductsShoppingCartBottomBar);
        skuManager = builder.skuManager;
        dataSource = builder.dataSource;
        beautyMode = builder.beautyMode;

        // Without the bar the child views stay null, and show() and hide() do nothing.
        if (bottomBar == null) return;
        firstProductView = bottomBar.findViewById(R.id.firstSubProduct);
        secondProductView = bottomBar.findViewById(R.id.secondSubProduct);
        firstColorBall = (ImageView) bottomBar.findViewById(R.id.firstSubProductColorBall);
        secondColorBall = (ImageView) bottomBar.findViewById(R.id.secondSubProductColorBall);
    }

    public void show() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            refreshData();
        }
    }

    public void hide() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Null and empty URI strings both count as invalid.
     */
    private static boolean isValidUri(@Nullable URI uri) {
        return uri != null && !uri.toString().isEmpty();
    }

    private void refreshData() {
        // Cancels any earlier refresh so a slower previous result cannot bind over the new one.
        disposable.dispose();
        final SkuSetSupportedPattern pattern = skuManager.getCurrentSkuSet().getFirstPattern();
        // Without a first pattern there is nothing to sell, so the bar is hidden.
        if (pattern == null) {
            hide();
            return;
        }

        // Each emitted list must hold at least two bitmaps or the stream errors. take(2) keeps
        // only the first two bitmaps, and zipWith pairs them in order with the first two palettes.
        // For example, 3 bitmaps and palettes A and B give (bmp0, A) and (bmp1, B). If B has no
        // shop URI, only one entry reaches bindData. An empty provider emits nothing, which leaves
        // an empty list.
        disposable = dataSource.updateData()
                .flatMapIterable(bitmaps -> {
                    if (bitmaps.size() < 2) {
                        throw new IllegalArgumentException("The size of bitmaps is less than 2");
                    }
                    return bitmaps;
                })
                .take(2L)
                .zipWith(
                        fetchProductsForPattern(pattern),
                        ProductBitmapEntry::new
                )
                .filter(entry -> {
                    // Only products with a usable shop URI stay, since a click leads to purchase.
                    return isValidUri(entry.product.getShopUri());
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::bindData,
                        this::onUpdateFailed
                );
    }

    /**
     * The entry count picks the layout: none hides the bar, one shows only the first view, and two
     * show both. Each click buys the product at the same index as the bitmap shown.
     */
    private void bindData(List<ProductBitmapEntry> productBitmapEntries) throws Exception {
        final SkuActionListener actionListener = new SkuActionHandler();
        if (CollectionUtils2.isEmpty(productBitmapEntries)) {
            hide();  // If productBitmapEntries is empty
        } else if (productBitmapEntries.size() == 1) {
            firstProductView.setVisibility(View.VISIBLE);
            secondProductView.setVisibility(View.GONE);
            firstColorBall.setImageBitmap(productBitmapEntries.get(0).bitmap);
            firstProductView.setOnClickListener(v -> onSingleProductClick(actionListener, productBitmapEntries, v));
        } else {
            firstProductView.setVisibility(View.VISIBLE);
            secondProductView.setVisibility(View.VISIBLE);
            firstColorBall.setImageBitmap(productBitmapEntries.get(0).bitmap);
            secondColorBall.setImageBitmap(productBitmapEntries.get(1).bitmap);
            firstProductView.setOnClickListener(v -> onFirstProductClick(actionListener, productBitmapEntries, v));
            secondProductView.setOnClickListener(v -> onSecondProductClick(actionListener, productBitmapEntries, v));
        }
    }

    private void onSingleProductClick(SkuActionListener actionListener, List<ProductBitmapEntry> productBitmapEntries, View v) {
        actionListener.purchase(activity, productBitmapEntries.get(0).product);
    }

    private void onFirstProductClick(SkuActionListener actionListener, List<ProductBitmapEntry> productBitmapEntries, View v) {
        actionListener.purchase(activity, productBitmapEntries.get(0).product);
    }

    private void onSecondProductClick(SkuActionListener actionListener, List<ProductBitmapEntry> productBitmapEntries, View v) {
        actionListener.purchase(activity, productBitmapEntries.get(1).product);
    }

    /**
     * Errors from either stream end up here, including the under-two checks, a failed SKU lookup
     * and the provider's own errors.
     */
    private void onUpdateFailed(Throwable throwable) throws Exception {
        Log.e("TwoProductsShoppingCartBottomBar", "Something wrong when TwoProductsShoppingCartBottomBar update data.", throwable);
        hide();
    }

    /**
     * Maps the pattern to its color palette IDs, requires at least two, keeps the first two in
     * order and looks up each one's SKU metadata.
     */
    private Observable<Palette> fetchProductsForPattern(SkuSetSupportedPattern pattern) {
        return Single.just(pattern)
                .map(SkuSetUnit.SkuSetState::colorPaletteIds)
                .flattenAsObservable(paletteIDs -> {
                    if (paletteIDs.size() < 2) {
                        throw new IllegalArgumentException("The size of paletteIDs is less than 2");
                    }
                    return paletteIDs;
                })
                .take(2L)
                .map(this::buildProductEntry);
    }

    private Palette buildProductEntry(String paletteID) throws Exception {
        // The lookup uses the beauty mode's feature type and the SKU whitelist; if it throws, the
        // whole refresh fails.
        final SkuMetadata metadata = SkuManager2.getSkuDownloadCompletable()
                .getSkuFromCollection(beautyMode.getFeatureType().toString(),
                        paletteID,
                        SkuUnit.getWhiteListSkuIds());
        return new Palette(metadata, paletteID);
    }

    @FunctionalInterface
    public interface DataProvider {
        /**
         * Completes without items, so the collected list is empty and the bar hides.
         */
        DataProvider EMPTY = Observable::empty;

        Observable<List<Bitmap>> updateData();
    }

    /**
     * Pairs a color-ball bitmap with the palette product it stands for.
     */
    private static final class ProductBitmapEntry {
        Bitmap bitmap;
        Palette product;

        ProductBitmapEntry(Bitmap bitmap, Palette product) {
            this.bitmap = bitmap;
            this.product = product;
        }
    }

    public static final class Builder {
        private final Activity activity;
        private final View bottomBar;
        private final SkuSetUnit skuManager;
        private final BeautyMode beautyMode;
        private DataProvider dataSource = DataProvider.EMPTY;

        public Builder(Activity activity, View bottomBar, SkuSetUnit skuManager, BeautyMode beautyMode) {
            this.activity = activity;
            this.bottomBar = bottomBar;
            this.skuManager = skuManager;
            this.beautyMode = beautyMode;
        }


        /**
         * A null provider is replaced with EMPTY, so the bar always has a source to subscribe to.
         */
        public Builder setDataSource(DataProvider dataSource) {
            if (dataSource == null) {
                this.dataSource = DataProvider.EMPTY;
            } else {
                this.dataSource = dataSource;
            }
            return this;
        }

        public TwoProductsShoppingCartBottomBar build() {
            return new TwoProductsShoppingCartBottomBar(this);
        }

        /** The item (the SKU set grid's activated cell) whose products the bar sells (stored). */
        public Builder setActivatedItemProvider(ActivatedItemProvider provider) {
            this.activatedItemProvider = provider;
            return this;
        }

        private ActivatedItemProvider activatedItemProvider;
    }

    /** Emits the activated item, or nothing when none is activated. */
    public interface ActivatedItemProvider {
        Observable<?> observeActivatedItem();
    }
}
