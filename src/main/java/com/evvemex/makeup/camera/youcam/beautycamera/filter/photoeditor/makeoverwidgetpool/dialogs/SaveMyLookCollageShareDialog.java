/*
 * Shows a finished look as a swipeable pager of collage templates and lets the user save, share,
 * print or open a QR-code page for the collage on screen. initialize() reads the arguments, picks
 * one template SKU id from the current edit session and queues local templates in collageItems. It
 * then starts an async or network load whose results go to the front of the pager.
 * onActivityCreated wires views and buttons, and onStart hands the queued items to the adapter.
 * Every save, share and QR action goes through save(), which exports the current page's bitmap
 * once and caches the file id by pager position.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseDialogFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.ClflurryLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKBeforeAfterEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKPhoto_QrcodeEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKResultPagePopupEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKShareToEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.UserPreferences;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.ContestShareHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.VendorEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ViewAnimationUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.brandcampaign.ShareUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.FeedbackActivityMarker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LandscapePhotoQRCodeActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.PhotoQRCodeActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.CollageDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView.CollageTemplateSource;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.AppContext;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.GraphicsUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import w.IndicatorView;
import w.LoadingCircleView;

public class SaveMyLookCollageShareDialog extends BaseDialogFragment {
    /**
     * Static, so every instance shares it; it is the owner key for StatusManager.setImageIds, set
     * in loadCollageData and cleared in releaseResources.
     */
    public static final UUID dialogId = UUID.randomUUID();

    private static final String TAG_SHARE_DIALOG = "ShareDialog";
    private static final String LOG_TAG = "SaveMyLookCollageShareDialog";
    private static final String TAG_SHOW_SAVE_BUTTON = "SHOW_SAVE_BUTTON";
    private static final String TAG_COLLAGE_DONE_TARGET = "COLLAGE_DONE_TARGET";

    /**
     * Set on the first onStart; it stops later onStart calls from handing collageItems to the
     * adapter again, and tells late template results whether queuing in collageItems is still
     * useful.
     */
    private boolean started;

    private ViewPager collageViewPager;
    private CollagePagerAdapter collageAdapter;
    private DataSetObserver dataSetObserver;

    private View leftButtonView;
    private View middleButtonView;
    private View rightButtonView;

    /**
     * hasTemplates turns true once any template set has been found; templateLoaded turns true once
     * templates for templateSkuId itself are in. Together they decide whether a further request is
     * needed.
     */
    private boolean hasTemplates;
    private boolean templateLoaded;

    /**
     * Key of the last page reported to analytics, so a page-change event is sent only when the key
     * actually changes.
     */
    private String lastPageId = "";

    /**
     * Staging list filled before the adapter exists; template results that arrive early are
     * inserted at index 0, ahead of the local ones.
     */
    private final List<CollageTemplateSource.CollageTemplate> collageItems = new LinkedList<>();
    /**
     * Maps a pager position to the file id exported for it, so saving the same page again reuses
     * that file. Set to null in releaseResources, which a late export callback checks for.
     */
    private SparseArray<Long> savedImageIds = new SparseArray<>();
    private boolean fromCameraActivity;
    private boolean showSaveButton;
    /**
     * Stays at the default id unless the edit session has exactly one distinct SKU id, and becomes
     * -2 when a share target id is stored.
     */
    private long templateSkuId = VendorEntry.SkuClock.getDefaultId();
    /**
     * Property label of the edited SKU that matches templateSkuId; when non-empty,
     * getTemplatesForEvent narrows its result to the one template with this key.
     */
    private String selectedTemplateKey = "";
    private boolean isFirstPage = true;

    private Mode mode = Mode.NORMAL;
    private String eventId = "";
    private String shareTargetId = "";
    /**
     * These flags are read once, when the dialog is constructed, and drive the button layout in
     * setupDoneButtons: Share needs the brand's share targets, Get photo its QR-code page.
     */
    private final boolean consultationEnabled = !ConsultationModeUnit.getBrandSetting().getShareTargets().isEmpty();
    private final boolean photoEnabled = ConsultationModeUnit.getBrandSetting().isQrCodeEnabled();
    private final boolean printSupported = ConsultationModeUnit.getBrandSetting().hasLandingUrl() && PrintHelper.systemSupportsPrint();
    /**
     * simpleMode is true unless all three features are on; it selects setupDoneButtons over the
     * fixed Share / Get photo / Print layout in setupBottomButtons.
     */
    private final boolean allFeaturesEnabled = consultationEnabled && photoEnabled && printSupported;
    private final boolean simpleMode = !allFeaturesEnabled;

    /**
     * Set through setLookType and passed to ContestShareHelper.postLook when a contest entry is
     * posted.
     */
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;

    /**
     * The print and get-photo listeners are final fields assigned here; setupDoneButtons and
     * setupBottomButtons read them.
     */
    public SaveMyLookCollageShareDialog() {
        printClickListener = view -> onPrintClicked(view);
        getPhotoClickListener = view -> onGetQrClicked(view);
    }

    /**
     * Package-level entry to postToast, which runs the toast on the main thread, so callers on
     * other threads can use it.
     */
    static void showToast(String msg) {
        postToast(msg);
    }

    /**
     * Must run before the dialog is created: mode stays NORMAL until readArguments sets it, and
     * onCreateDialog and onCreateView read mode. The order matters because loadCollageData uses
     * mode, eventId and shareTargetId.
     */
    public final void initialize() {
        readArguments();
        loadPreferredEventId();
        loadCollageData();
    }

    /**
     * Without arguments every default stays (NORMAL mode, empty eventId, no save button).
     * fromCameraActivity is true only when the done-target string equals CameraActivity's class
     * name; doneClickListener uses it.
     */
    private void readArguments() {
        if (getArguments() == null) {
            return;
        }
        mode = getModeFromArgs(getArguments());
        eventId = getArguments().getString("eventId", "");
        fromCameraActivity = CameraActivity.class.getName().equals(getArguments().getString(TAG_COLLAGE_DONE_TARGET));
        showSaveButton = getArguments().getBoolean(TAG_SHOW_SAVE_BUTTON);
    }

    /**
     * Fills shareTargetId from the launch flags; a non-empty value makes loadCollageData switch
     * templateSkuId to -2.
     */
    private void loadPreferredEventId() {
        shareTargetId = QuickLaunchPreferenceHelper.LaunchFlags.getShareTargetId();
    }

    /**
     * Without edit data the default SKU id and an empty label are kept. Without an event buffer it
     * returns before queuing any templates or sending any request.
     */
    private void loadCollageData() {
        SessionState state = StatusManager.getInstance().getCurrentProvider().getSessionState();
        DataEditCenter editCenterData = state != null ? state.getEditCenterData() : null;
        if (editCenterData != null) {
            // templateSkuId must be resolved first, because getSkuLabel looks for the record whose
            // SKU id equals it.
            templateSkuId = resolveSkuId(getSkuIds(editCenterData, mode));
            selectedTemplateKey = getSkuLabel(editCenterData);
        }
        if (!EventUnit.hasEventBuffer()) {
            return;
        }
        final List<Long> deniedIds = new ArrayList<>();
        // These two ids are registered under dialogId and stay in place until releaseResources
        // passes null for the same owner.
        deniedIds.add(-10L);
        deniedIds.add(-11L);
        StatusManager.getInstance().setImageIds(deniedIds, dialogId);
        // Example: a stored target "abc" gives -2, so getMagazineTemplates and getRemoteTemplates
        // return empty lists and only event templates can be queued.
        templateSkuId = TextUtils.isEmpty(shareTargetId) ? templateSkuId : -2L;

        // The helpers may also set hasTemplates and templateLoaded as a side effect, and the
        // callback below reads those flags.
        collageItems.addAll(ImmutableList.copyOf(collectCollageItems(mode, templateSkuId)));

        // Set before the callback is built, so a campaign-mode callback starts with hasTemplates
        // already true.
        if (Mode.isCampaignMode(mode)) {
            hasTemplates = true;
        }

        // A callback is built only if the local sources did not already load templates for
        // templateSkuId. The request is still sent with a null listener. Consultation mode uses
        // the async loader instead, and with no network nothing is requested.
        final CollageTemplateRequest.CollageDownloadListener callback = !templateLoaded ? createTemplateCallback() : null;

        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            loadTemplatesAsync();
        } else if (YMKNetworkAPI.isNetworkAvailable()) {
            CollageTemplateRequest.request(templateSkuId, eventId, shareTargetId, callback, ConsultationModeUnit.ActivationCallback.EMPTY);
        }
    }

    /**
     * Loads collages on the io scheduler and delivers them on the main thread; errors go to an
     * empty consumer and are dropped. The subscription is registered through addDisposable from
     * the base class.
     */
    private void loadTemplatesAsync() {
        addDisposable(new CollageDownloader.CollageTemplateLoader()
                .loadCollages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTemplatesLoaded, Functions.emptyConsumer()));
    }

    /**
     * Results arriving before the views exist wait at the front of collageItems, which onStart
     * hands to the adapter; those arriving after the adapter is released are dropped. The others
     * go to the front of the pager.
     */
    private void onTemplatesLoaded(final List collageTemplates) throws Exception {
        if (collageAdapter == null) {
            if (!started) {
                collageItems.addAll(0, collageTemplates);
            }
            return;
        }
        collageAdapter.addItems(CollagePagerAdapter.AddDirection.Front, collageTemplates);
    }

    /**
     * The listener copies the dialog's two flags when it is created and shadows them, so
     * collectItems changes only the copies. items builds up across both responses. Example with
     * templateSkuId 123 and both flags false: the 123 response prepends event templates and sets
     * templateLoaded; hasTemplates is still false, so it requests the default SKU with itself. The
     * default response appends classic templates and sets hasTemplates, then pushes everything to
     * the front of the pager.
     */
    private CollageTemplateRequest.CollageDownloadListener createTemplateCallback() {
        return new CollageTemplateRequest.CollageDownloadListener() {
            final List<CollageTemplateSource.CollageTemplate> items = new ArrayList<>();
            boolean hasTemplates = SaveMyLookCollageShareDialog.this.hasTemplates;
            boolean templateLoaded = SaveMyLookCollageShareDialog.this.templateLoaded;

            @Override
            public void onCollageDownloaded(final long skuId, final String shareTarget, final CollageTemplateRequest.CollageDownloadResult result) {
                collectItems(skuId);
                final boolean fetchFromServer;
                // Both copied flags must be true before anything reaches the pager; otherwise the
                // follow-up request below passes this listener so a later response can complete
                // the set.
                if (hasTemplates && templateLoaded) {
                    fetchFromServer = false;
                    if (collageAdapter != null) {
                        collageAdapter.addItems(CollagePagerAdapter.AddDirection.Front, items);
                    } else if (!started) {
                        collageItems.addAll(0, items);
                    }
                    onTemplatesReceived(items, true);
                } else {
                    fetchFromServer = true;
                }
                // The chain stops at the default SKU and at -2; any other SKU response triggers
                // one extra request for the default SKU.
                if (skuId == VendorEntry.SkuClock.getDefaultId() ||
                        skuId == -2L) {
                    return;
                }
                CollageTemplateRequest.request(VendorEntry.SkuClock.getDefaultId(), "", "", fetchFromServer ? this : null, ConsultationModeUnit.ActivationCallback.EMPTY);
            }

            // Only the default-SKU response adds classic templates, and only while no templates
            // are known yet. templateLoaded is set then only if the default SKU is also the
            // target.
            private void collectItems(long skuId) {
                if (!hasTemplates && skuId == VendorEntry.SkuClock.getDefaultId()) {
                    final List<CollageTemplateSource.CollageTemplate> templates = getClassicTemplates();
                    if (!CollectionUtils2.isEmpty(templates)) {
                        items.addAll(templates);
                        hasTemplates = true;
                        if (skuId == templateSkuId) {
                            templateLoaded = true;
                        }
                    }
                    return;
                }
                // Templates for the target SKU go to the front, ahead of classic ones, and are
                // taken only once.
                if (!templateLoaded && skuId == templateSkuId) {
                    items.addAll(0, getTemplatesForEvent());
                    templateLoaded = true;
                    if (skuId == -2L) {
                        hasTemplates = true;
                    }
                }
            }
        };
    }

    /**
     * Source order is event, then classic (remote), then magazine templates. The first two may set
     * hasTemplates and templateLoaded, so this must run before the callback is built.
     */
    private Collection<CollageTemplateSource.CollageTemplate> collectCollageItems(Mode mode, long fromSkuId) {
        final Collection<CollageTemplateSource.CollageTemplate> collection = new ArrayList<>();
        collection.addAll(getEventTemplates());
        collection.addAll(getRemoteTemplates(mode));
        collection.addAll(getMagazineTemplates(mode, fromSkuId));
        return collection;
    }

    /**
     * Fallback for an empty result: it returns for any non-empty list, and in normal mode unless
     * the SKU is -2. Otherwise it resets to the default SKU, queues normal-mode templates, pushes
     * them to the adapter when animate is true, and requests default templates if they are still
     * missing.
     */
    private void onTemplatesReceived(Collection<CollageTemplateSource.CollageTemplate> items, boolean animate) {
        if (!Mode.isCampaignMode(mode) && templateSkuId != -2L || !items.isEmpty()) {
            return;
        }
        hasTemplates = false;
        templateLoaded = false;
        templateSkuId = VendorEntry.SkuClock.getDefaultId();

        collageItems.addAll(ImmutableList.copyOf(collectCollageItems(Mode.NORMAL, templateSkuId)));
        if (animate) {
            addItemsToAdapter();
        }
        if (!hasTemplates || !templateLoaded) {
            CollageTemplateRequest.request(templateSkuId, "", "", createTemplateCallback(), ConsultationModeUnit.ActivationCallback.EMPTY);
        }
    }

    /**
     * Magazine templates are offered only in NORMAL mode and never for SKU -2; they come from the
     * entry under key 2 of the MAGAZINE map, or an empty list when the map is absent.
     */
    private static Collection<? extends CollageTemplateSource.CollageTemplate> getMagazineTemplates(final Mode mode, final long skuId) {
        List<CollageTemplateSource.CollageTemplate> magazineTemplates =
                Collections.<CollageTemplateSource.CollageTemplate>emptyList();
        if (mode != Mode.NORMAL) {
            return magazineTemplates;
        }
        if (skuId == -2L) {
            return magazineTemplates;
        }
        HashMap<Integer, List<CollageTemplateSource.CollageTemplate>> magazineMap =
                CollageTemplateSource.getInstance().magazineTemplates.get(CollageTemplateSource.ItemType.MAGAZINE);
        if (magazineMap != null) {
            magazineTemplates = magazineMap.get(2);
        }
        return magazineTemplates;
    }

    /**
     * Classic templates are taken locally only in NORMAL mode, not for SKU -2, and only when no
     * response for the default SKU is cached. A non-empty result sets hasTemplates, and
     * templateLoaded too when the target is the default SKU.
     */
    private Collection<? extends CollageTemplateSource.CollageTemplate> getRemoteTemplates(final Mode mode) {
        List<CollageTemplateSource.CollageTemplate> remoteTemplates =
                Collections.<CollageTemplateSource.CollageTemplate>emptyList();
        if (mode != Mode.NORMAL || templateSkuId == -2L || CollageTemplateRequest.isCached(VendorEntry.SkuClock.getDefaultId(), eventId, shareTargetId)) {
            return remoteTemplates;
        }
        remoteTemplates = getClassicTemplates();
        if (!CollectionUtils2.isEmpty(remoteTemplates)) {
            hasTemplates = true;
            if (templateSkuId == VendorEntry.SkuClock.getDefaultId()) {
                templateLoaded = true;
            }
        }
        return remoteTemplates;
    }

    /**
     * load() is called on each use, and the list is the entry under key 2 of the CLASSIC map; the
     * result stays an empty list when that map is absent.
     */
    private static List<CollageTemplateSource.CollageTemplate> getClassicTemplates() {
        List<CollageTemplateSource.CollageTemplate> localTemplates = Collections.emptyList();
        CollageTemplateSource.getInstance().load();
        HashMap<Integer, List<CollageTemplateSource.CollageTemplate>> classicMap =
                CollageTemplateSource.getInstance().classicTemplates.get(CollageTemplateSource.ItemType.CLASSIC);
        if (classicMap != null) {
            localTemplates = classicMap.get(Integer.valueOf(2));
        }
        return localTemplates;
    }

    /**
     * Skipped for the default SKU, or when a response for this SKU, event and target is cached,
     * since the callback then delivers it. A non-empty result sets both flags.
     */
    private Collection<? extends CollageTemplateSource.CollageTemplate> getEventTemplates() {
        Collection<CollageTemplateSource.CollageTemplate> collageTemplates = Collections.emptyList();
        if (templateSkuId == VendorEntry.SkuClock.getDefaultId() ||
                CollageTemplateRequest.isCached(templateSkuId, eventId, shareTargetId)) {
            return collageTemplates;
        }
        collageTemplates = getTemplatesForEvent();
        if (!collageTemplates.isEmpty()) {
            templateLoaded = true;
            hasTemplates = true;
        }
        return collageTemplates;

    }

    /**
     * Campaign modes return only the default id, so resolveSkuId also gives the default; NORMAL
     * uses the customer ids from the edited SKUs.
     */
    private static List<Long> getSkuIds(DataEditCenter data, final Mode mode) {
        List<Long> skuIds = Collections.emptyList();
        switch (mode) {
            case BRAND_CAMPAIGN:
            case BC_CONTEST:
                skuIds = Collections.singletonList(VendorEntry.SkuClock.getDefaultId());
                break;

            case NORMAL:
            default:
                skuIds = getCustomerIds(data);
        }
        return skuIds;
    }

    /** The customer (vendor) ids of the edited SKUs, as VendorEntry ids; SKUs without a numeric one are skipped. */
    private static List<Long> getCustomerIds(DataEditCenter data) {
        List<Long> ids = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.getSkuFeatures()) {
            DataEditCenter.DataEditRecord record = data.getRecord(mode);
            String customerId = record == null || record.getSku() == null ? "" : record.getSku().getCustomerId();
            if (!TextUtils.isEmpty(customerId) && TextUtils.isDigitsOnly(customerId)) {
                ids.add(Long.parseLong(customerId));
            }
        }
        return ids;
    }

    /**
     * Returns the single distinct non-default id, or the default when there is none or when two
     * differ. Examples: [5, default, 5] gives 5; [5, 7] gives default; [] gives default. productId
     * != id unboxes id, so the values are compared, not the references.
     */
    private static long resolveSkuId(final Iterable<Long> productIds) {
        long productId = VendorEntry.SkuClock.getDefaultId();
        for (Long id : productIds) {
            if (id == null || id.equals(VendorEntry.SkuClock.getDefaultId())) {
                continue;
            }
            if (productId == VendorEntry.SkuClock.getDefaultId()) {
                productId = id;
            } else if (productId != id) {
                productId = VendorEntry.SkuClock.getDefaultId();
                break;
            }
        }
        return productId;
    }

    /**
     * A non-empty eventId wins and selects templates by the event's template ids. Otherwise
     * templates are looked up by SKU and share target, and a set selectedTemplateKey cuts the
     * result to a single template.
     */
    private Collection<CollageTemplateSource.CollageTemplate> getTemplatesForEvent() {
        if (!TextUtils.isEmpty(eventId)) {
            return CollageTemplateSource.getInstance().getTemplatesByIds(PanelDataCenter.getTemplateIdsByEventId(eventId));
        }
        final List<CollageTemplateSource.CollageTemplate> collageTemplates =
                CollageTemplateSource.getInstance().findTemplates(templateSkuId, shareTargetId);
        if (collageTemplates.isEmpty()) {
            return collageTemplates;
        }
        return !TextUtils.isEmpty(selectedTemplateKey) ? Collections.singletonList(findSelectedTemplate(collageTemplates)) : collageTemplates;
    }

    /**
     * Falls back to the first template when no key matches; the caller passes only a non-empty
     * list.
     */
    private CollageTemplateSource.CollageTemplate findSelectedTemplate(final List<CollageTemplateSource.CollageTemplate> collageTemplates) {
        CollageTemplateSource.CollageTemplate collageTemplate = collageTemplates.get(0);
        for (final CollageTemplateSource.CollageTemplate target : collageTemplates) {
            if (target.key.equals(selectedTemplateKey)) {
                collageTemplate = target;
                break;
            }
        }
        return collageTemplate;
    }

    /**
     * Takes the property of the first record, in getSkuFeatures order, whose SKU id equals
     * templateSkuId; the result is empty when no record matches.
     */
    private String getSkuLabel(final DataEditCenter data) {
        String name = "";
        final SkuManager skuManager = SkuManager2.getSkuDownloadCompletable();
        for (BeautyMode mode : BeautyMode.getSkuFeatures()) {
            final DataEditCenter.DataEditRecord record = data.getRecord(mode);
            if (record == null || record.getSku() == null) {
                continue;
            }
            final SkuMetadata metadata = record.getSku();
            if (metadata.getSkuId() == templateSkuId) {
                name = skuManager.getSkuProperty(metadata.getGuid(), record.getPropertyKey());
                break;
            }
        }
        return name;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Campaign modes get their own window animation style; mode has to be set by initialize()
        // before this runs.
        if (Mode.isCampaignMode(mode)) {
            Window window = ActivityIntentSource.notNull(dialog.getWindow());
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.windowAnimations = R.style.SaveMyLookCollageDialogAnimation;
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tracking stays off until the user selects a page; onPageSelected switches it back on.
        YMKBeforeAfterEvent.setTracking(false);

        return inflater.inflate(getLayoutId(), container);
    }

    /**
     * Only the contest layout has the title edit field and the pencil view that setupContestTitle
     * looks up.
     */
    private int getLayoutId() {
        if (mode == Mode.BC_CONTEST) {
            return R.layout.save_my_look_collage_share_dialog_with_edit;
        }
        return R.layout.save_my_look_collage_share_dialog;
    }

    /**
     * Order matters: setupCloseButton runs after the save-button setup so its hiding wins in
     * campaign modes; the title setups set the right button first; setupBottomButtons runs last so
     * consultation-mode buttons replace earlier ones.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final BaseFragmentActivity activity = ActivityIntentSource.notNull((BaseFragmentActivity) getActivity());
        YMKShareToEvent.log(YMKShareToEvent.Source.BEFORE_AFTER);

        if (getView() == null) {
            return;
        }
        collageViewPager = (ViewPager) getView().findViewById(R.id.collageViewPager);
        collageViewPager.setPageMargin(ColorUtils.getDimension(R.dimen.f20dp));
        collageViewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        leftButtonView = getView().findViewById(R.id.collageLeftButtonText);
        middleButtonView = getView().findViewById(R.id.collageMiddleButtonText);
        rightButtonView = getView().findViewById(R.id.collageRightButtonText);

        View collageBackBtn = getView().findViewById(R.id.collageBackBtn);
        TextView collageDoneBtn = (TextView) getView().findViewById(R.id.collageDoneBtn);
        View collageHomeButton = getView().findViewById(R.id.collageHomeButton);

        // The back button keeps its space but is hidden when live looks are enabled.
        collageBackBtn.setVisibility(ConsultationModeUnit.isLiveLooksEnabled()? View.INVISIBLE : View.VISIBLE);

        if (showSaveButton) {
            setupSaveButton(collageDoneBtn);
        } else {
            collageDoneBtn.setVisibility(View.GONE);
        }
        collageHomeButton.setVisibility(View.GONE);
        setupCloseButton();
        setupBrandCampaignTitle();
        setupContestTitle();

        final IndicatorView indicator = (IndicatorView) getView().findViewById(R.id.saveMyLookCollageViewPagerIndicator);
        final LoadingCircleView busyIndicator = (LoadingCircleView) getView().findViewById(R.id.collageBusyIndicator);
        busyIndicator.start();
        indicator.setVisibility(View.INVISIBLE);

        // The adapter is created only when none exists, so a recreated view reuses the current
        // adapter; releaseResources clears it, and a new one is created after that.
        if (collageAdapter == null) {
            createAdapter(indicator, busyIndicator);
        }
        if (collageViewPager.getAdapter() == null) {
            collageViewPager.setAdapter(collageAdapter);
        }
        // The count starts from the queued items, at least 1; onPageAdded corrects it to the
        // adapter's count as pages arrive.
        IndicatorView.bind(indicator, getIndicatorCount(), R.drawable.shape_indicator_dot_n, R.drawable.shape_indicator_dot_share_page_p);
        collageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                YMKBeforeAfterEvent.setTracking(true);

                // Only a changed key is logged, so scrolling back to the same page does not send a
                // duplicate event.
                String pageId = collageAdapter.getItem(position).key;
                if (!lastPageId.equals(pageId)) {
                    logPageChanged(pageId);
                    lastPageId = pageId;
                }

                indicator.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Click listeners are wrapped by the activity's dialog lock before they are set.
        collageBackBtn.setOnClickListener(activity.getDialogLock().wrap(backClickListener));
        if (mode == Mode.NORMAL) {
            setRightButton(R.string.common_Share, shareClickListener);
        }
        if (Mode.isCampaignMode(mode)) {
            ViewAnimationUtils.animate(getView(), R.anim.slide_in_bottom);
        }
        setupBottomButtons();
    }

    /**
     * The add listener passes in the indicator views so that each later add can update them.
     */
    private void createAdapter(final IndicatorView indicator, final LoadingCircleView busyIndicator) {
        collageAdapter = new CollagePagerAdapter(getActivity());
        collageAdapter.setOnAddListener(addDirection -> onPageAdded(indicator, busyIndicator, addDirection));
    }

    /**
     * The first page is logged once, when the adapter first reports a current item. A front
     * insertion pushes the visible page right, so the pager moves with it: viewing index 0 of 3,
     * one Front add gives index 1 and count 4. The adapter's count then overrides the indicator.
     */
    private void onPageAdded(IndicatorView indicator, LoadingCircleView busyIndicator, CollagePagerAdapter.AddDirection addDirection) {
        if (isFirstPage) {
            final CollageTemplateSource.CollageTemplate item = collageAdapter.getItem(collageViewPager.getCurrentItem());
            if (item != null) {
                final String pageId = item.key;
                logPageChanged(pageId);
                isFirstPage = false;
                lastPageId = pageId;
            }
        }
        if (getView() == null) {
            return;
        }
        final int adapterCount = collageAdapter.getCount();
        int indicatorCount = indicator.getCount();

        if (addDirection == CollagePagerAdapter.AddDirection.Front) {
            final int currentItem = collageViewPager.getCurrentItem() + 1;
            indicatorCount += 1;
            indicator.setCount(indicatorCount);
            indicator.setIndex(currentItem);
            collageViewPager.setCurrentItem(currentItem, false);
        }
        if (adapterCount != indicatorCount) {
            indicator.setCount(adapterCount);
        }
        // The dots show only with more than one page, and the busy circle hides once any page
        // exists.
        indicator.setVisibility(adapterCount > 1 ? View.VISIBLE : View.INVISIBLE);
        busyIndicator.setVisibility(adapterCount > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Both cursor helpers do nothing once the view is gone.
     */
    private void showWaitingCursor() {
        if (getView() != null) {
            getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.VISIBLE);
        }
    }

    private void hideWaitingCursor() {
        if (getView() != null) {
            getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs once: the adapter must not receive collageItems twice.
        if (started) {
            return;
        }
        started = true;
        // Non-cancelable from here until the adapter's first data change; the queued items are
        // then handed to the adapter.
        registerDataObserver();
        // onTemplatesReceived() is called in CollageTemplateRequest callback if network is available
        if (Mode.isCampaignMode(mode) && !YMKNetworkAPI.isNetworkAvailable()) {
            // The fallback is animated into the adapter only if nothing was queued; otherwise its
            // items stay in collageItems.
            onTemplatesReceived(Collections.emptyList(), collageItems.isEmpty());
        }
    }

    /**
     * Never returns 0, so the indicator always starts with at least one dot.
     */
    private int getIndicatorCount() {
        return collageItems.isEmpty() ? 1 : collageItems.size();
    }

    /**
     * Each resume logs a show event and a page change for the current page. pageId stays empty
     * without an adapter or pages, and logPageChanged ignores empty keys.
     */
    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        String pageId = "";
        if (collageAdapter != null) {
            Log.d(LOG_TAG, "collageViewAdapter.getCount() : " + collageAdapter.getCount());
            int position = collageViewPager.getCurrentItem();
            if (collageAdapter.getCount() > 0) {
                pageId = collageAdapter.getItem(position).key;
            }
        }
        logPageShown(pageId);
        logPageChanged(pageId);
        lastPageId = pageId;
    }

    /**
     * Campaign modes log a popup show with the event id; other modes log a before/after show with
     * the page key.
     */
    private void logPageShown(String pageId) {
        if (Mode.isCampaignMode(mode)) {
            new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHOW)
            .setEventId(eventId)
            .send();
        } else {
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHOW, pageId).send();
        }
    }

    /**
     * Nothing is logged for an empty key or in campaign modes.
     */
    private void logPageChanged(String pageId) {
        if (pageId.isEmpty() || Mode.isCampaignMode(mode)) {
            return;
        }
        new YMKBeforeAfterEvent(pageId).send();
    }

    @Override
    public void onDestroyView() {
        Log.d(LOG_TAG, "onDestroyView");
        // Resources are released before the base class tears the view down.
        releaseResources();

        super.onDestroyView();
    }

    /**
     * Needs the pager and adapter, so it must be called only between onActivityCreated and
     * releaseResources. A cached page id is reused, and the callback runs at once on the caller's
     * thread; with no callback a toast is shown. Otherwise a valid bitmap is exported, and an
     * invalid one dismisses the dialog.
     */
    public void save(final PhotoSavedCallback callback) {
        final int curItem = collageViewPager.getCurrentItem();
        if (savedImageIds != null && savedImageIds.get(curItem) != null) {
            final Long id = savedImageIds.get(curItem);
            Globals.getInstance().setLastBackgroundTime(id);
            if (callback == null) {
                postToast(AppContext.getContext().getString(R.string.common_saved_successfully));
            } else {
                callback.onPhotoSaved(getSavedImageUri(id));
            }
        } else {
            final Bitmap bitmap = collageAdapter.getBitmap(curItem);
            if (GraphicsUtils.isValid(bitmap)) {
                exportAndSave(bitmap, callback);
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the QR-code page cache each time this dialog is dismissed.
        PhotoQRCodeActivity.clearCache();
    }

    /**
     * Maps the media-store id to a photo id, then to its metadata, and returns a file URI. It
     * returns null after a not-found toast when the metadata is missing, so callers must check for
     * null.
     */
    public static Uri getSavedImageUri(long id) {
        long photoId = AlbumStore.getMediaStore().getPhotoId(id);
        final PhotoMeta photoMeta = AlbumStore.getImageStore().getPhotoMeta(photoId);
        if (photoMeta == null) {
            postToast(AppContext.getContext().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        } else {
            return Uri.parse("file://" + photoMeta.getFilePath());
        }
    }

    /**
     * Toasts always go through the main thread, so the export callbacks can call this.
     */
    private static void postToast(String msg) {
        Globals.postToMainThread(() -> showToastNow(msg));
    }

    private static void showToastNow(String msg) {
        ToastUtils.show(msg);
    }

    /**
     * The dialog cannot be cancelled until the adapter reports its first change. A previous
     * observer is unregistered first, and the new one is registered before items are added so it
     * sees any change that adding causes.
     */
    private void registerDataObserver() {
        setCancelable(false);
        if (dataSetObserver != null) {
            collageAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                setCancelable(true);
            }
        };
        collageAdapter.registerDataSetObserver(dataSetObserver);
        addItemsToAdapter();
    }

    /**
     * Appends all queued items at the back of the pager, in queue order.
     */
    private void addItemsToAdapter() {
        collageAdapter.addItems(CollagePagerAdapter.AddDirection.Back, collageItems);
    }

    private void exportAndSave(final Bitmap bitmap, final PhotoSavedCallback callback) {
        // The position is captured before exporting, so the id is cached for this page even if the
        // user swipes during the export.
        final int position = collageViewPager.getCurrentItem();
        final PhotoSession photoSession = new PhotoSession();
        photoSession.setImage(bitmap);

        // Exports at 0 rotation in the current image's export format, without the flag passed as
        // false; FutureBinder delivers the result to the callback below.
        FutureBinder.bind(Globals.getInstance().getExporter().export(
                UIImageOrientation.ImageRotate0,
                photoSession,
                false,
                ViewEngine.getInstance().getExportFormat(StatusManager.getInstance().getCurrentImageId())),
                new FutureCallback<Exporter.ExportResult>() {
            @Override
            public void onSuccess(final Exporter.ExportResult ret) {
                // The photo session is released on both success and failure.
                release();
                if (savedImageIds == null || collageViewPager == null) {
                    // Dialog may have been closed.
                    Log.e(LOG_TAG, "", new Throwable("call release() before image exported!!!"));
                    return;
                }

                Globals.getInstance().setLastBackgroundTime(ret.getFileId());
                // The id is stored under the pager position that was current when the export
                // started.
                savedImageIds.put(position, ret.getFileId());
                // The completion callback runs on the main thread, so callers may update views
                // there.
                Globals.postToMainThread(() -> saveCompleted(callback, ret));
            }

            private void release() {
                photoSession.release();
            }

            private void saveCompleted(PhotoSavedCallback callback, Exporter.ExportResult ret) {
                if (callback != null) {
                    callback.onPhotoSaved(getSavedImageUri(ret.getFileId()));
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                // The toast shows the exception message; buttons are re-enabled afterwards on the
                // main thread.
                release();
                showToast("error code: " + t.getMessage());
                Globals.postToMainThread(() -> onExportFailed());
            }
        });
    }

    /**
     * Restores the buttons that a share flow disabled before the export and hides the waiting
     * cursor.
     */
    private void onExportFailed() {
        hideWaitingCursor();
        for (View button : new View[]{leftButtonView, middleButtonView, rightButtonView}) {
            if (button != null) {
                button.setEnabled(true);
            }
        }
    }

    /**
     * Detaches the adapter from the pager before releasing it, and unregisters the observer.
     * Setting savedImageIds to null tells an export still in flight that the dialog is gone.
     * Finally it clears the image ids registered under dialogId. The null checks let it run more
     * than once.
     */
    public void releaseResources() {
        if (collageViewPager != null) {
            collageViewPager.setAdapter(null);
            collageViewPager = null;
        }
        if (collageAdapter != null) {
            if (dataSetObserver != null) {
                collageAdapter.unregisterDataSetObserver(dataSetObserver);
                dataSetObserver = null;
            }
            collageAdapter.release();
            collageAdapter = null;
        } else {
            dataSetObserver = null;
        }

        if (savedImageIds != null) {
            savedImageIds.clear();
            savedImageIds = null;
        }

        StatusManager.getInstance().setImageIds(null, dialogId);
    }

    /**
     * Must be set before a contest share, since onContestImageReady passes it to postLook.
     */
    public void setLookType(final PanelDataCenter.LookType lookType) {
        this.lookType = lookType;
    }

    //region === close button ===
    private void setupCloseButton() {
        if (!Mode.isCampaignMode(mode) || !ActivityChecker.isAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        getView().findViewById(R.id.collageBackBtn).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.collageDoneBtn).setVisibility(View.GONE);

        final View closeButton = getView().findViewById(R.id.collageCloseButton);
        closeButton.setVisibility(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? View.GONE : View.VISIBLE);
        closeButton.setOnClickListener(activity.getDialogLock().wrap(view -> onCancelClicked(view)));
    }

    /**
     * Logs a cancel with the event id and the last page key, then dismisses.
     */
    private void onCancelClicked(View view) {
        new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.CANCEL)
                .setEventId(eventId)
                .setPageId(lastPageId)
                .send();
        dismiss();
    }
    //endregion

    //region === brand campaign ===
    private void setupBrandCampaignTitle() {
        if (mode != Mode.BRAND_CAMPAIGN || getView() == null) {
            return;
        }
        if (!TextUtils.isEmpty(UserPreferences.getInstance().getTitle())) {
            TextView collageTitle = (TextView) getView().findViewById(R.id.collageTitle);
            collageTitle.setText(UserPreferences.getInstance().getTitle());
            getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
        }
        setRightButton(R.string.common_Share, view -> onShareClicked(view));
        if (!TextUtils.isEmpty(UserPreferences.getInstance().getSubtitle())) {
            TextView rightButtonText = (TextView) getView().findViewById(R.id.collageRightButtonText);
            rightButtonText.setText(UserPreferences.getInstance().getSubtitle());
        }
    }

    /**
     * The waiting cursor is hidden again in shareImage, or by onExportFailed if the export fails.
     */
    private void onShareClicked(View view) {
        ClflurryLogger.logShare(String.valueOf(eventId));
        new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHARE)
                .setEventId(eventId)
                .setPageId(lastPageId)
                .send();

        showWaitingCursor();
        save(uri -> shareImage(uri));
    }

    /**
     * The share target comes from the stored share-type and page-id keys; a null URI ends the flow
     * quietly.
     */
    private void shareImage(final Uri uri) {
        hideWaitingCursor();
        if (uri == null) {
            return;
        }
        final EventUnit.ShareTo.Type type = EventUnit.ShareTo.Type.fromKeyAndPageId(
                UserPreferences.getInstance().getShareTypeKey(),
                EventUnit.ShareTo.PageIdType.fromKey(UserPreferences.getInstance().getPageIdKey())
        );
        final ShareUtils.ShareContent shareContent = new ShareUtils.ShareContent.ShareContentBuilder()
                .setContent(UserPreferences.getInstance().getEmailContent())
                .setUri(uri)
                .setTarget(type.getTarget())
                .build();
        ShareUtils.share(getActivity(), shareContent);
    }
    //endregion

    //region === contest ===
    private void setupContestTitle() {
        if (mode != Mode.BC_CONTEST || !ActivityChecker.isAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final EventUnit.Event event = EventUnit.getEventFromIntent(activity.getIntent());
        if (event == EventUnit.Event.EMPTY) {
            return;
        }
        if (!TextUtils.isEmpty(event.getEventSlogan())) {
            ((TextView) getView().findViewById(R.id.collageTitle)).setText(event.getEventSlogan());
            getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
        }
        final EditText editText = (EditText) getView().findViewById(R.id.collageTitleEditText);
        // Gaining focus clears the text. A share with an empty title puts the default back.
        editText.setOnFocusChangeListener((view, hasFocus) -> clearTitleText(editText, view, hasFocus));
        // The default title is set after the focus listener; setText does not change focus, so the
        // text stays until the field gains focus.
        editText.setText(event.getDefaultPostTitle());
        getView().findViewById(R.id.collagePencil).setOnClickListener(activity.getDialogLock().wrap(view -> showKeyboard(editText, view)));
        setRightButton(R.string.common_Share, view -> onContestShareClicked(editText, event, activity, view));
        // A non-empty event label replaces the Share text that setRightButton just set.
        if (!TextUtils.isEmpty(event.getShareButton())) {
            ((TextView) getView().findViewById(R.id.collageRightButtonText)).setText(event.getShareButton());
        }
    }

    /**
     * Clears the field only when it gains focus; losing focus leaves the text.
     */
    private static void clearTitleText(EditText editText, View view, boolean hasFocus) {
        if (hasFocus) {
            editText.getText().clear();
        }
    }

    /**
     * Requests the soft keyboard for the title field with the implicit flag, through the system
     * service from Globals.
     */
    private static void showKeyboard(EditText editText, View view) {
        final InputMethodManager imm =
                ActivityIntentSource.notNull((InputMethodManager) Globals.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The default title is restored before saving, so the ContestTitle extra never carries an
     * empty string.
     */
    private void onContestShareClicked(EditText editText, EventUnit.Event event, BaseFragmentActivity activity, View view) {
        new YMKResultPagePopupEvent.Builder(YMKResultPagePopupEvent.Operation.SHARE)
                .setEventId(eventId)
                .setPageId(lastPageId)
                .send();

        showWaitingCursor();
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setText(event.getDefaultPostTitle());
        }

        save(uri -> onContestImageReady(activity, editText, uri));
    }

    /**
     * Builds a new intent with the activity's extras plus the image URI and title, and sets it on
     * the activity before postLook is called with that activity.
     */
    private void onContestImageReady(BaseFragmentActivity activity, EditText editText, Uri uri) {
        hideWaitingCursor();
        if (uri == null) {
            return;
        }
        final Intent intent = new Intent()
                .putExtras(activity.getIntent())
                .putExtra("ImageURI", uri.toString())
                .putExtra("ContestTitle", editText.getText().toString());
        activity.setIntent(intent);
        ContestShareHelper.postLook(activity,
                BeautifierSession.getEditData().getLookGuid(), lookType);
    }
    //endregion

    //region === mode ===
    public static enum Mode {
        NORMAL("Normal"),
        BRAND_CAMPAIGN("Brand_Campaign"),
        BC_CONTEST("BC_Contest");

        private final String key;

        Mode(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * True for both non-normal modes; used for layout animation, templates, analytics and the
         * close button.
         */
        public static boolean isCampaignMode(final Mode mode) {
            return mode == Mode.BRAND_CAMPAIGN || mode == Mode.BC_CONTEST;
        }
    }

    /**
     * Flags are checked in order, so BRAND_CAMPAIGN wins when both are set; NORMAL's key is never
     * read.
     */
    private static Mode getModeFromArgs(final Bundle args) {
        for (final Mode mode : new Mode[]{Mode.BRAND_CAMPAIGN, Mode.BC_CONTEST}) {
            if (args.getBoolean(mode.getKey(), false)) {
                return mode;
            }
        }
        return Mode.NORMAL;
    }
    //endregion

    interface PhotoSavedCallback {
        void onPhotoSaved(Uri uri);
    }

    //region === bottom buttons ===
    private void setLeftButton(int stringId, View.OnClickListener listener) {
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        ((TextView) leftButtonView.findViewById(R.id.collageLeftButtonText)).setText(stringId);
        leftButtonView.setOnClickListener(activity.getDialogLock().wrap(listener));
        leftButtonView.setVisibility(View.VISIBLE);
    }

    private void setMiddleButton(int stringId, View.OnClickListener listener) {
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        ((TextView) middleButtonView.findViewById(R.id.collageMiddleButtonText)).setText(stringId);
        middleButtonView.setOnClickListener(activity.getDialogLock().wrap(listener));
        middleButtonView.setVisibility(View.VISIBLE);
    }

    private void setRightButton(int stringId, View.OnClickListener listener) {
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        ((TextView) rightButtonView.findViewById(R.id.collageRightButtonText)).setText(stringId);
        rightButtonView.setOnClickListener(activity.getDialogLock().wrap(listener));
        rightButtonView.setVisibility(View.VISIBLE);
    }

    /**
     * The hang-up filter is created once here and checked on each click.
     */
    private void setupSaveButton(TextView saveButton) {
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final ActivityChecker.HangUpFilter hangUpFilter = PermissionChecker.hangUpFilter(this);
        saveButton.setOnClickListener(activity.getDialogLock().wrap(v -> onSaveClicked(hangUpFilter, v)));
        saveButton.setText(R.string.action_SAVE);
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Logs SAVE with the current page key, or an empty key when there are no pages, then saves
     * with a success toast.
     */
    private void onSaveClicked(ActivityChecker.HangUpFilter hangUpFilter, View view) {
        if (!hangUpFilter.pass()) {
            return;
        }
        String pageId = "";
        if (collageAdapter.getCount() > 0) {
            pageId = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SAVE, pageId).send();
        save(uri -> onSaveDone(uri));
    }

    private static void onSaveDone(Uri uri) {
        postToast(AppContext.getContext().getString(R.string.common_saved_successfully));
    }

    /**
     * Example: Share on, Get photo off, Print on gives middle Share and right Print. Because this
     * runs only in simpleMode, the Share-and-Get-photo branch always has printing off. The done
     * button is shown here.
     */
    private void setupDoneButtons() {
        if (!ActivityChecker.isAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final View doneButtons = getView().findViewById(R.id.collageDoneBtn);
        doneButtons.setOnClickListener(activity.getDialogLock().wrap(doneClickListener));
        doneButtons.setVisibility(View.VISIBLE);

        if (consultationEnabled) {
            if (photoEnabled) {
                setMiddleButton(R.string.common_Share, shareClickListener);
                setRightButton(R.string.get_photo, getPhotoClickListener);
            } else {
                if (printSupported) {
                    setMiddleButton(R.string.common_Share, shareClickListener);
                    setRightButton(R.string.common_Print, printClickListener);
                } else {
                    setRightButton(R.string.common_Share, shareClickListener);
                }
            }
        } else {
            if (photoEnabled) {
                if (printSupported) {
                    setMiddleButton(R.string.get_photo, getPhotoClickListener);
                    setRightButton(R.string.common_Print, printClickListener);
                } else {
                    setRightButton(R.string.get_photo, getPhotoClickListener);
                }
            } else {
                setRightButton(R.string.common_Print, printClickListener);
            }
        }
    }

    /**
     * Logs BACK with the current page key, then dismisses.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String pageId = "";
            if (collageAdapter.getCount() > 0) {
                pageId = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
            }
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, pageId).send();
            dismiss();
        }
    };

    /**
     * A dialog opened from the camera reopens the camera, marking the intent to be ignored on new
     * intent, unless the host already is CameraActivity. Any other origin returns home. The event
     * is logged as BACK.
     */
    private final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            String pageId = "";
            if (collageAdapter.getCount() > 0) {
                pageId = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
            }
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, pageId).send();
            if (fromCameraActivity) {
                if (!(getActivity() instanceof CameraActivity)) {
                    ActivityNavigator.openCamera(getActivity(), new Intent().putExtra("IGNORE_ON_NEW_INTENT", true));
                }
            } else {
                ConsultationModeUnit.returnHome(getActivity());
            }
        }
    };

    /**
     * Logs HOME and returns home without dismissing the dialog first.
     */
    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String pageId = "";
            if (collageAdapter.getCount() > 0) {
                pageId = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
            }
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.HOME, pageId).send();
            ConsultationModeUnit.returnHome(getActivity());
        }
    };

    /**
     * The pressed button stays disabled until the flow ends: permission or URI failure, a direct
     * single-target share, the share dialog's dismissal, or an export failure through
     * onExportFailed.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            String pageId = "";
            if (collageAdapter.getCount() > 0) {
                pageId = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
            }
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHARE, pageId).send();
            view.setEnabled(false);
            showWaitingCursor();
            PhotoSavedCallback shareCallback = uri -> shareUri(view, uri);
            save(shareCallback);
        }

        // Permission is checked when the saved URI arrives, not at click time. In consultation
        // mode the email subject and content are added as query parameters when a subject is set,
        // and exactly one share target shares directly. Otherwise a ShareDialog replaces any
        // existing one under the same tag.
        private void shareUri(final View view, Uri uri) {
            final ActivityChecker.HangUpFilter hangUpFilter = PermissionChecker.hangUpFilter(SaveMyLookCollageShareDialog.this);
            final boolean permitted = PermissionChecker.checkPermission(PermissionChecker.permissionsOf(getActivity()), hangUpFilter).pass();
            hideWaitingCursor();
            if (!permitted || uri == null) {
                view.setEnabled(true);
                return;
            }

            if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                if (!TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getMailSubject())) {
                    uri = uri.buildUpon()
                                .appendQueryParameter("EMAIL_SUBJECT", ConsultationModeUnit.getBrandSetting().getMailSubject())
                                .appendQueryParameter("EMAIL_CONTENT", ConsultationModeUnit.getBrandSetting().getMailContent())
                                .build();
                }
                if (ConsultationModeUnit.getBrandSetting().getShareTargets().size() == 1) {
                    final ShareActionProvider.ShareActionType actionType =
                            ConsultationModeUnit.getBrandSetting().getShareTargets().get(0);
                    final ShareUtils.ShareContent shareContent = new ShareUtils.ShareContent.ShareContentBuilder()
                                .setSubject(ConsultationModeUnit.getBrandSetting().getMailSubject())
                                .setContent(ConsultationModeUnit.getBrandSetting().getMailContent())
                                .setUri(uri)
                                .setTarget(ShareUtils.getTarget(actionType))
                                .build();
                    ShareUtils.share(getActivity(), shareContent);
                    view.setEnabled(true);
                    return;
                }
            }

            Bundle bundle = new Bundle();
            final ShareDialog shareDialog = new ShareDialog();
            bundle.putString("BUNDLE_KEY_TITLE", ShareDialog.Options.Titles.DEFAULT);
            bundle.putParcelable("BUNDLE_KEY_URI", uri);
            shareDialog.setArguments(bundle);

            shareDialog.setOnDismissListener(dismissListener -> enableView(view, dismissListener));
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null || fragmentManager.isDestroyed()) {
                return;
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(TAG_SHARE_DIALOG);
            if (fragment != null) {
                fragmentTransaction.remove(fragment);
            }
            // The dialog is added to the back stack and shown only while the manager's state is
            // not saved.
            if (!fragmentManager.isStateSaved()) {
                fragmentTransaction.addToBackStack(null);
                shareDialog.show(fragmentTransaction, TAG_SHARE_DIALOG);
            }
        }

        private void enableView(View view, DialogInterface dialog) {
            view.setEnabled(true);
        }
    };

    /**
     * Only consultation mode changes the bottom row: all three features give Home plus Share, Get
     * photo and Print; otherwise the done-button layout is used.
     */
    private void setupBottomButtons() {
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return;
        }
        if (simpleMode) {
            setupDoneButtons();
        } else {
            setupHomeButton();
            setLeftButton(R.string.common_Share, shareClickListener);
            setMiddleButton(R.string.get_photo, getPhotoClickListener);
            setRightButton(R.string.common_Print, printClickListener);
        }
    }

    /**
     * Shown only in the full consultation layout; onActivityCreated hides it otherwise.
     */
    private void setupHomeButton() {
        if (!ActivityChecker.isAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final View homeButton = getView().findViewById(R.id.collageHomeButton);
        homeButton.setOnClickListener(activity.getDialogLock().wrap(homeClickListener));
        homeButton.setVisibility(View.VISIBLE);
    }

    private final View.OnClickListener printClickListener;

    /**
     * Prints the page's current bitmap directly, without exporting, in monochrome; an invalid
     * bitmap shows an error toast instead.
     */
    private void onPrintClicked(final View view) {
        String pageId = "";
        if (collageAdapter.getCount() > 0) {
            pageId = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.PRINT, pageId).send();
        final PrintHelper photoPrinter = new PrintHelper(getActivity());
        photoPrinter.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);
        final Bitmap bitmap  = collageAdapter.getBitmap(collageViewPager.getCurrentItem());
        if (GraphicsUtils.isValid(bitmap)) {
            photoPrinter.printBitmap("Face Makeup Camera  Collage", bitmap);
        } else {
            postToast(AppContext.getContext().getString(R.string.more_error));
        }
    }

    private final View.OnClickListener getPhotoClickListener;

    /**
     * Logs GET_QR_CODE, saves or reuses the export, then opens the QR page with its URI.
     */
    private void onGetQrClicked(final View view) {
        String pageId = "";
        if (collageAdapter.getCount() > 0) {
            pageId = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.GET_QR_CODE, pageId).send();

        save(uri -> openQrCodePage(uri));
    }

    /**
     * Hosts marked with FeedbackActivityMarker get the landscape QR page; the URI goes as an
     * extra, tagged with its source.
     */
    private void openQrCodePage(Uri uri) {
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }
        final Intent intent = new Intent(getActivity(),
                getActivity() instanceof FeedbackActivityMarker ? LandscapePhotoQRCodeActivity.class : PhotoQRCodeActivity.class)
                .putExtra("KEY_IMAGE_URI", uri);
        YMKPhoto_QrcodeEvent.Source.B_A_CARD.attachToIntent(intent);
        getActivity().startActivity(intent);
    }
    //endregion

}
