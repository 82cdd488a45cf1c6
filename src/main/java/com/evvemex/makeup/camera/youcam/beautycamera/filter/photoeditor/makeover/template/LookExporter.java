/*
 * Exports a makeup look by chaining futures. First the promotion state is written into a shared
 * result object. Then a preview bitmap is rendered and saved as the thumbnail, along with product
 * and detail images built from adapter item views. User-made looks outside a contest also export
 * an edited sample image, and non-contest looks finally get a template string built on a
 * background pool. The single LookExportResult is filled in stage by stage and is the value of the
 * returned future. Detail images are drawn by inflating a layout, adding bound item views, laying
 * it out at screen width and scaling the bitmap to 1080 pixels wide.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditStateCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook.DetailAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.ContestShareHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.FaceImageHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPUtils;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureWatcher;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.engine.EngineItem;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Exports a look as images and a template.
 */
public class LookExporter {
    /**
     * Exports the look thumbnail, the detail images and the template.
     */
    public static ListenableFuture<LookExportResult> exportLook(
            final String lookId,
            PanelDataCenter.LookType lookType,
            final Activity activity,
            DataEditCenter dataEditCenter) {
        // Every stage below writes its own fields into this one instance, and the final stage
        // returns it, so a failure in any stage fails the whole returned future.
        final LookExportResult result = new LookExportResult();

        // Read once so the sample export and the later face lookup in renderSample both use the
        // same path.
        final String samplePath = ImageEngineUtils.getSamplePath();

        // 1. Load promotion state
        FutureWatcher<IAPUtils.PromotionResult> promotions = FutureWatcher.from(
                IAPInfo.getInstance().isPurchaseEnabled() ?
                        IAPUtils.checkPromotion(dataEditCenter) : Futures.immediateFuture(IAPUtils.NO_PROMOTION))
                .transform(promotion -> applyPurchaseState(result, promotion), CallingThread.ANY);

        // 2. Render the look preview
        FutureWatcher<String> rendered = promotions
                .transformAsync(promotion -> loadStylistTemplates(activity, promotion))

        // 3. Render image and details
        .transformAsync(new AsyncFunction<Object, String>() {
            // The previous stage yields an untyped future from renderPreview, so its value is cast
            // to Bitmap here; any other type would throw ClassCastException and fail the chain.
            @Override
            public ListenableFuture<String> apply(final Object input) throws Exception {
                return processBitmap((Bitmap) input);
            }

            // Saves the thumbnail first, then the product image and then the detail image, and
            // only after that decides whether a sample is exported; the returned string is the
            // sample location, or null when none is made.
            public ListenableFuture<String> processBitmap(final Bitmap thumbnail) throws Exception {
                // Runs before any save because all three file paths below are built under
                // ExportFiles.getFolder().
                ExportFiles.prepare();
                final DetailAdapter adapter = new DetailAdapter(activity, BeautifierSession.getEditData());

                // Save thumbnail and detail
                result.thumbnailUrl = saveLookBitmap(thumbnail);
                result.productDetailsUrl = adapter.hasProductSection() ? saveProductDetails(adapter) : null;
                result.lookDetailsUrl = adapter.hasDetailSection() ? saveLookDetails(adapter) : null;

                // Only user-made looks outside a contest export an edited sample image
                if (ContestShareHelper.isContestLook(lookId)) {
                    // A null sample here is harmless for contest looks, because fetchTemplate
                    // checks the contest case again and skips the template.
                    return Futures.immediateFuture(null);
                } else if (lookType != PanelDataCenter.LookType.USERMADE) {
                    // Non-user-made looks continue with a null sample, which createTemplate
                    // receives together with a null support mode.
                    return Futures.immediateFuture(null);
                }

                return applyEditedSample();
            }

            // Turns the callback-based exportSampleImage into a future that completes only when
            // onTaskFinished runs, with either a saved sample path or an exception.
            ListenableFuture<String> applyEditedSample() {
                final SettableFuture<String> future = SettableFuture.create();

                BeautifierManager.getInstance().exportSampleImage(BeautifierEditCenter.getInstance().getEditState(), samplePath,
                        new BeautifierManager.BeautifierListener() {
                            @Override
                            public void onTaskFinished(BeautifierTaskInfo taskInfo) {
                                // The edit center's state is restored from the session's image
                                // state before the result buffer is checked, so it is reset on
                                // both success and failure; with no stored state it is cleared
                                // with null.
                                ImageStateInfo stateInfo = BeautifierSession.getImageState();
                                if (stateInfo == null || stateInfo.getEditCenterData() == null) {
                                    BeautifierEditCenter.getInstance().setEditState((EditStateCallback) null, false);
                                } else {
                                    BeautifierEditCenter.getInstance().setEditState(stateInfo.getEditCenterData().getEditState(), false);
                                }
                                // A null buffer fails the future, which propagates through the
                                // template stage and fails the whole export.
                                if (taskInfo.getResultBuffer() == null) {
                                    future.setException(new Throwable("exportSampleImage getResultBuffer is null"));
                                } else {
                                    Bitmap preview = renderSample(taskInfo.getResultBuffer());
                                    future.set(ExportFiles.saveSample(lookId, preview));
                                }
                            }
                        });
                return future;
            }

            // Copies the pixels into a new ARGB bitmap and then releases the session, so
            // photoSession must not be used after this call. The copy is cropped to the detected
            // face.
            Bitmap renderSample(PhotoSession photoSession) {
                Bitmap target = Bitmaps.createBitmap(photoSession.getWidth(), photoSession.getHeight(), Bitmap.Config.ARGB_8888);
                photoSession.copyToBitmap(target);
                photoSession.release();
                EngineItem engineItem = ImageEngineUtils.getEngineItem(samplePath, 1.0f, true);
                // With no engine item or no face rect, an empty Rect is passed to cropFaceImage.
                Rect faceRect = engineItem != null && engineItem.getFaceRect() != null ? engineItem.getFaceRect() : new Rect();
                return FaceImageHelper.cropFaceImage(target, faceRect, UIImageOrientation.ImageRotate0, true, false);
            }

            String saveLookBitmap(Bitmap lookImage) throws IOException {
                File lookImageFile = new File(imagePath(lookId));
                Bitmaps.Saver.JPEG.save(lookImage, lookImageFile);
                lookImage.recycle();
                return "file://" + lookImageFile.getAbsolutePath();
            }

            // Renders the product sections to a bitmap and writes it as JPEG to
            // L1_product_details.jpg for lookId "L1", returning the absolute path.
            String saveProductDetails(DetailAdapter adapter) throws IOException {
                File productDetailsFile = new File(productDetailsPath(lookId));
                Bitmaps.Saver.JPEG.save(renderProductBitmap(activity, adapter), productDetailsFile);
                return productDetailsFile.getAbsolutePath();
            }

            String saveLookDetails(DetailAdapter adapter) throws IOException {
                File detailsFile = new File(lookDetailsPath(lookId));
                Bitmaps.Saver.JPEG.save(renderDetailBitmap(activity, adapter), detailsFile);
                return detailsFile.getAbsolutePath();
            }
        });

        // 4. Build the template
        return rendered.transformAsync(new AsyncFunction<String, LookExportResult>() {
            @Override
            public ListenableFuture<LookExportResult> apply(final String input) throws Exception {
                return fetchTemplate(input);
            }

            // Contest looks return the result with template left null; all other looks build the
            // template off the calling thread.
            public ListenableFuture<LookExportResult> fetchTemplate(String sampleImage) throws Exception {
                if (ContestShareHelper.isContestLook(lookId)) {
                    return Futures.immediateFuture(result);
                }

                // The task itself is returned as the future, so it completes when the pool
                // finishes loadTemplate, and any exception from createTemplate fails it.
                ListenableFutureTask<LookExportResult> task = ListenableFutureTask.create(new Callable<LookExportResult>() {
                    @Override
                    public LookExportResult call() throws Exception {
                        return loadTemplate();
                    }

                    public LookExportResult loadTemplate() throws Exception {
                        // EDIT mode is passed only for user-made looks, the same case in which a
                        // sample path can be non-null.
                        result.template = TemplateUtils
                                    .createTemplate(BeautifierSession.getEditData(),
                                            (lookType == PanelDataCenter.LookType.USERMADE) ? PanelDataCenter.SupportMode.EDIT : null,
                                            sampleImage);
                        return result;
                    }
                });
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
                return task;
            }
        });
    }

    /**
     * Carries everything one export produced; URL fields stay null for sections that were absent,
     * and template stays null for contest looks.
     */
    public static class LookExportResult {
        public boolean purchasable;
        public String productId;

        public String thumbnailUrl;
        public String lookDetailsUrl;
        public String productDetailsUrl;

        public String template;

        /**
         * Needs both flags, e.g. purchasable true with productId "" gives false.
         */
        public boolean isReady() {
            return purchasable && !TextUtils.isEmpty(productId);
        }
    }

    /**
     * A null promotion throws NullPointerException, failing the chain. The promotion is returned
     * unchanged so the next stage still receives it.
     */
    private static IAPUtils.PromotionResult applyPurchaseState(LookExportResult result, IAPUtils.PromotionResult promotion) {
        result.purchasable = Objects.requireNonNull(promotion).hasPromotion;
        result.productId = promotion.collectionGuid;
        return promotion;
    }

    /**
     * Renders the preview through Stylist, passing the current permission check result. The raw
     * future's value is cast to Bitmap in the next stage.
     */
    private static ListenableFuture loadStylistTemplates(Activity activity, IAPUtils.PromotionResult promotion) throws Exception {
        return Stylist.getInstance().renderPreview(PermissionChecker.check(activity), false);
    }

    /**
     * For lookId "L1" this gives L1_product_details.jpg inside the export folder.
     */
    static String productDetailsPath(final String lookId) {
        return new File(ExportFiles.getFolder(), lookId + "_product_details.jpg").getPath();
    }

    /**
     * For lookId "L1" this gives L1_look_details.jpg inside the export folder.
     */
    static String lookDetailsPath(final String lookId) {
        return new File(ExportFiles.getFolder(), lookId + "_look_details.jpg").getPath();
    }

    /**
     * For lookId "L1" this gives L1.jpg, the thumbnail file.
     */
    static String imagePath(final String lookId) {
        return new File(ExportFiles.getFolder(), lookId + ".jpg").getPath();
    }

    /**
     * Builds a fresh layout on each call, so detail and product images never share views.
     */
    private static Bitmap renderDetailBitmap(Activity activity, DetailAdapter adapter) {
        ViewGroup viewGroup = inflateDetailLayout(activity);
        addDetailViews(adapter, viewGroup);
        return captureViewAsBitmap(activity, viewGroup);
    }

    public static Bitmap renderProductBitmap(Activity activity, DetailAdapter adapter) {
        ViewGroup viewGroup = inflateDetailLayout(activity);
        addProductViews(adapter, viewGroup);
        return captureViewAsBitmap(activity, viewGroup);
    }

    private static ViewGroup inflateDetailLayout(Activity activity) {
        // Inflated without a parent, so the view is measured and laid out by hand in
        // captureViewAsBitmap rather than by a window.
        return (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.unit_look_details, null, false);
    }

    /**
     * Measures at exactly the screen width with unbounded height, lays out, draws and scales. For
     * example, a 720x2000 view gives widthScale 1.5 and a 1080x3000 bitmap; the int casts truncate
     * any fractional height.
     */
    private static Bitmap captureViewAsBitmap(Activity activity, View view) {
        view.measure(
                View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitmap = Bitmaps.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // scale to a width of 1080 pixels
        float widthScale = 1080.0f / view.getWidth();
        bitmap = Bitmap.createScaledBitmap(bitmap,
                (int)(view.getWidth() * widthScale),
                (int)(view.getHeight() * widthScale), true);
        return bitmap;
    }

    /**
     * Disables the item and hides its purchase and more-info controls.
     */
    private static void hidePurchaseControls(DetailAdapter.ItemViewHolder itemHolder) {
        // Disabling the root view makes the captured item appear in its disabled state.
        itemHolder.itemView.setEnabled(false);

        ViewGroupFinder.find(itemHolder.itemView,
                R.id.details_purchase,
                R.id.details_more_info)
        .setVisibility(View.GONE);
    }

    /** Adds a view for every adapter item whose type is in targets. */
    private static void addMatchingViews(DetailAdapter adapter,
                                         ViewGroup container,
                                         Collection<DetailAdapter.ViewType> targets) {
        DetailAdapter.ItemViewHolder itemHolder;
        DetailAdapter.DetailItem item;

        // Views are added in adapter order, so the image lists sections and items in the same
        // sequence as the adapter.
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            item = adapter.getItem(i);
            if (targets.contains(item.viewType)) {
                // The holder is created with container as parent for layout parameters, but the
                // view is attached only by the explicit addView below.
                itemHolder = adapter.onCreateViewHolder(container, adapter.getItemViewType(i));

                adapter.onBindViewHolder(itemHolder, i);
                // Called after binding, so the controls stay GONE in the drawn image even if
                // binding set them visible.
                hidePurchaseControls(itemHolder);
                container.addView(itemHolder.itemView);
            }
        }
    }

    private static void addProductViews(DetailAdapter adapter, ViewGroup container) {
        // Matches the product section header plus single-product and multi-product items.
        addMatchingViews(adapter, container, Arrays.asList(DetailAdapter.ViewType.SECTION_PRODUCT,
                DetailAdapter.ViewType.PRODUCT, DetailAdapter.ViewType.PRODUCTS));
    }

    private static void addDetailViews(DetailAdapter adapter, ViewGroup container) {
        // Matches the detail section header followed by every type in featureViewTypes.
        addMatchingViews(
                adapter,
                container,
                CollectionUtils.concat(Collections.singletonList(DetailAdapter.ViewType.SECTION_DETAIL), DetailAdapter.featureViewTypes));
    }

    /**
     * Fills one container with product views followed by detail views, in the same order as the
     * two separate export images.
     */
    public static void addAllViews(DetailAdapter adapter, ViewGroup container) {
        addProductViews(adapter, container);
        addDetailViews(adapter, container);
    }
}
