/*
 * Shows a captured camera photo in a full-screen preview with retake, save, share, edit-makeup,
 * frame and sign-up actions; a long press swaps in the unretouched bitmap. Save, share and the
 * sign-up banner all go through saveImage. It checks for look changes on a background pool,
 * exports through CapturedPhotoSaver, caches the result in savedResult so later actions reuse it,
 * and holds a saved notice on screen for one second before completing. The current export future
 * lives in exportFuture so dismiss can cancel it. Static state (hairCamMode, showCount and
 * ShareActionProvider.lookInfoBuilder) is shared across instances; it selects the analytics events
 * and decides when the sign-up banner appears.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.clflurry.AnalyticsSettings;
import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseDialogFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Meri_Add_Wali_Class;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.BeautyModeChangeHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamPreviewpage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamPreviewpage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKResultPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSaveEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKShareToEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.ShareInfoRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CloudAlbumStorageWarning;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit.CapturedPhotoSaver;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.ShareDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.ActivityResumeObserver;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import java.util.Set;
import java.util.UUID;

import w.dialogs.BaseDialog;

/**
 * Built only through Builder. The activity given must be a BaseSupport, since getHost casts
 * getActivity() to it, and share sheets appear only when it is also a FragmentActivity.
 */
public final class SharePhotoDialog
        extends BaseDialog {
    private final Bitmap effectBitmap;
    private final Bitmap originalBitmap;
    private final boolean flattenEffect;
    final SaveListener listener;
    private final Runnable collageAction;
    private final boolean showFrameButton;
    /**
     * Future of the latest save, share or sign-up export; assigned by the click listeners and
     * cancelled in dismiss if still running.
     */
    ListenableFuture<Exporter.ExportResult> exportFuture;
    /**
     * Static, so every instance and the static logShowEvent see the mode set by the most recently
     * constructed dialog; it picks hair-cam versus live-cam analytics events.
     */
    static boolean hairCamMode = false;

    Meri_Add_Wali_Class meraAD;
    private View shareButton;
    private View retakeButton;
    private View frameButton;
    private View makeupButton;
    private View saveButton;
    private View previewArea;
    private ImageView previewOriginal;
    private ImageView previewEffect;
    private View registerBenefits;
    private ActivityResumeObserver panelHelper;

    /**
     * When true, each button handler returns immediately; the makeup handler sets it just before
     * leaving for the editor, so a second tap does nothing.
     */
    boolean busy;

    /**
     * Logs the first show. On each later resume of the host activity it logs another show, counts
     * it in showCount and re-evaluates the sign-up banner, except for the one resume that follows
     * startAccountSignIn.
     */
    private void setupPanelHelper() {
        logShowEvent();
        panelHelper = new ActivityResumeObserver(getActivity()) {
            @Override
            protected void onActivityResumed() {
                // skip reset after dialog to sign activity
                if (skipNextReset) {
                    skipNextReset = false;
                    return;
                }
                onPreviewShown();
                showCount += 1;
                updateRegisterBenefits();
            }
        };
    }

    /**
     * Starts with the effect image visible and the original hidden. The showCount increment below
     * counts this showing, so the banner check right after it sees the new value.
     */
    private void bindViews() {
        previewArea = findViewById(R.id.previewArea);

        previewOriginal = (ImageView) findViewById(R.id.previewOriginal);
        previewOriginal.setImageBitmap(originalBitmap);
        previewOriginal.setVisibility(View.INVISIBLE);

        previewEffect = (ImageView) findViewById(R.id.previewEffect);
        previewEffect.setImageBitmap(effectBitmap);
        previewEffect.setVisibility(View.VISIBLE);

        shareButton = findViewById(R.id.shareButton);
        retakeButton = findViewById(R.id.videoRetakeButton);
        frameButton = findViewById(R.id.frameButton);
        makeupButton = findViewById(R.id.makeupButton);
        saveButton = findViewById(R.id.saveButton);

        frameButton.setVisibility(showFrameButton ? View.VISIBLE : View.GONE);
        frameButton.setOnClickListener(
                this.getHost().getDialogLock().wrap(
                        this::onCollageClick));

        showCount += 1;
        registerBenefits = findViewById(R.id.registerBenefits);
        updateRegisterBenefits();

        // View sizes are zero until the first layout, so padding is computed in a one-shot layout
        // listener that removes itself before measuring.
        previewOriginal.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        previewOriginal.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        applyPreviewPadding(effectBitmap.getWidth(), effectBitmap.getHeight());
                    }
                });
    }

    /**
     * Logs the collage operation and runs the caller-supplied action; the frame button is hidden
     * unless the builder enabled it.
     */
    private void onCollageClick(View v) {
        if (busy) {
            return;
        }
        new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.COLLAGE).send();
        collageAction.run();
    }


    private void bindListeners() {
        // onDown returning true makes the detector, and so onTouch, claim ACTION_DOWN. That keeps
        // the rest of the gesture arriving here, so the long press and the release are both seen.
        final GestureDetector previewTouchListener = new GestureDetector(getContext(), new PreviewGestureListener());
        previewArea.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Releasing or cancelling the touch restores the effect image, undoing the
                        // long-press swap in PreviewGestureListener.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP
                                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {

                            previewOriginal.setVisibility(View.INVISIBLE);
                            previewEffect.setVisibility(View.VISIBLE);
                        }
                        return previewTouchListener.onTouchEvent(event);
                    }
                });

        // Retake only logs the operation and dismisses; dismiss also cancels any export still
        // running.
        retakeButton.setOnClickListener(
                getHost().getDialogLock().wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (busy) {
                            return;
                        }
                        if (hairCamMode) {
                            YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
                            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.RETAKE).send();
                        } else {
                            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
                            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.RETAKE).send();
                        }
                        dismiss();
                    }
                }));
        // The save, makeup, share and sign-up listeners are field initialisers, so they already
        // exist when onCreate binds them here.
        saveButton.setOnClickListener(getHost().getDialogLock().wrap(saveClickListener));
        makeupButton.setOnClickListener(getHost().getDialogLock().wrap(makeupClickListener));
        shareButton.setOnClickListener(getHost().getDialogLock().wrap(shareClickListener));
        registerBenefits.setOnClickListener(getHost().getDialogLock().wrap(registerClickListener));
    }

    private final class PreviewGestureListener
            extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Holding a finger down shows the unretouched original in place of the effect image until
         * the touch ends.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            previewOriginal.setVisibility(View.VISIBLE);
            previewEffect.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Apply padding so that the whole preview fits into the preview area
     */
    private void applyPreviewPadding(int width, int height) {
        // The preview image view's current size is taken as the area the photo must fit into.
        final int surfaceWidth = previewOriginal.getWidth();
        final int surfaceHeight = previewOriginal.getHeight();

        // Swapping makes the computation treat every bitmap as portrait: a bitmap 1920 wide and
        // 1080 high is measured as 1080 wide by 1920 high.
        if (width > height) {
            // swap width & height if landscape
            int t = height;
            height = width;
            width = t;
        }

        Rect padding = computePreviewPadding(
                width, height, surfaceWidth, surfaceHeight);
        previewArea.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /**
     * Works in integer pixels and keeps the aspect ratio. desiredWidth holds the height the photo
     * takes when scaled to the full parent width. If that height fits, the gap goes below as
     * bottom padding; otherwise the photo is scaled to the parent height and the spare width is
     * split left and right. Example: a 1080x1440 bitmap in a 1080x1920 parent takes 1440, so
     * bottom padding is 1920 - 1440 = 480.
     */
    private Rect computePreviewPadding(int bmpWidth, int bmpHeight, int parentWidth, int parentHeight) {
        int paddingLeft = 0;
        int paddingRight = 0;
        int paddingTop = 0;
        int paddingBottom = 0;

        // Calculate the height the photo takes at the full parent width
        int desiredWidth = parentWidth * bmpHeight / bmpWidth;
        {
            // Try adding vertical padding, also check if desired preview
            // area's top is expected to clip into bottom panel
            View panel = findViewById(R.id.shareBottomPanel);
            // The first two branches give the same bottom padding, so side padding is used only
            // when the photo at full width is taller than both the panel's top and the parent.
            // Example: a 900x2000 bitmap in a 1080x1920 parent needs 2400 at full width, so it
            // scales to 1920*900/2000 = 864 wide and the 216 spare pixels become 108 left and 108
            // right.
            if (panel.getTop() >= desiredWidth) {
                // leave vertical padding to panel
                paddingBottom = parentHeight - desiredWidth;
            } else if (parentHeight >= desiredWidth) {
                // add vertical padding
                paddingBottom = parentHeight - desiredWidth;
            } else {
                // add both left and right padding;
                int desiredHeight = parentHeight * bmpWidth / bmpHeight;
                int width2Padding = parentWidth - desiredHeight;
                paddingLeft = width2Padding / 2;
                // Giving the odd pixel to the right keeps left plus right equal to the spare
                // width; for example, 215 splits into 107 and 108.
                paddingRight = width2Padding - paddingLeft;
            }
        }

        // Special case for pics very close to 16:9, pad more so that most pics visually approximate 16:9
        float ratio = bmpHeight / ((float) bmpWidth);
        // Applies only after side padding was chosen, and only to bitmaps whose height/width is
        // within 0.1 of 16/9 (about 1.68 to 1.88). It scales the photo to fill the parent width
        // instead and splits the vertical difference evenly. Example: a 1080x1920 bitmap in a
        // 1080x1800 parent, with the panel top above 1920, first gets 34 per side (scaled width
        // 1012). Then 1800*1080/1012 = 1920, so top and bottom become (1800 - 1920)/2 = -60 and
        // the sides 0.
        if (Math.abs(ratio - 16f / 9f) <= 0.1 &&
                paddingLeft > 0) {
            // trim top and bottom, padding vertically
            desiredWidth = parentWidth - paddingLeft * 2;
            desiredWidth = parentHeight * parentWidth / desiredWidth;
            paddingTop = paddingBottom = (parentHeight - desiredWidth) / 2;
            paddingLeft = paddingRight = 0;
        }

        return new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Uses an exact float comparison. A bitmap 1080 wide and 1920 high rounds to the same float as
     * 16/9 and gets the half-transparent panel; one 1921 high does not.
     */
    private void tintBottomPanel() {
        float ratio = effectBitmap.getHeight() / (float) effectBitmap.getWidth();
        if (Float.compare(ratio, 16f / 9f) == 0) {
            findViewById(R.id.shareBottomPanel)
                    .setBackgroundColor(getActivity().getResources().getColor(R.color.camera_panel_background_half_transparent));
        }
    }

    /**
     * Also writes two statics. It replaces ShareActionProvider.lookInfoBuilder with one for the
     * builder's share source, which dismiss clears again, and it sets hairCamMode from the host
     * activity's intent.
     */
    private SharePhotoDialog(Builder builder) {
        super(builder.activity, R.layout.dialog_share_photo);

        effectBitmap = builder.effectBitmap;
        originalBitmap = builder.originalBitmap;
        flattenEffect = builder.flattenEffect;
        listener = builder.listener;
        collageAction = builder.collageAction;
        showFrameButton = builder.showFrame;
        ShareActionProvider.lookInfoBuilder = new ShareActionProvider.ShareLookInfo.Builder(builder.shareSource);
        hairCamMode = (CameraCtrl.isHairCam(builder.activity.getIntent()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindViews must run first: bindListeners attaches handlers to the views it found, and
        // tintBottomPanel reuses the inflated layout.
        bindViews();
        bindListeners();
        tintBottomPanel();

        setupPanelHelper();
        // meraAD is used by SaveCallback when a save succeeds, so it must exist before any save
        // can finish.
        meraAD = new Meri_Add_Wali_Class(getContext());
    }

    /**
     * Cancels any export still running (with interruption) and stops the resume observer so it no
     * longer logs shows or updates the banner. It also clears the shared look info builder; a
     * saveImage success arriving afterwards checks that builder for null.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (exportFuture != null && !exportFuture.isCancelled()) {
            exportFuture.cancel(true);
        }
        panelHelper.stop();
        //release data
        ShareActionProvider.lookInfoBuilder = null;
    }

    private static void onPreviewShown() {
        logShowEvent();
    }

    private static void logShowEvent() {
        if (hairCamMode) {
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHOW).send();
        } else {
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHOW).send();
        }
    }

    /**
     * Only the activity and both bitmaps are required. Unless set, the listener is
     * SaveListener.NO_OP, the frame button is hidden, effects are not flattened and the share
     * source is null.
     */
    public static final class Builder {
        private final Activity activity;
        private final Bitmap originalBitmap;
        private final Bitmap effectBitmap;
        private boolean flattenEffect;
        private SaveListener listener = SaveListener.NO_OP;
        private boolean showFrame;
        private Runnable collageAction;
        private ShareActionProvider.ShareLookInfo.ShareSource shareSource;

        public Builder(Activity a, Bitmap originalBitmap, Bitmap effectBitmap) {
            activity = a;
            this.originalBitmap = originalBitmap;
            this.effectBitmap = effectBitmap;
        }

        public Builder setFlattenEffect(boolean value) {
            flattenEffect = value;
            return this;
        }

        public Builder setListener(SaveListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setShareSource(ShareActionProvider.ShareLookInfo.ShareSource shareSource) {
            this.shareSource = shareSource;
            return this;
        }

        /**
         * The collage action runs only from the frame button, which is visible only when isDisplay
         * is true.
         */
        public Builder setFrame(boolean isDisplay, Runnable collageAction) {
            this.showFrame = isDisplay;
            this.collageAction = collageAction;
            return this;
        }

        public SharePhotoDialog build() {
            return new SharePhotoDialog(this);
        }
    }

    private final View.OnClickListener saveClickListener = new SaveClickListener(this);
    private final View.OnClickListener registerClickListener = new RegisterClickListener(this);


    /**
     * Sets busy before anything else, so further taps on any button are ignored while the editor
     * launches. Both paths start EditViewActivity with the camera intent's extras and NEW_TASK
     * plus CLEAR_TASK, which replaces the current task with the editor.
     */
    private final View.OnClickListener makeupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            busy = true;
            if (hairCamMode){
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.HAIR_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
            }else{
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.MAKEUP).send();
                YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.LIVE_CAM);
                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
            }
            // With flattenEffect, the effect bitmap itself becomes the editor's image. A
            // PhotoSession holding it is registered with ViewEngine under the same id -7L just
            // given to StatusManager. Live makeup mode is turned off, detection flags are reset to
            // their defaults, and the intent carries IS_EFFECT_FLATTENED set to true.
            if (flattenEffect) {
                PhotoSession s = new PhotoSession();
                s.setImage(effectBitmap);
                StatusManager.getInstance().setCurrentImageId(-7L, (UUID) null);
                ViewEngine.getInstance().setSession(-7L, s);
                BeautifierSession.DetectionFlagsHolder.set(BeautifierSession.DetectionFlagsHolder.getDefault());
                StatusManager.getInstance().setLiveMakeupMode(false);
                StatusManager.getInstance().setIntentFromLiveCamera(true);
                Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class)
                        .putExtras(getActivity().getIntent())
                        .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("IS_EFFECT_FLATTENED", true)
                        .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
                getActivity().startActivity(intent);
                // Returning here keeps the unflattened launch below from also starting.
                return;
            }
            Intent intent = new Intent(getActivity().getApplicationContext(), EditViewActivity.class)
                    .putExtras(getActivity().getIntent())
                    .putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
            getActivity().startActivity(intent);
        }
    };

    /**
     * Share exports the photo first, reusing savedResult if present, and only then opens the share
     * sheet on the saved file.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) {
                return;
            }
            if (hairCamMode) {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.HAIR_CAM_PREVIEW);
                new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SHARE).send();
            } else {
                YMKShareToEvent.setSource(YMKShareToEvent.Source.LIVE_CAM_PREVIEW);
                new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SHARE).send();
            }
            exportFuture = saveImage(YMKSaveEvent.SaveButton.SHARE);
            FutureBinder.bind(exportFuture, new FutureResultListener<Exporter.ExportResult>() {
                @Override
                public void onSuccess(Exporter.ExportResult result) {
                    // The uri comes from the file id that saveImage recorded through
                    // setLastBackgroundTime. If no photo metadata exists, getSavedFileUri has
                    // already shown a not-found toast and the save is reported as failed.
                    Parcelable uri = getSavedFileUri();
                    if (uri == null) {
                        listener.onSaveFailed();
                    } else {
                        final Bundle args = new Bundle();
                        args.putString("BUNDLE_KEY_TITLE", ShareDialog.Options.Titles.DEFAULT);
                        args.putString("BUNDLE_KEY_MESSAGE", null);
                        args.putParcelable("BUNDLE_KEY_URI", uri);
                        final ShareDialog shareDialog = new ShareDialog();
                        shareDialog.setArguments(args);

                        showDialogFragment(getActivity(), shareDialog, "ShareDialog");

                        listener.onSaveSucceeded();

                        // Share info is fetched after the sheet is already shown. A true result
                        // refreshes the sheet; an error is printed and the stored share info is
                        // reset through PreferenceHelper.
                        ShareInfoRequest.fetch()
                                .subscribe(infoGot -> {
                                    if (infoGot) {
                                        shareDialog.refresh();
                                    }
                                }, throwable -> {
                                    throwable.printStackTrace();
                                    PreferenceHelper.setShareInfo("");
                                });
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    listener.onSaveFailed();
                }

                // Shows the fragment only if the permission check passes and the activity is a
                // FragmentActivity with a live fragment manager. Any fragment under the same tag
                // is removed first, so only one share sheet exists. Nothing is shown once state is
                // saved, since committing then would throw IllegalStateException.
                private void showDialogFragment(Activity activity, BaseDialogFragment dialogFragment, String tag) {
                    if (PermissionChecker.of(activity).pass()
                            && activity instanceof FragmentActivity) {
                        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                        if (fragmentManager == null || fragmentManager.isDestroyed()) {
                            return;
                        }
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Fragment previousFragment = fragmentManager.findFragmentByTag(tag);
                        if (previousFragment != null) {
                            fragmentTransaction.remove(previousFragment);
                        }
                        if (!fragmentManager.isStateSaved()) {
                            fragmentTransaction.addToBackStack(null);
                            dialogFragment.show(fragmentTransaction, tag);
                        }
                    }
                }
            });
        }
    };

    /**
     * Receives export outcomes: save and share report both success and failure, while the sign-up
     * path reports only failures. NO_OP is the builder default, so callers need not supply a
     * listener.
     */
    public interface SaveListener {
        SaveListener NO_OP = new SaveListener() {
            @Override
            public void onSaveSucceeded() {
            }

            @Override
            public void onSaveFailed() {
            }
        };

        void onSaveSucceeded();

        void onSaveFailed();
    }

    /**
     * Returns the cached savedResult at once when an earlier export succeeded, skipping the busy
     * session and the saved notice. Otherwise it opens a busy session and runs the look-change
     * check on AsyncTask.THREAD_POOL_EXECUTOR. It feeds that answer into the save event passed to
     * CapturedPhotoSaver.save, then chains the one-second saved notice on the main thread.
     */
    ListenableFuture<Exporter.ExportResult> saveImage(final YMKSaveEvent.SaveButton button) {
        Exporter.ExportResult future = savedResult;
        if (future != null) {
            return Futures.immediateFuture(future);
        }

        final BusySession session = getHost().openDefaultSession();

        // The same DataEditCenter is checked for changes, passed to the saver and, on success,
        // attached to the share look info, so all three use one instance.
        final DataEditCenter dataEditCenter = MakeupDataFactory.createMakeupData();
        final ListenableFutureTask<Boolean> f =
                ListenableFutureTask.create(
                        () -> BeautyModeChangeHelper.hasLookChanges(dataEditCenter, false));
        ListenableFuture<Exporter.ExportResult> result = Futures.transformAsync(
                f,
                lookChanged -> {
                    // A null change result counts as unchanged.
                    final YMKSaveEvent saveEvent = (new YMKSaveEvent(
                            YMKSaveEvent.Page.LIVE_CAM_PREVIEW, button, lookChanged != null && lookChanged));

                    return CapturedPhotoSaver.save(
                            dataEditCenter, originalBitmap, effectBitmap, saveEvent);

                }, CallingThread.ANY);

        // The task must be executed explicitly: until it runs, neither the transform nor the save
        // starts.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(f);
        // onComplete closes the busy session opened above. On success the result is cached for
        // later taps, and its file id is stored through setLastBackgroundTime, which
        // getSavedFileUri reads back.
        ListenableFuture<Exporter.ExportResult> resultWithClean = FutureBinder.bind(result,
                new FutureResultListener<Exporter.ExportResult>() {
                    @Override
                    public void onSuccess(Exporter.ExportResult result) {
                        new CloudAlbumStorageWarning();
                        Globals.getInstance().setLastBackgroundTime(result.getFileId());
                        savedResult = result;
                        // dismiss may already have cleared the shared builder, hence the null
                        // check.
                        if (ShareActionProvider.lookInfoBuilder != null)
                            ShareActionProvider.lookInfoBuilder.setDataEditCenter(dataEditCenter);

                    }

                    @Override
                    public void onComplete() {
                        session.close();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("SharePhotoDialog", "saveImage", t);
                    }
                });

        // The saved notice runs on the main thread because it inflates and attaches a view; the
        // caller's future completes only after the notice finishes.
        return Futures.transformAsync(
                resultWithClean, result1 -> showSavedDialog(result1), CallingThread.MAIN
        );
    }

    /**
     * Attaches the saved layout through a view session and returns a task that, once posted after
     * 1000 ms, closes the session and completes with the same export result. A cancelled
     * FutureTask skips its runnable, so the listener closes the session on cancellation instead.
     */
    private ListenableFuture<Exporter.ExportResult> showSavedDialog(Exporter.ExportResult result) {
        View view = View.inflate(getActivity(), R.layout.image_share_photo_saved_dialog, null);

        final ViewSession session = (ViewSession) getHost().openSession(0L, 0);
        session.attachView(view);

        final ListenableFutureTask<Exporter.ExportResult> viewFuture = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                session.close();
            }
        }, result);
        viewFuture.addListener(() -> {
            if (viewFuture.isCancelled()) {
                session.close();
            }
        }, CallingThread.MAIN);

        Globals.postToMainThreadDelayed(viewFuture, 1000L);//show view 1s
        return viewFuture;
    }

    /**
     * Set after the first successful export; while set, saveImage returns it without exporting
     * again.
     */
    private Exporter.ExportResult savedResult;

    /**
     * Casts the activity, so a host that is not a BaseSupport fails here with ClassCastException.
     */
    private BaseSupport getHost() {
        return (BaseSupport) getActivity();
    }


    private Parcelable getSavedFileUri() {
        long photoId = AlbumStore.getFileStore().getPhotoId(Globals.getInstance().getLastBackgroundTime());
        PhotoMeta photoMeta = AlbumStore.getImageStore().getPhotoMeta(photoId);
        if (photoMeta == null) {
            ToastUtils.show((CharSequence) getActivity().getResources().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        }
        // Builds a file scheme Uri directly from the stored path of the photo.
        return Uri.parse("file://" + photoMeta.getFilePath());
    }

    /**
     * Set by startAccountSignIn, so the resume that follows the sign-in screen is not counted as a
     * new showing.
     */
    private boolean skipNextReset;
    boolean saved;
    /**
     * Static, so it counts showings across all instances in the process: each bindViews call and
     * each counted resume adds one.
     */
    private static int showCount;

    /**
     * Showings on which a signed-out user sees the sign-up banner. Example: the first dialog makes
     * showCount 1 and shows the banner, counts 2 to 4 hide it, the fifth showing shows it again,
     * and beyond 10 it stays hidden.
     */
    private static final Set<Integer> benefitShowCounts = ImmutableSet.of(1, 5, 10);

    /**
     * Sets skipNextReset before leaving, then requests an account token with the host activity. On
     * success it opens the main activity on its ME tab; failure and cancellation only show a
     * toast.
     */
    final void startAccountSignIn() {
        AnalyticsSettings.sourcePage = "livecam_preview";
        skipNextReset = true;
        AccountManager.requestAccountToken(getActivity(), "", new AccountManager.AccountTokenCallback() {
            @Override
            public void onAccountToken(String nickName) {
                Intents.startMainActivity(getActivity(), MainActivity.TabPage.ME);
            }

            @Override
            public void onAccountTokenFailed() {
                ToastUtils.showText("Get AccountToken Fail");
            }

            @Override
            public void onAccountTokenCancelled() {
                ToastUtils.showText("Get AccountToken Cancel");
            }
        });
    }

    private void updateRegisterBenefits() {
        // Any account token hides the banner whatever the count.
        if (AccountManager.getAccountToken() == null) {
            if (benefitShowCounts.contains(showCount)) {
                registerBenefits.setVisibility(View.VISIBLE);
                return;
            }
        }
        registerBenefits.setVisibility(View.GONE);
    }

}
