/*
 * Runs the looks toolbar of the photo editor. It shows a list of makeup looks under natural,
 * costume, premium and my-looks tabs, downloads looks on demand, and applies the chosen look to
 * the image through the Stylist, with a slider for intensity. Mode changes arrive in
 * onMakeupModeChanged, which picks a tab on an io thread and then enters or leaves looks mode;
 * entering builds a new LooksImageAdapter whose load listener later restores the selection through
 * prepareLookApply. A click flows through handleLookItemClick, applyLookAt, applyLook,
 * onLookLoaded, applyDefaultLook and applyStyle, and ends in BeautifierCallback, which re-syncs
 * the selection and the tab. The state shared along these paths is currentEditCenter (what the
 * image shows), lookEditCenter (the last original look loaded), and the busy and loading flags
 * that lock the slider.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.PostListActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppSchedulers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLooksStoreEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupMetadataRepository;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.torletro.youcammakeup.jniproxy.MakeupSetting;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.events.ImageStateChangeListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.FlingListenerAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.PanZoomViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.UserPreferences;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.EditCenterUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarTheme;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop.ShopEventUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LayoutConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LiveMakeupSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LookApplyHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.BCRegistrationUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LookDownloadUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LooksItemAnimator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.UnlockHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ViewAnimationUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CollectionDownloadState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPayloads;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPromotionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPSubscriptionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadCategoryActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLookHowToUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.DetailDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.UnlockLookDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ApplyablePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksGridItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksViewHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.rx.RxFutures;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import eu.davidea.flexibleadapter.items.IExpandable;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import w.BarrierView;
import w.TintableImageView;
import w.dialogs.AlertDialog;
import w.dialogs.BusyIndicatorDialog;

/**
 * Registers with the editor activity for look changes, face detection results and image state
 * changes, so its selection and slider can follow edits made outside the toolbar as well as the
 * user's own clicks.
 */
public class MakeupLooksBottomToolbar extends ToolBarHost implements EditViewActivity.LookChangedListener, EditViewActivity.DetectionListener,
        ImageStateChangeListener {

    /**
     * Bound in initViews; every adapter built later by enterLooksMode is attached to this same
     * view, and its item animator is a LooksItemAnimator that the wait helpers below cast to.
     */
    RecyclerView looksRecyclerView;
    /**
     * Adapter position of the look the user last asked to apply. It is -1 right after entering
     * looks mode, is overwritten by applyLook and onLookLoaded, and is selected again when the
     * reset dialog is cancelled with nothing selected.
     */
    private int lastAppliedPosition = -1;
    /**
     * The makeup mode last handled by applyModeChange; it is compared with LOOKS so that
     * exitLooksMode runs only when the toolbar is actually leaving looks mode, not on every
     * non-looks change.
     */
    private MakeupMode currentMode = MakeupMode.UNDEFINED;
    private TextView lookNameTextView;
    /**
     * Raised while a slider-driven style task runs and lowered when that task ends or fails;
     * updateLookAfterType does not move the slider while it is set, so a drag in progress is not
     * overwritten by a re-sync.
     */
    private boolean loading;
    /**
     * Set on entering looks mode and cleared by onLookLoaded; while it is false, tapping the look
     * that is already applied does nothing more than reset the click-from-panel flag.
     */
    private boolean applyingLook;
    /**
     * Locks the slider through isUiLocked from the start of a look or intensity apply until the
     * beautifier callback, a failure, or a discarded stale load clears it.
     */
    private boolean busy;
    /**
     * After the reset dialog is accepted once, later applies in the same looks session skip the
     * dialog; exitLooksMode clears it again.
     */
    private boolean resetConfirmed;
    /**
     * True until the first load whose listener was built without animation finishes;
     * enterLooksMode passes its negation as the listener's animated flag, so only loads after the
     * first one animate.
     */
    private boolean firstLoad = true;
    /**
     * Title of the premium collection that holds the selected unpurchased look, computed by
     * updateSelectedLookTitle and passed as the collection title of the applied edit center; null
     * in every other case.
     */
    private String currentLookTitle;
    /**
     * The fixed more tile shown next to the list; its click goes to the current tab's openMore and
     * its new badge follows the current tab mode.
     */
    private LooksGridItem moreItem;
    /**
     * Raised on entering looks mode and by setRefreshFlag, cleared by exitLooksMode.
     */
    private boolean lookChangePending;
    /**
     * applyMakeupFromIntent comes from the launching intent's ApplyMakeup extra; while it is true,
     * tapping the already applied look applies it again instead of opening a store or how-to page.
     * premiumOnlyMode, once set by prepareLookRequest, keeps resolveLookType on the premium tab
     * whenever no download template is pending.
     */
    private boolean applyMakeupFromIntent, premiumOnlyMode;
    /**
     * Look guid whose type picks the tab when looks mode is entered without a download template;
     * exitLooksMode clears it.
     */
    String pendingCollectionId;
    private SeekBarUnit seekBarUnitLooks;
    /**
     * Static, so it is shared by every toolbar instance. It becomes 1 when the editor was first
     * opened from a how-to; onLookLoaded decrements it on the first apply and clears the
     * activity-wide how-to flag on the next one, so the flag survives exactly one apply.
     */
    private static int firstIntentHowToCount = 0;
    /**
     * Replaced on every enterLooksMode. The tab classes set its mode in their constructors, so an
     * adapter must exist before any tab other than the initial BaseLookTab is created.
     */
    LooksImageAdapter lookAdapter;
    /**
     * Position of the most recent download tap. A finished download applies its look only if its
     * position still equals this one; an older download that completes later only refreshes its
     * tile.
     */
    private int pendingItemPosition;
    /**
     * Reassigned on every download tap, so only the latest pending action is kept alive.
     */
    private Runnable pendingDownload;
    /**
     * The last original look loaded by LookApplyHelper. applyLookSetting copies it at default
     * intensity, and slider drags scale it, so it must match the look being adjusted.
     */
    DataEditCenter lookEditCenter = new DataEditCenter();
    /**
     * Edit center matching what the image currently shows. It is replaced when a style task
     * finishes, when looks mode is entered and when an image state change brings back an older
     * center.
     */
    DataEditCenter currentEditCenter = new DataEditCenter();

    private LinearLayout lookTypeSwitcher;
    private View naturalButton;
    private View costumeButton;
    private View premiumButton;
    private View myLooksButton;
    private TintableImageView myLooksButtonImage;
    private View myLooksRedDot;
    private View premiumRedDot;

    /**
     * False only before the very first load; from then on every load starts the list at half alpha
     * and animates it back to full, while the first one starts fully opaque.
     */
    private boolean alphaDimmed;

    /**
     * Keeps the busy sessions of a tab change, a look apply and the stylist task, so callbacks
     * that hold no session reference can still close them.
     */
    private final BusyIndicators busyIndicators = new BusyIndicators();
    /**
     * Set by every LooksAdapterListener constructor and never cleared in this class, so once a
     * listener exists, each showLookTab opens a tab-change busy indicator that the listener's
     * onLoaded closes.
     */
    private final AtomicBoolean busyFlagSet = new AtomicBoolean(false);

    /**
     * Look click handler installed only outside consultation mode; it takes the same path as
     * onItemClick.
     */
    private final LooksImageAdapter.LookClickListener itemClickListener = new LooksImageAdapter.LookClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            handleLookItemClick(v, position);
        }
    };

    /**
     * Swiping the image left or right applies the neighbouring look that is already on the device,
     * without touching the list; setFlingEnabled adds and removes it as looks mode turns on and
     * off.
     */
    private final PanZoomViewer.FlingListener flingListener = new FlingListenerAdapter() {

        // Resolves the first position and the next position for a swipe direction;
        // findNextPosition wraps the out-of-range positions it returns.
        private final FlingGestureListener.PositionResolver positionResolver =
                FlingGestureListener.PositionResolver.builder().setStart(0).setEnd(0).build();

        @Override
        public void onFling(FlingGestureListener.Direction direction) {
            // Swipes are ignored without an activity, while its task helper is blocked, in
            // multi-face mode, during a panel animation and for vertical directions.
            EditViewActivity editViewActivity = getEditViewActivity();
            if(!canFling(editViewActivity, direction)) {
                return;
            }

            LooksImageAdapter adapter = getLookAdapter();
            // An adapter with no looks gives nothing to swipe to.
            if(adapter == null || adapter.getLookCount() <= 0) {
                return;
            }

            int position = adapter.getSelectedPosition();
            // With no selection the swipe starts at the resolver's start position for that
            // direction; otherwise it steps to the next applicable look.
            if((position < 0 ? true : false) != false) {
                position = positionResolver.getStartPosition(direction, adapter.getLookCount());
            } else {
                position = findNextPosition(position, direction);
            }
            // A negative position means no target was found, so nothing is applied.
            if(position < 0) {
                return;
            }
            LooksImageAdapter.LookItem bundle = adapter.getItem(position);
            // Landing on a collection expands it (after collapsing every other one), highlights
            // it, shows its caption, and then moves into its first downloaded child in the swipe
            // direction; if no child is downloaded, the swipe stops without applying anything.
            if(bundle != null && bundle.isCollection()) {
                LooksImageAdapter.CollectionItem favorite = (LooksImageAdapter.CollectionItem) bundle;
                if(!favorite.isExpanded()) {
                    resetAdapterState();
                    // Looked up again by guid because resetAdapterState collapses every
                    // collection, which can shift the rows before this one.
                    position = indexOfLook(bundle.getGuid());
                    adapter.expand(position);
                    adapter.setHighlightedPosition(position);
                    showCollectionText(favorite.getPayload());
                }
                int endingPosition = findDownloadedInCollection(favorite, direction, position);
                if(position == endingPosition) {
                    return;
                }
                position = endingPosition;
            }
            // Blocking the task helper makes canFling reject further swipes while this apply is
            // running, and a new apply-event id is started so the swipe is logged as its own
            // apply.
            editViewActivity.getTaskHelper().block();
            YMKApplyBaseEvent.newEventId();
            applyLookAt(position);
        }

        // Children sit right after the collection row, so offsets 1 to size cover them; LEFT scans
        // from the first child forward and RIGHT from the last child back. For a collection at 4
        // with 3 children, LEFT checks 5, 6, 7 and RIGHT checks 7, 6, 5; with none downloaded it
        // returns 4, which the caller treats as no move.
        private int findDownloadedInCollection(LooksImageAdapter.CollectionItem bundle, FlingGestureListener.Direction direction, int startPos) {
            List<LooksImageAdapter.LookItem> inBundle = bundle.getSubItems();
            if (direction == FlingGestureListener.Direction.LEFT) {
                for (int i = 1; i <= inBundle.size(); i++) {
                    YMKPrimitiveData.LookData applyData = lookAdapter.getLookData(startPos + i);
                    if (applyData.isDownloaded() && applyData != YMKPrimitiveData.LookData.EMPTY) {
                        return startPos + i;
                    }
                }
            } else if (direction == FlingGestureListener.Direction.RIGHT) {
                for (int i = inBundle.size(); i > 0; i--) {
                    YMKPrimitiveData.LookData applyData = lookAdapter.getLookData(startPos + i);
                    if (applyData.isDownloaded() && applyData != YMKPrimitiveData.LookData.EMPTY) {
                        return startPos + i;
                    }
                }
            }
            return startPos;
        }

        private boolean canFling(EditViewActivity editViewActivity, FlingGestureListener.Direction direction) {
            if (editViewActivity == null) {
                return false;
            } else if (editViewActivity.getTaskHelper().isBlocked()) {
                return false;
            } else if (editViewActivity.isMultiFaceMode()) {
                return false;
            } else if (editViewActivity.isPanelAnimating()) {
                return false;
            } else if (direction == FlingGestureListener.Direction.UP || direction == FlingGestureListener.Direction.DOWN) {
                return false;
            }
            return true;
        }

        // Steps in the swipe direction and wraps: a step below 0 becomes the last look, and a step
        // past the end becomes 0, which is returned without further checks. For 5 looks, -1
        // becomes 4 and 5 becomes 0. The method then recurses past rows that cannot be applied.
        private int findNextPosition(int startPos, FlingGestureListener.Direction direction) {
            int position = positionResolver.getNextPosition(direction, lookAdapter.getLookCount(), startPos);
            if (position < 0) {
                position = lookAdapter.getLookCount() - 1;
            } else if (position >= lookAdapter.getLookCount()) {
                return 0;
            }
            YMKPrimitiveData.LookData applyData = lookAdapter.getLookData(position);
            LooksImageAdapter.LookItem bundle = lookAdapter.getItem(position);
            boolean next = true;
            // Header rows and rows without data keep next true and are skipped. Expanded
            // collections and collections without any downloaded child are skipped too, and so are
            // looks that still need a download, whether IAP or downloadable.
            if (applyData != null && bundle != null && !(bundle instanceof LooksImageAdapter.HeaderItem)) {
                if (bundle.isCollection()) {
                    LooksImageAdapter.CollectionItem collection = (LooksImageAdapter.CollectionItem) bundle;
                    if (collection.isExpanded() || !hasDownloadedLook(collection)) {
                        next = true;
                        return next ? findNextPosition(position, direction) : position;
                    }
                }
                next = (bundle.isIapItem() && !applyData.isDownloaded()) ||
                        (applyData.isDownloadable() && !applyData.isDownloaded());
            }
            return next ? findNextPosition(position, direction) : position;
        }

        // True as soon as one child's look data is downloaded; a collection with no children gives
        // false.
        private boolean hasDownloadedLook(IExpandable<LooksViewHolder, LooksImageAdapter.LookItem> bundle) {
            for (LooksImageAdapter.LookItem child : bundle.getSubItems()) {
                if (child.getLookData().isDownloaded()) {
                    return true;
                }
            }
            return false;
        }
    };


    /**
     * Posted by showLabel one second after the label appears; it fades the look name out and
     * leaves the view invisible.
     */
    private final Runnable hideLabelRunnable = new Runnable() {
        @Override
        public void run() {
            Animation fadeOut = ViewAnimationUtils.fadeOut();
            lookNameTextView.clearAnimation();
            lookNameTextView.startAnimation(fadeOut);
            lookNameTextView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Click of the more tile: the current tab opens its store or list, then the tile's new badge
     * is refreshed for that tab's mode.
     */
    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            currentTab.openMore();
            moreItem.setNewVisible(currentTab.getMode().hasNewItems());
        }
    };

    /**
     * Passed to every adapter constructor as its item click handler.
     */
    private final LooksImageAdapter.ItemClickListener onItemClick = new LooksImageAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            handleLookItemClick(view, position);
        }
    };

    private final LooksImageAdapter.ItemLongClickListener touchListener;

    {
        // Long press enters delete mode for a look that is not a default look and is already on
        // the device, and covers the screen with a barrier. Presses in delete mode, on
        // placeholders, and on undownloaded cloud or downloadable looks return false.
        touchListener = new LooksImageAdapter.ItemLongClickListener() {
            private final BarrierView.OnBarrierTouchListener barrierListener = this::onBarrierTouch;

            @Override
            public boolean onItemLongClick(View view, int position) {
                if (lookAdapter.isDeleteMode()) {
                    return false;
                } else if (lookAdapter.isPlaceholder(position)) {
                    return false;
                }

                YMKPrimitiveData.LookData lookData = getLookAdapter().getLookData(position);
                if (lookData.isCloudLook() && !lookData.isDownloaded()) {
                    return false;
                }
                if (lookData.isDownloadable() && !lookData.isDownloaded()) {
                    return false;
                }
                if (lookAdapter.isDeleteMode()) {
                    exitDeleteMode();
                    return true;
                } else if (!getLookAdapter().isDefaultLook(position)) {
                    // The barrier listener ends delete mode on touches reported outside the
                    // barrier and consumes them; touches inside pass through.
                    showBarrier(looksRecyclerView, barrierListener);
                    lookAdapter.setDeleteMode(true);
                    return true;
                }
                return false;
            }

            private boolean onBarrierTouch(View view, MotionEvent ev, boolean inBarrier) {
                if (inBarrier) {
                    return false;
                }
                exitDeleteMode();
                return true;
            }
        };
    }

    /**
     * Used as the delete handler in consultation mode. A deleted cloud look is marked not
     * downloaded and its tile shows the download icon again before the look is removed.
     */
    private final LooksImageAdapter.ItemClickListener deleteClickListener = new LooksImageAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            LooksViewHolder vh = LooksImageAdapter.getViewHolder(looksRecyclerView, position);
            YMKPrimitiveData.LookData lookData = getLookAdapter().getLookData(position);
            // Only a visible tile is updated; an off-screen cloud look keeps its downloaded flag
            // but is still deleted.
            if (lookData.isCloudLook() && vh != null) {
                lookData.setDownloaded(false);
                vh.setDownloadIconVisible(true);
            }
            deleteLook(position);
        }
    };

    /**
     * Installed on the editor activity when looks mode exits and when the reset dialog is
     * cancelled. On close it installs itself again, turns the activity's looks mode off, and hides
     * the slider through refreshLookTab(false).
     */
    private final EditViewActivity.CloseListener editViewCloseListener = new EditViewActivity.CloseListener() {
        @Override
        public void onClose() {
            FragmentActivity activity = getActivity();
            if (!(activity instanceof EditViewActivity)) {
                return;
            }
            EditViewActivity editViewActivity = (EditViewActivity) activity;
            editViewActivity.setCloseListener(this);
            editViewActivity.setLooksMode(false);
            refreshLookTab(false);
        }
    };

    /**
     * Starts as a BaseLookTab, which reports NATURAL mode and does nothing, so the first
     * showLookTab always has a tab to deselect.
     */
    private LookTab currentTab = new BaseLookTab();

    /**
     * Views and the first adapter must exist before onStart uses them. Promotions and subscription
     * state are refreshed on io threads only for users without a purchase, and their errors are
     * only logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();

        MakeupStoreShoppingHelper.init();
        addDisposable(TutorialHelper.preload().subscribe(Functions.emptyConsumer(), RxSchedulers.errorLogger));

        ShopEventUtils.loadEvents();

        if (!IAPInfo.getInstance().isPurchased()) {
            addDisposable(IAPPromotionHelper.refreshPromotions().subscribeOn(Schedulers.io()).subscribe(Functions.EMPTY_ACTION, RxSchedulers.errorLogger));
            addDisposable(IAPSubscriptionHelper.refresh().subscribeOn(Schedulers.io()).subscribe(Functions.EMPTY_ACTION, RxSchedulers.errorLogger));
        }
    }

    /**
     * Checks the makeup mode on subscription; in looks mode it reloads the look list and applies a
     * pending download template. Once that chain completes, the last look is restored and the
     * listeners are set. The busy indicator closes on success and on error alike.
     */
    @Override
    public void onStart() {
        super.onStart();
        final BusySession rootBusySession = showBusyIndicator();
        addDisposable(Single.fromCallable(MakeupLooksBottomToolbar::isLookMode)
                .flatMapCompletable(this::onLookModeChecked)
                .doFinally(rootBusySession::close)
                .subscribe(this::onBeforeLookShown, RxSchedulers.errorLogger));
    }

    private static Boolean isLookMode() throws Exception {
        return StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS;
    }

    /**
     * Outside looks mode there is nothing to prepare. In looks mode the request is gated by the
     * fragment check, and the template is applied only after the list reload has completed.
     */
    private CompletableSource onLookModeChecked(Boolean lookMode) throws Exception {
        if (!lookMode) {
            return Completable.complete();
        }
        return prepareLookRequest()
                .compose(RxHangUpCompletable.of(PermissionChecker.forFragment(this)))
                .doOnComplete(this::useTemplateIfPending);
    }

    private void useTemplateIfPending() throws Exception {
        applyUseTemplate(DownloadUseUtils.getUseTemplate(getActivity()));
    }

    private void onBeforeLookShown() throws Exception {
        resetEditActivityLook();
        setupListeners();
    }

    /**
     * A purchase made elsewhere clears the premium collection caption. A pending unlock shows the
     * congratulation dialog once: the unlock is cleared first, an older dialog with the same tag
     * is removed, and nothing is shown once state is saved, where committing the transaction would
     * throw.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (IAPInfo.getInstance().isPurchased()) {
            currentLookTitle = null;
            clearCollectionText();
        }

        final String collectionId = UnlockHelper.getPendingUnlock();
        if (UnlockHelper.isValid(collectionId)) {
            final String lookName = UnlockHelper.getLookName(collectionId);
            UnlockHelper.clear();
            if (PermissionChecker.forActivity(getActivity()).pass()) {
                FragmentManager fm = getFragmentManager();
                if(fm == null || fm.isDestroyed()) {
                    return;
                }

                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("CongratulationUnlockDialog");
                if (prev != null) {
                    fragmentTransaction.remove(prev);
                }

                if (!fm.isStateSaved()) {
                    fragmentTransaction.addToBackStack(null);
                    new UnlockLookDialog().setSeriesName(lookName).show(fragmentTransaction, "CongratulationUnlockDialog");
                }
            }
        }
        // Redraws the whole list on every resume, then restarts the feature-room and saving-page
        // timers after the current main-thread work.
        getLookAdapter().notifyDataSetChanged();
        Globals.postToMainThread(MakeupLooksBottomToolbar::recordFeatureRoomEvents);
    }

    private static void recordFeatureRoomEvents() {
        YMKFeatureRoomOperationEvent.startTiming();
        YMKSavingPageEvent.startTiming();
    }

    /**
     * With no look in the current edit center the callback fires at once. Otherwise the Stylist is
     * reset on an io thread, and back on the main thread the busy indicator closes, looks are
     * marked active, the viewer reloads and the callback fires. If the activity is not alive,
     * nothing happens and the callback is never called.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void prepareHide(final HideCallback callback) {
        if (currentEditCenter.getLookGuid() == null) {
            if (callback != null) {
                callback.onHidden();
            }
            return;
        }

        final FragmentActivity activity = getActivity();
        if (!ActivityChecker.isAlive(activity)) {
            return;
        }

        final BusySession session = showBusyIndicatorWithText(BusyIndicatorDialog.Text.LOOKS.stringResId);
        addDisposable(Completable.fromAction(MakeupLooksBottomToolbar::resetStylistBeforeApply)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> applyLookAfterBusy(session, callback), RxSchedulers.errorLogger));
        if (activity instanceof EditViewActivity) {
            ((EditViewActivity) activity).dismissTips();
        }

        // Reloads the current-view buffer right away, before the io reset has finished;
        // applyLookAfterBusy forces another reload once the reset is done.
        ImageViewer imageViewer = (ImageViewer) getActivity().findViewById(R.id.panZoomViewer);
        if (imageViewer != null) imageViewer.reloadBuffer(ImageLoader.BufferName.curView);
    }

    /**
     * Runs on an io thread: prepares the Stylist, clears its masks, then clears the look and the
     * face-art and mustache modes.
     */
    private static void resetStylistBeforeApply() throws Exception {
        Stylist.getInstance().prepare();
        Stylist.getInstance().resetMasks();

        Stylist.getInstance().resetLook();
        Stylist.getInstance().resetMode(BeautyMode.FACE_ART, true);
        Stylist.getInstance().resetMode(BeautyMode.MUSTACHE, true);

    }

    /**
     * The busy session is closed before the viewer reload, and the hide callback comes last, after
     * looks are active and the image is reloaded.
     */
    private void applyLookAfterBusy(final BusySession session,
                                    final HideCallback callback) throws Exception {
        session.close();

        Stylist.setLooksActive(true);

        final PanZoomViewer panZoomViewer = getPanZoomViewer();
        if (panZoomViewer != null) {
            applyViewerState(panZoomViewer, true);
        }

        if (callback != null) {
            callback.onHidden();
        }
    }

    /** The edit view's image, or null when the toolbar is not attached. */
    private PanZoomViewer getPanZoomViewer() {
        return getActivity() == null ? null : (PanZoomViewer) getActivity().findViewById(R.id.panZoomViewer);
    }

    /**
     * Reloads the current view buffer, forced (the viewer keeps no dirty flag, so shouldDirty adds nothing).
     */
    private static void applyViewerState(ImageViewer viewer, boolean shouldDirty) {
        if (viewer == null) {
            return;
        }
        final ImageLoader.LoadOptions loadOptions = new ImageLoader.LoadOptions();
        loadOptions.forceReload = true;
        viewer.loadBuffer(ImageLoader.BufferName.curView, loadOptions);
    }

    /**
     * The costume tab's red icon shows only while shouldShowCostumeRedIcon holds; with no activity
     * the icon is left as it is.
     */
    public void updateCostumeTabBadge() {
        EditViewActivity ac = getEditViewActivity();
        if (ac == null) {
            return;
        }
        View badge = ac.findViewById(R.id.costumeTabRedIcon);
        badge.setVisibility(shouldShowCostumeRedIcon() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hidden means INVISIBLE, so the dot keeps its space in the layout; nothing changes when the
     * activity fails its check.
     */
    public void setMyLooksRedDotVisible(boolean visible) {
        if (PermissionChecker.forActivity(getEditViewActivity()).pass()) {
            myLooksRedDot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setPremiumRedDotVisible(boolean visible) {
        if (PermissionChecker.forActivity(getEditViewActivity()).pass()) {
            premiumRedDot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The badge shows when the natural tab has no new items, the makeup bottom-bar tab has been
     * clicked, and the costume tab never has been; onCostumeClick stores the last flag, which
     * hides it for good.
     */
    private static boolean shouldShowCostumeRedIcon() {
        return !LooksImageAdapter.Mode.NATURAL.hasNewItems()
                && PreferenceHelper.getBoolean("IS_BOTTOM_BAR_TAB_MAKEUP_CLICKED", false)
                && !PreferenceHelper.getBoolean("IS_LOOKS_TAB_COSTUME_CLICKED", false);
    }

    /**
     * Builds a first adapter before any looks mode is entered, reads the ApplyMakeup extra once,
     * binds the switcher views, and wraps the looks slider so that user drags re-render the
     * current look at the new intensity.
     */
    private void initViews() {
        AsyncTaskHelper asyncTaskHelper = getEditViewActivity().getTaskHelper();
        lookAdapter = new LooksImageAdapter<>(getActivity(), looksRecyclerView, onItemClick, touchListener, asyncTaskHelper);
        lookAdapter.setPreview(true);
        // checkNotNull throws when the fragment has no activity, so this must run while attached.
        applyMakeupFromIntent = ActivityIntentSource.checkNotNull(getActivity()).getIntent().getBooleanExtra("ApplyMakeup", false);

        lookTypeSwitcher = findView(R.id.lookTypeSwitcher);
        naturalButton = findView(R.id.lookTypeSwitcherNaturalButton);
        costumeButton = findView(R.id.lookTypeSwitcherCostumeButton);
        premiumButton = findView(R.id.lookTypeSwitcherPremiumButton);
        myLooksButton = findView(R.id.lookTypeSwitcherMyLooksButton);
        myLooksButtonImage = findView(R.id.lookTypeSwitcherMyLooksButtonImage);
        myLooksRedDot = findView(R.id.lookTypeSwitcherMyLooksButtonRedDot);
        premiumRedDot = findView(R.id.lookTypeSwitcherPremiumButtonRedDot);
        looksRecyclerView = findView(R.id.makeupLooksGridView);
        LooksItemAnimator animator = new LooksItemAnimator(new LinearInterpolator());
        looksRecyclerView.setItemAnimator(animator);
        // The look name label lives in the activity layout, not in this toolbar's view.
        lookNameTextView = getActivity().findViewById(R.id.lookNameTextView);

        moreItem = new LooksGridItem(getActivity());
        seekBarUnitLooks = new SeekBarUnit.LooksSeekBarUnit(getActivity().findViewById(R.id.seek_bar_unit_looks)) {
            @Override
            public void switchOff() {
                stop(false, false);
            }

            // Only user moves re-render. Each one marks the apply event as applied, and
            // withDefaults is true once tracking has stopped, so a drag renders previews and the
            // release also asks for defaults.
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean tracking) {
                if (!fromUser) {
                    return;
                }
                YMKApplyBaseEvent.markApplied();
                dispatchProgress(progress, !tracking);
            }

            // The slider is locked while a look or intensity apply is in progress.
            @Override
            protected boolean isUiLocked() {
                return isBusy();
            }

            // Marks the toolbar busy until the style task reports back, so the slider stays locked
            // through a render; the two guids decide which center is loaded below.
            private void dispatchProgress(final int progress, final boolean withDefaults) {
                setBusy(true);
                final String lookId = currentEditCenter.getLookGuid();
                final String lastLookId = BeautifierSession.getEditData().getLookGuid();
                final ListenableFuture<DataEditCenter> future;
                // Loads the pending look when it differs from the loaded one, else the session's
                // look when the loaded center has none, else reuses the loaded center.
                if (!TextUtils.isEmpty(lookId) && !lookId.equals(lookEditCenter.getLookGuid())) {
                    future = LookApplyHelper.loadOriginalLookAsync(lookId);
                } else if (!TextUtils.isEmpty(lastLookId) && TextUtils.isEmpty(lookEditCenter.getLookGuid())) {
                    future = LookApplyHelper.loadOriginalLookAsync(lastLookId);
                } else {
                    future = Futures.immediateFuture(lookEditCenter);
                }
                // The callbacks run only while both the fragment and the activity pass their
                // checks.
                final ActivityChecker.HangUpFilter hangUpFilter = PermissionChecker.combine(
                        PermissionChecker.forFragment(MakeupLooksBottomToolbar.this), PermissionChecker.forActivity(getActivity()));
                FutureBinder.addCallback(future, PermissionChecker.wrapCallback(hangUpFilter, new FutureResultListener() {
                    @Override
                    public void onSuccess(Object result) {
                        onLookLoaded((DataEditCenter) result, progress, withDefaults, hangUpFilter);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // A failed load is rethrown from the callback as an AssertionError, and
                        // busy stays set.
                        throw new AssertionError(error);
                    }
                }));
            }

            // The loaded center is cached before the staleness check, so the next drag on the same
            // look reuses it instead of loading again; the guid comparison ignores case.
            private void onLookLoaded(DataEditCenter center, int progress, boolean withDefaults, ActivityChecker.HangUpFilter hangUpFilter) {
                lookEditCenter = center;
                // A load for a look that is no longer selected is not applied.
                if (center.getLookGuid() == null || getLookAdapter().getSelectedLookData() == null
                        || !center.getLookGuid().equalsIgnoreCase(getLookAdapter().getSelectedLookData().getGuid())) {
                    setBusy(false);
                    return;
                }
                // Scales the look's makeup setting to the slider value and records it on the new
                // center; progress 50 gives a center whose look intensity is 50.
                MakeupSetting setting = VenusHelper.getMakeupSetting(center);
                final DataEditCenter adjusted = VenusHelper.createEditCenter(center, VenusHelper.getInstance().withIntensity(setting, progress));
                adjusted.setLookIntensity(progress);
                // Drags build preview-only tasks; the release also asks for the defaults.
                final BeautifierTaskInfo taskInfo = withDefaults
                        ? BeautifierTaskInfo.builder().withDefaults().withPreview().build()
                        : BeautifierTaskInfo.builder().withPreview().build();
                final Stylist.StyleRequest request = new Stylist.StyleRequest.StyleRequestBuilder(adjusted, taskInfo).build();
                // The style request runs on the toolbar executor, and loading is raised there
                // before the task so updateLookAfterType leaves the slider alone meanwhile.
                getExecutor().execute(PermissionChecker.wrapRunnable(hangUpFilter, () -> {
                    setLoadingFlag(true);
                    FutureBinder.addCallback(Stylist.getInstance().applyStyle(request), new BeautifierCallback() {
                        @Override
                        public void onTaskDone(BeautifierTaskInfo info) {
                            // The adjusted center becomes current before its task info is applied.
                            currentEditCenter = adjusted;
                            // The activity is told about the task here with the center's own task
                            // info, and the base onTaskDone tells it again with the returned info.
                            if (currentEditCenter.getTaskInfo() != null) {
                                getEditViewActivity().onBeautifierTaskDone(currentEditCenter.getTaskInfo());
                            }
                            BeautifierSession.statusManager.setDataEditCenter(currentEditCenter);
                            super.onTaskDone(info);
                        }
                    });
                }));
            }
        };
    }

    /**
     * Simple mode hides the tab switcher and the more tile. Every tab button ends in showLookTab;
     * premium and my-looks first check that they have something to show.
     */
    private void setupListeners() {
        lookTypeSwitcher.setVisibility(UserPreferences.getInstance().isSimpleMode() ? View.GONE : View.VISIBLE);
        naturalButton.setOnClickListener(this::onNaturalClick);
        costumeButton.setOnClickListener(this::onCostumeClick);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a purchase the premium tab opens at once; with a purchase it opens only
                // when owned payloads or ALL and LIVE payloads exist, and otherwise a dialog
                // offers the store.
                if (!IAPInfo.getInstance().isPurchased()) {
                    showLookTab(PanelDataCenter.LookType.PREMIUM);
                    return;
                }

                // Owned payloads and the ALL and LIVE payloads are merged into one list; a failure
                // is handled like an empty list.
                addDisposable(Single.zip(IAPPayloads.getOwnedPayloads(), IAPPayloads.getPayloads(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)), (all, live) -> ImmutableList.builder().addAll(all).addAll(live).build())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((List items) -> {
                            // If the premium tab was opened while the payloads loaded, nothing
                            // more is done.
                            if (lookAdapter.getLookType() == PanelDataCenter.LookType.PREMIUM) {
                                return;
                            }
                            if (CollectionUtils2.isEmpty(items)) {
                                showNoCollectionDialog();
                            } else {
                                showLookTab(PanelDataCenter.LookType.PREMIUM);
                            }
                        }, (Throwable e) -> {
                            Log.e("MakeupLooksBottomToolbar", "getMakeupCollectionData error.", e);
                            showNoCollectionDialog();
                        }));
            }

            // Dialogs are skipped when the activity is gone or the fragment is detached, since the
            // result arrives asynchronously.
            private void showNoCollectionDialog() {
                final FragmentActivity act = getActivity();
                if (!ActivityChecker.isAlive(act) || !ActivityChecker.isAdded(MakeupLooksBottomToolbar.this)) {
                    return;
                }
                new AlertDialog.Builder(act).setNoTitle()
                        .setPositiveButton(R.string.common_download, this::openStore)
                        .setNegativeButton(R.string.location_promotion_setting_negative_text, null)
                        .setMessage(R.string.no_makeup_collections_in_premium_message)
                        .show();
            }

            private void openStore(DialogInterface dialog, int which) {
                String schemeUrl = IAPWebStoreHelper.buildCollectionUrl(null);
                ActivityNavigator.openUrl(getActivity(), schemeUrl, "Edit");
            }
        });

        myLooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // My Looks opens only when a favourite look exists; otherwise, or on error, an OK
                // dialog reports there are none.
                addDisposable(PanelDataCenter.hasEditPageFavoriteLook()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Boolean hasFavorite) -> {
                            Log.debug("MakeupLooksBottomToolbar", "PanelDataCenter.hasEditPageFavoriteLook succeed hasFavorite: " + hasFavorite);
                            if (hasFavorite) {
                                showLookTab(PanelDataCenter.LookType.USERMADE);
                            } else {
                                showNoFavoriteDialog();
                            }
                        }, (Throwable e) -> {
                            Log.e("MakeupLooksBottomToolbar", "PanelDataCenter.hasEditPageFavoriteLook error: ", e);
                            showNoFavoriteDialog();
                        }));
            }

            private void showNoFavoriteDialog() {
                FragmentActivity act = getActivity();
                if (ActivityChecker.isAlive(act) && ActivityChecker.isAdded(MakeupLooksBottomToolbar.this)) {
                    new AlertDialog.Builder(act)
                            .setNoTitle()
                            .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                            .setMessage(R.string.preset_no_favorite_looks_message)
                            .show();
                }
            }
        });

        // The container is cleared before the tile is added, so repeated setup leaves exactly one
        // more tile.
        moreItem.setOnClickListener(resetClickListener);
        moreItem.setMoreStyle(true);
        moreItem.setNewVisible(currentTab.getMode().hasNewItems());

        FrameLayout moreItemContainer = (FrameLayout) findView(R.id.makeupLooksMoreItemContainer);
        moreItemContainer.removeAllViews();
        moreItemContainer.addView(moreItem);
        if (UserPreferences.getInstance().isSimpleMode()) {
            moreItemContainer.setVisibility(View.GONE);
        }

        // The slider theme follows the editor activity.
        seekBarUnitLooks.setTheme(SeekBarTheme.of(getEditViewActivity()).get());

        // Both run on every setup, so the My Looks and premium buttons follow consultation mode
        // and the store region each time the toolbar is shown.
        updateMyLooksVisibility();
        updateLayout();

    }

    private void onNaturalClick(View view) {
        showLookTab(PanelDataCenter.LookType.NATURAL);
    }

    /**
     * The clicked flag is stored before the badge update, so shouldShowCostumeRedIcon is false
     * from now on.
     */
    private void onCostumeClick(View view) {
        PreferenceHelper.putBoolean("IS_LOOKS_TAB_COSTUME_CLICKED", true);
        updateCostumeTabBadge();
        showLookTab(PanelDataCenter.LookType.COSTUME);
    }

    private void setLoadingFlag(boolean loading) {
        this.loading = loading;
    }

    private boolean isLoading() {
        return loading;
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
    }

    final boolean isBusy() {
        return busy;
    }

    /**
     * Resets session state and builds a new adapter each time. Consultation mode wires how-to and
     * delete clicks, other modes wire look clicks and touch handling. The toolbar then registers
     * with the activity, points the current image state at the Stylist's edit center, restores the
     * last look, disables compare and restarts the timers.
     */
    private void enterLooksMode() {
        lookChangePending = true;
        lastAppliedPosition = -1;
        currentEditCenter = BeautifierSession.getEditData();
        ShopEventUtils.setSelectedLook("");
        ConsultationLookHowToUnit.setCurrentLook("");

        AsyncTaskHelper taskHelper = getEditViewActivity().getTaskHelper();
        // Only loads after the first one animate; the first load's listener clears firstLoad when
        // it finishes.
        final boolean shouldAvoidAnimation = !firstLoad;
        lookAdapter = new LooksImageAdapter<>(getActivity(), looksRecyclerView, onItemClick, touchListener, taskHelper);
        lookAdapter.setLoadListener(new LooksAdapterListener(shouldAvoidAnimation));
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            lookAdapter.setHowToClickListener(this::openLookHowTo);
        }

        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            lookAdapter.setOnLookClickListener(itemClickListener);
            lookAdapter.setOnItemTouchListener(new LookItemTouchListener(this));
        } else {
            lookAdapter.setOnDeleteClickListener(deleteClickListener);
        }

        looksRecyclerView.setAdapter(lookAdapter);

        updateMyLooksVisibility();

        if (Globals.getInstance().isFirstIntentFromBCHowTo()) {
            firstIntentHowToCount = 1;
        }

        // The edit center written into the current image state below is read from the Stylist
        // right after resetForLooks.
        Stylist.getInstance().resetForLooks();

        EditViewActivity editViewActivity = Globals.getInstance().getEditViewActivity();
        if (editViewActivity != null) {
            editViewActivity.getStateChangeNotifier().register(this);
            editViewActivity.setTopBarEnabled(true);
            editViewActivity.addLookChangedListener(this);
        }
        boolean isLookMulti = false;
        if (editViewActivity != null) {
            isLookMulti = editViewActivity.isMultiFaceMode();
            editViewActivity.addDetectionListener(this);
        }

        StatusProvider statusProvider = null;
        if (isLookMulti) {
            statusProvider = StatusManager.getInstance().getOrCreateProvider(StatusManager.getInstance().getCurrentImageId());
        } else {
            statusProvider = StatusManager.getInstance().getOrCreateProvider(StatusManager.getInstance().getCurrentImageId());
        }

        // The image state is updated only when it carries edit data; a state without any is left
        // alone.
        if (statusProvider != null) {
            ImageStateInfo imageStateInfo = statusProvider.getCurrentState();
            if (imageStateInfo != null && imageStateInfo.getEditCenterData() != null) {
                imageStateInfo.getEditCenterData().setDataEditCenter(Stylist.getInstance().getEditCenterHolder().getDataEditCenter());
            }
        }

        resetEditActivityLook();

        TopToolBar topToolBar = getTopToolBar();
        if (topToolBar != null) {
            topToolBar.setCompareEnabled(false);
        }

        YMKApplyBaseEvent.reset();
        new FeatureRoomPageView(YMKFeatures.EventFeature.Looks).send();

        YMKFeatureRoomOperationEvent.startTiming();
        YMKSavingPageEvent.startTiming();
    }

    /**
     * Remembers the look, gives the activity its how-to image as a file URI, and shows the how-to
     * button only when the slider can be shown and an image path exists.
     */
    private void openLookHowTo(final String lookGuid) {
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }

        ConsultationLookHowToUnit.setCurrentLook(lookGuid);
        String howToImagePath = ConsultationLookHowToUnit.getHowToImagePath(lookGuid);
        Uri howToUriPath = Uri.parse("file://" + howToImagePath);
        ((EditViewActivity) getActivity()).setHowToImage(howToUriPath);
        ((EditViewActivity) getActivity()).showHowToButton(isEditPageAdded() && !TextUtils.isEmpty(howToImagePath));

    }

    /**
     * Reverses enterLooksMode: sends the leave event, clears the reset confirmation, the pending
     * flags, the selected tab and the global look guid, and returns the activity's listeners,
     * bottom bar, layout and shop widgets to their non-looks state.
     */
    public void exitLooksMode() {
        new YMKFeatureRoomOperationEvent.LeaveEvent().send();

        YMKSavingPageEvent.stopTiming();

        resetConfirmed = false;
        lookChangePending = false;
        currentTab.deselect();
        pendingCollectionId = null;

        // The cast to String picks the String overload of setLookGuid.
        StatusManager.getInstance().setLookGuid((String) null);

        EditViewActivity editViewActivity = Globals.getInstance().getEditViewActivity();
        if (PermissionChecker.forActivity(editViewActivity).pass()) {
            editViewActivity.removeLookChangedListener(this);
            editViewActivity.getStateChangeNotifier().unregister(this);
            editViewActivity.setTopBarEnabled(true);
            editViewActivity.setCloseListener(editViewCloseListener);
            editViewActivity.resetBottomBar();
            editViewActivity.applyLayoutConfig(new LayoutConfig.Builder()
                .setFirstValue(8)
                .setSecondValue(0)
                .setThirdValue(0)
                .setFourthValue(4)
                .setFifthValue(8)
                .build());

            editViewActivity.showShopButton(false, false);
            editViewActivity.showShopInfo(false, false);
        }

        // Called with false, so the slider ends up hidden after leaving.
        refreshLookTab(false);

        TopToolBar topToolBar = getTopToolBar();
        if (topToolBar != null) {
            topToolBar.setCompareEnabled(false);
        }
    }

    final LooksImageAdapter getLookAdapter() {
        return lookAdapter;
    }

    public boolean hasLookHowTo(String lookId) {
        return lookAdapter.hasHowTo(lookId);
    }

    public void setPendingCollectionId(String pendingCollectionId) {
        this.pendingCollectionId = pendingCollectionId;
    }

    /**
     * Replaces the state's edit center with a dirty one at intensity 80, the same value
     * getDefaultIntensity returns; states without an edit center are left alone.
     */
    public void ensureEditCenterCopy(ImageStateInfo info) {
        if (info != null && info.getEditCenterData() != null && info.getEditCenterData().getDataEditCenter() != null) {
            DataEditCenter editCenterCopy = new DataEditCenter(info.getEditCenterData().getDataEditCenter());
            editCenterCopy.setDirty(true);
            editCenterCopy.setLookIntensity(80);
            info.getEditCenterData().setDataEditCenter(editCenterCopy);
        }
    }

    /**
     * Selection and swipes are stopped first and prepareHide runs with no callback; only when the
     * slide-out animation ends is the makeup mode reset through the status manager and the bottom
     * bar restored.
     */
    public void hideLooksPanel() {
        getLookAdapter().setSelectable(false);
        setFlingEnabled(false);
        prepareHide(null);
        slideOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true);

                EditViewActivity activity = getEditViewActivity();
                if (activity != null) {
                    activity.resetBottomBar();
                }
            }
        });
    }

    /**
     * Selecting -1 clears the selection; the full redraw makes the tiles show it.
     */
    public void resetSelection() {
        getLookAdapter().setSelectedPosition(-1);
        getLookAdapter().notifyDataSetChanged();
    }

    /**
     * The top bar's apply then re-applies the current setting through RefreshPanelListener.
     */
    private void setupTopBarCallback() {
        TopToolBar topToolBar = getTopToolBar();
        if (topToolBar != null) {
            topToolBar.setPanel(new RefreshPanelListener());
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.bottom_toolbar_back_apply_looks;
    }

    /**
     * Selection is turned off before the current setting is applied again.
     */
    private class RefreshPanelListener implements ApplyablePanel {
        @Override
        public ListenableFuture<BeautifierTaskInfo> applyCurrentImage() {
            getLookAdapter().setSelectable(false);
            return applyCurrentSetting();
        }
    }

    /**
     * Does nothing until the beautifier session is ready. The tab is chosen on an io thread; if it
     * differs from the adapter's type, switching tab is the whole result. Otherwise the deletable
     * looks are reloaded and the selection is restored.
     */
    public Completable prepareLookRequest() {
        if (!BeautifierSession.isStateReady()) {
            return Completable.complete();
        }
        // A purchased user whose current look belongs to a premium collection stays on the premium
        // tab from then on; nothing in this class clears the flag.
        if (IAPInfo.getInstance().isPurchased() && !TextUtils.isEmpty(currentEditCenter.getPremiumCollectionGuid()) && getLookAdapter().getLookType() != PanelDataCenter.LookType.PREMIUM) {
            premiumOnlyMode = true;
        }
        return Single.fromCallable(this::resolveLookType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(this::onLookTypeChosen);
    }

    /**
     * A pending download template wins: premium templates go to the premium tab and others to
     * their look's type. Then premium-only mode, then the adapter's current type.
     */
    private PanelDataCenter.LookType resolveLookType() throws Exception {
        final DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
        if (useTemplate != null) {
            return useTemplate.isPremium ? PanelDataCenter.LookType.PREMIUM :
                    PanelDataCenter.getLookType(useTemplate.patternGuid);
        } else if (premiumOnlyMode) {
            return PanelDataCenter.LookType.PREMIUM;
        }
        return getLookAdapter().getLookType();
    }

    private CompletableSource onLookTypeChosen(PanelDataCenter.LookType lookType) throws Exception {
        if (lookType != getLookAdapter().getLookType()) {
            showLookTab(lookType);
            return Completable.complete();
        }

        // The selected guid and the row count are taken before the reload, so the selection can be
        // found again if rows move.
        String selectedLookGuid = null;
        if (getLookAdapter().getSelectedPosition() > -1) {
            selectedLookGuid = getLookAdapter().getLookGuid(getLookAdapter().getSelectedPosition());
        }
        final int lastItemCount = getLookAdapter().getLookCount();
        final String lookGuid = selectedLookGuid;
        // The reload runs on io and its result is stored on the main thread; shop events are
        // awaited on io; the last step is gated on the fragment view. A reload error is logged and
        // still ends the chain with that error.
        return getLookAdapter().loadDeletableLooks(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::addDeletableLooks)
                .doOnError(MakeupLooksBottomToolbar::logRefreshFailure)
                .ignoreElement().observeOn(Schedulers.io())
                .andThen(Completable.fromRunnable(() -> this.waitForShopEvents(lastItemCount)))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxHangUpCompletable.of(PermissionChecker.forFragmentView(this)))
                .andThen(Completable.fromRunnable(() -> onDeletableLooksLoaded(lastItemCount, lookGuid)));
    }

    private void addDeletableLooks(Object value) throws Exception {
        final LooksImageAdapter.DeletableLooks deletableLooks =
                (LooksImageAdapter.DeletableLooks) value;
        getLookAdapter().setDeletableLooks(deletableLooks);
    }

    private static void logRefreshFailure(Object error) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "refreshDeletableLooks failed" + error);
    }

    /**
     * Blocks the io thread until the shop events load, but only when the list size changed; any
     * failure is swallowed so the refresh still finishes.
     */
    private void waitForShopEvents(int lastItemCount) {
        try {
            if (lastItemCount != getLookAdapter().getLookCount()) {
                Uninterruptibles.getUninterruptibly(ShopEventUtils.loadEvents());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * After a size change the old selection is found again by guid, because positions may have
     * moved: a look at 3 is selected at 4 after one row is added before it. The applied look is
     * then re-synced under a busy indicator and the tab state refreshed.
     */
    private void onDeletableLooksLoaded(int lastItemCount, String lookGuid) {
        getLookAdapter().updateItems(getLookAdapter().getItems());
        getLookAdapter().notifyDataSetChanged();

        if (lastItemCount != getLookAdapter().getLookCount()) {
            int lookPosition = getLookAdapter().getPositionOf(lookGuid);
            getLookAdapter().setSelectedPosition(lookPosition);
        }

        final BusySession rootBusySession = showBusyIndicator();
        addDisposable(prepareLookApply(false, true)
                .doFinally(rootBusySession::close)
                .subscribe(this::reloadLookState, RxSchedulers.errorLogger));
    }

    private void reloadLookState() throws Exception {
        refreshLookTab(true);
    }

    /**
     * Restores the activity's last look only when the host is the editor activity.
     */
    private void resetEditActivityLook() {
        FragmentActivity activity = getActivity();
        if (activity instanceof EditViewActivity) {
            ((EditViewActivity) activity).restoreLastLook();
        }
    }

    /**
     * Linear scan over the look data by exact guid; null or empty guids and misses give -1.
     */
    private int indexOfLook(String targetLookGuid) {
        if (targetLookGuid == null || targetLookGuid.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < getLookAdapter().getLookCount(); ++i) {
            final YMKPrimitiveData.LookData data = getLookAdapter().getLookData(i);
            if (targetLookGuid.equals(data.getGuid())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Expands the template's collection, then applies its look, marks the template used and clears
     * it, so it is applied once. While the list still has adapter updates pending, the work waits
     * for the next layout, when positions are final; a look that is not found leaves the template
     * in place.
     */
    private void applyUseTemplate(final DownloadUseUtils.UseTemplate template) {
        if (template == null) {
            return;
        }

        if (StatusAwareFragment.isBlocked(getActivity())) {
            return;
        }

        if (looksRecyclerView.hasPendingAdapterUpdates()) {
            looksRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself first, so it runs for one layout only.
                    looksRecyclerView.removeOnLayoutChangeListener(this);
                    final String collectionId = template.collectionId;
                    selectCollection(collectionId);
                    final String look = template.patternGuid;
                    final int index = indexOfLook(look);
                    if (index >= 0) {
                        DownloadUseUtils.setTemplateUsed(true);
                        DownloadUseUtils.clearUseTemplate(getActivity());
                        applyLookAt(index);
                        LooksImageAdapter.setPendingScrollPosition(index);
                        YMKSavingPageEvent.setTemplateLookGuid(look);
                    }
                }
            });
        } else {
            final String collectionId = template.collectionId;
            selectCollection(collectionId);
            final String look = template.patternGuid;
            final int index = indexOfLook(look);
            if (index >= 0) {
                DownloadUseUtils.setTemplateUsed(true);
                DownloadUseUtils.clearUseTemplate(getActivity());
                applyLookAt(index);
                LooksImageAdapter.setPendingScrollPosition(index);
                YMKSavingPageEvent.setTemplateLookGuid(look);
            }
        }
    }

    /**
     * Expands the collection and shows its caption, unless the guid is empty, not a collection
     * row, or already expanded.
     */
    private void selectCollection(String collectionId) {
        if (!TextUtils.isEmpty(collectionId)) {
            int collectionPosition = indexOfLook(collectionId);
            LooksImageAdapter.LookItem bundle = getLookAdapter().getItem(collectionPosition);
            if (bundle != null && bundle.isCollection()) {
                LooksImageAdapter.CollectionItem collection = (LooksImageAdapter.CollectionItem) getLookAdapter().getItem(collectionPosition);
                if (collection != null && !collection.isExpanded()) {
                    getLookAdapter().expand(collectionPosition);
                    showCollectionText(collection.getPayload());
                }
            }
        }
    }

    /**
     * Reads the pending template or collection on the main thread, resolves the tab on an io
     * thread, where the promotion check blocks, then enters or leaves looks mode on the main
     * thread under a busy indicator.
     */
    @Override
    protected void onMakeupModeChanged(final MakeupMode nextMode) {
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }
        final boolean lookModeEnabled = nextMode == MakeupMode.LOOKS;
        String pendingCollection = null;
        boolean showIap = false;
        if (lookModeEnabled) {
            DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
            // A template's look guid takes precedence over pendingCollectionId, and only a premium
            // template forces the premium tab.
            pendingCollection = (useTemplate != null) ? useTemplate.patternGuid : pendingCollectionId;
            showIap = useTemplate != null && useTemplate.isPremium;
        }

        final BusySession busySession = showBusyIndicator();
        final boolean finalShowIap = showIap;
        final boolean finalLookModeEnabled = lookModeEnabled;
        final String finalPendingCollection = pendingCollection;
        addDisposable(Single.fromCallable(() -> this.resolveLookTypeForMode(finalShowIap, finalLookModeEnabled, finalPendingCollection))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe((final PanelDataCenter.LookType lookType) -> applyModeChange(finalLookModeEnabled, nextMode, lookType), RxSchedulers.errorLogger)
        );
    }

    /**
     * Premium wins when it is available and either a premium template is pending or the promotion
     * check says so. Otherwise looks mode picks the pending look's type, or the session look's
     * type, and leaving looks mode gives NONE.
     */
    private PanelDataCenter.LookType resolveLookTypeForMode(boolean showIap, boolean lookModeEnabled, String pendingCollection) throws Exception {
        if (isPremiumAvailable()) {
            // get() waits for the promotion result on the io thread this runs on.
            IAPUtils.PromotionResult promotionResult = (IAPUtils.PromotionResult) IAPUtils.checkPromotion(currentEditCenter).get();
            if (showIap || promotionResult.isPremium) {
                return PanelDataCenter.LookType.PREMIUM;
            }
        }

        if (lookModeEnabled) {
            return (pendingCollection != null) ? PanelDataCenter.getLookType(pendingCollection) : getDefaultLookType();
        }

        return PanelDataCenter.LookType.NONE;
    }

    /**
     * Entering sets up the top bar, builds the adapter, opens the tab, slides the panel in and
     * resets the layout; leaving runs exitLooksMode only if LOOKS was active. In both cases swipes
     * follow the mode and the bottom panel closes.
     */
    private void applyModeChange(boolean lookModeEnabled, MakeupMode nextMode, PanelDataCenter.LookType lookType) throws Exception {
        if (lookModeEnabled) {
            setupTopBarCallback();
            enterLooksMode();
            showLookTab(lookType);

            slideIn((Animator.AnimatorListener) null);

            EditViewActivity activity = getEditViewActivity();
            resetToolbarLayout(activity);

            // Lets the first tap on the already applied look re-apply it, as onLookLoaded shows.
            applyingLook = true;
        } else if (currentMode == MakeupMode.LOOKS) {
            exitLooksMode();
        }

        currentMode = nextMode;
        setFlingEnabled(lookModeEnabled);
        closeBottomPanel();
        // Entering looks mode hides the looks slider, and any other mode makes it visible.
        setSeekBarVisibility(!lookModeEnabled);
        StatusManager.getInstance().notifyModeChanged();
    }

    /**
     * Resets the activity's bottom bar and applies the looks layout; used on entry, after image
     * state changes and after each style task.
     */
    private static void resetToolbarLayout(EditViewActivity activity) {
        if (activity != null) {
            activity.resetBottomBar();

            activity.applyLayoutConfig(new LayoutConfig.Builder()
                    .setFirstValue(0)
                    .setSecondValue(0)
                    .setThirdValue(0)
                    .setFourthValue(4)
                    .setFifthValue(0)
                    .build());
        }
    }

    /**
     * Adding and removing the same listener instance keeps swipes registered at most once per
     * enable.
     */
    public void setFlingEnabled(boolean active) {
        PanZoomViewer panZoomViewer = getPanZoomViewer();
        if (panZoomViewer != null) {
            if (active) {
                panZoomViewer.addFlingListener(flingListener);
            } else {
                panZoomViewer.removeFlingListener(flingListener);
            }
        }
    }



    private void closeBottomPanel() {
        EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.getPanelState().bottomPanel.close();
        }
    }

    /**
     * Any pending hide is cancelled first, so each apply keeps the label up for one second after
     * the last one: applies at 0 s and 0.6 s hide it at 1.6 s. The fade-in lasts 300 ms.
     */
    private void showLabel(final CharSequence text) {
        Globals.removeMainThreadCallback(hideLabelRunnable);
        lookNameTextView.setVisibility(View.VISIBLE);
        lookNameTextView.setText(text);
        Globals.postToMainThreadDelayed(hideLabelRunnable, 1000L);

        Animation fadeIn = ViewAnimationUtils.fadeIn(300L);
        lookNameTextView.clearAnimation();
        lookNameTextView.startAnimation(fadeIn);
    }

    final void updateMyLooksVisibility() {
        addDisposable(LooksImageAdapter.Mode.USER.hasItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(RxHangUpSingle.of(PermissionChecker.forFragment(this)))
                .subscribe(this::setMyLooksVisibility, RxSchedulers.errorLogger));
    }

    /**
     * The button is shown outside consultation mode and hidden in it.
     */
    private void setMyLooksVisibility(Boolean visible) throws Exception {
        myLooksButton.setVisibility(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? View.GONE : View.VISIBLE);
    }

    /**
     * A tap in delete mode only leaves delete mode. A collection row toggles: collapsed ones are
     * selected and expanded, expanded ones collapse. A look not yet on the device, downloadable or
     * IAP, starts a download, possibly after sign-up; anything else is applied.
     */
    void handleLookItemClick(View v, final int itemPosition) {
        // The guid is read before the delete-mode check so the trace names the tapped look.
        final String lookGuid = getLookAdapter().getLookData(itemPosition).getGuid();
        TraceLogger.begin("MakeupLooksBottomToolbar", "onLookItemClick lookGUID=" + lookGuid);

        if (getLookAdapter().isDeleteMode()) {
            exitDeleteMode();
            getLookAdapter().notifyDataSetChanged();
            return;
        }

        YMKApplyBaseEvent.newEventId();

        TraceLogger.begin("MakeupLooksBottomToolbar", "onApplyLook(View, int)");

        YMKPrimitiveData.LookData lookData = lookAdapter.getLookData(itemPosition);
        LooksImageAdapter.LookItem bundle = lookAdapter.getItem(itemPosition);
        if(bundle != null && bundle.isCollection()) {
            YMKSavingPageEvent.setClickFromPanel(false);
            String selectedId = currentEditCenter.getLookGuid();
            if(!((LooksImageAdapter.CollectionItem) bundle).isExpanded()) {
                selectFavoriteLook(itemPosition);
            } else {
                lookAdapter.collapse(itemPosition);
                clearCollectionText();
                // After collapsing, the highlight returns to the applied look's row, or to -1 when
                // containsLook finds the tapped guid among the children.
                lookAdapter.setHighlightedPosition(containsLook(bundle, lookGuid) ? -1 : indexOfLook(selectedId));
                animateItemsAfterChange();
            }
        } else {

            // Header rows cannot be applied or downloaded.
            if (bundle instanceof LooksImageAdapter.HeaderItem) {
                return;
            }
            if (!lookData.isDownloaded() && (lookData.isDownloadable() || (bundle != null && bundle.isIapItem()))) {
                YMKSavingPageEvent.setClickFromPanel(true);
                pendingItemPosition = itemPosition;
                // Every fifth look download asks a guest to sign up first; the download waits for
                // it (held here, as BCRegistrationUtils keeps the pending action weakly).
                pendingDownload = () -> startDownloadLook(itemPosition, lookData, v);
                BCRegistrationUtils.runOrRegister(getActivity(), pendingDownload, BCRegistrationUtils.Condition.DOWNLOAD_LOOK);
            } else {
                YMKSavingPageEvent.setClickFromPanel(true);
                applyLookAt(itemPosition);
            }
        }

    }

    /**
     * Collapses everything, expands only this collection and scrolls it to the start, highlights
     * the applied look if it is still applied, selects the collection row, and shows its caption
     * after the animation.
     */
    private void selectFavoriteLook(int position) {
        final LooksImageAdapter.LookItem plainItem = lookAdapter.getItem(position);
        if(!(plainItem instanceof LooksImageAdapter.CollectionItem)) {
            return;
        }
        final LooksImageAdapter.CollectionItem item = (LooksImageAdapter.CollectionItem) lookAdapter.getItem(position);
        resetAdapterState();
        lookAdapter.collapseOthers(item);
        int scrollPosition = indexOfLook(item != null ? item.getGuid() : null);
        scrollToPosition(scrollPosition);

        final String selectedLook = currentEditCenter.getLookGuid();
        final int selectedIndex = currentEditCenter.isLookApplied() ?
                indexOfLook(selectedLook) : -1;
        lookAdapter.setHighlightedPosition(selectedIndex);
        lookAdapter.selectItem(position, false);

        animateItemsAfterChange();
        if (item != null) {
            showCollectionText(item.getPayload());
        }
    }

    /**
     * Clears selection, collapses every collection and removes the caption.
     */
    private void resetAdapterState() {
        lookAdapter.clearSelection();
        lookAdapter.collapseAll();
        clearCollectionText();
    }

    /**
     * Negative positions are clamped to 0; the row is placed at a small fixed offset from the
     * start.
     */
    private void scrollToPosition(final int position) {
        final LinearLayoutManager layout = (LinearLayoutManager) looksRecyclerView.getLayoutManager();
        final int scrollPosition = Math.max(position, 0);
        final int offset = ColorUtils.getDimensionPixelSize(R.dimen.t2dp);
        layout.scrollToPositionWithOffset(scrollPosition, offset);
    }

    /**
     * Waits one frame, then for the item animator to finish, then one more frame, before redrawing
     * the whole list, so the redraw does not cut the expand or collapse animation short.
     */
    private void animateItemsAfterChange() {
        final LooksItemAnimator animator = (LooksItemAnimator) looksRecyclerView.getItemAnimator();
        looksRecyclerView.post(() -> startItemAnimation(animator));
    }

    private void startItemAnimation(LooksItemAnimator animator) {
        animator.runAfterAnimations(this::scheduleAdapterRefresh);
    }

    private void scheduleAdapterRefresh() {
        looksRecyclerView.post(this::refreshAdapter);
    }

    private void refreshAdapter() {
        lookAdapter.notifyDataSetChanged();
    }

    /**
     * The same wait as animateItemsAfterChange, signalled through a subject. Callers make their
     * change after calling this, since waiting starts on the next frame.
     */
    private Completable animateAndWait() {
        final CompletableSubject subject = CompletableSubject.create();
        final LooksItemAnimator animator = (LooksItemAnimator) looksRecyclerView.getItemAnimator();
        looksRecyclerView.post(() -> waitItemAnimation(animator, subject));
        return subject;
    }

    private void waitItemAnimation(LooksItemAnimator animator, CompletableSubject subject) {
        animator.runAfterAnimations(() -> completeSubject(subject));
    }

    private void completeSubject(CompletableSubject subject) {
        looksRecyclerView.post(subject::onComplete);
    }

    /**
     * Expects a collection row and compares each child guid with ActivityIntentSource.isEqual.
     */
    private boolean containsLook(LooksImageAdapter.LookItem bundle, String lookGuid) {
        for (LooksImageAdapter.LookItem look : ((LooksImageAdapter.CollectionItem) bundle).getSubItems()) {
            if(ActivityIntentSource.isEqual(look.getGuid(), lookGuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A second tap on a tile already downloading cancels it. Otherwise the tile shows progress
     * from 0 and the adapter records the download. IAP looks download through their collection
     * payload, others through their stored metadata. A tile without a view holder ignores the tap.
     */
    private void startDownloadLook(final int itemPosition,
                                   final YMKPrimitiveData.LookData lookData,
                                   final View v) {
        final LooksViewHolder lookPanelViewHolder =
                LooksImageAdapter.getViewHolder(looksRecyclerView, itemPosition);
        if (lookPanelViewHolder == null) {
            return;
        }

        // Toggling the state back before cancelling leaves the tile in its not-downloading look
        // even if no task is found.
        if (lookPanelViewHolder.isDownloading()) {
            lookPanelViewHolder.toggleDownloadState();
            DownloadTask task = DownloadManager.getTask(DownloadKey.Factory.create(lookData.getGuid()));
            if (task != null) {
                task.cancel();
            }
            return;
        }

        lookPanelViewHolder.toggleDownloadState();
        lookPanelViewHolder.setProgress(0);
        final LookDownloadUtility.LooksPanelUpdater panelUpdater = new LookDownloadUtility.LooksPanelUpdater(looksRecyclerView);
        lookAdapter.markDownloading(lookData.getGuid());

        final LooksImageAdapter.LookItem bundle = lookAdapter.getItem(itemPosition);
        if(bundle != null && bundle.isIapItem()) {
            final LooksImageAdapter.IapLookItem iapBundle = (LooksImageAdapter.IapLookItem) bundle;
            addDisposable(currentTab.getMode().getPayloads()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Collection<IAPPayloads.IAPPayload> collections) -> {
                        // Only the first payload whose collection guid matches starts a download.
                        for(IAPPayloads.IAPPayload collection : collections) {
                            if(ActivityIntentSource.isEqual(iapBundle.getCollectionGuid(), collection.getPayload().collectionGUID)) {
                                startIapDownload(lookData, collection.getPayload(), panelUpdater, itemPosition);
                                break;
                            }
                        }
                    }, RxSchedulers.errorLogger));
        } else {
            // Progress events are delivered on the main thread, so the tile updates directly.
            try {
                final MakeupItemMetadata lookKey = new MakeupItemMetadata(getMetadata(lookData));

                addDisposable(LookDownloadUtility.download(lookKey)
                        .onProgress(event -> onLookDownloadProgress(panelUpdater, lookKey, event), AndroidSchedulers.mainThread())
                        .subscribe((DownloadCompleteEvent event) -> this.onDownloadComplete(itemPosition, panelUpdater, lookKey, event),
                                (Throwable error) -> onLookDownloadError(panelUpdater, lookKey, error)));
            } catch (JSONException | ParseException e) {
                lookPanelViewHolder.toggleDownloadState();
                lookAdapter.resetDownloadState(lookData.getGuid());
                Log.e("MakeupLooksBottomToolbar", "", e);
            }
        }
    }

    private static void onLookDownloadProgress(LookDownloadUtility.LooksPanelUpdater panelUpdater,
                                               MakeupItemMetadata lookKey,
                                               DownloadProgressEvent event) throws Exception {
        panelUpdater.updateProgress(lookKey, event.getProgress());
    }

    /**
     * Marks the look downloaded and redraws its tile, and applies it only if no other tile was
     * tapped since. The position is the one captured at tap time.
     */
    private void onDownloadComplete(int itemPosition,
                                    LookDownloadUtility.LooksPanelUpdater panelUpdater,
                                    MakeupItemMetadata lookKey,
                                    DownloadCompleteEvent completeEvent) throws Exception {
        lookAdapter.getLookData(itemPosition).setDownloaded(true);
        panelUpdater.refreshItem(lookKey);
        if (pendingItemPosition == itemPosition) {
            applyLookAt(itemPosition);
        }
    }

    /**
     * Only redraws the tile and logs; no dialog is shown.
     */
    private static void onLookDownloadError(LookDownloadUtility.LooksPanelUpdater panelUpdater,
                                            MakeupItemMetadata lookKey,
                                            Throwable error) throws Exception {
        panelUpdater.refreshItem(lookKey);
        Log.e("MakeupLooksBottomToolbar", "downloadAndApplyPosition" + error);
    }

    /**
     * The same rollback as startDownloadLook on bad metadata, but the whole list is redrawn
     * instead of one tile.
     */
    private void startIapDownload(YMKPrimitiveData.LookData lookData, IAPWebStoreHelper.Payload collection,
                                  LookDownloadUtility.LooksPanelUpdater panelUpdater, int itemPosition) {
        try {
            final MakeupItemMetadata lookKey = new MakeupItemMetadata(getMetadata(lookData));
            addDisposable(CollectionDownloadState.startDownload(collection, lookData.getGuid())
                    .toSingle(event -> onIapDownloadProgress(panelUpdater, lookKey, event), AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((DownloadCompleteEvent event) -> this.onIapDownloadComplete(itemPosition, panelUpdater, lookKey, event),
                            (Throwable error) -> this.onIapDownloadError(panelUpdater, lookKey, error)));
        } catch (JSONException | ParseException e) {
            lookAdapter.resetDownloadState(lookData.getGuid());
            lookAdapter.notifyDataSetChanged();
            Log.e("MakeupLooksBottomToolbar", "", e);
        }
    }

    private static void onIapDownloadProgress(LookDownloadUtility.LooksPanelUpdater panelUpdater,
                                              MakeupItemMetadata lookKey,
                                              DownloadProgressEvent event) throws Exception {
        panelUpdater.updateProgress(lookKey, event.getProgress());
    }

    private void onIapDownloadComplete(int itemPosition,
                                       LookDownloadUtility.LooksPanelUpdater panelUpdater,
                                       MakeupItemMetadata lookKey,
                                       DownloadCompleteEvent completeEvent) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "download complete");
        lookAdapter.getLookData(itemPosition).setDownloaded(true);
        panelUpdater.refreshItem(lookKey);
        if(pendingItemPosition == itemPosition) {
            applyLookAt(itemPosition);
        }
    }

    /**
     * A look the server no longer has gets a dialog when the activity is alive; every error is
     * logged and the tile redrawn.
     */
    private void onIapDownloadError(LookDownloadUtility.LooksPanelUpdater panelUpdater,
                                    MakeupItemMetadata lookKey,
                                    Throwable error) throws Exception {
        if (error instanceof YMKNetworkAPI.TemplateNotFoundException && ActivityChecker.isAlive(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setNoTitle()
                    .setMessage(R.string.common_error_item_does_not_exist)
                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                    .show();
        }

        Log.e("MakeupLooksBottomToolbar", "download error", error);
        panelUpdater.refreshItem(lookKey);

    }

    // The look should be reset only when the current image has edits beyond the applied look.
    private static boolean shouldResetLook() {
        // The provider for the current image is created when missing, so a state check is always
        // possible.
        long imageId = StatusManager.getInstance().getCurrentImageId();
        StatusProvider statusProvider = StatusManager.getInstance().getOrCreateProvider(imageId);
        boolean hasState = statusProvider.hasState();
        boolean consultationMode = ConsultationModeUnit.isConsultationMode();
        boolean differentSelection;
        boolean lookApplied;
        if (hasState) {
            ImageStateInfo info = statusProvider.getCurrentState();
            // Compares the current info with the last state's info. When either is null,
            // isDifferentSelection returns false.
            differentSelection = isDifferentSelection(info,
                    statusProvider.getSessionState() != null ? statusProvider.getSessionState().getImageStateInfo() : null);
            // Missing edit data counts as a look applied, which keeps the reset dialog from
            // showing.
            lookApplied = info != null && info.getEditCenterData() != null && info.getEditCenterData().getDataEditCenter() != null
                    ? info.getEditCenterData().getDataEditCenter().isLookApplied() : true;
        } else {
            differentSelection = false;
            lookApplied = true;
        }
        // True only when the image has state, the face selection is unchanged, no look is applied
        // and consultation mode is off: a state with the same face and manual edits but no look
        // gives true.
        return !(!hasState || differentSelection || lookApplied || consultationMode);
    }

    /**
     * The adapter leaves delete mode before the base class does its own part.
     */
    @Override
    public void exitDeleteMode() {
        getLookAdapter().setDeleteMode(false);
        super.exitDeleteMode();
    }

    /**
     * Only multi-face results matter; they refresh the tab with false, which hides the slider.
     */
    @Override
    public void onDetectionResult(ImageStateInfo result, boolean isMulti) {
        if (!isMulti) {
            return;
        }

        refreshLookTab(false);
    }

    /**
     * The My Looks button is updated and the list reloaded as in prepareLookRequest, gated on the
     * fragment and under a busy indicator.
     */
    @Override
    public void onLookChanged(String lookGuid) {
        updateMyLooksVisibility();
        final BusySession rootBusySession = showBusyIndicator();

        addDisposable(
            prepareLookRequest()
                .compose(RxHangUpCompletable.of(PermissionChecker.forFragment(this)))
                .doFinally(rootBusySession::close)
                .subscribe(Functions.EMPTY_ACTION, RxSchedulers.errorLogger));
    }

    public LooksImageAdapter.Mode getCurrentMode() {
        return currentTab.getMode();
    }

    /**
     * Throws when the fragment has no view yet, so it is valid only after the view exists.
     */
    final <V extends View> V findView(int viewId) {
        return ActivityIntentSource.checkNotNull(getView()).findViewById(viewId);
    }

    /**
     * Any result, for any request, turns the watermark off and forces a viewer reload when no
     * watermark is set in preferences.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!PreferenceHelper.isWatermarkSet()) {
            WatermarkToolbar.WatermarkSettings.setEnabled(false);
            applyViewerState(getPanZoomViewer(), true);
        }
    }

    public void onShopLookButtonClick() {
        int position = getLookAdapter().getSelectedPosition();
        String lookGuid = getLookAdapter().getLookData(position).getGuid();
        if (getLookAdapter().hasHowTo(lookGuid) && !lookAdapter.isPlaceholder(position)) {
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.SHOP_LOOK_PRODUCT_BUTTON)
                    .setUrl(Globals.getInstance().getString(R.string.bc_appscheme) + "://"
                            + Globals.getInstance().getString(R.string.bc_host_post) + "/" + getLookAdapter().getHowToPostId(lookGuid))
                    .setButtonRoute(YMKLiveCamEvent.ButtonRoute.C)
                    .setLookGuid(lookGuid)
                    .send();
            ActivityNavigator.openPost(getActivity(), getLookAdapter().getHowToPostId(lookGuid));
        }
    }

    public static int getDefaultIntensity() {
        return 80;
    }

    /**
     * Collections are removed as favourites; single looks are disabled and dropped from the
     * intent's Guid list and from the shop events. The deletable set is then reloaded. If the
     * applied look is gone, the original look is applied and row 0 selected; otherwise the
     * selection follows the look to its new row.
     */
    public void deleteLook(final int position) {
        final String guid = getLookAdapter().getLookData(position).getGuid();
        final LooksImageAdapter.LookItem bundle = getLookAdapter().getItem(position);
        final String oldLook = currentEditCenter.getLookGuid();
        boolean isFavoriteItem = false;
        if(bundle != null && bundle.isCollection()) {
            isFavoriteItem = true;
            removeFavorite(guid);
            PreferenceHelper.removeFavoriteLookRecord(guid);
            getLookAdapter().notifyDataSetChanged();
        } else {
            removeGuidFromIntent(guid);
            PanelDataCenter.setLookEnabled(guid, false);
            ShopEventUtils.removeLook(getLookAdapter().getLookData(position).getGuid());
        }


        YMKSavingPageEvent.Operation operation = getLookAdapter().isCustomLook(position) ? YMKSavingPageEvent.Operation.DELETE_MY_LOOK
                : YMKSavingPageEvent.Operation.DELETE_PF_LOOK;
        new YMKSavingPageEvent(operation).send();
        updateFavoriteUse(guid, YMKApplyBaseEvent.FavoriteUse.NO);
        addDisposable(getLookAdapter().loadDeletableLooks(isFavoriteItem)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object value) throws Exception {
                        final LooksImageAdapter.DeletableLooks deletableLooks = (LooksImageAdapter.DeletableLooks) value;

                        Log.debug("MakeupLooksBottomToolbar", "deleteItem succeed for position: " + position + ", with id: " + guid);
                        getLookAdapter().setDeletableLooks(deletableLooks);
                        // oldLook was read before the delete, so this finds where the applied look
                        // sits now.
                        int statesPosition = getLookAdapter().getPositionOf(oldLook);
                        if (statesPosition < 0) {
                            // Applies the look with guid default_original_looks, without a title
                            // or face detection.
                            applyDefaultLook("default_original_looks", null, false);
                            getLookAdapter().setSelectedPosition(0);
                        } else {
                            getLookAdapter().setSelectedPosition(statesPosition);
                        }

                        // Delete mode ends once nothing deletable remains.
                        if (getLookAdapter().isDeleteMode() && !getLookAdapter().hasDeletableLooks()) {
                            exitDeleteMode();
                        }
                        getLookAdapter().removeLook(guid);
                        getLookAdapter().updateItems(getLookAdapter().getItems());
                        getLookAdapter().notifyDataSetChanged();
                        refreshLookTab(true);
                        setEditLockState(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("MakeupLooksBottomToolbar", "deleteItem error for position: " + position + ", with id: " + guid + ", with error: ", throwable);
                    }
                }));
    }

    /**
     * Removal is fire-and-forget; its result is ignored and errors are only logged.
     */
    private void removeFavorite(String guid) {
        addDisposable(PanelDataCenter.removeFavoriteLook(guid).ignoreElement().subscribe(Functions.EMPTY_ACTION, RxSchedulers.errorLogger));
    }

    /**
     * Changes the event's favourite use only when the event is about this guid, ignoring case; the
     * event's look guid must not be null.
     */
    static void updateFavoriteUse(String guid, YMKApplyBaseEvent.FavoriteUse favoriteUse) {
        if(YMKApplyBaseEvent.getLookGuid().equalsIgnoreCase(guid)) {
            YMKApplyBaseEvent.setFavoriteUse(favoriteUse);
        }
    }

    /**
     * Rewrites the comma-separated Guid extra without this guid, trimming each entry: "a, b ,c"
     * without b becomes "a,c". Nothing happens when the activity is gone or the extra is absent.
     */
    private void removeGuidFromIntent(String guid) {
        if (!ActivityChecker.isAlive(getActivity()) ) {
            return;
        }

        if ( getActivity().getIntent() == null) {
            return;
        }

        Intent intent = getActivity().getIntent();
        if (intent.getStringExtra("Guid") != null) {
            Collection<String> values = new ArrayList<>();
            for (String item : Splitter.on(",").trimResults().split(intent.getStringExtra("Guid"))) {
                if (!guid.equals(item)) {
                    values.add(item);
                }
            }
            intent.putExtra("Guid", Joiner.on(",").join(values));
        }
    }

    //User selects a Look
    private void applyLookAt(final int position) {
        // When shouldResetLook holds and the user has not confirmed yet, a dialog asks before the
        // image's edits are replaced. Applying position 0 also collapses every collection.
        if (shouldResetLook() && !resetConfirmed && ActivityChecker.isAlive(getActivity())) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_reset_look_title)
                    .setPositiveButton(R.string.confirm_reset_look_continue, (dialog, which) -> onResetConfirmed(position, dialog, which))
                    .setNegativeButton(R.string.dialog_Cancel, (dialog, which) -> onResetDismissed(dialog, which))
                    .setMessage(R.string.confirm_reset_look_description)
                    .show();
        } else {
            applyLook(position);
            if (position == 0) {
                resetAdapterState();
                animateItemsAfterChange();
            }
        }

        // Runs whether or not the dialog is showing; the click is logged from the look's data on
        // an io thread.
        if (YMKSavingPageEvent.isLookClickTracked()) {
            addDisposable(PanelDataCenter.observeLookData(getLookAdapter().getLookData(position).getGuid())
                    .observeOn(Schedulers.io())
                    .subscribe(this::logLookClick));
        }
    }

    /**
     * The confirmation lasts until exitLooksMode clears it.
     */
    private void onResetConfirmed(int position, DialogInterface dialog, int which) {
        resetConfirmed = true;
        applyLook(position);
    }

    private void onResetDismissed(DialogInterface dialog, int which) {
        EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.setCloseListener(editViewCloseListener);
        }

        // Restores the previous selection only when nothing is selected; right after entering
        // looks mode that value is -1.
        if (getLookAdapter().getSelectedPosition() == -1) {
            getLookAdapter().setSelectedPosition(lastAppliedPosition);
        }
        getLookAdapter().notifyDataSetChanged();
    }

    private void logLookClick(YMKPrimitiveData.LookData look) throws Exception {
        final YMKSavingPageEvent event = new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LOOKS_CLICK);

        event.setLook(look, false)
                .setLookInfo(getCurrentMode(),
                        false,
                        look.getGuid(),
                        look.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM)
                .send();
    }

    /**
     * Records the position and captures the last committed edit center, then loads the look data
     * on io, waits for the list animation unless the row is an IAP item, and continues in
     * onLookLoaded. The busy indicator closes and the list scrolls to the look in every outcome.
     */
    void applyLook(final int position) {
        try {
            final TraceLogger.TraceSection traceSection = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook(View, int)");
            YMKSavingPageEvent.setApplying(true);

            lastAppliedPosition = position;
            EditViewActivity activity = getEditViewActivity();
            // A missing or finishing activity is logged as fatal and the apply stops.
            if (activity == null) {
                Log.fatal("MakeupLooksBottomToolbar", "applyLook",
                        new NullPointerException("EditorActivity is null!!!"));
                return;
            } else if (activity.isFinishing()) {
                Log.fatal("MakeupLooksBottomToolbar", "applyLook",
                        new IllegalStateException("EditorActivity is finishing!!!"));
                return;
            }

            DataEditCenter lastCommitEditCenter = new DataEditCenter();
            // Any failure along this chain, a null included, leaves the new empty center in place.
            try {
                lastCommitEditCenter = BeautifierSession.statusManager.getCurrentProvider().getSessionState().getEditCenterData();
            } catch (Throwable t) {
                Log.e("MakeupLooksBottomToolbar", "applyLook, last commit or style state is null", t);
            }

            // Rows that have vanished, for example after a collapse, end the apply here.
            if (getLookAdapter().getItem(position) == null) {
                return;
            }
            final String lookGuid = getLookAdapter().getLookData(position).getGuid();
            final String lookTitle = PanelDataCenter.getLookName(getLookAdapter().getLookData(position));
            final LooksImageAdapter.LookItem bundle = getLookAdapter().getItem(position);
            final BusySession session = showBusyIndicator();
            final DataEditCenter lastEditCenter = lastCommitEditCenter;

            addDisposable(Single.fromCallable(() -> loadLookData(lookGuid))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(RxHangUpSingle.of(PermissionChecker.forActivity(getActivity())))
                    .flatMap(look -> resolveLookData(bundle, look))
                    .doFinally(() -> closeBusyAndScroll(lookGuid, session))
                    .subscribe((YMKPrimitiveData.LookData look) -> onLookLoaded(lookGuid, lastEditCenter, bundle, lookTitle, traceSection, look),
                            RxSchedulers.errorLogger));
        } catch (Throwable t) {
            Log.e("MakeupLooksBottomToolbar", "applyLook", t);
        }
    }

    private static YMKPrimitiveData.LookData loadLookData(String lookGuid) throws Exception {
        return PanelDataCenter.getLookData(lookGuid);
    }

    /**
     * IAP rows and missing rows skip the wait. Others start waiting for the animation, then reset
     * the adapter, so the look's data is handed on only once the collapse has played.
     */
    private SingleSource<YMKPrimitiveData.LookData> resolveLookData(LooksImageAdapter.LookItem item, YMKPrimitiveData.LookData look) throws Exception {
        if (item == null || item.isIapItem()) {
            return Single.just(look);
        }

        final Completable animate = animateAndWait();
        resetAdapterState();
        return animate.toSingleDefault(look);
    }

    /**
     * Scrolls by guid because rows may have shifted during the collapse; it also clears
     * confirmState.
     */
    private void closeBusyAndScroll(String lookGuid, BusySession session) throws Exception {
        final int index = lookAdapter.getPositionOf(lookGuid);
        RecyclerViewScroller.scrollToPositionWithRetry(looksRecyclerView, index);
        session.close();
        confirmState.setShown(false);
    }

    /**
     * A tap on the look already applied is a second tap. Unpurchased IAP looks open the store and
     * still apply; hot-sale looks open the sale; looks with a how-to open it when their row is
     * selected; otherwise nothing happens unless looks mode was just entered. Intent-driven
     * applies skip this check.
     */
    private void onLookLoaded(String lookGuid,
                              DataEditCenter lastEditCenter,
                              LooksImageAdapter.LookItem bundle,
                              String lookTitle,
                              TraceLogger.TraceSection traceSection,
                              YMKPrimitiveData.LookData look) throws Exception {
        // The position is looked up again by guid, since rows may have moved while the data
        // loaded.
        int lookPosition = lookAdapter.getPositionOf(lookGuid);
        lastAppliedPosition = lookPosition;

        // Example: the last commit has look L applied, L is tapped again, and there is no
        // ApplyMakeup intent: the second-tap branches below are tried.
        if (lastEditCenter != null && lookGuid.equals(lastEditCenter.getLookGuid()) && lastEditCenter.isLookApplied() && !applyMakeupFromIntent) {
            // This branch falls through, so the look is also applied after the store opens.
            if (bundle != null && bundle.isIapItem() && !IAPInfo.getInstance().isPurchased()) {
                String schemeUrl = IAPWebStoreHelper.buildStoreUrl("photoedit_try_look_cart_btn");
                FragmentActivity activity = getActivity();

                if (ActivityChecker.isAlive(activity)) {
                    ActivityNavigator.openUrl(activity, schemeUrl, "Edit");
                }
            }
            else if (ShopEventUtils.isHotSaleLook(lookGuid)) {
                ShopEventUtils.openHotSale(getActivity(), lookGuid);
                YMKSavingPageEvent.setClickFromPanel(false);
                YMKSavingPageEvent.setHowToId("");
                new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HOT_SALE)
                        .setUrl(ShopEventUtils.getEventUri(ShopEventUtils.getCurrentEventId()).toString())
                        .setLookGuid(lookGuid)
                        .send();
                return;
            }
            else if (getLookAdapter().hasHowTo(lookGuid) && getLookAdapter().getSelectedPosition() == lookPosition && !lookAdapter.isPlaceholder(lookPosition)) {
                YMKSavingPageEvent.setClickFromPanel(false);
                EditViewActivity.launchedExternalPage = true;
                new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HOW_TO)
                        .setLook(look, false)
                        .send();

                ActivityNavigator.openPost(getActivity(), getLookAdapter().getHowToPostId(lookGuid));
                return;
            }
            else if (isLookHowTo(lookGuid) && getLookAdapter().getSelectedPosition() == lookPosition && !lookAdapter.isPlaceholder(lookPosition)) {
                YMKSavingPageEvent.setClickFromPanel(false);
                YMKSavingPageEvent.setHowToId(ConsultationLookHowToUnit.getHowToId(lookGuid));
                new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HOT_SALE)
                        .setUrl(ConsultationLookHowToUnit.getHowToUrl(lookGuid))
                        .setLookGuid(lookGuid)
                        .send();

                String howToPath = ConsultationLookHowToUnit.getHowToPath(lookGuid);
                ConsultationLookHowToUnit.openHowTo(getActivity(), howToPath);
                return;
            }
            else if (!applyingLook) {
                YMKSavingPageEvent.setClickFromPanel(false);
                return;
            }
        }

        // From here the look is applied: both flags are consumed so later second taps follow the
        // normal rules.
        applyMakeupFromIntent = false;
        applyingLook = false;

        getLookAdapter().setSelectedPosition(lookPosition);
        updateShopLook(lookGuid);
        updateSelectedLookTitle();
        // A newly applied look always starts the slider at 80, the value getDefaultIntensity
        // returns.
        seekBarProgress(80.0F);
        refreshLookTab(true);
        setEditLockState(true);
        YMKApplyBaseEvent.setLookGuid(lookGuid);
        // A look that is not a favourite gives NO; a favourite custom look gives MY_LOOK, and any
        // other favourite gives PF_LOOK.
        final YMKApplyBaseEvent.FavoriteUse favoriteUse =
                !getLookAdapter().isFavorite(lookPosition) ?
                        YMKApplyBaseEvent.FavoriteUse.NO :
                        getLookAdapter().isCustomLook(lookPosition) ?
                                YMKApplyBaseEvent.FavoriteUse.MY_LOOK :
                                YMKApplyBaseEvent.FavoriteUse.PF_LOOK;
        YMKApplyBaseEvent.setFavoriteUse(favoriteUse);

        EventHelper.setLookName(lookGuid);
        EventHelper.setLookTitle(lookTitle);
        EventHelper.setLookSource(EventHelper.LookSource.EDIT);
        LooksViewHolder holder = LooksImageAdapter.getViewHolder(looksRecyclerView, lookPosition);
        if (holder != null) {
            if (isLookHowTo(lookGuid)) {
                holder.setHowToVisible(ConsultationLookHowToUnit.isHowToReady(lookGuid));
            }
            else {
                holder.setHowToVisible(Boolean.valueOf(getLookAdapter().hasHowTo(lookGuid)));
            }
        }
        getLookAdapter().notifyLookApplied(lookPosition, false);

        Log.debug("MakeupLooksBottomToolbar",
                "onGridViewItemClick mFirstIntentFromBCHowToCount = " + firstIntentHowToCount + " position = " + lookPosition);
        // With a count of 1 this apply only decrements it; the next apply clears the activity-wide
        // how-to flag.
        if (firstIntentHowToCount > 0) {
            --firstIntentHowToCount;
        } else {
            Globals.getInstance().setFirstIntentFromBCHowTo(false);
        }

        TraceLogger.TraceSection busyTrace = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook(View, int)::showBusyIndicator");
        // The indicator shows only if applying takes longer than a second; it is stored in
        // lookApply so applyDefaultLook reuses it and the callback closes it.
        final BusySession session = showDelayedBusyIndicator(TimeUnit.SECONDS.toMillis(1L), 0);

        busyTrace.close();

        busyIndicators.lookApply.setSession(session);

        // Face detection finishes or is skipped before the look is applied; doOnTerminate applies
        // on success and on error alike.
        addDisposable(prepareVenusTask(PermissionChecker.all(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> this.applyLookWithTrace(lookGuid, traceSection))
                .subscribe(Functions.EMPTY_ACTION, RxSchedulers.errorLogger));
    }

    private void applyLookWithTrace(String lookGuid, TraceLogger.TraceSection traceSection) throws Exception {
        TraceLogger.TraceSection applySection = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook(String, boolean)");
        applyDefaultLook(lookGuid, currentLookTitle, true);
        applySection.close();
        getLookAdapter().notifyDataSetChanged();
        traceSection.close();
    }

    /**
     * True only in consultation mode for looks that carry a how-to.
     */
    private static boolean isLookHowTo(String lookGuid) {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() &&
                ConsultationLookHowToUnit.hasHowTo(lookGuid);
    }

    /**
     * Detection runs only in consultation mode or where live makeup is supported, and only when
     * the Stylist needs it; otherwise the result completes at once.
     */
    private static Completable prepareVenusTask(ActivityChecker.HangUpFilter filter) {
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() &&
                !LiveMakeupSupport.Flags.isSupported())
        {
            return Completable.complete();
        } else if (!Stylist.getInstance().needsVenus()) {
            return Completable.complete();
        } else {
            return VenusHelper.getInstance()
                    .detect(filter, BeautifierSession.statusManager.getDetectionOptions())
                    .ignoreElement();
        }
    }

    /**
     * Loads the original look by guid and caches it as lookEditCenter, then applies it at default
     * intensity. A busy indicator is opened here unless applyLook already opened one. Callbacks
     * run only while the fragment and the activity pass their checks.
     */
    private void applyDefaultLook(final String lookGuid,
                                  final String lookTitle,
                                  final boolean useVenus) {
        setBusy(true);
        if (!busyIndicators.lookApply.hasSession()) {
            TraceLogger.TraceSection showBusyTask = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook(String, boolean)::showBusyIndicator");
            final BusySession session = showDelayedBusyIndicator(TimeUnit.SECONDS.toMillis(1L), 0);
            showBusyTask.close();
            busyIndicators.lookApply.setSession(session);
        }
        ActivityChecker.HangUpFilter filter = PermissionChecker.all(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity()));
        FutureBinder.addCallback(LookApplyHelper.loadOriginalLookAsync(lookGuid), PermissionChecker.wrap(filter, new FutureResultListener() {

            @Override
            public void onSuccess(Object result) {
                onEditCenterLoaded((DataEditCenter) result);
            }

            public void onEditCenterLoaded(DataEditCenter editCenter) {
                // lookEditCenter must be set before applyLookSetting, which copies it.
                lookEditCenter = editCenter;
                applyLookSetting(lookGuid, lookTitle, useVenus);
                if (editCenter.getHowToUri() != null) {
                    getEditViewActivity().setHowToImage(editCenter.getHowToUri());
                }
                // The try-out event is built and filled on the event scheduler, off the main
                // thread; errors are only logged.
                Single.fromCallable(() -> {
                    YMKTryoutEvent event = new YMKTryoutEvent(YMKFeatures.EventFeature.Looks, YMKTryoutEvent.Page.FEATURE_ROOM);
                    event.setLookGuid(lookGuid);
                    fillTryoutEvent(editCenter, event);
                    return true;
                }).subscribeOn(CLFlurryAgentHelper.EVENT_SCHEDULER).subscribe(RxObservers.logging());
            }

            // A failed load closes every busy indicator and then rethrows, leaving busy set.
            @Override
            public void onFailure(Throwable t) {
                busyIndicators.stylist.close();
                busyIndicators.lookApply.close();
                busyIndicators.task.close();
                throw new AssertionError(t);
            }

        }));
    }

    private void applyLookSetting(final String lookGuid, final String lookTitle, boolean useVenus) {
        TraceLogger.TraceSection set = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook::generateNewSetting");
        // The copy comes from lookEditCenter at default intensity, so the slider's last value is
        // not carried over to a newly applied look.
        final DataEditCenter look = getEditCenterCopy();
        look.setCollectionTitle(lookTitle);
        set.close();

        TraceLogger.TraceSection build = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook::build BeautifierTaskInfo");
        final BeautifierTaskInfo style = BeautifierTaskInfo.builder().lookTask()
                .lookGuid(lookGuid)
                .applyMakeup()
                .useVenus(useVenus)
                .build();
        build.close();

        TraceLogger.TraceSection styleSection = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook::build Style");
        final Stylist.StyleRequest request = new Stylist.StyleRequest.StyleRequestBuilder(look, style).build();
        styleSection.close();
        // The style request runs on the toolbar executor.
        getExecutor().execute(() -> applyStyle(request, look, lookGuid));
    }

    /**
     * The callback is gated on the fragment view. On success the look data is loaded for the name
     * label, the edit center synced and the Stylist refreshed, before the center becomes current.
     */
    private void applyStyle(final Stylist.StyleRequest request, DataEditCenter look, final String lookGuid) {
        TraceLogger.TraceSection applyLook = TraceLogger.begin("MakeupLooksBottomToolbar", "Stylist.getInstance().applyLook(style)");
        ListenableFuture<BeautifierTaskInfo> future = Stylist.getInstance().applyStyle(request);
        applyLook.close();
        FutureBinder.addCallback(future, PermissionChecker.wrap(PermissionChecker.forFragmentView(this), new BeautifierCallback() {
            @Override
            public void onTaskDone(BeautifierTaskInfo info) {
                TraceLogger.TraceSection section = TraceLogger.begin("MakeupLooksBottomToolbar", "applyLook(style)::onSuccess");
                // Loading is asynchronous, so the label comes after this method returns.
                addDisposable(Single.fromCallable(() -> PanelDataCenter.getLookData(lookGuid)).observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Consumer<YMKPrimitiveData.LookData>) this::onLookDataLoaded, RxSchedulers.errorLogger));
                EditCenterUtils.sync(look);
                Stylist.getInstance().refresh();
                // The status manager and toolbar are pointed at the new edit center before the base
                // callback runs.
                StatusManager.getInstance().setDataEditCenter(look);
                currentEditCenter = look;
                super.onTaskDone(info);
                section.close();
            }

            private void onLookDataLoaded(YMKPrimitiveData.LookData lookData) {
                // Null look data means no label is shown.
                if (lookData != null) {
                    Globals.postToMainThread(() -> showLabel(PanelDataCenter.getLookName(lookData)));
                }
            }
        }));
    }

    /**
     * Subscriptions live as long as the editor activity; when it fails its check, the work is
     * disposed at once, so nothing keeps running for a closed screen.
     */
    private void addDisposable(Disposable disposable) {
        EditViewActivity editViewActivity = getEditViewActivity();
        if (PermissionChecker.forActivity(editViewActivity).pass()) {
            editViewActivity.addDisposable(disposable);
        } else {
            disposable.dispose();
        }
    }

    private DataEditCenter getEditCenterCopy() {
        return LookApplyHelper.applyDefaultIntensity(lookEditCenter);
    }

    /**
     * The session look's tab, or NONE when there is no look or it is no longer available; NONE
     * maps to the natural tab.
     */
    private static PanelDataCenter.LookType getDefaultLookType() {
        final DataEditCenter editCenter = BeautifierSession.getEditData();
        final String lookId = editCenter.getLookGuid();
        return lookId != null && PanelDataCenter.isLookAvailable(lookId) ?
                PanelDataCenter.getLookType(lookId) : PanelDataCenter.LookType.NONE;
    }

    //User selects a Look or switches to a different tab.
    public Completable prepareLookApply(final boolean lookTab, final boolean preventScroll) {
        // The session's edit center is read now, on the caller, so later changes do not affect
        // this pass; lookTab true takes the session look's tab instead of the adapter's.
        final DataEditCenter editCenter = BeautifierSession.getEditData();
        final String selectedLookId = editCenter.getLookGuid();
        return Single.fromCallable(() -> resolveCurrentLookType(lookTab))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable((type) -> updateLookAfterType(selectedLookId, editCenter, preventScroll, type));
    }

    private PanelDataCenter.LookType resolveCurrentLookType(boolean lookTab) throws Exception {
        if (!lookTab) {
            return getLookAdapter().getLookType();
        }

        return MakeupLooksBottomToolbar.getDefaultLookType();
    }

    /**
     * Opens the resolved tab if it differs, then chooses a row for the session look and moves the
     * selection, slider and scroll to it.
     */
    private CompletableSource updateLookAfterType(String newLookId, DataEditCenter newCenter, boolean preventScroll, PanelDataCenter.LookType type) throws Exception {
        if (type != getLookAdapter().getLookType()) {
            showLookTab(type);
        }

        final int position;
        // With no look guid, an empty look selects nothing and anything else selects row 0.
        if (TextUtils.isEmpty(newLookId)) {
            if (newCenter.isEmptyLook()) {
                position = -1;
            } else {
                position = 0;
            }
        } else {
            // A look inside a collapsed collection selects and expands that collection and stops
            // there, leaving the row selection to it.
            final String collectionGuid = findCollectionOf(newLookId);
            if (!TextUtils.isEmpty(collectionGuid)) {
                final int collectionPosition = indexOfLook(collectionGuid);
                final LooksImageAdapter.CollectionItem nextFavorite = (LooksImageAdapter.CollectionItem) lookAdapter.getItem(collectionPosition);
                if (nextFavorite != null && !nextFavorite.isExpanded()) {
                    selectFavoriteLook(collectionPosition);
                    return Completable.complete();
                }
            }

            // The look's row is selected only while it is applied; otherwise the selection is
            // cleared. Example: look X at row 4 inside an expanded collection at 2, applied,
            // selects 4.
            if (newCenter.isLookApplied()) {
                position = indexOfLook(newLookId);
            } else {
                position = -1;
            }
        }

        getLookAdapter().setSelectedPosition(position);
        if (position > -1) {
            // A selected row moves the slider to the center's intensity unless a drag is
            // rendering, and scrolls to the row when preventScroll is true.
            if (!isLoading()) {
                seekBarProgress(newCenter.getLookIntensity());
            }
            if (preventScroll) {
                RecyclerViewScroller.scrollToPositionWithRetry(looksRecyclerView, position);
            }
        }

        return Completable.complete();
    }

    /**
     * Returns the guid of the first collection with a child matching the guid, or null.
     */
    private String findCollectionOf(String newLookId) {
        for (LooksImageAdapter.CollectionItem collection : (List<LooksImageAdapter.CollectionItem>) lookAdapter.getCollections()) {
            for (LooksImageAdapter.LookItem item : collection.getSubItems()) {
                if (ActivityIntentSource.isEqual(newLookId, item.getGuid())) {
                    return collection.getGuid();
                }
            }
        }
        return null;
    }

    /**
     * Without premium the premium button is gone and My Looks gets weight 1 instead of 1.2 in the
     * switcher.
     */
    private void updateLayout() {
        premiumButton.setVisibility(isPremiumAvailable() ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,
                isPremiumAvailable() ? 1.2f : 1f);
        myLooksButton.setLayoutParams(params);
    }

    /**
     * Premium shows when the current store is not the China store and consultation mode is off.
     */
    private static boolean isPremiumAvailable() {
        return !StoreProvider.CURRENT.isChina() &&
                !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
    }

    /**
     * Natural and costume use the adapter's type at once. Every other type first re-reads the
     * session look's type on a background scheduler, so the slider follows the applied look rather
     * than the tab on screen.
     */
    public void refreshLookTab(final boolean preventScroll) {
        switch (getLookAdapter().getLookType()) {
            case NATURAL:
            case COSTUME:
                setLookTabState(preventScroll, getLookAdapter().getLookType());
                break;
            case USERMADE:
            case PREMIUM:
            default:
                addDisposable(Single.fromCallable(MakeupLooksBottomToolbar::getDefaultLookType)
                        .subscribeOn(AppSchedulers.BACKGROUND)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((lookType) -> refreshLookTabs(preventScroll, lookType), (Throwable e) -> logLookTypeError(e)));
        }
    }

    private void refreshLookTabs(boolean preventScroll, PanelDataCenter.LookType lookType) throws Exception {
        setLookTabState(preventScroll, lookType);
    }

    private static void logLookTypeError(Throwable e) throws Exception {
        Log.e("MakeupLooksBottomToolbar", "getLookType error", e);
    }

    /**
     * The slider shows only when asked to stick, the activity can show it, the type is natural or
     * user-made, a real look is selected, and that look is not the original look; a selected
     * costume look hides it.
     */
    private void setLookTabState(boolean stickToPreviousPosition, PanelDataCenter.LookType lookType) {
        final int visibility =
                stickToPreviousPosition && isEditPageAdded() &&
                        (lookType == PanelDataCenter.LookType.NATURAL || lookType == PanelDataCenter.LookType.USERMADE) &&
                        getLookAdapter().getSelectedPosition() >= 0 &&
                        getLookAdapter().getSelectedLookData() != null && getLookAdapter().getSelectedLookData().getGuid() != null &&
                        !getLookAdapter().getSelectedLookData().getGuid().equalsIgnoreCase("default_original_looks")
                                ? View.VISIBLE : View.GONE;
        seekBarUnitLooks.setUnitVisibility(visibility);
    }

    /**
     * Used on mode changes to show or hide the slider regardless of the selection.
     */
    private void setSeekBarVisibility(boolean visible) {
        seekBarUnitLooks.setUnitVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isEditPageAdded() {
        EditViewActivity activity = getEditViewActivity();
        return activity != null && activity.canShowSeekBar();
    }

    /**
     * The fraction is dropped: 80.0 becomes 80.
     */
    private void seekBarProgress(float strength) {
        seekBarUnitLooks.setProgress((int) strength);
    }

    /**
     * The detail button is enabled only when requested and the detail dialog has content.
     */
    private void setEditLockState(boolean unlock) {
        unlock = unlock && DetailDialog.hasCurrentContent();

        EditViewActivity activity = getEditViewActivity();
        if (activity != null) {
            activity.setDetailEnabled(unlock);
        }
    }

    public void setViewVisibility(int visibility) {
        if (getView() == null) {
            return;
        }

        getView().setVisibility(visibility);
    }

    /**
     * Skipped in consultation mode; otherwise the shop link and info for the look are given to the
     * activity, and its shop button and info are shown.
     */
    private void updateShopLook(String lookGuid) {
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return;
        }

        ShopEventUtils.setSelectedLook(lookGuid);
        Uri uri = ShopEventUtils.getShopUri(lookGuid);
        getEditViewActivity().setShopUri(uri);
        getEditViewActivity().setShopInfo(getLookAdapter().getShopInfo(lookGuid));
        getEditViewActivity().showShopButton(true, true);
        getEditViewActivity().showShopInfo(true, true);
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        handleImageStateChanged(event);
    }

    /**
     * Keeps a title only for an unpurchased IAP look. It scans every row for the look's collection
     * and keeps the last match's payload title.
     */
    private void updateSelectedLookTitle() {
        if (lookAdapter == null || lookAdapter.getItem(lookAdapter.getSelectedPosition()) == null
                || !lookAdapter.getItem(lookAdapter.getSelectedPosition()).isIapItem() || IAPInfo.getInstance().isPurchased()) {
            currentLookTitle = null;
            return;
        }

        LooksImageAdapter.LookItem bundle = lookAdapter.getItem(lookAdapter.getSelectedPosition());
        if (bundle.isIapItem()) {
            String collectionGuid = ((LooksImageAdapter.IapLookItem) bundle).getCollectionGuid();
            for (int index = 0; index < lookAdapter.getItemCount(); ++index) {
                if (collectionGuid.equals(lookAdapter.getItem(index).getGuid())) {
                    currentLookTitle = ((LooksImageAdapter.CollectionItem) lookAdapter.getItem(index)).getPayload().title;
                }
            }
        }
    }

    /**
     * Reads the new and old edit centers from the event when each is present, then restores the
     * old state's Stylist setup if the face selection changed.
     */
    private void handleImageStateChanged(ImageStateChangedEvent event) {
        DataEditCenter older = null, next = null;
        ImageStateInfo olderInfo = null, nextInfo = null;
        if (event != null && event.getSessionState() != null && event.getSessionState().getImageStateInfo() != null
                && event.getSessionState().getImageStateInfo().getEditCenterData() != null) {
            next = event.getSessionState().getImageStateInfo().getEditCenterData().getDataEditCenter();
            nextInfo = event.getSessionState().getImageStateInfo();
        }

        if (event != null && event.getOldState() != null && event.getOldState().getImageStateInfo() != null
                && event.getOldState().getImageStateInfo().getEditCenterData() != null) {
            older = event.getOldState().getImageStateInfo().getEditCenterData().getDataEditCenter();
            olderInfo = event.getOldState().getImageStateInfo();
        }

        // The Stylist is restored from the old state's edit data, or else from the stylist state
        // of the selected engine item, when the index is in range.
        if (nextInfo != null && olderInfo != null && isDifferentSelection(nextInfo, olderInfo)) {
            if (olderInfo.getEditCenterData() != null) {
                Stylist.getInstance().applyState(olderInfo.getEditCenterData().getStylistState(), false);
            } else {
                List<EngineItem> items = olderInfo.getPrimaryItems();
                if (olderInfo.selectedIndex >= 0 && olderInfo.selectedIndex < items.size()) {
                    EngineItem item = items.get(olderInfo.selectedIndex);
                    Stylist.getInstance().applyState(item.getSetting().getStylistState(), false);
                }
            }
        }


        // Without an old edit center there is nothing to re-sync.
        if (older == null) {
            return;
        }

        // The same applied look at the same intensity on both sides needs no re-sync.
        if (next != null && next.getLookGuid() != null && older.getLookGuid() != null &&
                next.getLookGuid().equals(older.getLookGuid()) && next.getLookIntensity() == older.getLookIntensity() &&
                next.isLookApplied() && older.isLookApplied()) {
            return;
        }

        final BusySession rootBusySession = showBusyIndicator();
        // The old center becomes current before the re-sync, and reapplyLook then moves the slider
        // to its intensity.
        currentEditCenter = older;
        addDisposable(prepareLookApply(true, true)
                .doFinally(rootBusySession::close)
                .subscribe(this::reapplyLook, RxSchedulers.errorLogger));
    }

    private void reapplyLook() throws Exception {
        seekBarProgress(currentEditCenter.getLookIntensity());
        refreshLookTab(true);
        resetToolbarLayout(getEditViewActivity());
    }

    /**
     * Compares the selected face indices; a null on either side counts as no change.
     */
    private static boolean isDifferentSelection(ImageStateInfo target, ImageStateInfo previous) {
        if (target == null || previous == null) {
            return false;
        }

        return target.selectedIndex != previous.selectedIndex;
    }

    /**
     * MAKEUP_COLLECTION shares the premium tab and NONE the natural one. Each tab constructor sets
     * the adapter's mode, and an animated load listener is installed only when the mode changes.
     * The tab buttons stay disabled until a listener's finishApply enables them.
     */
    private void showLookTab(final PanelDataCenter.LookType lookType) {
        LookTab nextTab;
        switch (lookType) {
            case COSTUME:
                nextTab = new CostumeTab();
                break;
            case USERMADE:
                nextTab = new MyLooksTab();
                break;
            case MAKEUP_COLLECTION:
            case PREMIUM:
                nextTab = new PremiumTab();
                break;
            case NATURAL:
            case NONE:
            default:
                nextTab = new NaturalTab();
                break;
        }

        // Every switcher button is deselected; the new tab marks its own button when the adapter
        // prepares its items.
        for (int i = 0; i < lookTypeSwitcher.getChildCount(); ++i) {
            lookTypeSwitcher.getChildAt(i).setSelected(false);
        }

        if (currentTab.getMode() != nextTab.getMode()) {
            lookAdapter.setLoadListener(new LooksAdapterListener(true));
        }

        currentTab.deselect();
        currentTab = nextTab;

        moreItem.setNewVisible(currentTab.getMode().hasNewItems());

        updateMyLooksVisibility();

        setTabsEnabled(false);

        refreshLookTab(false);

        if (busyIndicators.tabChange.hasSession()) {
            busyIndicators.tabChange.close();
        }

        // The tab-change indicator opens only after some load listener has been created; the
        // previous one, if any, is closed first.
        if (busyFlagSet.get()) {
            BusySession busyIndicator = showBusyIndicatorWithText(BusyIndicatorDialog.Text.NO_CHANGE.stringResId);
            busyIndicators.tabChange.setSession(busyIndicator);
        }

        clearCollectionText();
    }

    private void setTabsEnabled(boolean enabled) {
        for (int i = 0; i < lookTypeSwitcher.getChildCount(); ++i) {
            lookTypeSwitcher.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Formats the caption with the collection title and its look count, so a collection of 6 looks
     * passes 6; the look name is hidden while the caption shows, and purchased users never see
     * one.
     */
    private void showCollectionText(final IAPWebStoreHelper.Payload collection) {
        if (lookAdapter == null || IAPInfo.getInstance().isPurchased()) {
            return;
        }
        String showTitle = String.format(Locale.US, ColorUtils.getString(R.string.live_preview_collection_text),
                collection.title, Integer.valueOf(collection.subItems.size()));
        getEditViewActivity().setCollectionText(showTitle);
        getEditViewActivity().setLookNameVisible(false);
    }

    /**
     * The look name shows again only while the list itself is visible.
     */
    private void clearCollectionText() {
        getEditViewActivity().setCollectionText(null);
        getEditViewActivity().setLookNameVisible(looksRecyclerView.getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the download category screen for the given category; the red-icon seen flag is stored
     * and the activity is marked as having opened an external page.
     */
    void openLooksStore(CategoryType categoryType) {
        PreferenceHelper.putBoolean("HAS_SET_SEEN_MAKEUP_LOOK_RED_ICON", true);
        EditViewActivity.launchedExternalPage = true;
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.MORE)
                .send();

        final Intent intent = new Intent(getActivity(), ExtraDownloadCategoryActivity.class);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getCategoryId(categoryType));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.makeup_mode_looks));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", categoryType);
        // The display type is passed as its enum ordinal, so both screens rely on the same enum
        // order.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_DISPLAY_TYPE", MakeupItemTreeManager.DisplayMakeupType.Edit.ordinal());
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_SHOW_PREMIUM_BUTTON", true);
        intent.putExtra("editMode", "Edit");
        YMKLooksStoreEvent.Source.PHOTO_EDIT_MORE.putInto(intent);
        DownloadUseUtils.setUseAfterDownload(intent, true);

        startActivity(intent);
    }

    /**
     * One tab of the switcher; select runs when the adapter prepares its items, and openMore
     * serves the more tile.
     */
    private interface LookTab {
        void select();

        void deselect();

        void openMore();

        LooksImageAdapter.Mode getMode();
    }

    /**
     * select runs the more-tile, My Looks dot and premium dot hooks in that order; the base hooks
     * do nothing and the mode is NATURAL.
     */
    private static class BaseLookTab implements LookTab {

        public void updateMoreItem() {
        }

        public void updateMyLooksDot() {
        }

        public void updatePremiumDot() {
        }

        @Override
        public void select() {
            updateMoreItem();
            updateMyLooksDot();
            updatePremiumDot();
        }

        @Override
        public void deselect() {
        }

        @Override
        public void openMore() {
        }

        @Override
        public LooksImageAdapter.Mode getMode() {
            return LooksImageAdapter.Mode.NATURAL;
        }
    }

    /**
     * Opening premium clears its red dot and stores the premium-clicked flag, which the other tabs
     * read.
     */
    private class PremiumTab extends BaseLookTab {
        PremiumTab() {
            super();
            lookAdapter.setMode(getMode());
        }

        @Override
        public void select() {
            super.select();
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.TAB_PREMIUM)
                    .send();
            premiumButton.setSelected(true);
        }

        /**
         * The store opens only when the activity passes its check.
         */
        @Override
        public void openMore() {
            EditViewActivity activity = getEditViewActivity();
            if (PermissionChecker.forActivity(activity).pass()) {
                ActivityNavigator.openUrl(activity, IAPWebStoreHelper.buildStoreUrl(null), "Edit");
            }
        }

        @Override
        public void updateMoreItem() {
            moreItem.setVisibility(View.VISIBLE);
        }

        @Override
        public void updateMyLooksDot() {

        }

        @Override
        public void updatePremiumDot() {
            setPremiumRedDotVisible(false);
            PreferenceHelper.setPremiumTabClicked(true);
        }

        @Override
        public final LooksImageAdapter.Mode getMode() {
            return LooksImageAdapter.Mode.PREMIUM;
        }
    }

    /**
     * The My Looks dot follows the new-favourite flag, and the premium dot shows until the premium
     * tab has been opened once.
     */
    private class CostumeTab extends BaseLookTab {
        CostumeTab() {
            super();
            lookAdapter.setMode(getMode());
        }

        @Override
        public void select() {
            super.select();
            costumeButton.setSelected(true);
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.TAB_COSTUME)
                    .send();
        }

        @Override
        public void openMore() {
            openLooksStore(CategoryType.COSTUME_LOOKS);
        }

        @Override
        public void updateMoreItem() {
            moreItem.setVisibility(View.VISIBLE);
        }

        @Override
        public void updateMyLooksDot() {
            setMyLooksRedDotVisible(PreferenceHelper.hasNewFavoriteLook());
        }

        @Override
        public void updatePremiumDot() {
            setPremiumRedDotVisible(!PreferenceHelper.isPremiumTabClicked());
        }

        @Override
        public final LooksImageAdapter.Mode getMode() {
            return LooksImageAdapter.Mode.COSTUME;
        }
    }

    /**
     * Same dot and more-tile behaviour as the costume tab, for natural looks.
     */
    private class NaturalTab extends BaseLookTab {
        NaturalTab() {
            super();
            lookAdapter.setMode(getMode());
        }

        @Override
        public void select() {
            super.select();
            naturalButton.setSelected(true);
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.TAB_NATURAL)
                    .send();
        }

        @Override
        public void openMore() {
            openLooksStore(CategoryType.NATURAL_LOOKS);
        }

        @Override
        public void updateMoreItem() {
            moreItem.setVisibility(View.VISIBLE);
        }

        @Override
        public void updateMyLooksDot() {
            setMyLooksRedDotVisible(PreferenceHelper.hasNewFavoriteLook());
        }

        @Override
        public void updatePremiumDot() {
            setPremiumRedDotVisible(!PreferenceHelper.isPremiumTabClicked());
        }

        @Override
        public final LooksImageAdapter.Mode getMode() {
            return LooksImageAdapter.Mode.NATURAL;
        }
    }

    /**
     * Selecting it clears the new-favourite and new-my-look flags and tints the icon, which
     * deselect removes; its more tile is hidden.
     */
    private class MyLooksTab extends BaseLookTab {
        MyLooksTab() {
            super();
            lookAdapter.setMode(getMode());
        }

        @Override
        public void select() {
            super.select();
            myLooksButton.setSelected(true);
            myLooksButtonImage.setColorFilter(ContextCompat.getColorStateList(
                    AppContext.get(),
                    R.color.preset_arc_item_background_press));
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.TAB_MY_FAVORITE)
                    .send();
            logFavoriteCounts();
        }

        @Override
        public void deselect() {
            super.deselect();
            myLooksButtonImage.setColorFilter((ColorStateList)null);
        }

        /**
         * The more action records the click and opens the look post list.
         */
        @Override
        public void openMore() {
            PreferenceHelper.setMyLooksMoreClicked();
            Intents.openPostList(getActivity(), PostListActivity.PostListType.LOOK, true);
        }

        @Override
        public void updateMoreItem() {
            moreItem.setVisibility(View.GONE);
        }

        @Override
        public void updateMyLooksDot() {
            setMyLooksRedDotVisible(false);
            PreferenceHelper.setHasNewFavoriteLook(false);
            PreferenceHelper.setHasNewMyLook(false);
        }

        @Override
        public void updatePremiumDot() {
            setPremiumRedDotVisible(!PreferenceHelper.isPremiumTabClicked());
        }

        @Override
        public final LooksImageAdapter.Mode getMode() {
            return LooksImageAdapter.Mode.USER;
        }

        /**
         * Counts the favourites and logs them as a tab-page event on the main thread; errors are
         * only logged.
         */
        private void logFavoriteCounts() {
            addDisposable(PanelDataCenter.getEditFavoriteLookGuids()
                    .flatMap((List<String> guids) -> countFavorites(guids))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((FavoriteCounts counts) -> logCounts(counts), (Throwable e) -> logError(e)));
        }

        /**
         * Custom looks count as my looks and every other look as a PF look: guids a, b and c with
         * b custom give totals 3, 2 and 1. Look data is read synchronously for each guid.
         */
        private SingleSource<FavoriteCounts> countFavorites(List<String> guids) throws Exception {
            int favoriteTotal = guids.size();
            int pfLookTotal = 0;
            int myLookTotal = 0;
            for (String guid : guids) {
                final YMKPrimitiveData.LookData data = PanelDataCenter.getLookData(guid);
                if (data.getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
                    ++myLookTotal;
                } else {
                    ++pfLookTotal;
                }
            }
            return Single.just(new FavoriteCounts(favoriteTotal, pfLookTotal, myLookTotal));
        }

        private void logCounts(FavoriteCounts counts) throws Exception {
            Log.debug("MakeupLooksBottomToolbar",
                    "getEditFavoriteLookGuids succeed: favoriteTotal: " + counts.favoriteTotal +
                            ", pfLookTotal: " + counts.pfLookTotal +
                            ", myLookTotal: " + counts.myLookTotal);

            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.TAB_PAGE_SHOW)
                    .setFavoriteCounts(counts.favoriteTotal,
                            counts.pfLookTotal,
                            counts.myLookTotal)
                    .send();
        }

        private void logError(Throwable e) throws Exception {
            Log.e("MakeupLooksBottomToolbar", "getEditFavoriteLookGuids error: ", e);
        }

        /**
         * Plain holder for the three favourite totals passed from counting to logging.
         */
        private class FavoriteCounts {
            final int favoriteTotal;
            final int pfLookTotal;
            final int myLookTotal;

            FavoriteCounts(int total, int pfTotal, int myTotal) {
                favoriteTotal = total;
                pfLookTotal = pfTotal;
                myLookTotal = myTotal;
            }
        }
    }

    /**
     * Built for each new adapter and each mode change. onPrepare selects the tab and fades the
     * list in; onLoaded applies a pending template or re-syncs the applied look, then closes the
     * tab-change indicator and enables the tabs.
     */
    private class LooksAdapterListener implements LooksImageAdapter.LoadListener {
        private final boolean animated;

        LooksAdapterListener(boolean animated) {
            this.animated = animated;
            busyFlagSet.set(true);
        }

        @Override
        public void onPrepare() {
            currentTab.select();
            // The first load starts fully opaque; every later one starts at half alpha and
            // animates back to full on the next main-thread pass.
            looksRecyclerView.setAlpha(alphaDimmed ? 0.5f : 1.0f);
            alphaDimmed = true;
            Globals.postToMainThread(this::animateAlphaBack);
        }

        private void animateAlphaBack() {
            looksRecyclerView.animate().alpha(1.0f);
        }

        @Override
        public void onLoaded() {
            // Only the listener built without animation clears firstLoad.
            if (!animated) {
                firstLoad = false;
            }
            addDisposable(Completable.defer(this::applyPending)
                    .doFinally(busyIndicators.tabChange::close)
                    .subscribe(this::finishApply, RxSchedulers.errorLogger));
        }

        private CompletableSource applyPending() throws Exception {
            if (DownloadUseUtils.getUseTemplate(getActivity()) != null) {
                EditViewActivity ac = getEditViewActivity();
                // While the activity restores its state, a pending template is marked used and
                // dropped instead of applied.
                if (ac != null && ac.isRestoring()) {
                    DownloadUseUtils.setTemplateUsed(true);
                    DownloadUseUtils.clearUseTemplate(getActivity());
                } else {
                    applyUseTemplate(DownloadUseUtils.getUseTemplate(getActivity()));
                }
                return Completable.complete();
            }
            return prepareLookApply(false, true);
        }

        private void finishApply() throws Exception {
            refreshLookTab(true);
            setTabsEnabled(true);
        }
    }

    /**
     * The shared end of every style task. onTaskDone lets the activity finish the task, then
     * re-syncs the selection, scrolling as the task asks, and the tab; onComplete closes every
     * busy indicator and resets the layout.
     */
    class BeautifierCallback extends FutureResultListener {
        @Override
        public void onSuccess(Object result) {
            onTaskDone((BeautifierTaskInfo) result);
        }

        public void onTaskDone(BeautifierTaskInfo info) {
            BusySession session = showBusyIndicator();
            addDisposable(RxFutures.toSingle(getEditViewActivity().onBeautifierTaskDone(info), CallingThread.ANY)
                    .flatMapCompletable(completed -> prepareLookAfterTask(info, completed))
                    .doFinally(session::close)
                    .subscribe(this::finishTask, RxSchedulers.errorLogger));
            // busy is cleared right away, before the asynchronous re-sync, so the slider unlocks
            // as soon as the render has finished.
            setBusy(false);
        }

        private CompletableSource prepareLookAfterTask(BeautifierTaskInfo info, Boolean completed) throws Exception {
            return prepareLookApply(false, info.shouldScroll());
        }

        private void finishTask() throws Exception {
            refreshLookTab(true);
            setLoadingFlag(false);
        }

        /**
         * A failed task unlocks the slider and clears loading; the indicators are left to
         * onComplete.
         */
        @Override
        public final void onFailure(Throwable t) {
            Log.e("MakeupLooksBottomToolbar", "BeautifierTaskCallback", t);
            setBusy(false);
            setLoadingFlag(false);
        }

        @Override
        public final void onComplete() {
            busyIndicators.stylist.close();
            busyIndicators.lookApply.close();
            busyIndicators.task.close();
            resetToolbarLayout(getEditViewActivity());
        }
    }

    /**
     * One holder per indicator, so a session can be kept or closed by whichever callback ends that
     * phase.
     */
    private static final class BusyIndicators {
        final BusySession.SessionHolder tabChange = new BusySession.SessionHolder();
        final BusySession.SessionHolder stylist = new BusySession.SessionHolder();
        final BusySession.SessionHolder lookApply = new BusySession.SessionHolder();
        final BusySession.SessionHolder task = new BusySession.SessionHolder();
    }


    /** The long-press menu's apply is under way (LookMenuActions): one at a time. */
    static final class ConfirmState {
        private boolean shown;

        boolean isShown() {
            return shown;
        }

        void setShown(boolean shown) {
            this.shown = shown;
        }
    }

    /**
     * Its flag is cleared by closeBusyAndScroll at the end of every applyLook.
     */
    final ConfirmState confirmState = new ConfirmState();

    /** The looks list with its favourites, for the long-press menu. */
    LooksImageAdapter<?> getLooksData() {
        return lookAdapter;
    }

    /**
     * Static forms of addDisposable and applyDefaultLook that take the toolbar as a parameter.
     */
    static void addDisposable(MakeupLooksBottomToolbar toolbar, Disposable disposable) {
        toolbar.addDisposable(disposable);
    }

    static void applyDefaultLook(MakeupLooksBottomToolbar toolbar, String lookGuid, String lookTitle, boolean useVenus) {
        toolbar.applyDefaultLook(lookGuid, lookTitle, useVenus);
    }

    /** The look list changed under the toolbar (a favourite added or removed). */
    static void setRefreshFlag(MakeupLooksBottomToolbar toolbar, boolean pending) {
        // Only writes the flag.
        toolbar.lookChangePending = pending;
    }

    /** A look became a favourite: My Looks shows its new-favourite dot. */
    void refreshFavorites() {
        PreferenceHelper.setHasNewFavoriteLook(true);
        // Natural and costume tabs show the dot; My Looks clears it and the flags again at once;
        // premium and the base tab leave it as it is.
        if (currentTab instanceof BaseLookTab) {
            ((BaseLookTab) currentTab).updateMyLooksDot();
        }
    }

    /**
     * Passes the favourite flag straight to the adapter.
     */
    void setFavoriteFlag(boolean favorite) {
        lookAdapter.setFavoriteMode(favorite);
    }

    /** Selects the row of the applied look again (rows move when a favourite leaves the list). */
    void reselectLook() {
        // A look missing from the list gives -1, which clears the selection.
        lookAdapter.setSelectedPosition(indexOfLook(currentEditCenter.getLookGuid()));
    }

    /** Applies the toolbar's current look setting to the image again (the top tool bar's apply). */
    ListenableFuture<BeautifierTaskInfo> applyCurrentSetting() {
        // Uses currentEditCenter as it is, so the re-apply keeps whatever intensity the slider
        // last rendered.
        BeautifierTaskInfo task = BeautifierTaskInfo.builder().lookTask().lookGuid(currentEditCenter.getLookGuid()).applyMakeup().build();
        return Stylist.getInstance().applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(currentEditCenter, task).build());
    }

    /** The look's store item as stored when it was listed (MakeupMetadataRepository), as JSON. */
    private static JSONObject getMetadata(YMKPrimitiveData.LookData lookData) throws JSONException {
        // Throws JSONException when no record exists, which the download code handles like bad
        // metadata by rolling the tile back.
        MakeupItemMetadata item = MakeupMetadataRepository.getByGuid(AppContextHolder.getReadableDatabase(), lookData.getGuid());
        if (item == null) {
            throw new JSONException("no store item for look " + lookData.getGuid());
        }
        return item.toJson();
    }

    /** The look's edits into the try-out event: every edited feature's record (DataEditCenter is built, the events are not yet). */
    private static void fillTryoutEvent(DataEditCenter editCenter, YMKTryoutEvent event) {
        // Records are gathered in BeautyMode order, and modes without a record are skipped.
        List<DataEditCenter.DataEditRecord> records = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.values()) {
            DataEditCenter.DataEditRecord record = editCenter.getRecord(mode);
            if (record != null) {
                records.add(record);
            }
        }
        YMKApplyBaseEvent.fillEditRecords(YMKFeatures.EventFeature.Looks, records, event);
    }
}
