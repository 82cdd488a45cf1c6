package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import java.util.Collections;
import java.util.List;

/**
 * What the camera screen and its panels see of a camera controller (CameraCtrl, LiveCameraCtrl,
 * PipCameraCtrl): the screen's lifecycle and keys, and the live camera viewer and category list that
 * panels use (makeup kernel, state, categories, event mode and tab). Also remembers the SKU that the
 * camera intent asked for.
 */
public abstract class CameraUiInterface implements LiveCameraViewer, LiveCategoryListener, SurfaceHolder.Callback {
    private static volatile BeautyMode intentSkuMode;
    private static volatile String intentSkuGuid = "";

    /** Remembers the SKU type and guid of a camera intent, for {@link #getIntentSkuGuid}. */
    protected static void rememberIntentSku(Intent intent) {
        String type = intent != null ? intent.getStringExtra("SkuType") : null;
        String guid = intent != null ? intent.getStringExtra("SkuGuid") : null;
        intentSkuMode = type != null ? BeautyMode.valueOfDeepLinkType(type) : null;
        intentSkuGuid = guid != null ? guid : "";
    }

    /** The SKU guid that the camera intent names for this mode, or "". */
    public static String getIntentSkuGuid(BeautyMode mode) {
        return mode != null && mode == intentSkuMode ? intentSkuGuid : "";
    }

    /** The centred part of a frame that has the view's aspect (height / width of the frame). */
    public static Rect computeCropRect(int frameWidth, int frameHeight, float frameAspect, float viewAspect) {
        if (frameAspect > viewAspect) {
            int height = Math.round(frameWidth * viewAspect) & ~1;
            int top = ((frameHeight - height) / 2) & ~1;
            return new Rect(0, top, frameWidth, top + height);
        }
        int width = Math.round(frameHeight / viewAspect) & ~1;
        int left = ((frameWidth - width) / 2) & ~1;
        return new Rect(left, 0, left + width, frameHeight);
    }

    /**
     * Padding of the camera area for a preview of inner size (width < height) scaled to the
     * parent's width: the preview keeps the top and ends at the bottom limit (or where the scaled
     * preview ends, if sooner); the rest of the parent below is padding.
     */
    protected static Rect computePreviewPadding(int innerWidth, int innerHeight, int parentWidth, int parentHeight,
                                                int bottomLimit, int scaledHeight) {
        int shown = Math.min(Math.min(scaledHeight, bottomLimit > 0 ? bottomLimit : parentHeight), parentHeight);
        return new Rect(0, 0, 0, Math.max(0, parentHeight - shown));
    }

    public abstract void init();

    public void onStart() {
    }

    /** Whether the screen may resume the camera. */
    public boolean isReady() {
        return hasPermissions();
    }

    public void prepareResume() {
    }

    public abstract void startCamera();

    public abstract void onPause();

    public void onStop() {
    }

    public abstract void onDestroy();

    /** The app is being closed: the camera is let go. */
    public void onTerminate() {
        stopCamera();
    }

    public abstract void stopCamera();

    public abstract void onNewIntent();

    /** Whether the controller takes the key; the screen handles it otherwise. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /** Whether the screen may go back (false while the controller closes something of its own). */
    public boolean canGoBack() {
        return !onBackPressed();
    }

    /** Closes what the controller shows over the camera; true if something was closed. */
    public boolean onBackPressed() {
        return false;
    }

    public abstract boolean hasPermissions();

    public abstract MakeupCamKernel getCameraSettings();

    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return null;
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return Collections.emptyList();
    }

    /** A controller without a category bar takes no category. */
    @Override
    public void addCategory(LiveCategoryCtrl.LiveCategory category) {
    }

    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
    }

    @Override
    public abstract YMKLiveCamEvent.Mode getMode();

    @Override
    public abstract LiveCategoryCtrl.TabCategory getTabCategory();

    @Override
    public abstract boolean isStarted();

    @Override
    public abstract boolean isPreviewing();

    @Override
    public abstract boolean isCameraReady();

    @Override
    public abstract boolean isLiveCamEnabled();

    @Override
    public void startCapture() {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void setLiveMode(boolean mode) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setShowing(boolean showing) {
    }

    @Override
    public void setLookGuid(String guid) {
    }

    @Override
    public void selectTab(int pos) {
    }

    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    public boolean isWideAspect() {
        return false;
    }

    public void increaseApplyingEffectCount() {
    }

    public void reduceApplyingEffectCount() {
    }

    public boolean isApplyingEffect() {
        return false;
    }

    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        return Futures.immediateFuture(template);
    }

    public boolean isSpecialMode() {
        return false;
    }

    public boolean isPanelFullyTransparent() {
        return false;
    }

    public void initBenchmark() {
    }

    @Override
    public void openUri(Uri uri) {
    }

    @Override
    public void setResultUri(Uri uri) {
    }

    @Override
    public void setSku(SkuUnit unit, int skuIndex) {
    }

    public void setTitle(CharSequence title) {
    }

    public void setSubtitle(String title) {
    }

    public void setCancelable(boolean cancelable) {
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public void setProgress(int progress) {
    }

    public void setSecondaryProgress(int progress) {
    }

    public void showHint(boolean show) {
    }

    /** A short hint over the camera, e.g. the pattern number after a fling. */
    public void showHint(CharSequence text) {
        ToastUtils.show(text);
    }

    public void setChecked(boolean checked) {
    }

    /** The SKU panel closed: a controller with its own bars shows them again. */
    public void restoreUi() {
    }

    /** Whether the pattern list is off for this controller (none turns it off by default). */
    public boolean isPatternDisabled() {
        return false;
    }
}
