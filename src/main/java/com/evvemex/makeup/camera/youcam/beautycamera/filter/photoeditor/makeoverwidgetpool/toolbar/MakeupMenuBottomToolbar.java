/*
 * Drives the makeup editor's bottom menu. It builds one click listener per beauty mode, wires them
 * into a fixed list of entries and expandable groups, and turns a tap into a switch of the
 * editor's feature room. A room switch first waits for the current panel to apply its work to the
 * image and for any pending SKU data of the target feature. It then records the new beauty mode
 * and sub type in the shared StatusManager singleton and replaces the panel fragment. Group taps
 * pass through onItemClick to the item animator's finish callback, which clicks the group's first
 * sub item once an expansion ends. enterPanel picks the first room when the editor opens, and the
 * shared firstShow flag keeps that automatic entry from being reported as a user click.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.torletro.beautycircle.Intents;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Meri_Add_Wali_Class;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CrossType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FaceClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EyeClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusyIndicatorHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PanelSelection;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.FreeTrialPromotionDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ApplyablePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.LoadablePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory.EarringsPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory.EyeWearPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory.HairBandPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory.HatPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory.NecklacePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider.ContourNosePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider.EyeBagRemovalPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider.EyeEnlargerPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider.EyeSparklePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider.FaceReshaperPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider.ShineRemovalPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider.SkinSmootherPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider.TeethWhitenerPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.toggle.BlemishRemovalPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.toggle.RedEyeRemovalPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.blush.BlushPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyelashes.EyeLashesPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeliner.EyeLinerPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour.FaceHighlightPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facepaint.FacePaintPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.foundation.FoundationPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.lipstick.LipstickPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.wig.WigPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu.ExpandableMakeupItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu.MakeupItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu.MakeupItemAnimator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu.MakeupMenuAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu.MakeupMenuItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu.DividerItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.makeupmenu.SubItem;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.futures.FutureWatcher;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UriUtils;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ActivityChecker.HangUpFilter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKFeatures;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import w.dialogs.BusyIndicatorDialog;

/**
 * Bottom menu fragment for the edit view: builds a fixed list of menu items (Looks, then the
 * Mouth, Face, Eye, Hair and Accessories groups, then a divider when promotions are on) and
 * switches the editor into a feature room when a sub item is clicked. It also serves as the
 * adapter's item-click callback through the onItemClick(View, int) method.
 */
public class MakeupMenuBottomToolbar
        extends StatusAwareFragment
        implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {

    /**
     * Shared by the sub item rooms and the Looks entry. Whichever entry completes first clears it
     * and skips its click events, so only later entries report them.
     */
    private boolean firstShow = true;
    /**
     * Set in initMenu from the fragment's view, so it is null until onActivityCreated has run;
     * posting clicks and scrolling both go through it.
     */
    private RecyclerView menuRecyclerView;
    /**
     * Built in initMenu over menuItems with this fragment as its item-click callback;
     * enterFeatureRoom, enterLooks and the scroll helpers all use it to expand, collapse, redraw
     * or locate items.
     */
    private MakeupMenuAdapter menuAdapter;
    /**
     * Adapter position of the last group passed to scrollToMenuItem; enterLooks collapses whatever
     * group sits there. Starts at 0, the Looks entry.
     */
    private int selectedPosition = 0;
    /**
     * Created in initMenu from the window's decor view; every user tap on a sub item is reported
     * to it, and refreshIcons asks it to redraw all icons.
     */
    private NewIconCtrl iconCtrl;
    /**
     * Read by the layout manager set up in initMenu. dismissAndClick clears it, and only
     * onMenuAnimationFinished sets it back, when a group finishes expanding or collapsing.
     */
    private boolean scrollEnabled = true;

    /**
     * Created in onActivityCreated after the menu; each user tap on a sub item calls its
     * ADD_Chalao_Counter3 once the click has been handled.
     */
    Meri_Add_Wali_Class meraAD;

    /**
     * Base of the per-room listeners built in the constructor. Each instance registers itself in
     * one of the two lookup maps while it is being constructed. Subclasses only choose which
     * analytics events a user-made entry sends.
     */
    abstract class BaseSubItemClickListener
            implements View.OnClickListener {
        /**
         * The room this listener opens; together with subType it is compared against StatusManager
         * so that a tap on the room already shown does nothing.
         */
        final BeautyMode beautyMode;
        /**
         * Stays NONE for rooms keyed by beauty mode; only the two-argument constructor sets it,
         * and getPanelClass and logEnterAndContinue use it to tell the highlight room from the
         * contour room.
         */
        ItemSubType subType = ItemSubType.NONE;

        /**
         * Registers under its beauty mode; a second listener for the same mode would replace the
         * first in the EnumMap.
         */
        BaseSubItemClickListener(BeautyMode bm) {
            beautyMode = bm;
            beautyModeListeners.put(beautyMode, this);
        }

        /**
         * Registers only under its sub type and not under its beauty mode, so FACE_CONTOUR has no
         * entry in beautyModeListeners and getClickListener finds these listeners by sub type
         * instead.
         */
        BaseSubItemClickListener(BeautyMode bm, ItemSubType fsta) {
            subType = fsta;
            beautyMode = bm;
            subItemListenersByType.put(subType, this);
        }

        /**
         * Maps the room to the panel class that enterFeatureRoom instantiates. FACE_CONTOUR picks
         * by subType: HIGHLIGHT gives FaceHighlightPanel, anything else FaceContourPanel. Modes
         * not listed, such as MUSTACHE or UNDEFINED, give null, and enterFeatureRoom then throws
         * from requireNonNull.
         */
        private  Class<? extends BaseMakeupPanel> getPanelClass() {
            switch (beautyMode) {
                case BLUSH:
                    return BlushPanel.class;
                case SKIN_TONER:
                    return FoundationPanel.class;
                case SHINE_REMOVAL:
                    return ShineRemovalPanel.class;
                case SKIN_SMOOTHER:
                    return SkinSmootherPanel.class;
                case BLEMISH_REMOVAL:
                    return BlemishRemovalPanel.class;
                case CONTOUR_NOSE:
                    return ContourNosePanel.class;
                case FACE_CONTOUR:
                    return subType == ItemSubType.HIGHLIGHT ? FaceHighlightPanel.class : FaceContourPanel.class;
                case FACE_RESHAPER:
                    return FaceReshaperPanel.class;
                case FACE_ART:
                    return FacePaintPanel.class;
                case EYE_LINES:
                    return EyeLinerPanel.class;
                case EYE_LASHES:
                    return EyeLashesPanel.class;
                case EYE_SHADOW:
                    return EyeShadowPanel.class;
                case EYE_ENLARGER:
                    return EyeEnlargerPanel.class;
                case EYE_BAG_REMOVAL:
                    return EyeBagRemovalPanel.class;
                case RED_EYE_REMOVAL:
                    return RedEyeRemovalPanel.class;
                case EYE_BROW:
                    return EyebrowsPanel.class;
                case EYE_CONTACT:
                    return EyeColorPanel.class;
                case DOUBLE_EYELID:
                    return DoubleEyelidPanel.class;
                case EYE_SPARKLE:
                    return EyeSparklePanel.class;
                case LIP_STICK:
                    return LipstickPanel.class;
                case TEETH_WHITENER:
                    return TeethWhitenerPanel.class;
                case WIG:
                    return WigPanel.class;
                case HAIR_DYE:
                    return HairDyePanel.class;
                case EYE_WEAR:
                    return EyeWearPanel.class;
                case HAIR_BAND:
                    return HairBandPanel.class;
                case NECKLACE:
                    return NecklacePanel.class;
                case EARRINGS:
                    return EarringsPanel.class;
                case HAT:
                    return HatPanel.class;
                default:
                    return null;
            }
        }

        /**
         * User taps arrive here. enterBeautyPanel calls handleClick directly, so an entry made in
         * code skips the icon-control notice and the counter call.
         */
        @Override
        public final void onClick(View view) {
            iconCtrl.onButtonClicked(view);
            handleClick();
            meraAD.ADD_Chalao_Counter3();
        }

        /**
         * Switches to this room only when the usable filter passes, the current panel is ready and
         * StatusManager is active. A tap on the room already shown closes the busy session and
         * stops. Otherwise the session is closed in the future's onComplete.
         */
        private void handleClick() {

            Log.d("MakeupMenuBottomToolbar", "subItem onClick then call enter()");

            // BusySession.EMPTY is used when no EditViewActivity is attached, so the close calls
            // below need no null checks.
            BusySession busySession;
            if (getEditViewActivity() != null) {
                busySession = getEditViewActivity().createBusySession();
            } else {
                busySession = BusySession.EMPTY;
            }
            // Requires both the hosting activity and this fragment to pass; the same filter also
            // wraps the result listener below.
            HangUpFilter usableFilter = PermissionChecker.and(
                    PermissionChecker.of(getActivity()), PermissionChecker.of(MakeupMenuBottomToolbar.this));
            if (usableFilter.pass()) {
                getEditViewActivity().dismissTips();
            }
            // StatusManager stays inactive from the setActive(false) below until
            // enterFeatureRoom's posted runnable, so a second tap during a switch falls through to
            // the else branch and only closes its session.
            if (usableFilter.pass() && isPanelReady() && StatusManager.getInstance().isActive()) {
                // Both values must match: FACE_CONTOUR with CONTOUR and FACE_CONTOUR with
                // HIGHLIGHT are separate rooms.
                if (StatusManager.getInstance().getBeautyMode() == beautyMode && StatusManager.getInstance().getItemSubType() == subType) {
                    // Early exit: the feature is already shown
                    busySession.close();
                    return;
                }
                StatusManager.getInstance().setActive(false); // Disable the makeup engine while switching

                Log.d("MakeupMenuBottomToolbar", "Call createInitLocalSkuFuture()");

                // Chains two steps: wait until the feature's SKU data is ready, then have the
                // current panel apply its work to the image. loadSkuFuture ignores the string it
                // receives. The listener is bound to run on the main thread, and onComplete is its
                // only callback here.
                FutureBinder.bind(FutureWatcher.from(prepareSkuFuture()).transformAsync(skuGuid -> loadSkuFuture(skuGuid)),
                        PermissionChecker.wrap(usableFilter, new FutureResultListener<BeautifierTaskInfo>() {
                            @Override
                            public void onComplete() {
                                // With a current image id of -1 no room is entered and
                                // LauncherActivity is started instead; enterFeatureRoom does not
                                // run, so StatusManager is left inactive.
                                if (StatusManager.getInstance().getCurrentImageId() == -1) {
                                    Log.d("MakeupMenuBottomToolbar", "ImageID is -1, let user go to LauncherActivity");
                                    busySession.close();
                                    Intent launcher = new Intent(getEditViewActivity(), LauncherActivity.class);
                                    startActivity(launcher);
                                    return;
                                }
                                // enterFeatureRoom runs before close, so the busy indicator stays
                                // up through the panel swap.
                                enterFeatureRoom();
                                busySession.close();
                            }
                        }), CallingThread.MAIN);
            } else {
                busySession.close();
            }
        }

        /**
         * The skuGuid parameter is unused; the result is the current panel's apply future, or a
         * cancelled future when there is no top toolbar or no current panel.
         */
        private ListenableFuture<BeautifierTaskInfo> loadSkuFuture(String skuGuid) throws Exception {
            return getTaskFuture();
        }

        /**
         * Resolves to the beauty mode's name: immediately when the feature type is not listed as
         * pending in SkuManager2, otherwise only after waitForSkuReady ends. A failing activity
         * filter gives a cancelled future instead.
         */
        private ListenableFuture<String> prepareSkuFuture() {
            EditViewActivity activity = getEditViewActivity();

            HangUpFilter hangUpFilter = PermissionChecker.of(activity);
            if (!hangUpFilter.pass()) {
                return Futures.immediateCancelledFuture();
            }

            if (!SkuManager2.getPendingFeatureTypes().contains(beautyMode.getFeatureType().toString())) {
                return Futures.immediateFuture(beautyMode.name());
            }

            Log.d("MakeupMenuBottomToolbar",
                    "To subscribe waitForSkuReady, type: " + beautyMode.getFeatureType() + ", language: " + FeatureKeyProvider.getLanguage());
            // Completed from doFinally, which RxJava runs on completion, on error and on disposal,
            // so an error while waiting still lets the chain go on; the error itself goes to
            // RxSchedulers.ERROR_LOGGER.
            final SettableFuture future = SettableFuture.create();

            // The subscription is registered with the activity through addDisposable, and
            // observeOn puts onSkuReady on the Android main thread.
            activity.addDisposable(SkuManager2.getSkuSync().waitForSkuReady(beautyMode.getFeatureType().toString(), FeatureKeyProvider.getLanguage())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> onSkuReady(future))
                    .subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_LOGGER));
            return future;
        }

        /**
         * Sets the same value as the non-pending path returns, so the next step cannot tell the
         * two paths apart.
         */
        private void onSkuReady(SettableFuture future) throws Exception {
            Log.d("MakeupMenuBottomToolbar", "waitForSkuReady done, mBeautyMode.name(): " + beautyMode.name());
            future.set(beautyMode.name());
        }

        /**
         * StatusManager gets the new mode and sub type before the adapter redraws, so the items
         * draw the new selection. The engine is switched back on only in the posted runnable,
         * after the panel transaction has been queued.
         */
        private void enterFeatureRoom() {
            Log.d("MakeupMenuBottomToolbar", "enterFeatureRoom");

            StatusManager.getInstance().setBeautyMode(beautyMode);
            StatusManager.getInstance().setItemSubType(subType);

            menuAdapter.notifyDataSetChanged();

            // switch feature room
            final BaseMakeupPanel panel;
            // newInstance needs an accessible no-argument constructor on the panel class; any
            // failure, including the null from getPanelClass, is passed through
            // ExceptionUtils.propagate and thrown.
            try {
                panel = Objects.requireNonNull(getPanelClass()).newInstance();
            } catch (Throwable ex) {
                throw ExceptionUtils.propagate(ex);
            }

            // Clears the panel selection: every index is -1 and the state is 4, the same values
            // enterMakeupPanelWithSubType uses before entering Looks.
            StatusManager.setPanelSelection(new PanelSelection.Builder()
                    .skuIndex(-1).paletteIndex(-1).patternIndex(-1).state(4).colorIndex(-1).build());

            // Set only when it differs, so moving between two rooms of one group leaves the makeup
            // mode untouched.
            MakeupMode newMode = beautyMode.getMakeupMode();
            if (StatusManager.getInstance().getMakeupMode() != newMode) {
                StatusManager.getInstance().setMakeupMode(newMode, true);
            }
            // commitAllowingStateLoss lets the replacement commit even after the activity has
            // saved its state, though that change is then missing from the saved state.
            getEditViewActivity().replacePanel(panel).commitAllowingStateLoss();

            // Post to the main thread so it runs after the fragment transaction
            Globals.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    MakeupMenuBottomToolbar.this.refreshIcons();
                    StatusManager.getInstance().setActive(true);
                    logEnterAndContinue();
                }
            });

            // Unlike the replacePanel call above, this notice is skipped when no EditViewActivity
            // is attached.
            EditViewActivity activity = getEditViewActivity();
            if( activity != null ) {
                activity.onBeautyModeChanged(beautyMode);
            }
        }

        /**
         * FACE_CONTOUR is logged by sub type: HIGHLIGHT as FaceHighlight, anything else as
         * FaceContourPattern. All other modes use their own event feature's name.
         */
        private void logEnterAndContinue() {
            String fid = beautyMode.getEventFeature().getFeatureName();

            if (beautyMode == BeautyMode.FACE_CONTOUR) {
                fid = (subType == ItemSubType.HIGHLIGHT) ?
                        YMKFeatures.EventFeature.FaceHighlight.getFeatureName() : YMKFeatures.EventFeature.FaceContourPattern.getFeatureName();
            }

            YMKFeatureRoomOperationEvent.logEnter(fid);

            // The enter event is always logged, but the subclass's click events are sent only
            // after the first entry. For example, the lip stick room opened by enterPanel sends
            // none, while a later tap on eye liner sends its three events.
            if (firstShow) {
                firstShow = false;
            } else {
                onFeatureRoomEntered();
            }
        }

        /**
         * Sends the analytics events for an entry the user made. Each subclass in the constructor
         * sends its group's main feature event, and some also send a feature event.
         */
        abstract void onFeatureRoomEntered();
    }

    /**
     * Tapping Looks while already in LOOKS mode does nothing.
     */
    private class LooksClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (StatusManager.getInstance().getMakeupMode() != MakeupMode.LOOKS) {
                enterLooks();
            }
        }
    }

    /**
     * Has the top toolbar commit its current panel first, then opens the external app from
     * onComplete; without a top toolbar the tap ends at once and no busy session is created.
     */
    private class CoverGirlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TopToolBar topToolBar = getTopToolBar();
            if (null == topToolBar) {
                return;
            }

            // Closed in onComplete just before the external app is opened.
            final BusySession busySession = newBusySession();
            FutureBinder.bind(topToolBar.commitPanel(),
                    PermissionChecker.wrap(
                            PermissionChecker.of(getActivity()), new FutureResultListener<BeautifierTaskInfo>() {
                                @Override
                                public void onSuccess(BeautifierTaskInfo info) {
                                }

                                @Override
                                public void onComplete() {
                                    busySession.close();
                                    openCoverGirl();
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                }
                            }));
    }

        /**
         * Wraps the fragment's getTopToolBar, which is treated here as able to throw once the
         * fragment is destroyed; null is returned in that case.
         */
        private TopToolBar getTopToolBar() {
            TopToolBar topToolBar = null;
            try {
                topToolBar = MakeupMenuBottomToolbar.this.getTopToolBar();
            } catch (Throwable ex) {
                Log.d("MakeupMenuBottomToolbar", "Fragment destroyed.", ex);
            }

            return topToolBar;
        }

        /**
         * Sets the static launchingExternalApp flag before launching anything. When
         * openExternalApp's future finishes, the top toolbar reloads its panel if it is still
         * there.
         */
        private void openCoverGirl() {
            EditViewActivity.launchingExternalApp = true;
            FutureBinder.bind(openExternalApp("xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.CollagePreLoad", null, "lobby_covergirl"),
                    PermissionChecker.wrap(
                            PermissionChecker.of(getActivity()), new FutureResultListener<Exporter.ExportResult>() {
                                @Override
                                public void onSuccess(Exporter.ExportResult value) {
                                }

                                @Override
                                public void onComplete() {
                                    TopToolBar topToolBar = getTopToolBar();
                                    if (null != topToolBar)
                                    {
                                        topToolBar.reloadPanel();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                }
                            }));
            // The click event is sent whether or not the app is installed.
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.COVER_GIRL).send();
        }

        /**
         * Has three outcomes. If the app is not installed, its app store page opens. If it is
         * installed but no activity matches the action and category, its launch intent starts.
         * Otherwise the current image is exported and sent to the matched activity. Only the last
         * returns the export future; the other two return a cancelled one.
         */
        private ListenableFuture<Exporter.ExportResult> openExternalApp(String packageName, String activityPackageName, String prevPackageName, String trackValue) {
            // Cast to BaseFragmentActivity here and later required to be a BusyIndicatorHost as
            // well.
            BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
            if (PackageUtils.isInstalled(Globals.getInstance().getApplicationContext(), packageName)) {
                // Looks for an activity in that package that handles the given action with the
                // DEFAULT category.
                ActivityInfo info = PackageUtils.resolveActivity(Globals.getInstance().getApplicationContext().getPackageManager(), packageName, activityPackageName, "android.intent.category.DEFAULT", prevPackageName);
                if (info == null) {
                    Intent launch = Globals.getInstance().getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(launch);
                    return Futures.immediateCancelledFuture();
                }

                // Shown with no delay and closed by the export listener's onComplete;
                // requireNonNull throws if the fragment has no activity.
                final BusySession beautifierBusySession = ((BusyIndicatorHost) Objects.requireNonNull(activity)).showBusyIndicator(0L, 0);

                Exporter.ExportFormat exportFormat = ViewEngine.getInstance().getExportFormat(BeautifierSession.statusManager.getCurrentImageId());

                return FutureBinder.bind(Exporter.export(StatusManager.getInstance().getCurrentImageId(), null, exportFormat), new FutureResultListener<Exporter.ExportResult>() {
                    @Override
                    public void onSuccess(Exporter.ExportResult value) {
                        // The exported file is passed twice, as a shareable stream with read
                        // permission granted and as a plain file URI string under PHOTO_URI, along
                        // with the CrossType code.
                        Intent intent = new Intent()
                                .setClassName(info.packageName, info.name)
                                .addCategory("android.intent.category.DEFAULT")
                                .setAction(Intent.ACTION_SEND)
                                .setType(prevPackageName)
                                .putExtra(Intent.EXTRA_STREAM, UriUtils.toShareableUri(Uri.fromFile(value.getFile())))
                                .putExtra("PHOTO_URI", Uri.fromFile(value.getFile()).toString())
                                .putExtra("CrossType", CrossType.YMK_LOBBY_COVERGILR.getType())
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // A matched activity that cannot be started falls back to the app store
                        // page, as does a failed export.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            AppInfo.openAppStore(MakeupMenuBottomToolbar.this.getActivity(), packageName, "ymk", trackValue);
                        }
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        AppInfo.openAppStore(MakeupMenuBottomToolbar.this.getActivity(), packageName, "ymk", trackValue);
                    }

                    @Override
                    public void onComplete() {
                        beautifierBusySession.close();
                    }
                });

            } else {
                AppInfo.openAppStore(MakeupMenuBottomToolbar.this.getActivity(), packageName, "ymk", trackValue);
            }

            return Futures.immediateCancelledFuture();
        }
    }

    /**
     * Opens the other app through its deep link when it is installed. If the link has no handler
     * or the app is missing, the app store page opens instead. The click event is sent in every
     * case.
     */
    private class LobbyNailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EditViewActivity.launchingExternalApp = true;
            if (PackageUtils.isInstalled(Globals.getInstance().getApplicationContext(), "xxxxxxxxxxxxxx")) {
                // The CrossType code is carried as a query parameter of the deep link.
                Uri data = Uri.parse("ycn://action_modelhand?CrossType=" + CrossType.YMK_LOBBY_NAIL.getType());
                Intent intent = new Intent(Intent.ACTION_VIEW, data);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    AppInfo.openAppStore(MakeupMenuBottomToolbar.this.getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
                }
            } else {
                AppInfo.openAppStore(MakeupMenuBottomToolbar.this.getActivity(), "xxxxxxxxxxxxxx", "ymk", "lobby_nail");
            }
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.NAILS).send();
        }
    }

    /**
     * Hands the deep link and store tracking values to Intents.openUri; unlike the other two
     * promotion listeners it does no install check itself.
     */
    private class LobbyYcfClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            EditViewActivity.launchingExternalApp = true;
            Uri data = Uri.parse("ycf://action_funcam?CrossType=" + CrossType.YMK_LOBBY_YCF.getType());
            Intents.openUri(MakeupMenuBottomToolbar.this.getActivity(), data, "ymk", "lobby_ycf");
            new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.PromotionFeature.FUN_CAM).send();
        }
    }

    /**
     * Listener creation must come first: each anonymous subclass registers itself in a map, and
     * the sub items built below read their listeners from those maps. The maps, menuItemListener
     * and tipCtrl are declared below the constructor, but their initializers run before its body,
     * so they are ready here.
     */
    public MakeupMenuBottomToolbar() {

        // Create the click listeners of all sub items
        new BaseSubItemClickListener(BeautyMode.BLUSH) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.SKIN_TONER) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.SHINE_REMOVAL) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.ShineRemoval).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.ShineRemoval).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.SKIN_SMOOTHER) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.SkinSmoothener).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.SkinSmoothener).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.BLEMISH_REMOVAL) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.BlemishRemoval).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.BlemishRemoval).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.CONTOUR_NOSE) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
            }
        };

        // The HIGHLIGHT and CONTOUR listeners share FACE_CONTOUR and are told apart only by sub
        // type.
        new BaseSubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.HIGHLIGHT) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.FACE_CONTOUR, ItemSubType.CONTOUR) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.FaceContourPattern).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.FACE_RESHAPER) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceReshaper).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.FaceReshaper).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.FACE_ART) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceArt).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.FaceArt).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.MUSTACHE) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.FACE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Mustache).send();
                new FaceClicksEvent(YMKFeatures.EventFeature.Mustache).send();
                new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_LINES) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.EyeLiner).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.EyeLiner).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_LASHES) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Eyelashes).send();
                new EyeClicksEvent(YMKFeatures.EventFeature.Eyelashes).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_SHADOW) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_ENLARGER) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_BAG_REMOVAL) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.RED_EYE_REMOVAL) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_BROW) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_CONTACT) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.DOUBLE_EYELID) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_SPARKLE) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.EYE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.LIP_STICK) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.MOUSE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.TEETH_WHITENER) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.MOUSE).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.WIG) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.CHANGE_HAIR).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.HAIR_DYE) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.CHANGE_HAIR).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EYE_WEAR) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.ACCESSORIES).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.HAIR_BAND) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.ACCESSORIES).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.NECKLACE) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.ACCESSORIES).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.EARRINGS) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.ACCESSORIES).send();
            }
        };

        new BaseSubItemClickListener(BeautyMode.HAT) {
            @Override
            void onFeatureRoomEntered() {
                new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKAllFeaturesClicksEvent.MainFeature.ACCESSORIES).send();
            }
        };


        // Build all menu items & set up click listeners for them

        final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems = new LinkedList<>();

        // Looks is a plain item, not a group; its own listener enters LOOKS mode.
        final MakeupItem looks = new MakeupItem(R.drawable.image_selector_bottombar_main_looks_btn, R.string.makeup_mode_looks,
                new LooksClickListener(), MakeupMode.LOOKS);

        // Each group carries its makeup mode, which selectMenuItem and onMenuAnimationFinished
        // compare against, and the saving-page operation sent when it expands. Sub items are added
        // in menu order, and the first one is clicked automatically after the group expands.
        final ExpandableMakeupItem mouth = new ExpandableMakeupItem(R.drawable.image_selector_group_mouse, R.string.makeup_mode_mouth, MakeupMode.MOUTH, YMKSavingPageEvent.Operation.MOUTH);
        mouth.addSubItem(new SubItem(R.drawable.image_selector_mouse_lip_color, R.string.beautifier_lip_stick, beautyModeListeners.get(BeautyMode.LIP_STICK), BeautyMode.LIP_STICK, mouth));
        mouth.addSubItem(new SubItem(R.drawable.image_selector_mouse_teeth, R.string.beautifier_teeth_whitener, beautyModeListeners.get(BeautyMode.TEETH_WHITENER), BeautyMode.TEETH_WHITENER, mouth));


        final ExpandableMakeupItem face = new ExpandableMakeupItem(R.drawable.image_selector_group_face, R.string.makeup_mode_face, MakeupMode.FACE, YMKSavingPageEvent.Operation.FACE);
        face.addSubItem(new SubItem(R.drawable.image_selector_face_smoothener, R.string.beautifier_skin_smoothen, beautyModeListeners.get(BeautyMode.SKIN_SMOOTHER), BeautyMode.SKIN_SMOOTHER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_foundation, R.string.beautifier_skin_whiten, beautyModeListeners.get(BeautyMode.SKIN_TONER), BeautyMode.SKIN_TONER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_blush, R.string.beautifier_complexion, beautyModeListeners.get(BeautyMode.BLUSH), BeautyMode.BLUSH, face));
        // The contour and highlight items both carry FACE_CONTOUR, so their listeners come from
        // the sub type map, and scrollToSubItem tells them apart by sub type.
        face.addSubItem(new SubItem(R.drawable.image_selector_face_contour, R.string.beautifier_face_contour, subItemListenersByType.get(ItemSubType.CONTOUR), BeautyMode.FACE_CONTOUR, face, ItemSubType.CONTOUR));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_highlight, R.string.beautifier_face_highlight, subItemListenersByType.get(ItemSubType.HIGHLIGHT), BeautyMode.FACE_CONTOUR, face, ItemSubType.HIGHLIGHT));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_paint, R.string.beautifier_face_art, beautyModeListeners.get(BeautyMode.FACE_ART), BeautyMode.FACE_ART, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_shapere, R.string.beautifier_face_reshape, beautyModeListeners.get(BeautyMode.FACE_RESHAPER), BeautyMode.FACE_RESHAPER, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_nose, R.string.beautifier_contour_nose, beautyModeListeners.get(BeautyMode.CONTOUR_NOSE), BeautyMode.CONTOUR_NOSE, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_blemish, R.string.beautifier_pimple, beautyModeListeners.get(BeautyMode.BLEMISH_REMOVAL), BeautyMode.BLEMISH_REMOVAL, face));
        face.addSubItem(new SubItem(R.drawable.image_selector_face_shine, R.string.beautifier_oil_removal, beautyModeListeners.get(BeautyMode.SHINE_REMOVAL), BeautyMode.SHINE_REMOVAL, face));

        final ExpandableMakeupItem eye = new ExpandableMakeupItem(R.drawable.image_selector_group_eye, R.string.makeup_mode_eye, MakeupMode.EYE, YMKSavingPageEvent.Operation.EYE);
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_liner, R.string.beautifier_eye_lines, beautyModeListeners.get(BeautyMode.EYE_LINES), BeautyMode.EYE_LINES, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_lashes, R.string.beautifier_eye_lashes, beautyModeListeners.get(BeautyMode.EYE_LASHES), BeautyMode.EYE_LASHES, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_shadow, R.string.beautifier_eye_shadow, beautyModeListeners.get(BeautyMode.EYE_SHADOW), BeautyMode.EYE_SHADOW, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_brows, R.string.beautifier_eye_brow, beautyModeListeners.get(BeautyMode.EYE_BROW), BeautyMode.EYE_BROW, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_contact, R.string.beautifier_eye_contact, beautyModeListeners.get(BeautyMode.EYE_CONTACT), BeautyMode.EYE_CONTACT, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_bag, R.string.beautifier_eye_bag, beautyModeListeners.get(BeautyMode.EYE_BAG_REMOVAL), BeautyMode.EYE_BAG_REMOVAL, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_enlarge, R.string.beautifier_enlarge_eye, beautyModeListeners.get(BeautyMode.EYE_ENLARGER), BeautyMode.EYE_ENLARGER, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_brighten, R.string.beautifier_sparkle_eye, beautyModeListeners.get(BeautyMode.EYE_SPARKLE), BeautyMode.EYE_SPARKLE, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_lid, R.string.beautifier_eyelid, beautyModeListeners.get(BeautyMode.DOUBLE_EYELID), BeautyMode.DOUBLE_EYELID, eye));
        eye.addSubItem(new SubItem(R.drawable.image_selector_eye_red_eye, R.string.beautifier_red_eye, beautyModeListeners.get(BeautyMode.RED_EYE_REMOVAL), BeautyMode.RED_EYE_REMOVAL, eye));

        // This group's makeup mode is WIG, so selectMenuItem expands it only for beauty modes
        // whose makeup mode is WIG.
        final ExpandableMakeupItem hair = new ExpandableMakeupItem(R.drawable.image_selector_group_hair, R.string.makeup_mode_hair, MakeupMode.WIG, YMKSavingPageEvent.Operation.HAIR);
        hair.addSubItem(new SubItem(R.drawable.image_selector_hair_color, R.string.beautifier_hair_color, beautyModeListeners.get(BeautyMode.HAIR_DYE), BeautyMode.HAIR_DYE, hair));
        hair.addSubItem(new SubItem(R.drawable.image_selector_hair_style, R.string.beautifier_hair_style, beautyModeListeners.get(BeautyMode.WIG), BeautyMode.WIG, hair));



        final ExpandableMakeupItem accessories = new ExpandableMakeupItem(R.drawable.image_selector_group_accessories, R.string.makeup_mode_accessories, MakeupMode.ACCESSORY, YMKSavingPageEvent.Operation.ACCESSORIES);
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_eyewear, R.string.accessories_eyewear, beautyModeListeners.get(BeautyMode.EYE_WEAR), BeautyMode.EYE_WEAR, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_hair_band, R.string.accessories_hair_band, beautyModeListeners.get(BeautyMode.HAIR_BAND), BeautyMode.HAIR_BAND, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_necklace, R.string.accessories_necklace, beautyModeListeners.get(BeautyMode.NECKLACE), BeautyMode.NECKLACE, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_earrings, R.string.accessories_earrings, beautyModeListeners.get(BeautyMode.EARRINGS), BeautyMode.EARRINGS, accessories));
        accessories.addSubItem(new SubItem(R.drawable.image_selector_accessories_hat, R.string.accessories_hat, beautyModeListeners.get(BeautyMode.HAT), BeautyMode.HAT, accessories));



        // Only the groups get menuItemListener, which may hold a tap behind the free trial dialog
        // before it proceeds.
        mouth.setListener(menuItemListener);
        face.setListener(menuItemListener);
        eye.setListener(menuItemListener);
        hair.setListener(menuItemListener);
        accessories.setListener(menuItemListener);

        // The top-level order is fixed: with every group collapsed, Looks is at position 0 and the
        // five groups follow at positions 1 to 5.
        menuItems.add(looks);
        menuItems.add(mouth);
        menuItems.add(face);
        menuItems.add(eye);
        menuItems.add(hair);
        menuItems.add(accessories);


        final boolean promotionDisabled =  QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
        if( !promotionDisabled ) {
            new MakeupItem(R.drawable.image_selector_bottombar_main_ycp_promotion_btn,
                    R.string.makeup_ycp_promotion, new CoverGirlClickListener(), true);

            new MakeupItem(R.drawable.image_selector_bottombar_main_ycn_promotion_btn,
                    R.string.makeup_ycn_promotion, new LobbyNailClickListener(), true);

            new MakeupItem(R.drawable.feature_room_fun_cam_btn_gif,
                    R.string.install_ycf, new LobbyYcfClickListener(), true);

            menuItems.add(new DividerItem());
        }


        // Wrapped, not copied, so the list cannot be changed through this field; the adapter built
        // in initMenu receives this view.
        this.menuItems = Collections.unmodifiableList(menuItems);
    }


    /**
     * Only the two-argument listener constructor fills this map; it holds the FACE_CONTOUR
     * listeners under CONTOUR and HIGHLIGHT.
     */
    private final Map<ItemSubType, BaseSubItemClickListener> subItemListenersByType =
            new EnumMap<>(ItemSubType.class);
    /**
     * Filled by the one-argument constructor and read by the sub items and by getClickListener for
     * every mode except FACE_CONTOUR.
     */
    private final Map<BeautyMode, BaseSubItemClickListener> beautyModeListeners =
            new EnumMap<>(BeautyMode.class);

    /**
     * Shared by all groups. A tap is either replayed at once through dismissAndClick or held
     * behind the free trial dialog. Sign-up opens the store page and drops the tap; later starts
     * the trial and replays the tap when that finishes.
     */
    private ExpandableMakeupItem.OnItemClickListener menuItemListener = new ExpandableMakeupItem.OnItemClickListener() {
        @Override
        public void onItemClick(final int position, final eu.davidea.viewholders.ExpandableViewHolder holder) {
            final Runnable continuation = () -> dismissAndClick(holder);
            final HangUpFilter hangUpFilter = PermissionChecker.of(getActivity());
            // Offer the free trial popup only when nothing has been purchased and a trial SKU exists
            if (!hangUpFilter.pass() || IAPInfo.getInstance().isPurchased()
                    || TextUtils.isEmpty(BeautifierSession.statusManager
                    .getTrialSkuId())) {
                continuation.run();
                return;
            }
            final String skuIdAvailableForTry = BeautifierSession.statusManager.getTrialSkuId();

            final FreeTrialPromotionDialog dialog = new FreeTrialPromotionDialog(Objects.requireNonNull(getActivity()), skuIdAvailableForTry);
            dialog.setSignUpClick(this::openTryLookPopup);
            dialog.setLaterClick((view) -> closeAndRun(continuation, view));
            dialog.show();
        }

        // Scrolling and the adapter's animation-related flags are turned off first. The held tap
        // is then replayed 200 ms later on the same holder. onMenuAnimationFinished turns them
        // back on after an expansion or a collapse.
        private void dismissAndClick(eu.davidea.viewholders.ExpandableViewHolder holder) {
            scrollEnabled = false;
            menuAdapter.setAnimationOnForwardScrolling(false).setAnimationOnReverseScrolling(false);
            // Postpone the click event
            menuRecyclerView.postDelayed(() -> clickHolder(holder), 200);
        }

        // Feeds the held tap back into the view holder's own onClick with its item view.
        private void clickHolder(eu.davidea.viewholders.ExpandableViewHolder holder) {
            holder.onClick(holder.itemView);
        }

        // Tags the store URL with the try-look popup source; the held tap is not replayed on this
        // path.
        private void openTryLookPopup(View view) {
            ActivityNavigator.openUrl(getActivity(), IAPWebStoreHelper.buildStoreUrl("photoedit_try_look_popup"), false);
        }

        // doFinally closes the busy session however startFreeTrial ends, while the continuation is
        // passed, wrapped, as the subscribe action.
        private void closeAndRun(final Runnable continuation, View view) {
            final BusySession busySession = newBusySession();
            getEditViewActivity().startFreeTrial()
                    .doFinally(busySession::close)
                    .subscribe(RxActions.wrap(continuation::run));
        }
    };
    /**
     * Fixed in the constructor; selectMenuItem walks it in order to find a group.
     */
    private final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder>> menuItems;
    /**
     * Null while no EditViewActivity is attached; enterPanel and enterMakeupPanelWithSubType both
     * check for that.
     */
    private EditViewActivity.BusySessions getBusySessions() {
        return getEditViewActivity() == null ? null : getEditViewActivity().getBusySessions();
    }

    /**
     * initMenu needs both the fragment's view and its activity, so it runs here and not in the
     * constructor.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initMenu();

        meraAD = new Meri_Add_Wali_Class(getActivity());
    }

    /**
     * Picks the first room to open when the editor starts. Priority goes to a template to apply,
     * then a SKU try-it link, then color-picker launch parameters, and finally the lip stick room.
     * Entry waits for face scanning when no image state exists yet or its selectedIndex is -2.
     */
    public void enterPanel() {
        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()", new NotAnError());
        EditViewActivity editViewActivity = (EditViewActivity) getActivity();
        if (editViewActivity == null) {
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::editViewActivity == null");
            return;
        }
        final EditViewActivity.BusySessions busySessions = getBusySessions();
        if (busySessions == null) {
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::busySessions == null");
            return;
        }

        // A pending template switch takes over: the scan observer and previous-feature sessions
        // are closed, and no scan-and-launch session is opened.
        if (shouldApplyTemplate(getActivity())) {
            busySessions.scanFaceObserver.close();
            busySessions.previousFeature.close();
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::needSwitchFeatureRoom");
            return;
        }

        // Times out after 30 seconds (30000 ms). scanAndLaunch owns it from here. It is closed
        // when the scan gives no result, when the target room is already open, or by
        // enterMakeupPanelWithSubType after a room with a beauty mode is entered.
        BusySession scanNLaunchFeatureSession = editViewActivity.showBusyIndicator(TimeUnit.SECONDS.toMillis(30), BusyIndicatorDialog.Text.NO_CHANGE.stringResId);
        // Do not close this BusySession here; the following operations close it.
        busySessions.scanAndLaunch.setSession(scanNLaunchFeatureSession);
        busySessions.scanFaceObserver.close(); // close current ScanFaceCompleteObserver
        busySessions.previousFeature.close(); // close the busySession which is from previous feature
        // Three possible requests are read from the activity; any one of them being non-null
        // replaces the default lip stick room.
        final ColorPickerUnit.LaunchParams launchParams = ColorPickerUnit.getLaunchParams(getActivity());
        final DownloadUseUtils.UseTemplate useTemplate = DownloadUseUtils.getUseTemplate(getActivity());
        if (null != useTemplate) {
            // An accessory template may arrive without a beauty mode. It is then filled in from
            // the template's info, and requireNonNull throws if patternGuid has no template info.
            if (useTemplate.makeupMode == MakeupMode.ACCESSORY && useTemplate.beautyMode == BeautyMode.UNDEFINED) {
                useTemplate.beautyMode = Objects.requireNonNull(PanelDataCenter.getPattern(useTemplate.patternGuid)).getBeautyMode();
                Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::useTemplate="+useTemplate);
            }
        }
        // The try-it link is read only while no beauty mode is set; once a room is open it stays
        // null and cannot override that room.
        final SkuTemplateUtils.SkuTryItUrl skuTryItUrl = StatusManager.getInstance().getBeautyMode() == BeautyMode.UNDEFINED ? SkuTemplateUtils.getSkuTryItUrl(getActivity()) : null;
        // Face data of the current image. If it is null or its selectedIndex is -2, every request
        // waits for the next face-scan result.
        ImageStateInfo imageStateInfo = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getCurrentImageId());
        if (null == useTemplate && null == skuTryItUrl && null == launchParams) {
            // Normal entry
            if (null == imageStateInfo || imageStateInfo.selectedIndex == -2) {
                // The observer removes itself on its first call, so it acts once; a null
                // ImageStateInfo closes the session without entering any room.
                editViewActivity.addScanFaceCompleteObserver(new EditViewActivity.ScanFaceCompleteObserver() {
                    @Override
                    public void onComplete(ImageStateInfo info, boolean useBeauty) {
                        editViewActivity.removeScanFaceCompleteObserver(this);
                        if (null == info) {
                            busySessions.scanAndLaunch.close();
                            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::ScanFaceCompleteObserver::return 2");
                            return;
                        }
                        enterMakeupPanel(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
                    }
                });
            } else {
                enterMakeupPanel(MakeupMode.MOUTH, BeautyMode.LIP_STICK);
            }
        } else if (null == imageStateInfo || imageStateInfo.selectedIndex == -2) {
            // At least one request is non-null here. They are tried in the same order as
            // elsewhere: template, then try-it link, then color-picker params. In the last case
            // launchParams is non-null because the other two are null.
            editViewActivity.addScanFaceCompleteObserver(new EditViewActivity.ScanFaceCompleteObserver() {
                @Override
                public void onComplete(ImageStateInfo info, boolean useBeauty) {
                    editViewActivity.removeScanFaceCompleteObserver(this);
                    if (null == info) {
                        busySessions.scanAndLaunch.close();
                        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::ScanFaceCompleteObserver::return 1");
                        return;
                    }
                    if (null != useTemplate) {
                        enterMakeupPanel(useTemplate.makeupMode, useTemplate.beautyMode);
                    } else if (null != skuTryItUrl) {
                        enterMakeupPanel(SkuTemplateUtils.getBeautyMode(skuTryItUrl.type).getMakeupMode(), SkuTemplateUtils.getBeautyMode(skuTryItUrl.type));
                    } else {
                        enterMakeupPanel(launchParams.getBeautyMode().getMakeupMode(), launchParams.getBeautyMode());
                    }
                }
            });
        } else { // Face info already available
            // newMode holds the current makeup mode, not a new one; it is compared with each
            // request's target to avoid re-entering the room already open.
            final MakeupMode newMode = StatusManager.getInstance().getMakeupMode();
            BeautyMode beautyMode = StatusManager.getInstance().getBeautyMode();
            if(null != useTemplate) {
                // A template aimed at the room already shown only closes the busy session.
                if (newMode == useTemplate.makeupMode && useTemplate.beautyMode == beautyMode) {
                    Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 1");
                    busySessions.scanAndLaunch.close();
                } else {
                    enterMakeupPanel(useTemplate.makeupMode, useTemplate.beautyMode);
                }
            } else if(null != skuTryItUrl) {
                Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 2");
                MakeupMode makeupMode = SkuTemplateUtils.getBeautyMode(skuTryItUrl.type).getMakeupMode();
                BeautyMode tryFromMode = SkuTemplateUtils.getBeautyMode(skuTryItUrl.type);
                if (newMode == makeupMode && beautyMode == tryFromMode) {
                    Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
                    busySessions.scanAndLaunch.close();
                } else {
                    // The sub type comes from the activity intent's subType extra first, then from
                    // the downloaded SKU named by the link; with neither it stays NONE.
                    ItemSubType itemSubType = ItemSubType.NONE;
                    if (null != editViewActivity.getIntent() && !TextUtils.isEmpty(editViewActivity.getIntent().getStringExtra("subType"))) {
                        itemSubType = ItemSubType.of(tryFromMode, editViewActivity.getIntent().getStringExtra("subType"));
                    } else if (!TextUtils.isEmpty(skuTryItUrl.skuGuid)){
                        itemSubType = ItemSubType.of(tryFromMode, SkuManager2.getSkuDownloadCompletable().getSku(skuTryItUrl.skuGuid).getSubType());
                    }
                    enterMakeupPanelWithSubType(makeupMode, tryFromMode, itemSubType);
                }
            } else {
                Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
                // Reached only with launchParams non-null, since useTemplate and skuTryItUrl are
                // both null here and the outer branch requires one of the three.
                MakeupMode makeupMode = launchParams.getBeautyMode().getMakeupMode();
                BeautyMode tryFromMode = launchParams.getBeautyMode();
                if (newMode == makeupMode && beautyMode == tryFromMode) {
                    Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel()::else 3");
                    busySessions.scanAndLaunch.close();
                } else {
                    enterMakeupPanel(makeupMode, tryFromMode);
                }
            }
        }

    }

    private void initMenu() {
        // Both requireNonNull calls throw if the activity or the view is missing.
        iconCtrl = new NewIconCtrl(Objects.requireNonNull(getActivity()).getWindow().getDecorView());

        menuRecyclerView = (RecyclerView) Objects.requireNonNull(getView()).findViewById(R.id.makeupMenu);

        menuAdapter = new MakeupMenuAdapter(menuItems, this);
        // Expanding one group collapses any other, so at most one group is open at a time.
        menuAdapter.setAutoCollapseOnExpand(true);

        // Sets no practical cap on how many items animate.
        menuAdapter.setAnimateToLimit(Integer.MAX_VALUE);

        // dismissAndClick switches these two flags off and onMenuAnimationFinished switches them
        // back on.
        menuAdapter.setAnimationOnForwardScrolling(true).setAnimationOnReverseScrolling(true);

        // Workaround to disable scrolling during animation (nested recyclerview)
        menuRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {

            @Override
            public boolean canScrollHorizontally() {
                // scrollEnabled is read only here: while it is false the menu refuses horizontal
                // scrolling, even when the base manager would allow it.
                return super.canScrollHorizontally() && scrollEnabled;
            }
        });
        // scheduleMenuAnimation casts the item animator back to MakeupItemAnimator, so it must
        // stay that type.
        menuRecyclerView.setItemAnimator(new MakeupItemAnimator(new LinearInterpolator()));
        menuRecyclerView.setAdapter(menuAdapter);
        // A limit of 0 keeps no group view holders for reuse; each one is dropped once recycled,
        // and a new one is created when needed.
        menuRecyclerView.getRecycledViewPool().setMaxRecycledViews(
                ExpandableMakeupItem.VIEW_TYPE, 0);

        menuAdapter.showAllHeaders();

        // Marks later saving-page events as coming from the makeup page.
        YMKSavingPageEvent.setPageType(YMKSavingPageEvent.PageType.MAKEUP);
    }

    /**
     * Does nothing if the requested mode and sub type are already current. Otherwise it opens the
     * matching group, scrolls to the item and calls handleClick directly. bm needs a listener
     * registered in the constructor, since a null listener throws here.
     */
    private void enterBeautyPanel(BeautyMode bm,ItemSubType fsta) {
        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)", new NotAnError());
        final BeautyMode beautyMode = StatusManager.getInstance().getBeautyMode();
        final ItemSubType subType = StatusManager.getInstance().getItemSubType();
        if (beautyMode == bm  && subType == fsta) {
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)::return");
            return;
        }
        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(BeautyMode)::beautyMode="+bm);

        selectMenuItem(bm,fsta);
        BaseSubItemClickListener listener = getClickListener(bm,fsta);
        listener.handleClick();
    }

    /**
     * Uses sub type NONE, which scrollToSubItem matches by beauty mode and getClickListener
     * resolves to the CONTOUR listener for FACE_CONTOUR.
     */
    public void enterMakeupPanel(MakeupMode makeupMode, BeautyMode beautyMode) {
        enterMakeupPanelWithSubType(makeupMode, beautyMode, ItemSubType.NONE);
    }

    /**
     * A real beauty mode enters its room and then closes the scan-and-launch session. A null or
     * UNDEFINED beauty mode is accepted only with LOOKS, and any other makeup mode throws
     * AssertionError. Entering Looks is skipped when LOOKS is already current.
     */
    public void enterMakeupPanelWithSubType(MakeupMode makeupMode, BeautyMode beautyMode, ItemSubType subType) {
        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)", new NotAnError());
        final MakeupMode currentMode = StatusManager.getInstance().getMakeupMode();
        if (beautyMode != BeautyMode.UNDEFINED && beautyMode != null) {
            // Set with the flag false before entering; enterFeatureRoom compares against this
            // value and calls setMakeupMode again only if the beauty mode's own makeup mode
            // differs.
            StatusManager.getInstance().setMakeupMode(makeupMode, false);
            enterBeautyPanel(beautyMode, subType);
            final EditViewActivity.BusySessions busySessions = getBusySessions();
            if (busySessions != null) {
                busySessions.scanAndLaunch.close();
            }
            Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)::beautyMode=" + beautyMode);
            return;
        }
        if (makeupMode != MakeupMode.LOOKS) {
            throw new AssertionError("Should not be here!");
        }
        if (currentMode != MakeupMode.LOOKS) {
            StatusManager.setPanelSelection(new PanelSelection.Builder()
                    .skuIndex(-1).paletteIndex(-1).patternIndex(-1).state(4).colorIndex(-1).build());
            new FeatureRoomPageView(YMKFeatures.EventFeature.Looks).send();
            enterLooks();
        }
        Log.d("MakeupMenuBottomToolbar_#141656", "enterPanel(MakeupMode, BeautyMode)::LOOKS");
    }

    /**
     * UNDEFINED and LOOKS leave the icons as they are; any other mode redraws them.
     */
    @Override
    protected void onMakeupModeChanged(MakeupMode makeupMode) {
        if (makeupMode != MakeupMode.UNDEFINED && makeupMode != MakeupMode.LOOKS) {
            refreshIcons();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.bottom_toolbar_main_menu_flattened;
    }

    private void refreshIcons() {
        iconCtrl.refreshAll();
    }


    /**
     * Applies the current panel first. Only after that finishes, and only if the filter still
     * passes, is the open group collapsed and Looks set up once the activity is ready.
     */
    private void enterLooks() {
        EditViewActivity activity = getEditViewActivity();
        HangUpFilter filter = PermissionChecker.of(activity);
        if (!filter.pass()) {
            return;
        }
        activity.dismissTips();
        // delay back button, wait enter looks done
        activity.setBackEnabled(false);

        FutureBinder.bind(getTaskFuture(),
                PermissionChecker.wrap(
                        filter, new FutureResultListener<BeautifierTaskInfo>() {
                            @Override
                            public void onSuccess(BeautifierTaskInfo result) {
                            }

                            @Override
                            public void onComplete() {
                                // Checked again because the activity can be gone by the time the
                                // apply future finishes.
                                if (!filter.pass()) {
                                    return;
                                }
                                // selectedPosition is the last group scrolled to; with
                                // auto-collapse on, collapsing it leaves no group open.
                                if (menuAdapter.isExpanded(selectedPosition)) {
                                    menuAdapter.collapse(selectedPosition);
                                }

                                // runWhenReady holds the switch to LOOKS until the activity is
                                // ready, and the same filter wraps the runnable.
                                activity.runWhenReady(PermissionChecker.wrap(filter, new Runnable() {
                                    @Override
                                    public void run() {
                                        // prepareLooks runs before StatusManager reports LOOKS.
                                        // Resetting the beauty mode to UNDEFINED also lets a later
                                        // enterPanel read a try-it link again.
                                        activity.prepareLooks();

                                        StatusManager.getInstance().setMakeupMode(MakeupMode.LOOKS, true);
                                        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
                                        // Redraws item 0, the Looks entry, and the group that was
                                        // selected.
                                        menuAdapter.notifyItemChanged(0);
                                        menuAdapter.notifyItemChanged(selectedPosition);
                                        YMKFeatureRoomOperationEvent.logEnter(YMKFeatures.EventFeature.Looks.getFeatureName());
                                        // Shares firstShow with the rooms, so whichever entry
                                        // comes first skips its click event.
                                        if (firstShow) {
                                            firstShow = false;
                                            return;
                                        }
                                        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Looks).send();

                                    }
                                }));
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        }));
    }


    /**
     * FACE_CONTOUR resolves by sub type and falls back to the CONTOUR listener when that sub type
     * has no entry. For example, FACE_CONTOUR with NONE finds nothing under NONE and gets CONTOUR.
     * Other modes come from beautyModeListeners and are null if never registered.
     */
    private BaseSubItemClickListener getClickListener(final BeautyMode bm ,final ItemSubType fsta) {
        return (bm == BeautyMode.FACE_CONTOUR ?
                ((subItemListenersByType.get(fsta) != null) ?
                        subItemListenersByType.get(fsta) :
                        subItemListenersByType.get(ItemSubType.CONTOUR)) :
                beautyModeListeners.get(bm));
    }


    /**
     * Cancelled future when the top toolbar is gone (the fragment is destroyed) or has no current
     * panel.
     */
    private ListenableFuture<BeautifierTaskInfo> getTaskFuture() {
        TopToolBar toolBar = null;
        try {
            toolBar = MakeupMenuBottomToolbar.this.getTopToolBar();
        } catch (Throwable ex) {
            Log.d("MakeupMenuBottomToolbar", "Fragment destroyed.", ex);
        }
        if (null != toolBar) {
            final ApplyablePanel p = toolBar.getCurrentPanel();
            if (null != p) {
                // Callers wait on this apply future before switching rooms or entering Looks.
                return p.applyCurrentImage();
            }
        }
        return Futures.immediateCancelledFuture();
    }

    /**
     * A missing toolbar, or a panel that is not a LoadablePanel, counts as ready; only a
     * LoadablePanel reporting not ready blocks handleClick.
     */
    private boolean isPanelReady() {
        TopToolBar topToolBar = null;
        try {
            topToolBar = MakeupMenuBottomToolbar.this.getTopToolBar();
        } catch (Throwable ex) {
            Log.d("MakeupMenuBottomToolbar", "Fragment destroyed.", ex);
        }
        if (null != topToolBar) {
            final ApplyablePanel p = topToolBar.getCurrentPanel();
            if (p instanceof LoadablePanel) {
                return ((LoadablePanel) p).isReady();
            }
        }
        return true;
    }


    /**
     * Adapter item-click callback. A group tap schedules work for when its animation ends, and a
     * plain item runs its own listener. Every path returns false.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = (eu.davidea.flexibleadapter.items.AbstractFlexibleItem) menuAdapter.getItem(position);
        if (item instanceof MakeupMenuItem) {
            if (!getTipCtrl().isDismissed()) {
                ((MakeupMenuItem) item).hideTip();
                getTipCtrl().dismiss();
                return false;
            }
        }
        if (item instanceof ExpandableMakeupItem) {
            final ExpandableMakeupItem expandableMakeupItem = ((ExpandableMakeupItem) item);
            // onMenuAnimationFinished treats this value as an expansion: true clicks the group's
            // first sub item, false may redraw the menu after the Eye group.
            final boolean expanding = expandableMakeupItem.isExpanded();

            final BusySession busySession;
            if (getEditViewActivity() != null) {
                busySession = getEditViewActivity().createBusySession();
            } else {
                busySession = BusySession.EMPTY;
            }

            // Posted to the list's queue, so the finish listener is installed after this callback
            // returns; the busy session is handed on and closed when the animations finish.
            menuRecyclerView.post(() -> scheduleMenuAnimation(expanding, expandableMakeupItem, busySession));
            // Only an expansion scrolls the group into place and sends its saving-page event.
            if (expanding) {
                scrollToMenuItem(position);
                new YMKSavingPageEvent(expandableMakeupItem.getOperation()).send();
            }

            return false;
        } else if (item instanceof MakeupMenuItem) {
            // A room (a group's sub item) or the Looks entry: its own listener switches to it.
            ((MakeupMenuItem) item).performClick();
            return false;
        } else {
            return false;
        }
    }

    /**
     * Replaces any finish listener left by an earlier tap; the cast relies on the
     * MakeupItemAnimator set in initMenu.
     */
    private void scheduleMenuAnimation(boolean expanding, ExpandableMakeupItem expandableMakeupItem, BusySession busySession) {
        // Continue once the item animations have finished
        final MakeupItemAnimator menuAnimator = (MakeupItemAnimator) menuAdapter.getRecyclerView().getItemAnimator();
        menuAnimator.setAnimationsFinishedListener(
                () -> onMenuAnimationFinished(expanding, expandableMakeupItem, menuAnimator, busySession));
    }

    /**
     * After an expansion, the group's first sub item is clicked automatically. The listener is
     * then cleared. Scrolling is re-enabled in either direction. After an Eye group collapses, a collapse is
     * posted. The busy session is closed in every case.
     */
    private void onMenuAnimationFinished(boolean expanding, ExpandableMakeupItem expandableMakeupItem, MakeupItemAnimator menuAnimator, BusySession busySession) {
        Log.d("MakeupMenuBottomToolbar", "onItemClick#menuAnimator.onAnimationsFinished");
        if (expanding) {
            // The group's first entry: lip color for Mouth, skin smoother for Face, eye liner for
            // Eye, hair color for Hair and eyewear for Accessories.
            final SubItem subItem = (SubItem) expandableMakeupItem.getSubItem(0);
            // The animator reports the end from the list's layout pass: the room is entered after it.
            menuRecyclerView.post(subItem::performClick);
            menuAnimator.setAnimationsFinishedListener((RecyclerView.ItemAnimator.ItemAnimatorFinishedListener) null);//Nullify to prevent leaks
        } else if (expandableMakeupItem.getMode() == MakeupMode.EYE) { // Eye Item
            // After the Eye group collapses, a full rebind of the menu is posted.
            menuRecyclerView.post(() -> collapseMenu());
        }
        // Restored after both expansions and collapses, undoing what dismissAndClick turned off.
        scrollEnabled = true;
        menuAdapter.setAnimationOnForwardScrolling(true).setAnimationOnReverseScrolling(true);
        busySession.close();
    }

    /**
     * Only rebinds every item through notifyDataSetChanged.
     */
    private void collapseMenu() {
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the position for enterLooks, then scrolls so the item sits the t36dp dimension from
     * the start; a position of -1 from a failed lookup is clamped to 0.
     */
    private void scrollToMenuItem(final int position) {
        selectedPosition = position;
        ((LinearLayoutManager) menuRecyclerView.getLayoutManager()).scrollToPositionWithOffset(
                Math.max(position, 0), ColorUtils.getDimensionPixelSize(R.dimen.t36dp));
    }

    /**
     * Scrolls to the first sub item that matches, by beauty mode when subType is null or NONE and
     * otherwise by sub type. With FACE_CONTOUR and NONE the mode match hits the contour item,
     * which is listed before highlight; with HIGHLIGHT it reaches the highlight item. No match
     * scrolls nothing.
     */
    private void scrollToSubItem(ExpandableMakeupItem expandableMakeupItem, BeautyMode beautyMode, ItemSubType subType) {
        SubItem target;
        for (SubItem subItem : (List<SubItem>) expandableMakeupItem.getSubItems()) {
            if (subType == null || subType == ItemSubType.NONE) {
                if (subItem.getBeautyMode() == beautyMode) {
                    target = subItem;
                } else {
                    continue;
                }
            } else {
                if (subItem.getSubType() == subType) {
                    target = subItem;
                } else {
                    continue;
                }
            }
            RecyclerViewScroller.scrollToPosition(menuRecyclerView, menuAdapter.getGlobalPositionOf(target));
            break;
        }
    }

    /**
     * Expands the first group whose makeup mode equals bm's, scrolls to it and then to its sub
     * item; a beauty mode whose makeup mode matches no group changes nothing.
     */
    private void selectMenuItem(BeautyMode bm,ItemSubType fsta)  {
        for (eu.davidea.flexibleadapter.items.AbstractFlexibleItem<? extends eu.davidea.viewholders.FlexibleViewHolder> item : menuItems) {
            if (item instanceof ExpandableMakeupItem) {
                final ExpandableMakeupItem exItem = ((ExpandableMakeupItem) item);
                if (bm.getMakeupMode() == exItem.getMode()) {
                    // With auto-collapse on, expanding this group closes any other open group.
                    menuAdapter.expand(exItem);
                    scrollToMenuItem(menuAdapter.getGlobalPositionOf((eu.davidea.flexibleadapter.items.IFlexible) exItem));
                    scrollToSubItem(exItem, bm, fsta);
                    return;
                }
            }
        }
    }


    /** The menu's tip: while one is up, a tap on a menu item only closes it. None is up until one is shown. */
    static final class TipCtrl {
        private boolean dismissed = true;

        boolean isDismissed() {
            return dismissed;
        }

        void dismiss() {
            dismissed = true;
        }
    }

    /**
     * One instance per fragment; onItemClick reads it and dismisses it.
     */
    private final TipCtrl tipCtrl = new TipCtrl();

    TipCtrl getTipCtrl() {
        return tipCtrl;
    }
}
