/*
 * Base for the fragments that make up the live-camera makeup panels, with hooks that subclasses
 * fill in for their beauty mode, panel view and intent handling. It owns a disposable container
 * that exists only between onCreate and onDestroy. setCamera wires in the camera, its effect
 * controller and its message channel. onActivityCreated then reads the launching intent's flags,
 * builds the product-info unit, sets up the panel's slide-in, binds the consultation buttons and
 * pushes the feature and session flags to the camera. Bundles given to applyBundle wait until
 * resume. Static helpers build the colors to apply from the selected adapter item, filling unset
 * values from the SKU unit.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.MessageChannel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraViewListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.AccessibilityActionHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;

import java.util.List;
import java.util.Random;

/**
 * getBeautyMode and getPanelView are called from onActivityCreated and updateCameraFlags, so
 * subclasses must answer them once the view exists.
 */
public abstract class LiveBaseFragment extends Fragment implements DisposableHost, AccessibilityActionHandler {
    private static final String TAG = "LiveBaseFragment";
    /**
     * Holds the consultation button unit; it starts as EMPTY, is created on the first show, and is
     * released and reset to EMPTY in onDestroy.
     */
    public final PanelButtons panelButtons = new PanelButtons();
    /** Drops clicks on the panel's items while an earlier one is still being handled. */
    public final AsyncTaskHelper clickGuard = new AsyncTaskHelper();
    /**
     * Static, so one back-dialog session is shared by every live panel; showBackDialog closes the
     * one it holds before opening another.
     */
    protected final static BusySession.SessionHolder dialogManager = new BusySession.SessionHolder();
    protected boolean isVideoConsultation;
    public CameraUiInterface camera;
    protected boolean isShopMode;
    protected boolean hasMeetingInfo;
    protected BaseFragmentActivity.Support support;
    protected ApplyEffectCtrl applyEffectCtrl;
    protected LiveCategoryListener cameraView;
    protected boolean isHairCategory;
    private Bundle pendingArguments;
    /**
     * Starts from the brand setting's camera type when the fragment is constructed; setMode calls
     * onModeChanged only when the value actually differs.
     */
    private int mode = ConsultationModeUnit.getBrandSetting().getCameraType();
    private CompositeDisposable disposables;
    /**
     * Completes at once by default, so the panel slides in right after its first layout; the field
     * is read at that first layout, so a subclass replacing it before then delays the slide-in
     * until its own completable finishes.
     */
    protected Completable completable = Completable.complete();
    /**
     * Stays NOP unless setCamera receives a camera that is also a MessageChannel; PanelButtons
     * passes it on when it creates its unit.
     */
    protected MessageChannel msgHandler = MessageChannel.NOP;
    protected ProductItemInfoUnit productPanel;

    @Override
    public void addDisposable(Disposable disposable) {
        // The field is read once into a local, so the null check and the add use the same
        // container. Before onCreate or after onDestroy the disposable is only logged with a stack
        // trace and is not tracked, so onDestroy will not dispose it.
        CompositeDisposable disposables = this.disposables;
        if (disposables == null) {
            Log.warn(TAG, "call addDisposable before fragment create!", new Throwable());
            return;
        }
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        // Same guard as addDisposable; outside the create-to-destroy window nothing is removed.
        CompositeDisposable disposables = this.disposables;
        if (disposables == null) {
            Log.warn(TAG, "call removeDisposable before fragment create!", new Throwable());
            return;
        }
        disposables.remove(disposable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so every addDisposable call made before this point is dropped.
        disposables = new CompositeDisposable();
    }

    public void onPrepare() {
    }

    public abstract BeautyMode getBeautyMode();

    public abstract String getLiveTag();

    public abstract View getPanelView();

    public void onHidden() {
    }

    @Override
    public void onDestroy() {
        // The button unit is released before being swapped for EMPTY, so any show after this
        // builds a fresh unit rather than reusing a released one.
        panelButtons.unit.release();
        panelButtons.unit = VideoConsultationPanelButtonUnit.EMPTY;
        // Cancels every tracked subscription, including the panel's slide-in; nulling the field
        // makes later add or remove calls warn instead of touching a disposed container.
        disposables.dispose();
        disposables = null;
        super.onDestroy();
    }

    /**
     * Returns the pending bundle and clears it, so each bundle is handed out once; a second call
     * returns null.
     */
    public Bundle takeArguments() {
        Bundle args = pendingArguments;
        pendingArguments = null;
        return args;
    }

    public void setPendingArguments(Bundle bundle) {
        pendingArguments = bundle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity is unwrapped before use, and every flag below is read from its intent.
        Activity activity = ActivityIntentSource.unwrap(getActivity());
        // A BaseFragmentActivity host shares its own Support; any other host gets a new Support
        // wrapping the activity.
        if (activity instanceof BaseFragmentActivity) {
            support = ((BaseFragmentActivity) activity).getSupport();
        } else {
            support = new BaseFragmentActivity.Support(activity);
        }
        isVideoConsultation = CameraCtrl.isVideoConsultation(activity.getIntent());
        isShopMode = CameraCtrl.isShopCam(activity.getIntent());
        // Only the presence of the extra counts here; PanelButtons.show passes this flag into the
        // unit it creates.
        hasMeetingInfo = activity.getIntent().hasExtra("MEETING_INFO");
        isHairCategory = CameraCtrl.isHairCam(activity.getIntent());
        Log.info(TAG, "isHairCategory assign to " + isHairCategory);
        // getProductInfoView reads getView, so this relies on the fragment's view already
        // existing, which holds by the time onActivityCreated runs.
        productPanel = new ProductItemInfoUnit(getBeautyMode(), getProductInfoView());
        final View panel = getPanelView();
        if (panel != null) {
            // The filter ties the slide-in subscription to the fragment's hang-up state and is
            // checked again when the animation ends.
            final ActivityChecker.HangUpFilter hangUpFilter = PermissionChecker.createHangUpFilter(this);
            // After the first layout, hide the panel and slide it in once the completable finishes
            panel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, int left, int top,
                                           int right, int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    // Removing the listener first makes it run once, for the first layout only.
                    v.removeOnLayoutChangeListener(this);
                    // Kept invisible until the completable finishes, so the panel does not show
                    // before its slide-in starts.
                    v.setVisibility(View.INVISIBLE);
                    // The subscription is tracked, so onDestroy cancels a slide-in that has not
                    // started yet.
                    addDisposable(completable
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(RxHangUpCompletable.bind(hangUpFilter))
                            .subscribe(new Action() {
                                @Override
                                public void run() throws Exception {
                                    final Animator anim = AnimatorInflater.loadAnimator(getActivity(), R.animator.panel_slide_fade_in_top);
                                    anim.setTarget(v);
                                    anim.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // If the filter still passes when the animation ends,
                                            // hidePanel runs; its base version tells the button
                                            // unit to show its teaching-mode indicator.
                                            if (hangUpFilter.pass()) {
                                                hidePanel();
                                            }
                                        }
                                    });
                                    anim.start();
                                    v.setVisibility(View.VISIBLE);
                                }
                            }, Functions.emptyConsumer()));
                }
            });
        }

        // The base bindPanelClicks calls panelButtons.show, which creates the unit with the
        // current msgHandler, so setCamera must come before this step for the unit to get the
        // camera's channel rather than NOP.
        bindPanelClicks();
        updateCameraFlags();
    }

    /**
     * When both info views exist, the one matching the intent (shop camera or not) is shown, the
     * other is set to GONE, and the visible one is returned. Otherwise it returns the whole
     * fragment view, which is null if no view exists.
     */
    protected View getProductInfoView() {
        View panel = getView();
        if (panel != null &&
                ActivityChecker.isAlive(getActivity())) {
            View genericProductInfo = panel.findViewById(R.id.generic_product_info);
            View shopProductInfo = panel.findViewById(R.id.shop_product_info);
            if (genericProductInfo != null &&
                    shopProductInfo != null) {
                if (CameraCtrl.isShopCam(getActivity().getIntent())) {
                    shopProductInfo.setVisibility(View.VISIBLE);
                    genericProductInfo.setVisibility(View.GONE);
                    return shopProductInfo;
                }
                shopProductInfo.setVisibility(View.GONE);
                genericProductInfo.setVisibility(View.VISIBLE);
                return genericProductInfo;
            }
        }
        return panel;
    }

    /**
     * The base panel binds its buttons with no click listener; subclasses override this to pass
     * one.
     */
    protected void bindPanelClicks() {
        panelButtons.show(null);
    }

    protected VideoConsultationPanelButtonUnit.Type getPanelButtonType() {
        return VideoConsultationPanelButtonUnit.Type.NONE;
    }

    protected void hidePanel() {
        panelButtons.hide();
    }

    /**
     * Does anything only for a CameraCtrl. Both flags are false in consultation mode or while
     * exclusive mode is active. Otherwise features need the camera's feature to be available or
     * the mode to be in EDIT_BEAUTY_MODES, and the session needs an effect for the mode plus an
     * active camera session.
     */
    protected void updateCameraFlags() {
        if (camera instanceof CameraCtrl) {
            boolean featureEnabled = !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() &&
                    !ExclusiveModeUnit.isActive() &&
                    (((CameraCtrl) camera).isFeatureAvailable() || DataEditCenter.EDIT_BEAUTY_MODES.contains(getBeautyMode()));

            // A new edit-data object comes from the factory on each call, used here only to ask
            // whether the mode has an effect.
            DataEditCenter dataEditCenter = MakeupDataFactory.createMakeupData();
            boolean sessionEnabled = !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() &&
                    !ExclusiveModeUnit.isActive() &&
                    dataEditCenter.hasEffect(getBeautyMode()) &&
                    CameraSessionManager.getInstance().isSessionActive();
            ((CameraCtrl) camera).setFeatureEnabled(featureEnabled);
            ((CameraCtrl) camera).setSessionEnabled(sessionEnabled);
        }
    }

    /**
     * The camera must be non-null because its settings are read at once. It is stored both as the
     * camera and as the category listener, and msgHandler falls back to NOP for cameras that are
     * not a MessageChannel.
     */
    public final void setCamera(CameraUiInterface camera) {
        this.camera = camera;
        cameraView = camera;
        applyEffectCtrl = camera.getCameraSettings().getApplyEffectCtrl();
        msgHandler = camera instanceof MessageChannel ? (MessageChannel) camera : MessageChannel.NOP;
    }

    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return SkuPanel.SkuPanelListener.DEFAULT;
    }

    public CameraUiInterface getCamera() {
        return camera;
    }

    /** Re-reads what the launching intent asks of the panel; the base panel has nothing to read. */
    public void onNewIntent() {
    }

    /**
     * reload calls refresh, and onReinitRequested calls reload, so unless a subclass overrides one
     * of them all three end in onNewIntent.
     */
    public void refresh() {
        onNewIntent();
    }

    /** True when the panel handled the back key; the base panel leaves it to the camera. */
    public boolean onBackPressed() {
        return false;
    }

    /** Like the first-commit live panels, a live panel moves nothing on a fling or an accessibility action. */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }

    @Override
    public void performAction() {
    }

    @Override
    public boolean canPerformAction() {
        return false;
    }

    /** The bundle is handled at the next resume, or at once when the panel is already resumed. */
    public void applyBundle(Bundle bundle) {
        // A second call before resume replaces the earlier pending bundle, so only the last one is
        // handled.
        setPendingArguments(bundle);
        if (isResumed()) {
            handlePendingArguments();
        }
    }

    /**
     * Only a true BUNDLE_KEY_CALL_ON_NEW_INTENT triggers anything. The key is removed from the
     * bundle before onNewIntent runs, and other keys are ignored here.
     */
    private void handlePendingArguments() {
        Bundle bundle = takeArguments();
        if (bundle != null && bundle.getBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", false)) {
            bundle.remove("BUNDLE_KEY_CALL_ON_NEW_INTENT");
            onNewIntent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pending arguments are handled on each resume, before the meeting check.
        handlePendingArguments();

        // The close button is hidden only when the teaching mode is enabled and the intent carries
        // meeting info whose meeting is not ongoing; without that extra nothing changes.
        if (panelButtons.isShowing() && ActivityChecker.isAlive(getActivity())) {
            MeetingInfo meetingInfo = getActivity().getIntent().getParcelableExtra("MEETING_INFO");
            if (meetingInfo != null && !meetingInfo.ongoing) {
                hideCloseButton();
            }
        }
    }

    private void hideCloseButton() {
        if (ActivityChecker.isAlive(getActivity())) {
            // Looked up in the whole activity's view tree, not only in this fragment's view.
            View closeContainer = getActivity().findViewById(R.id.livePanelCloseBtnContainer);
            if (closeContainer != null) {
                closeContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null when the selected item has no colors. Otherwise it starts from the item's first
     * color, and if the session's selected color for the mode equals it, the session's instance is
     * used instead.
     */
    public static YMKPrimitiveData.DetectedColor resolveColor(SkuUnit unit, BeautyMode mode,
                                                              ColorAdapter<?, ?> colorAdapter) {
        if (CollectionUtils2.isEmpty(colorAdapter.getSelectedItem().getColors())) {
            return null;
        }
        YMKPrimitiveData.DetectedColor protoColor = colorAdapter.getSelectedItem().getColors().get(0);
        YMKPrimitiveData.DetectedColor c = CameraSessionManager.getInstance().getSelectedColor(mode);
        if (c != null && c.equals(protoColor)) {
            protoColor = c;
        }
        // Works on a copy, so setting the value below changes neither the adapter's nor the
        // session's object.
        YMKPrimitiveData.DetectedColor color = new YMKPrimitiveData.DetectedColor(protoColor);
        // A value of -1 marks an unset color. For example, at session level 3 it becomes the
        // primary index that the SKU unit returns for index 3.
        if (protoColor.getValue() == -1) {
            color.setValue(unit.getColorIndices(new SkuUnit.ColorIndices.Builder()
                    .setIndex(CameraSessionManager.getLevel(mode))
                    .build()).getPrimaryIndex());
        }
        return color;
    }

    /**
     * The session's cached list replaces the panel's only when it is non-empty, equals the panel's
     * list, and the selected SKU's key matches the mode key. Unlike resolveColor, unset values are
     * written into the list's own elements, so the adapter's or cache's colors are changed in
     * place.
     */
    public static List<YMKPrimitiveData.DetectedColor> resolveColors(SkuUnit unit, BeautyMode mode,
                                                                     ColorAdapter<?, ?> colorAdapter) {
        List<YMKPrimitiveData.DetectedColor> colorsFromPanel = colorAdapter.getSelectedItem().getColors();
        List<YMKPrimitiveData.DetectedColor> colorList = CameraSessionManager.getInstance().getCachedColors(mode);
        if (!CollectionUtils2.isEmpty(colorList) && colorList.equals(colorsFromPanel)
                && colorAdapter.getSelectedItem().getSkuItem().getSkuItem().getKey().equals(CameraSessionManager.getInstance().getModeKey(mode))) {
            colorsFromPanel = colorList;
        }

        // The default is computed once from the session level and applied to every unset entry.
        int defaultColor = unit.getColorIndices(new SkuUnit.ColorIndices.Builder()
                .setIndex(CameraSessionManager.getLevel(mode))
                .build()).getPrimaryIndex();
        for (YMKPrimitiveData.DetectedColor color : colorsFromPanel) {
            if (color.getValue() == -1) {
                color.setValue(defaultColor);
            }
        }
        return colorsFromPanel;
    }

    /**
     * Same as resolveColors without the cache check: unset values in the selected item's colors
     * are filled in place, and the same list is returned.
     */
    public static List<YMKPrimitiveData.DetectedColor> fillUnsetColors(SkuUnit unit, BeautyMode mode,
                                                                       ColorAdapter<?, ?> colorAdapter) {
        List<YMKPrimitiveData.DetectedColor> colorsFromPanel = colorAdapter.getSelectedItem().getColors();
        int defaultColor = unit.getColorIndices(new SkuUnit.ColorIndices.Builder()
                .setIndex(CameraSessionManager.getLevel(mode))
                .build()).getPrimaryIndex();
        for (YMKPrimitiveData.DetectedColor color : colorsFromPanel) {
            if (color.getValue() == -1) {
                color.setValue(defaultColor);
            }
        }
        return colorsFromPanel;
    }

    /**
     * Both calls set the first tryout flag; only the clicked variant also sets the second.
     */
    public static void logTryoutShown() {
        YMKTryoutEvent.setFlags(true, false);
    }

    public static void logTryoutClicked() {
        YMKTryoutEvent.setFlags(true, true);
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode(int mode) {
        if (mode != getMode()) {
            this.mode = mode;
            onModeChanged(mode);
        }
    }

    protected void onModeChanged(int mode) {
    }

    /**
     * support is assigned in onActivityCreated, so this must not be called before then.
     */
    public BusySession startBusySession() {
        return support.openDefaultSession();
    }

    public void showBackDialog() {
        // NotAnError is passed so the log records the call's stack trace without marking it as a
        // failure.
        Log.info(TAG, "", new NotAnError());
        if (dialogManager.hasSession()) {
            dialogManager.close();
        }
        // Casts the default session to ViewSession and stores it in the shared holder, so the next
        // showBackDialog can close it.
        ViewSession session = (ViewSession) support.openDefaultSession();
        dialogManager.setSession(session);
        session.attachView(ViewGroupFinder.findView(getActivity(), R.id.cameraBackButton));
        session.setVisible(true);
        // On confirmation the session is closed and back is pressed on the activity, but only if
        // it is still alive; the callback returns false.
        session.showDialog(() -> {
            session.close();
            Activity activity = getActivity();
            if (ActivityChecker.isAlive(activity)) {
                activity.onBackPressed();
            }
            return false;
        });
    }

    // Picks a random index in [1, max - 1] that differs from excludeIndex.
    public int randomIndexExcluding(int max, int excludeIndex) {
        // A max below 2, or a range holding only excludeIndex, returns 0 without drawing.
        if (max < 2 || (max == 2 && excludeIndex == 1)) {
            return 0;
        }
        // nextInt(max - 1) + 1 draws from 1 to max - 1; with max 4 and excludeIndex 2 it draws
        // from {1, 2, 3} and draws again on 2. An excludeIndex outside that range, such as 0,
        // never matches, so one draw is enough.
        int index = new Random().nextInt(max - 1) + 1;
        if (index == excludeIndex) {
            return randomIndexExcluding(max, excludeIndex);
        } else {
            return index;
        }
    }

    /**
     * Shared by both list checks below and equal to what getSkuTypeName returns.
     */
    protected String getDeepLinkType() {
        BeautyMode mode = getBeautyMode();
        return mode.getDeepLinkType();
    }

    /**
     * Null or empty consultation feature lists give false; otherwise the panel's deep-link type
     * must appear in the list.
     */
    protected boolean isInWhitelist() {
        List<String> names = ConsultationModeUnit.getInstance().getConsultationFeatures();
        if (CollectionUtils2.isEmpty(names)) {
            return false;
        }
        String type = getDeepLinkType();
        return names.contains(type);
    }

    /**
     * Same check against the brand setting's brand list; null or empty gives false.
     */
    protected boolean isInBlacklist() {
        List<String> names = ConsultationModeUnit.getBrandSetting().getBrandList();
        if (CollectionUtils2.isEmpty(names)) {
            return false;
        }
        String type = getDeepLinkType();
        return names.contains(type);
    }

    public interface OnIndexChangeListener {
        void onIndexChanged(int index);
    }

    /**
     * The flash state is true only when the mode is in the brand list and value is true; cameras
     * that are not a CameraViewListener are left alone.
     */
    protected void setHairMode(boolean value) {
        if (camera instanceof CameraViewListener) {
            ((CameraViewListener) camera).setFlashState(isInBlacklist() && value);
        }
    }

    /**
     * An inner class, so it reads the fragment's current button type, meeting flag and message
     * channel each time it creates or binds a unit.
     */
    public class PanelButtons {
        VideoConsultationPanelButtonUnit unit = VideoConsultationPanelButtonUnit.EMPTY;
        /** The look whose buttons were set last. */
        String looksId = "";

        /**
         * The unit is created only while it is EMPTY, using the type at that moment, but it is
         * rebound with the current type and listener on every call.
         */
        public void show(View.OnClickListener listener) {
            if (unit == VideoConsultationPanelButtonUnit.EMPTY) {
                unit = VideoConsultationPanelButtonUnit.create(getPanelButtonType(), hasMeetingInfo, LiveBaseFragment.this, msgHandler);
            }
            unit.bindButton(getPanelButtonType(), listener);
        }

        public boolean isShowing() {
            return unit.isTeachingModeEnabled();
        }

        public boolean isReady() {
            return msgHandler != null && unit.isTeachingModeInMeeting();
        }

        public boolean isVisible() {
            return unit.isTeachingModeOutsideMeeting();
        }

        void hide() {
            unit.showTeachModeIndicator();
        }

        public void attach() {
            unit.show();
        }

        public void detach() {
            unit.hide();
        }

        /**
         * setLabel, setSubtitle and setHint each store their text as looksId, so getLooksId
         * returns whichever of them ran last.
         */
        public void setLabel(String text) {
            looksId = text;
            unit.setLookDetailsVisible(text);
        }

        public void setSubtitle(String text) {
            looksId = text;
            unit.setAddToCartVisible(text);
        }

        public void setHint(String text) {
            looksId = text;
            unit.setNoButtonVisible(text);
        }

        public boolean isSelected() {
            return unit.isMeetingActive();
        }

        /**
         * True only while the teaching mode is enabled and no meeting is active.
         */
        public boolean isAvailable() {
            if (isShowing()) {
                return !isSelected();
            }
            return false;
        }

        public MeetingInfo getMeetingInfo() {
            return unit.getMeetingInfo();
        }
    }

    /** The look the panel's consultation buttons stand for; "" before any. */
    public String getLooksId() {
        return panelButtons.looksId;
    }

    /** The screen turned (a Surface.ROTATION_* value); the base panel moves nothing. */
    public void onRotationChanged(int rotation) {
    }

    /** The title of the panel's header; none by default. */
    public String getPanelTitle() {
        return null;
    }

    /** Whether the panel lists a single brand's SKUs. */
    public boolean isOneBrand() {
        return false;
    }

    /** Reads the panel's items again. */
    public void reload() {
        refresh();
    }

    /** The SKU type the panel lists: the deep-link type of its beauty mode. */
    protected String getSkuTypeName() {
        return getBeautyMode().getDeepLinkType();
    }

    /** Whether the user may pick a SKU in the panel. */
    public boolean isSkuSelectable() {
        return false;
    }

    /** The panel is to be set up again (its brand setting changed). */
    public void onReinitRequested() {
        reload();
    }

    /** Whether the panel has a sub menu (a row of categories under it). */
    protected boolean hasSubMenu() {
        return false;
    }

    /** Whether a fling over the preview moves through the panel's items. */
    public boolean isSwipeEnabled() {
        return false;
    }

    /** The panel's reset was asked; a panel without one does nothing. */
    public void onPanelReset() {
    }

    /** The panel was closed. */
    public void onPanelClosed() {
    }

    /** Back leaves the camera: a shop camera was opened for this panel's product alone. */
    public boolean isExitRequested() {
        return isShopMode;
    }
}
