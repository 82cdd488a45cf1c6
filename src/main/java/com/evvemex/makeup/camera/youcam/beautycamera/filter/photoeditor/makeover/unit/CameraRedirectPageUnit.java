/*
 * Sends the user from the camera to a follow-up page: a collage dialog, a product detail dialog, a
 * result share dialog, a deep link into the editor, or one of two web pages. The public entry
 * points store the caller's dismiss listener in a shared static field, clear the current provider,
 * save the current view session as an image state, and then either open the page directly or first
 * run face detection and apply a live makeup look. Page.fromIntent picks the page from event and
 * brand consultation settings, and each Page constant forwards open to a private static method
 * here. DeepLinkLauncher loads the SKU or template named by a deep-link intent and starts
 * EditViewActivity once it is ready.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.torletro.youcammakeup.jniproxy.VenusData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseDialogFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.SessionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterCache;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.NetworkTasks;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.UserPreferences;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.PhotoQuality;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CloudAlbumStorageWarning;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MakeupModeParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IbonWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SharePageWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.WebPageDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.DetailDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.ResultShareDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.ShareText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.UrlResolver;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import w.dialogs.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Holds only static members; one shared dismiss listener is given to every dialog and web activity
 * opened here.
 */
public class CameraRedirectPageUnit {
    /**
     * Starts as a no-op so dialogs shown before any entry point runs still get a listener. Each
     * entry point overwrites it, so the listener from the most recent call is the one every later
     * dialog receives, including error dialogs raised by DeepLinkLauncher.
     */
    private static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // dummy dismiss listener
        }
    };

    /**
     * Looks for the tag that showResultPage uses when it shows ResultShareDialog. A null activity
     * gives false instead of throwing.
     */
    public static boolean hasSharePageDialog(FragmentActivity activity) {
        return activity != null && activity.getSupportFragmentManager().findFragmentByTag("SharePageDialog") != null;
    }

    /**
     * Opens the page only through applyPendingLook, and only after both checks below pass. If
     * either check fails, this returns without opening anything and without calling the fallback.
     */
    private static void showPageIfNeeded(final Page page, final Activity activity) {
        final StatusManager statusManager = StatusManager.getInstance();
        final long imageId = statusManager.getCurrentImageId();
        final ImageStateInfo imageStateInfo = statusManager.getImageStateInfo(imageId);
        // Passes when the provider has no pending save, or when the stored state's selected index
        // is -2. saveCurrentState writes -2 when the cached face list belongs to a different image
        // id.
        if (!BeautifierSession.statusManager.getOrCreateProvider(imageId).isPendingSave() ||
                (imageStateInfo != null && imageStateInfo.selectedIndex == -2)) {
            // hasPendingSession is true when faces were detected but no view session exists for
            // the image. In that case the look is not applied, because applyPendingLook works from
            // the detected items.
            if (!hasPendingSession()) {
                applyPendingLook(page, activity);
            }
        }
    }

    /**
     * Skips face detection and look application and opens the collage page at once. The state is
     * still reset and saved first, so the collage sees the current image.
     */
    public static void showCollagePage(final Activity activity, final DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        resetStatus();
        saveCurrentState();
        Page.COLLAGE.open(activity);
    }

    /**
     * resetStatus has to run before saveCurrentState, because the save writes a fresh state into
     * the provider that the reset just cleared.
     */
    public static void showPage(final Page page, final Activity activity, final DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        resetStatus();
        saveCurrentState();
        showPageIfNeeded(page, activity);
    }

    /**
     * Same flow as showPage, except that live makeup is stopped first unless its data comes from
     * an event source.
     */
    public static void showPageAfterLiveMakeup(final Page page, final Activity activity, final DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        // The check is made on a freshly created makeup data object. Live makeup stays running
        // only while the event unit reports that data as live-makeup sourced.
        if (!EventUnit.isLiveMakeupSource(MakeupDataFactory.createMakeupData())) {
            LiveMakeupCtrl.stopLiveMakeup();
        }
        resetStatus();
        saveCurrentState();
        showPageIfNeeded(page, activity);
    }

    /**
     * Stores the live camera frame as the current image state, then opens the page.
     */
    public static void saveLiveLook(final Page page, final Activity activity, final Executor executor, final boolean keepLiveMakeup, final DialogInterface.OnDismissListener listener) {
        // The busy session is closed on every outcome. Success opens the page and failure shows the
        // page's fallback.
        final BusySession session = ((BaseSupport) activity).openDefaultSession();
        // Set before the async work starts, so the dialog opened by page.open or page.fallback
        // gets this listener.
        dismissListener = listener;
        resetStatus();
        saveCurrentState();
        // Wraps the live makeup data, so the saved state carries the look shown in the camera
        // rather than an empty edit center.
        EditCenterHolder editCenterHolder = new EditCenterHolder();
        editCenterHolder.setDataEditCenter(MakeupDataFactory.createMakeupData());
        // Read after saveCurrentState, so the id, selected index, image path and label come from
        // the state that was just saved.
        ImageStateInfo stateInfo = BeautifierSession.statusManager.getCurrentProvider().getCurrentState();
        final PhotoSession photoSession = new PhotoSession();
        photoSession.setImage(LiveMakeupCtrl.getCurrentImage());
        // The width and height come from the live frame. The face lists are empty and the Venus
        // data is null, so this state holds no detection results.
        ImageStateInfo newStateInfo = ImageStateInfo.newBuilder()
                .setImageId(stateInfo.imageId)
                .setImageWidth(photoSession.getWidth())
                .setImageHeight(photoSession.getHeight())
                .setOrientation(UIImageOrientation.ImageRotate0)
                .setPrimaryItems(Collections.<EngineItem>emptyList())
                .setSecondaryItems(Collections.<EngineItem>emptyList())
                .setVenusPrimary((VenusData) null)
                .setVenusSecondary((VenusData) null)
                .setSelectedIndex(stateInfo.selectedIndex)
                .setImagePath(stateInfo.getImagePath())
                .setEditCenterData(editCenterHolder)
                .setLabel(stateInfo.getLabel())
                .setType(ImageStateInfo.Type.CAMERA)
                .build();
        // Applies the state on the caller's executor. The three callbacks below each release the
        // frame session and close the busy session.
        FutureBinder.bind(
                StatusManager.getInstance().applyImageState(newStateInfo, photoSession, executor),
                new FutureResultListener<ImageStateInfo>() {
                    @Override
                    public void onSuccess(ImageStateInfo stateInfo) {
                        photoSession.release();
                        session.close();
                        page.open(activity);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        photoSession.release();
                        session.close();
                        page.fallback(activity);
                    }

                    // Cancel opens neither the page nor its fallback. It is also the only outcome
                    // that stops live makeup here, and only when the caller did not ask to keep
                    // it.
                    @Override
                    public void onCancel() {
                        photoSession.release();
                        if (!keepLiveMakeup) {
                            LiveMakeupCtrl.stopLiveMakeup();
                        }
                        session.close();
                    }
                });
    }

    /**
     * Runs the engine over the faces already detected. It then applies the live look to the chosen
     * face and opens the page through the look result.
     */
    private static void applyPendingLook(final Page page, final Activity activity) {
        StatusManager statusManager = StatusManager.getInstance();
        // With no detected faces it returns at once: no busy cursor is opened and no page or
        // fallback is shown.
        if (!StatusManager.getInstance().getDetectedItems().isEmpty()) {
            final List<EngineItem> engineItems = StatusManager.getInstance().getDetectedItems();
            // The busy cursor is closed in every callback path below through closeSession.
            final BusySession busyCursor = ((BaseSupport) activity).openDefaultSession();
            statusManager.runEngineItems(new VenusHelper.Callback() {
                @Override
                public void onEngineItems(List<EngineItem> engineItems) {
                    // The engine can return an empty list even though the input list was not
                    // empty. That case goes to the page's fallback.
                    if (!engineItems.isEmpty()) {
                        FaceDataUnit.FeatureCache.refresh();
                        Stylist.getInstance().reset();
                        // getFaceIndex must be a valid index into the returned list; the list is
                        // only checked for being empty.
                        EngineItem engineItem = engineItems.get(FaceDataUnit.getFaceIndex());
                        BeautifierEditCenter.getInstance().setFaceEditEnabled(false);
                        // Face editing is turned off before the face rectangle is set, and the
                        // last argument passes default task info.
                        BeautifierEditCenter.getInstance().setFacePoints(engineItem.getX(), engineItem.getY(), engineItem.getWidth(), engineItem.getHeight(), false,
                                BeautifierTaskInfo.builder().withDefaults().build());
                        // The look is applied only after the stylist is reset and the face points
                        // are set, because applyLiveEffect styles the face placed here.
                        FutureBinder.bind(
                                applyLiveEffect(activity),
                                PermissionChecker.guard(
                                        PermissionChecker.forActivity(activity),
                                        new FutureResultListener<Void>() {
                                            @Override
                                            public void onSuccess(Void v) {
                                                closeSession();
                                                page.open(activity);
                                            }

                                            // The busy cursor is closed on every outcome. Success
                                            // and cancel open the page, and failure shows the
                                            // page's fallback.
                                            @Override
                                            public void onCancel() {
                                                closeSession();
                                                page.open(activity);
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                                closeSession();
                                                page.fallback(activity);
                                            }
                                        }));
                    } else {
                        // No faces after the engine run, so the busy cursor is closed and the
                        // fallback is shown, which by default is the no-face warning.
                        closeSession();
                        page.fallback(activity);
                    }
                }

                // An engine cancel closes the busy cursor and opens nothing.
                @Override
                public void onCancel() {
                    closeSession();
                }

                private void closeSession() {
                    busyCursor.close();
                }
            }, engineItems);
        }
    }

    /**
     * Picks the collage variant. Consultation mode shows the collage without a save button. An
     * intent that resolves to the RESULT page shows it with a save button. Any other case shows
     * the save-my-look dialog.
     */
    private static void openCollagePage(final Activity activity) {
        EventUnit.refreshEventState(true);
        // Checked before Page.fromIntent, so consultation mode wins even when the intent would
        // resolve to RESULT.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            showCollageDialog(activity, false);
        } else if (Page.fromIntent(activity.getIntent()) == Page.RESULT) {
            showCollageDialog(activity, true);
        } else {
            // The dialog mode is BRAND_CAMPAIGN when the event panel preference is on, and
            // BC_CONTEST when it is off.
            EventUnit.showSaveMyLookDialog(activity,
                    PanelDataCenter.LookType.USERMADE,
                    UserPreferences.getInstance().isEventPanelEnabled() ? SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN : SaveMyLookCollageShareDialog.Mode.BC_CONTEST,
                    dismissListener);
        }
    }

    /**
     * The dialog reads COLLAGE_DONE_TARGET as a class name and SHOW_SAVE_BUTTON as a flag.
     * initialize runs after the arguments are set, so it can read them.
     */
    private static void showCollageDialog(final Activity activity, boolean showSaveButton) {
        SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();
        Bundle bundle = new Bundle();
        bundle.putString("COLLAGE_DONE_TARGET", CameraActivity.class.getName());
        bundle.putBoolean("SHOW_SAVE_BUTTON", showSaveButton);
        dialog.setLookType(PanelDataCenter.LookType.USERMADE);
        dialog.setArguments(bundle);
        dialog.initialize();
        dialog.setOnDismissListener(dismissListener);
        // The tag is the dialog's simple class name, so showDialogFragment removes an earlier
        // collage dialog before adding this one.
        showDialogFragment(activity, dialog, SaveMyLookCollageShareDialog.class.getSimpleName());
    }

    /**
     * Builds the detail dialog from the current edit data with prices shown and the edit-view flag
     * set. Its dismiss goes to the shared listener.
     */
    private static void showDetailPage(final Activity activity) {
        new DetailDialog.Builder(activity, BeautifierSession.getEditData()).setDismissListener(dismissListener).setShowPrices(true).setFromEditView(true).build().show();
    }

    /**
     * Look type parsing runs on the background scheduler, and the dialog is built on the main
     * thread. When needsSharePrompt is true, the current look is first saved as a template. The
     * share dialog is shown only once that template save has ended and the export has finished.
     */
    private static void showResultPage(final Activity activity) {
        // The busy session is closed by the export callback on success, cancel and failure, and by
        // the error consumer if the look type lookup fails.
        final BusySession session = ((BaseSupport) activity).openSession(0L, 0);
        // Computed before the async lookup, so the save decision reflects the edit state at the
        // moment of the call.
        final boolean isSaveOriginalLook = needsSharePrompt();
        final String lookGuid = BeautifierSession.getEditData().getLookGuid();
        Single.fromCallable((Callable<PanelDataCenter.LookType>) () -> PanelDataCenter.getLookType(lookGuid))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<PanelDataCenter.LookType>) lookType -> {
                    // A look counts as user made when it is about to be saved as a new template,
                    // or when its guid already maps to a user-made look.
                    boolean isUserMade = isSaveOriginalLook || lookType == PanelDataCenter.LookType.USERMADE;
                    Bundle bundle = new Bundle();
                    // Whether the ad loads late depends on the photo quality of the current image.
                    // The dialog reads this from IS_DELAY_LOAD_AD.
                    boolean isDelayAd = PhotoQuality.shouldDelayAd(StatusManager.getInstance().getCurrentImageId());
                    bundle.putString("BUNDLE_KEY_MESSAGE", ShareText.Result.Defaults.message);
                    bundle.putBoolean("IS_DELAY_LOAD_AD", isDelayAd);
                    // The key is spelled as the dialog reads it. Changing it here alone would stop
                    // the share-card flag from reaching the dialog.
                    bundle.putBoolean("IS_SHOW_SAHRE_BC_CARD", isUserMade);
                    final ResultShareDialog dialog = new ResultShareDialog();
                    dialog.setOnDismissListener(dismissListener);
                    dialog.setArguments(bundle);
                    dialog.setCampaignMode(true);
                    // Starts as the look's own guid. The template-save path below replaces it with
                    // the new template's guid when that save succeeds.
                    dialog.setTemplateGuid(lookGuid);
                    dialog.setEventMode(CameraCtrl.isShareFlow(activity.getIntent()));

                    // The export format is looked up for the current image and used by both export
                    // branches.
                    final Exporter.ExportFormat format = ViewEngine.getInstance().getExportFormat(BeautifierSession.statusManager.getCurrentImageId());
                    // The export starts here, at once, even while a template save may still be
                    // running. The share flow exports the current provider's data at rotation 0;
                    // other flows export the stored image by id.
                    final ListenableFuture<Exporter.ExportResult> exportFuture = FutureBinder.bind(
                            CameraCtrl.isShareFlow(activity.getIntent())
                                    ? Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0, BeautifierSession.statusManager.getCurrentProvider().getDataHolder().getData(), false, format)
                                    : Exporter.exportImage(BeautifierSession.statusManager.getCurrentImageId(), null, format),
                            PermissionChecker.guard(
                                    PermissionChecker.forActivity(activity),
                                    new FutureResultListener<Exporter.ExportResult>() {
                                        @Override
                                        public void onSuccess(Exporter.ExportResult saveFile) {
                                            // Only the constructor's effects are used; the
                                            // instance is not kept.
                                            new CloudAlbumStorageWarning();
                                            // Stores the saved file path as the pending tag and
                                            // points the edit center cache at the current image.
                                            // Then it adds the file URI under BUNDLE_KEY_URI to
                                            // the bundle that was passed as the dialog's
                                            // arguments.
                                            Globals.getInstance().setPendingTag(saveFile.getPath());
                                            EditCenterCache.getInstance().setCurrentId(StatusManager.getInstance().getCurrentImageId());
                                            bundle.putParcelable("BUNDLE_KEY_URI", Uri.fromFile(saveFile.getFile()));
                                        }
                                    }));
                    // Shows the share dialog only after a successful export. It first opens a
                    // second session that shows the image-saved layout and hands it to the dialog.
                    final FutureCallback<Exporter.ExportResult> callback = PermissionChecker.guard(
                            PermissionChecker.forActivity(activity),
                            new FutureResultListener<Exporter.ExportResult>() {
                                @Override
                                public void onSuccess(Exporter.ExportResult saveFile) {
                                    ViewSession savedSession = (ViewSession) ((BaseSupport) activity).openSession(0L, 0);
                                    savedSession.attachView(View.inflate(activity, R.layout.image_saved_dialog, null));
                                    dialog.setSavedSession(savedSession);
                                    // The tag SharePageDialog is the one hasSharePageDialog looks
                                    // for.
                                    showDialogFragment(activity, dialog, "SharePageDialog");
                                    session.close();
                                }

                                @Override
                                public void onCancel() {
                                    super.onCancel();
                                    session.close();
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    session.close();
                                }
                            });
                    // When the template save fails, the export callback is still bound. The dialog
                    // then keeps the original look guid.
                    if (isSaveOriginalLook) {
                        FutureBinder.bind(
                                saveLookTemplate(),
                                new FutureResultListener<String>() {
                                    @Override
                                    public void onSuccess(String guid) {
                                        dialog.setTemplateGuid(guid);
                                        FutureBinder.bind(exportFuture, callback);
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        FutureBinder.bind(exportFuture, callback);
                                    }
                                }
                        );
                    } else {
                        FutureBinder.bind(exportFuture, callback);
                    }
                }, (Consumer<Throwable>) throwable -> {
                    Log.d("CameraRedirectPageUnit", "getLookType failed! ", throwable);
                    PermissionChecker.guard(PermissionChecker.forActivity(activity), (Action) () -> activity.runOnUiThread(session::close));
                });
    }

    /**
     * Shows nothing unless the activity passes the permission check, is a FragmentActivity, and
     * has a live fragment manager.
     */
    private static void showDialogFragment(Activity activity, BaseDialogFragment dialog, String tag) {
        if (PermissionChecker.forActivity(activity).pass()) {
            if (activity instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                if (fm == null || fm.isDestroyed()) {
                    return;
                }
                FragmentTransaction ft = fm.beginTransaction();
                // Any fragment with the same tag is removed in the same transaction, so at most
                // one dialog per tag is added from here.
                Fragment prev = fm.findFragmentByTag(tag);
                if (prev != null) {
                    ft.remove(prev);
                }
                // Once the state is saved, committing a transaction throws IllegalStateException.
                // So the show is skipped, and the pending remove is dropped with it.
                if (!fm.isStateSaved()) {
                    ft.addToBackStack(null);
                    dialog.show(ft, tag);
                }
            }
        }
    }

    /**
     * Turns the brand landing URL into an intent for EditViewActivity. Either the host or, for the
     * action host, the first path segment decides whether to try a look or pick a photo.
     */
    private static void openDeepLink(final Activity activity) {
        final ConsultationModeUnit.BrandSetting setting = ConsultationModeUnit.getBrandSetting();
        final Uri uri = Uri.parse(setting.getLandingUrl());
        final String host = uri.getHost();
        final List<String> segments = uri.getPathSegments();
        // The action host counts only when the path has at least one segment. That makes
        // segments.get(0) below safe whenever isYMKAction is true.
        final boolean isYMKAction = activity.getString(R.string.action).equals(host)
                && !CollectionUtils2.isEmpty(segments);
        final boolean isTryLooks = activity.getString(R.string.host_trylooks).equals(host)
                || (isYMKAction && activity.getString(R.string.a_trylooks).equalsIgnoreCase(segments.get(0)));
        final boolean isPickPhoto = activity.getString(R.string.host_pickphoto).equals(host)
                || (isYMKAction && activity.getString(R.string.a_pickphoto).equalsIgnoreCase(segments.get(0)));
        // Clears the existing task and asks the editor to finish all activities, so the editor
        // becomes the new root.
        final Intent intent = new Intent(activity, EditViewActivity.class)
                .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        final String guid = uri.getQueryParameter("Guid");
        final String sourceType = uri.getQueryParameter("SourceType");
        final String sourceId = uri.getQueryParameter("SourceId");
        ActivityNavigator.applyFlags(intent);

        // Try-looks passes the look guid and its source. The Type value Look makes
        // DeepLinkLauncher read Guid as a look id.
        if (isTryLooks) {
            ActivityNavigator.putExtra(intent, "Type", "Look");
            ActivityNavigator.putExtra(intent, "Guid", guid);
            ActivityNavigator.putExtra(intent, "SourceType", sourceType);
            ActivityNavigator.putExtra(intent, "SourceId", sourceId);
        } else if (isPickPhoto) {
            // The action-host form puts the SKU type second and the pickphoto-host form puts it
            // first. For example, action host with segments [pickphoto action, "lipstick"] gives
            // "lipstick", and pickphoto host with ["lipstick"] also gives "lipstick". Missing
            // segments give "".
            final String skuType = isYMKAction ? (segments.size() > 1 ? segments.get(1) : "") : (!segments.isEmpty() ? segments.get(0) : "");
            final String skuGuid = uri.getQueryParameter("SkuGuid");
            final String skuItemGuid = uri.getQueryParameter("SkuItemGuid");
            final String skuSubitemGuid = uri.getQueryParameter("SkuSubitemGuid");
            final String patternGuid = uri.getQueryParameter("PatternGuid");
            final String paletteGuid = uri.getQueryParameter("PaletteGuid");
            final String shoppingUrl = uri.getQueryParameter("ECShoppingUrl");
            // Registers the SKU guid and shopping URL with the SKU manager before any extras are
            // chosen.
            SkuManager2.getInstance().setDeepLinkSku(skuGuid, shoppingUrl);

            ActivityNavigator.putExtra(intent, "SourceType", sourceType);
            ActivityNavigator.putExtra(intent, "SourceId", sourceId);

            // Priority order: a SKU guid sends SKU extras, a look guid sends look extras, and
            // anything else sends pattern and palette extras with ENTER_PERFECT_STYLE.
            if (!TextUtils.isEmpty(skuGuid)) {
                ActivityNavigator.putExtra(intent, "SkuType", skuType);
                ActivityNavigator.putExtra(intent, "SkuGuid", skuGuid);
                ActivityNavigator.putExtra(intent, "SkuItemGuid", skuItemGuid);
                ActivityNavigator.putExtra(intent, "SkuSubitemGuid", skuSubitemGuid);
            } else if (!TextUtils.isEmpty(guid)) {
                ActivityNavigator.putExtra(intent, "Type", "Look");
                ActivityNavigator.putExtra(intent, "Guid", guid);
            } else {
                ActivityNavigator.putExtra(intent, "Type", skuType);
                ActivityNavigator.putExtra(intent, "PatternGuid", patternGuid);
                ActivityNavigator.putExtra(intent, "PaletteGuid", paletteGuid);
                // This flag is read by loadTemplate, where it makes the template path run even
                // without a valid template id.
                intent.putExtra("ENTER_PERFECT_STYLE", true);
            }
        }
        // The busy session stays open until DownloadUseUtils finishes, and it closes whether that
        // succeeds, fails or is hung up by the activity check. Errors are ignored, so a failure
        // leaves the editor unlaunched.
        BusySession session = ((BaseSupport) activity).openDefaultSession();
        DownloadUseUtils.forActivity(activity)
                .compose(RxHangUpCompletable.create(ActivityChecker.forActivity(activity)))
                .doFinally(session::close)
                .subscribe(() -> {
                    new DeepLinkLauncher(activity, intent).launch();
                }, RxSchedulers.IGNORE_ERROR);
    }

    /**
     * The share flow shows the event collage before the web page opens. Other flows refresh the
     * event instead.
     */
    private static void openSharePage(final Activity activity) {
        if (CameraCtrl.isShareFlow(activity.getIntent())) {
            EventUnit.showEventCollage();
        } else {
            EventUnit.refreshEvent();
        }
        // The web activity receives the shared dismiss listener through a static setter, not
        // through the intent.
        SharePageWebViewActivity.setDismissListener(dismissListener);
        activity.startActivity(new Intent(activity,
                SharePageWebViewActivity.class)
                .putExtra(activity.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("HideTopBar", true)
                .putExtra("RedirectUrl", WebPageDownloader.getSharePageUrl())
                .putExtra("EVENT_PREFIX",
                        ConsultationModeUnit.isShadeFinderMode() ? "shadefinder"
                        : CameraCtrl.isAiTransfer(activity.getIntent()) ? "aitransfer" : "cosmetic"));
    }

    /**
     * Refreshes the event state and opens the ibon web page. Its dismiss goes to the shared
     * listener.
     */
    private static void openIbonPage(final Activity activity) {
        EventUnit.refreshEventState(true);
        IbonWebViewActivity.setDismissListener(dismissListener);
        activity.startActivity(new Intent(activity, IbonWebViewActivity.class)
                .putExtra("HideTopBar", true)
                .putExtra("RedirectUrl", WebPageDownloader.getIbonPageUrl()));
    }

    /**
     * True only when the detail dialog has content and the look was edited. An unedited look at a
     * non-default intensity also counts as edited.
     */
    private static boolean needsSharePrompt() {
        DataEditCenter dataEditCenter = BeautifierSession.getEditData();
        return DetailDialog.hasCurrentContent() &&
                (dataEditCenter.isDirty() || dataEditCenter.getLookIntensity() != MakeupLooksBottomToolbar.getDefaultIntensity());
    }

    /**
     * Captures the current styled bitmap and saves it as a new template, using the generated name
     * as both id and display name. The returned future completes with the guid reported by
     * saveTemplate, after it is marked saved, or fails with the capture's or the save's error.
     */
    private static ListenableFuture<String> saveLookTemplate() {
        final SettableFuture<String> result = SettableFuture.create();
        // The bitmap capture comes first, because the template needs it as its thumbnail. A
        // capture failure fails the result without logging.
        FutureBinder.bind(Stylist.getInstance().getCurrentBitmap(), new FutureResultListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                String guid = TemplateUtils.newTemplateName();
                DataEditCenter data = BeautifierSession.getEditData();
                FutureBinder.bind(
                        PanelDataCenter.saveTemplate(guid, guid, bitmap, PanelDataCenter.SupportMode.EDIT, data.getDisplayMode(), true),
                        new FutureResultListener<String>() {
                            @Override
                            public void onSuccess(String guid) {
                                // This guid is the one saveTemplate reports, which hides the
                                // generated name in the enclosing scope.
                                TemplateStore.markSaved(guid);
                                result.set(guid);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                Log.e("CameraRedirectPageUnit", "saveLook", t);
                                result.setException(t);
                            }
                        });
            }

            @Override
            public void onFailure(Throwable t) {
                result.setException(t);
            }
        });
        return result;
    }

    /**
     * Applies a fresh live makeup look at a fixed intensity of 45 as the global edit data. It then
     * runs the engine steps and, for global history-saving tasks, stores the result as an image
     * state. The returned future completes only after the last step and fails on the first error.
     */
    private static ListenableFuture<Void> applyLiveEffect(Activity activity) {
        final SettableFuture<Void> done = SettableFuture.create();
        DataEditCenter editCenter = MakeupDataFactory.createMakeupData();
        editCenter.setLookIntensity(45);
        // The new edit center is made the status manager's data before styling, so buildImageState
        // below picks it up.
        StatusManager.getInstance().setDataEditCenter(editCenter);
        Stylist.getInstance().clearState();
        // reset before withDefaults, so no flags from an earlier task carry into this one.
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().reset().withDefaults().build();
        final Stylist.StyleRequest styleRequest = new Stylist.StyleRequest.StyleRequestBuilder(editCenter, taskInfo)
                .build();
        FutureBinder.bind(
                Stylist.getInstance().applyStyle(styleRequest),
                PermissionChecker.guard(
                        PermissionChecker.forActivity(activity),
                        new FutureResultListener<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(final BeautifierTaskInfo info) {
                        // The engine steps run only after the style succeeds. Their failure is
                        // logged as a cache error and fails the returned future.
                        FutureBinder.bind(
                                saveEngineAndRun(),
                                PermissionChecker.guard(
                                        PermissionChecker.forActivity(activity),
                                        new FutureResultListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        // Only a global task that saves history writes an image
                                        // state. Any other task completes the future here.
                                        if (info.isGlobal() && info.shouldSaveHistory()) {
                                            FutureBinder.bind(
                                                        saveEngineState(),
                                                        PermissionChecker.guard(
                                                                PermissionChecker.forActivity(activity),
                                                                new FutureResultListener<Void>() {
                                                            @Override
                                                            public void onSuccess(Void v) {
                                                                done.set(null);
                                                            }

                                                            @Override
                                                            public void onFailure(Throwable t) {
                                                                Log.w("CameraRedirectPageUnit", "applyLiveEffect::saveGlobalHistory", t);
                                                                done.setException(t);
                                                            }
                                                        }));
                                        } else {
                                            done.set(null);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        Log.e("CameraRedirectPageUnit", "applyLiveEffect::clearEngineCache", t);
                                        done.setException(t);
                                    }

                                    // Snapshots the current image's view session at scale 1.0 and
                                    // applies the rebuilt state with it. The snapshot can be null
                                    // and is still passed on; when it exists, it is released on
                                    // every path.
                                    private ListenableFuture<Void> saveEngineState() {
                                        final SettableFuture<Void> future = SettableFuture.create();
                                        long targetId = StatusManager.getInstance().getCurrentImageId();
                                        final PhotoSession snapshot = ViewEngine.getInstance().acquireSession(targetId, 1.0, null);
                                        ImageStateInfo stateInfo = buildImageState();
                                        // A missing stored state fails the future with
                                        // IllegalStateException after releasing the snapshot, so
                                        // applyImageStateAsync is never called.
                                        if (stateInfo == null) {
                                            if (snapshot != null) {
                                                snapshot.release();
                                            }
                                            future.setException(new IllegalStateException("global state info is null"));
                                            return future;
                                        }
                                        FutureBinder.bind(
                                                StatusManager.getInstance().applyImageStateAsync(stateInfo, snapshot),
                                                new FutureResultListener<ImageStateInfo>() {
                                                    @Override
                                                    public void onSuccess(ImageStateInfo info) {
                                                        future.set(null);
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable throwable) {
                                                        super.onFailure(throwable);
                                                        future.setException(throwable);
                                                    }

                                                    // Releases the snapshot after the apply finishes,
                                                    // whichever callback ran.
                                                    @Override
                                                    public void onComplete() {
                                                        if (snapshot != null) {
                                                            snapshot.release();
                                                        }
                                                    }
                                                });
                                        return future;
                                    }

                                    // Rebuilds the current image's state from its stored state.
                                    // The face lists are replaced with the global UI and engine
                                    // faces, and the edit data is replaced with the stylist's
                                    // holder. The result is null when no state is stored.
                                    private ImageStateInfo buildImageState() {
                                        final long imageId = StatusManager.getInstance().getCurrentImageId();
                                        final ImageStateInfo stateInfo = StatusManager.getInstance().getImageStateInfo(imageId);
                                        if (stateInfo == null) {
                                            return null;
                                        }
                                        final List<EngineItem> primaryItems = FaceDataUnit.getUiFaces(FaceDataUnit.SessionType.GLOBAL);
                                        final List<EngineItem> secondaryItems = FaceDataUnit.getEngineFaces(FaceDataUnit.SessionType.GLOBAL);
                                        int index = FaceDataUnit.getFaceIndex();
                                        // UI feature points are applied only when the index fits
                                        // both lists. For example, index 1 with lists of sizes 2
                                        // and 2 applies to both, while sizes 2 and 1 skip it. The
                                        // lists are still stored either way.
                                        if (index >= 0 && primaryItems.size() > index && secondaryItems.size() > index) {
                                            EngineItem faceUi = primaryItems.get(index);
                                            FaceDataUnit.applyUiFeaturePoints(faceUi);
                                            EngineItem faceEngine = secondaryItems.get(index);
                                            FaceDataUnit.applyUiFeaturePoints(faceEngine);
                                        }
                                        final EditCenterHolder editCenterHolder = Stylist.getInstance().getEditCenterHolder();
                                        // Puts the status manager's edit data, set in
                                        // applyLiveEffect, into the stylist's holder.
                                        editCenterHolder.setDataEditCenter(StatusManager.getInstance().getDataEditCenter());
                                        final ImageStateInfo newState = ImageStateInfo.newBuilder()
                                                .setImageId(imageId)
                                                .setImageWidth(stateInfo.imageWidth)
                                                .setImageHeight(stateInfo.imageHeight)
                                                .setOrientation(stateInfo.orientation)
                                                .setPrimaryItems(primaryItems)
                                                .setSecondaryItems(secondaryItems)
                                                .setVenusPrimary(stateInfo.getVenusPrimary())
                                                .setVenusSecondary(stateInfo.getVenusSecondary())
                                                .setSelectedIndex(stateInfo.selectedIndex)
                                                .setImagePath(stateInfo.getImagePath())
                                                .setEditCenterData(editCenterHolder)
                                                .setLabel(stateInfo.getLabel())
                                                .setType(ImageStateInfo.Type.CAMERA)
                                                .build();
                                        return newState;
                                    }

                                }));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.w("CameraRedirectPageUnit", "applyLiveEffect::applyLook", t);
                        done.setException(t);
                    }

                    // Runs prepare, finish and update in that order on AsyncTask's default
                    // executor. The returned task completes with null, or fails with whatever one
                    // of the steps throws.
                    private ListenableFuture<Void> saveEngineAndRun() {
                        ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(new Runnable() {
                            @Override
                            public void run() {
                                Stylist.getInstance().prepareEngine();
                                Stylist.getInstance().finishEngine();
                                Stylist.getInstance().updateEngine();
                            }
                        }, null);
                        AsyncTask.execute(futureTask);
                        return futureTask;
                    }
                }));
        return done;
    }

    /**
     * Clears the current provider's stored states; each entry point calls this before
     * saveCurrentState.
     */
    private static void resetStatus() {
        BeautifierSession.statusManager.getCurrentProvider().clear();
    }

    /**
     * Saves the current view session to the cache and records it as the current image state.
     * Nothing is saved when no view session exists for the image.
     */
    private static void saveCurrentState() {
        long timestamp = BeautifierSession.statusManager.getCurrentImageId();
        PhotoSession entry = ViewEngine.getInstance().acquireSession(timestamp, 1.0, null);
        if (entry != null) {
            final List<EngineItem> items = new ArrayList<>();
            int selectedFaceIndex = -2;
            Globals globals = Globals.getInstance();
            // The cached faces and selection are used only when they were recorded for this image.
            // For example, pendingTimestamp 1000 and image 1000 copies them, while image 2000
            // keeps an empty list and -2.
            if (globals.pendingTimestamp == timestamp) {
                items.addAll(globals.engines);
                selectedFaceIndex = globals.cachedValue;
            }
            // The session is written to a cache file under the status manager's tag, and that path
            // becomes the state's image path.
            String imagePath = SessionHelper.saveSessionToCache(entry, StatusManager.getInstance().getTag());
            ImageStateInfo stateInfo = ImageStateInfo.newBuilder()
                    .setImageId(timestamp)
                    .setImageWidth(entry.getWidth())
                    .setImageHeight(entry.getHeight())
                    .setOrientation(UIImageOrientation.ImageRotate0)
                    .setPrimaryItems(items)
                    .setSecondaryItems(items)
                    .setVenusPrimary((VenusData) null)
                    .setVenusSecondary((VenusData) null)
                    .setSelectedIndex(selectedFaceIndex)
                    .setImagePath(imagePath)
                    .setEditCenterData(new EditCenterHolder())
                    .setLabel("")
                    .build();
            // The session is released only after saveImageState has used it.
            StatusManager.getInstance().saveImageState(stateInfo, entry);
            entry.release();
        }
    }

    /**
     * True when faces are detected but the view engine holds no session for the current image.
     */
    private static boolean hasPendingSession() {
        return !StatusManager.getInstance().getDetectedItems().isEmpty() &&
                ViewEngine.getInstance().getSession(StatusManager.getInstance().getCurrentImageId()) == null;
    }

    /**
     * Maps each follow-up page to its opener. The shared fallback shows a no-face warning, and
     * COLLAGE and IBON_SHARE_PAGE override fallback to open the page anyway.
     */
    public enum Page {
        COLLAGE {
            @Override
            void open(final Activity activity) {
                CameraRedirectPageUnit.openCollagePage(activity);
            }

            @Override
            void fallback(Activity activity) {
                CameraRedirectPageUnit.openCollagePage(activity);
            }
        }, DETAIL {
            @Override
            void open(final Activity activity) {
                CameraRedirectPageUnit.showDetailPage(activity);
            }
        }, RESULT {
            @Override
            void open(final Activity activity) {
                CameraRedirectPageUnit.showResultPage(activity);
            }
        }, FEATURE {
            @Override
            void open(final Activity activity) {
                CameraRedirectPageUnit.openDeepLink(activity);
            }
        }, SHARE_WEB_PAGE {
            @Override
            void open(final Activity activity) {
                CameraRedirectPageUnit.openSharePage(activity);
            }
        }, IBON_SHARE_PAGE {
            @Override
            void open(final Activity activity) {
                CameraRedirectPageUnit.openIbonPage(activity);
            }

            @Override
            void fallback(Activity activity) {
                CameraRedirectPageUnit.openIbonPage(activity);
            }
        };

        /**
         * Shows a cancelable no-face warning. OK sends a focus accessibility event to the camera
         * media buttons, if the activity still passes the permission check and that view exists.
         */
        void fallback(final Activity activity) {
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setDefaultStyle()
                    .setCancelable(true)
                    .setMessage(R.string.no_face_warning_picker)
                    .setPositiveButton(R.string.dialog_Ok, (di, i) -> {
                        if (PermissionChecker.forActivity(activity).pass()) {
                            final View root = activity.findViewById(R.id.cameraMediaButtons);
                            if (root != null) {
                                root.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }
                    }).create();
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }

        /**
         * Checks in a fixed order, and the first match wins: an allowed event, collage mode,
         * detail mode, a landing URL, an enabled share page, an ibon URL. RESULT is the default.
         */
        public static Page fromIntent(Intent intent) {
            if (EventUnit.isEventAllowed(intent)) {
                return COLLAGE;
            }
            ConsultationModeUnit.BrandSetting brandSetting = ConsultationModeUnit.getBrandSetting();
            if (brandSetting.isCollageMode()) {
                return Page.COLLAGE;
            } else if (brandSetting.isDetailMode()) {
                return Page.DETAIL;
            } else if (!TextUtils.isEmpty(brandSetting.getLandingUrl())) {
                return Page.FEATURE;
            } else if (ConsultationModeUnit.isSharePageEnabled()) {
                return SHARE_WEB_PAGE;
            } else if (!TextUtils.isEmpty(PreferenceHelper.getIbonUrl())) {
                return IBON_SHARE_PAGE;
            }
            return Page.RESULT;
        }

        abstract void open(final Activity activity);
    }

    /**
     * Loads the SKU or template requested by a deep-link intent and then starts EditViewActivity
     * with those extras. The flags below record what was requested and what has loaded, and
     * runWhenReady reads them after each load finishes.
     */
    private static class DeepLinkLauncher {
        private final Runnable startEditRunnable;
        /**
         * The activity is held weakly, and every use calls get again.
         */
        private final WeakReference<Activity> activityRef;
        private final Intent intent;
        private SkuTemplateUtils.SkuTryItUrl tryItUrl;
        private AlertDialog alertDialog;
        private boolean hasSku;
        private boolean skuFailed;
        private boolean skuLoaded;
        private boolean hasTemplate;
        private boolean templateLoaded;
        private boolean perfectStyle;

        private String templateId;
        private MakeupMode makeupMode;
        private BeautyMode beautyMode;
        private DownloadUseUtils.UseTemplate downloadedTemplate;
        private TemplateRequest templateRequest;
        private ViewSession viewSession;

        DeepLinkLauncher(final Activity activity, final Intent intent) {
            activityRef = new WeakReference<>(activity);
            this.intent = intent;
            // Copies every extra from the deep-link intent into a new editor intent. It adds the
            // SKU try-it URL only for a SKU, and the downloaded template only when an id and a
            // defined makeup mode were set.
            startEditRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent editIntent = new Intent(activityRef.get(), EditViewActivity.class);
                    editIntent.putExtras(DeepLinkLauncher.this.intent);
                    if (hasSku && tryItUrl != null) {
                        // A SKU launch clears the makeup mode to UNDEFINED before the editor
                        // starts.
                        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, false);
                        editIntent.putExtra("EXTRA_KEY_SKU_TRY_IT_URL", tryItUrl);
                    }
                    if ((hasTemplate || perfectStyle) && DeepLinkLauncher.this.templateId != null && makeupMode != MakeupMode.UNDEFINED) {
                        // The downloaded-template flag is reset before the template is handed to
                        // the editor.
                        DownloadUseUtils.setTemplateDownloaded(false);
                        editIntent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", downloadedTemplate);
                    }
                    activityRef.get().startActivity(editIntent);
                }
            };
        }

        /**
         * Opens the busy session first, because loadSku and loadTemplate may call runWhenReady,
         * which closes it. loadTemplate can finish synchronously, while the SKU load completes
         * through its subscription.
         */
        private void launch() {
            openViewSession();
            loadSku(intent);
            loadTemplate(intent);
            // With neither a SKU nor a template, and no perfect-style flag, no load will call
            // runWhenReady, so it is called here.
            if (!hasSkuOrTemplate() && !perfectStyle) {
                runWhenReady(startEditRunnable);
            }
        }

        /**
         * Starts a SKU load when both SkuType and SkuGuid are present. Success marks it loaded and
         * failure marks it failed, and both then call runWhenReady.
         */
        private void loadSku(final Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            final Bundle info = intent.getExtras();
            final String skuType = info.getString("SkuType", "");
            final String skuGuid = info.getString("SkuGuid", "");
            final String skuItemGuid = info.getString("SkuItemGuid", "");
            final String skuSubItemGuid = info.getString("SkuSubitemGuid", "");
            // Both values must be non-empty. For example, SkuType lipstick with an empty SkuGuid
            // gives no SKU, and the item and subitem guids are not checked.
            hasSku = !(skuType.isEmpty() || skuGuid.isEmpty());
            if (hasSku) {
                final String tryItUrl = SkuTemplateUtils.getSkuUrl(skuType, skuItemGuid, skuSubItemGuid);
                final String imageUrl = SkuTemplateUtils.getSkuImageUrl(skuType, skuItemGuid, skuSubItemGuid);
                this.tryItUrl = new SkuTemplateUtils.SkuTryItUrl(skuType, skuGuid, tryItUrl, imageUrl);
                skuLoaded = false;
                Disposable disposable = SkuManager2.getInstance().loadSkus(new String[]{this.tryItUrl.skuGuid})
                        .firstOrError()
                        .map(new Function<SkuResult<String>, SkuMetadata>() {
                            @Override
                            public SkuMetadata apply(SkuResult<String> result) throws Exception {
                                if (!result.isSuccess()) {
                                    throw ExceptionUtils.asException(result.getError());
                                }
                                // The metadata is fetched with the white-list flag for that SKU. A
                                // failed result is rethrown so it reaches the error consumer.
                                return SkuManager2.getSkuDownloadCompletable().getSkuMetadata(result.getValue(),
                                        SkuUnit.isSkuWhiteListed(result.getValue()));
                            }
                        })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<SkuMetadata>() {
                            @Override
                            public void accept(SkuMetadata metadata) throws Exception {
                                skuLoaded = true;
                                runWhenReady(startEditRunnable);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // runWhenReady shows the network error first, and then showError
                                // replaces it with the SKU-specific message.
                                skuFailed = true;
                                runWhenReady(startEditRunnable);
                                showError(SkuDownloader.getErrorResId(throwable));
                            }
                        });
                // The subscription is tied to the activity only when the activity is a
                // BaseFragmentActivity.
                Activity activity = activityRef.get();
                if (activity instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) activity).addDisposable(disposable);
                }
            }
        }

        /**
         * Works out the template id from the intent's Type. It validates every token and either
         * uses the first valid id at once or downloads the templates first.
         */
        private void loadTemplate(final Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            final Bundle info = intent.getExtras();
            final String typeStr = info.getString("Type", "");
            BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(typeStr);
            MakeupMode makeupMode = MakeupModeParser.parseMakeupMode(typeStr);
            final String guids = extractTemplateId(intent, beautyMode);
            // Splits on commas and whitespace. For example, "a, b c" gives [a, b, c]. An empty
            // string gives one empty token, so hasTemplate relies on guids being non-empty, not on
            // the token count.
            final String[] tokens = guids.split("[,\\s]+");
            final String downloadUrl = info.getString("downloadurl", "");
            final String version = info.getString("version", "");
            final String patternGuid = info.getString("PatternGuid", "");
            final String paletteGuid = info.getString("PaletteGuid", "");
            // Read before the request is built, because the branch below depends on it.
            perfectStyle = info.getBoolean("ENTER_PERFECT_STYLE");
            // Looks use every token. Every other type builds one composite id from pattern and
            // palette inside MakeupTemplateRequest.
            templateRequest = (makeupMode == MakeupMode.LOOKS) ?
                    new LooksTemplateRequest(tokens, downloadUrl, version) :
                    new MakeupTemplateRequest(patternGuid, paletteGuid,
                            makeupMode, beautyMode, downloadUrl, version);
            hasTemplate = !TextUtils.isEmpty(guids) && tokens.length > 0;
            boolean valid = true;
            // valid stays true only if each token passes isValid; one unknown id makes the whole
            // request download.
            for (String guid : tokens) {
                valid &= templateRequest.isValid(guid);
            }
            if (hasTemplate || perfectStyle) {
                // Downloads only when some id is invalid and perfect style is off. The busy
                // session is closed when the fetch ends, and errors are dropped here after fetch
                // has shown its dialog.
                if (!valid && !perfectStyle) {
                    if (viewSession == null) {
                        openViewSession();
                    }
                    templateRequest.fetch(makeupMode == MakeupMode.LOOKS)
                            .doFinally(() -> {
                               viewSession.close();
                            })
                            .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
                } else {
                    // Only the first token is used when the ids are already available or perfect
                    // style is on. Its readiness is reported synchronously.
                    templateRequest.onTemplateReady(tokens[0]);
                }
            }
        }

        /**
         * For Type Look, the lowercase guid key wins over Guid when both are set. Other types get
         * a composite id built from the beauty mode, the pattern and the palette.
         */
        private static String extractTemplateId(final Intent intent, BeautyMode beautyMode) {
            final Bundle info = intent.getExtras();
            if (info == null) {
                return "";
            }
            if (info.getString("Type", "").equalsIgnoreCase("Look")) {
                String sharePageGuid = info.getString("guid", "");
                String deepLinkGuid = info.getString("Guid", "");
                return !TextUtils.isEmpty(sharePageGuid) ? sharePageGuid : deepLinkGuid;
            } else {
                return DownloadUseUtils.UseTemplate.buildTemplateId(
                        beautyMode,
                        info.getString("PatternGuid", ""),
                        info.getString("PaletteGuid", ""));
            }
        }

        // Starts the editor once the requested SKU or template is available.
        private void runWhenReady(final Runnable runnable) {
            // Returns without action when the permission check fails. With nothing requested, the
            // busy session closes and the editor starts at once. A SKU failure closes the busy
            // session and shows a network
            // error. Once either the SKU or the template has loaded, the busy session closes and
            // the editor starts. Until then the busy session stays open.
            if (runnable == null || !PermissionChecker.forActivity(activityRef.get()).pass()) {
                return;
            }
            if (!hasSkuOrTemplate()) {
                if (viewSession != null) {
                    viewSession.close();
                }
                Globals.postToMainThread(runnable);
            } else if (isSkuFailed()) {
                if (viewSession != null) {
                    viewSession.close();
                }
                showNetworkError();
            } else if (isDataLoaded()) {
                if (viewSession != null) {
                    viewSession.close();
                }
                Globals.postToMainThread(runnable);
            } else {
                openViewSession();
            }
        }

        private boolean hasSkuOrTemplate() {
            return hasSku || hasTemplate;
        }

        private boolean isSkuFailed() {
            return skuFailed;
        }

        /**
         * Either load is enough. For example, a loaded SKU with a template still downloading
         * already starts the editor.
         */
        private boolean isDataLoaded() {
            return skuLoaded || templateLoaded;
        }

        /**
         * Keeps a single error dialog. An earlier one is dismissed before the new one is shown,
         * and OK forwards to the shared dismiss listener.
         */
        private void showError(final int msgId) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = new AlertDialog.Builder(activityRef.get())
                    .setDefaultStyle()
                    .setMessage(msgId)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissListener.onDismiss(dialog);
                        }
                    })
                    .create();
            alertDialog.show();
        }

        /** Goes through showError, so a SKU error shown right after it replaces it. */
        private void showNetworkError() {
            showError(R.string.network_not_available);
        }

        /**
         * Replaces the stored reference with a newly opened default session, cast to ViewSession.
         */
        private ViewSession openViewSession() {
            viewSession = (ViewSession) ((BaseSupport) activityRef.get()).openDefaultSession();
            return viewSession;
        }

        /**
         * Builds one download task for the requested ids. With a download URL only the first id is
         * fetched from it; otherwise all ids are fetched. Subclasses decide validity and record
         * the ready template.
         */
        private abstract class TemplateRequest {
            private final NetworkTasks.ApplyTask request;

            TemplateRequest(String[] templateIds, String downloadUrl, String version) {
                final NetworkTasks.ApplyTaskBuilder builder;
                if (!Strings.isNullOrEmpty(downloadUrl)) {
                    builder = NetworkTasks.ApplyTaskBuilder.forSku(downloadUrl, templateIds[0]);
                } else {
                    builder = NetworkTasks.ApplyTaskBuilder.forSkus(Lists.newArrayList(templateIds));
                }
                // The destination folder is resolved from the version and the template folder.
                request = builder.setDestination(UrlResolver.resolve(version, TemplateUtils.folder)).build();
            }

            /**
             * Delivers the result on the main thread. A version-too-low error gets its own message
             * and any other error shows the network error.
             */
            Single<String> fetch(boolean lookMode) {
                return request.fetch(lookMode)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) throws Exception {
                                if (error instanceof YMKNetworkAPI.TemplateVersionTooLowException) {
                                    showError(R.string.Message_Dialog_update_app_to_try);
                                } else {
                                    showNetworkError();
                                }
                            }
                        })
                        .doOnSuccess(new Consumer<String>() {
                            @Override
                            public void accept(String templateId) throws Exception {
                                onTemplateReady(templateId);
                                // Sets LOOKS as the makeup mode after onTemplateReady, for either
                                // subclass.
                                StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, false);
                            }
                        });
            }

            abstract void onTemplateReady(final String id);

            abstract boolean isValid(final String id);
        }

        /**
         * Validates ids as looks and records them with an undefined beauty mode.
         */
        private final class LooksTemplateRequest extends TemplateRequest {
            LooksTemplateRequest(String[] templateIds, String downloadUrl, String version) {
                super(templateIds, downloadUrl, version);
            }

            @Override
            void onTemplateReady(String id) {
                // An unavailable id records nothing, but the request is still marked loaded. The
                // editor then starts without a template extra, because templateId stays null.
                if (isValid(id)) {
                    makeupMode = MakeupMode.LOOKS;
                    beautyMode = BeautyMode.UNDEFINED;
                    templateId = id;
                    downloadedTemplate = new DownloadUseUtils.UseTemplate(id, MakeupMode.LOOKS, BeautyMode.UNDEFINED);
                }
                templateLoaded = true;
                runWhenReady(startEditRunnable);
            }

            @Override
            boolean isValid(String id) {
                return PanelDataCenter.isLookAvailable(id);
            }
        }

        /**
         * Validates one composite pattern and palette id. The beautyMode field hides the
         * launcher's field of the same name, so the launcher's field is written through
         * DeepLinkLauncher.this.
         */
        private final class MakeupTemplateRequest extends TemplateRequest {
            private final String patternGuid;
            private final String paletteGuid;
            private final MakeupMode mode;
            private final BeautyMode beautyMode;

            MakeupTemplateRequest(String patternGuid, String paletteGuid, MakeupMode makeupMode,
                                  BeautyMode beautyMode, String downloadUrl, String version) {
                super(new String[]{DownloadUseUtils.UseTemplate.buildTemplateId(beautyMode, patternGuid, paletteGuid)},
                        downloadUrl, version);
                this.patternGuid = patternGuid;
                this.paletteGuid = paletteGuid;
                this.mode = makeupMode;
                this.beautyMode = beautyMode;
            }

            @Override
            void onTemplateReady(String id) {
                // Perfect style records the template even when the id is not valid.
                if (isValid(id) || perfectStyle) {
                    makeupMode = mode;
                    DeepLinkLauncher.this.beautyMode = beautyMode;
                    templateId = id;
                    // The editor's template is built from the pattern and palette guids, not from
                    // the composite id.
                    downloadedTemplate = new DownloadUseUtils.UseTemplate(patternGuid, paletteGuid, mode, beautyMode);
                }
                templateLoaded = true;
                runWhenReady(startEditRunnable);
            }

            @Override
            boolean isValid(String id) {
                // Beauty-mode templates are checked as patterns and all other templates as
                // palettes.
                return DownloadUseUtils.UseTemplate.isBeautyModeTemplate(beautyMode) ?
                        PanelDataCenter.isPatternAvailable(id) : PanelDataCenter.isPaletteValid(id);
            }
        }
    }
}
