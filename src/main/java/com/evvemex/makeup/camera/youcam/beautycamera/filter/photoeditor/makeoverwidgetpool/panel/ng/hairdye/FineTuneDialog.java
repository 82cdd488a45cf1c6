/*
 * Shows a dialog for refining a hair-dye mask by hand, with a brush or an eraser, over the photo
 * edit view. On creation it routes the edit center's touches to the touch dispatcher and sets up
 * the shared brush handler in eraser mode at size index 2. It also binds a brush/eraser category
 * bar and measures the vertical band between its top bar and its action bar. Touches inside that
 * band go to the activity, so strokes land on the photo. Close resets the hair dye; apply confirms
 * it and then runs the apply action, which copies the edit record into the stylist before calling
 * back.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.HairDyeBrushHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TouchDispatcher;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.PanZoomViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CategoryBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import w.dialogs.BaseDialog;

final class FineTuneDialog extends BaseDialog {
    /**
     * Package-visible access to the private tutorial key, which the help button also uses to check
     * for a tutorial and to build its link.
     */
    static String tutorialKey() {
        return fineTuneTutorialKey();
    }

    /**
     * Holds the edit record and the listener. The confirm button and the brush handler both get
     * this same runnable, so both apply in the same way.
     */
    private final Runnable onApply;

    @FunctionalInterface
    public interface OnApplyListener {
        void onApply();
    }

    FineTuneDialog(final Activity activity,
                 final int style,
                 final DataEditCenter.DataEditRecord editData,
                 final OnApplyListener callback) {
        super(activity, style);
        this.onApply = new ApplyAction(editData, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * Wraps click listeners through guard(). setupViews replaces it with a fresh instance before
     * any listener is wrapped.
     */
    private AsyncTaskHelper clickGuard = new AsyncTaskHelper();
    private HairDyeBrushHandler brushHandler;

    /**
     * Order matters: the click guard must exist before listeners are wrapped. The brush handler
     * must also be set up before the category bar, because the bar's selection callback uses
     * brushHandler.
     */
    private void setupViews() {
        ActivityIntentSource.checkNotNull(getWindow()).setWindowAnimations(R.style.WindowNoAnimation);
        clickGuard = new AsyncTaskHelper();

        registerTouchDispatcher();
        setupFineTuneView();
        setupBrushHandler();
        setupCategoryBar();
        setupHelpButton();
        setupLayoutListener();
    }

    private void registerTouchDispatcher() {
        // Does nothing outside EditViewActivity, so no other activity's touch mode is changed.
        if (getActivity() instanceof EditViewActivity) {
            EditViewActivity editViewActivity = (EditViewActivity) getActivity();
            editViewActivity.getEditCenter().setTouchDispatcher(TouchDispatcher.instanceId);
        }
    }

    private void unregisterTouchDispatcher() {
        if (getActivity() instanceof EditViewActivity) {
            EditViewActivity editViewActivity = (EditViewActivity) getActivity();
            // Undoes registerTouchDispatcher by returning the edit center to pan-zoom mode.
            editViewActivity.getEditCenter().setTouchDispatcher(PanZoomViewer.PAN_ZOOM_MODE);
        }
    }

    private void setupFineTuneView() {
        View fineTuneView = findViewById(R.id.hairDyeFineTuneView);
        final TextView title = fineTuneView.findViewById(R.id.feature_room_title);
        title.setText(R.string.edit_manual_btn_text);
        fineTuneView.findViewById(R.id.editingActionBarCloseButton)
                .setOnClickListener(clickGuard.guard(resetListener));
        fineTuneView.findViewById(R.id.editingActionBarApplyButton)
                .setOnClickListener(clickGuard.guard(confirmListener));

        brushSizeGroup = findViewById(R.id.panelHairDyeBrushSizeGroup);
        // Every child of the size group shares one listener, which tells the sizes apart by view
        // id.
        for (int i = 0; i < brushSizeGroup.getChildCount(); ++i) {
            brushSizeGroup.getChildAt(i).setOnClickListener(brushSizeClickListener);
        }
        // Marks the third button active to match BRUSH_SIZES[2], which setupBrushHandler sets.
        activateBrushSize(R.id.panelHairDyeBrushSizeBtn3);
    }

    /** The view of the dialog's layout. */
    private View getContentView() {
        return findViewById(android.R.id.content);
    }

    private void setupCategoryBar() {
        new HairDyeCategoryBar(getContentView()) {
            @Override
            public void onCategorySelected(Category category, boolean isInitial) {
                // The category list is brush then eraser. Index 0 (brush) selects ADD_BRUSH_STATE
                // and index 1 (eraser) selects DEL_BRUSH_STATE.
                final boolean isBrush = createCategories().indexOf(category) == 0;
                brushHandler.setBrushMode(isBrush
                        ? HairDyeBrushHandler.BrushMode.ADD_BRUSH_STATE
                        : HairDyeBrushHandler.BrushMode.DEL_BRUSH_STATE);
            }
        }.bind();
    }

    private void setupBrushHandler() {
        // The handler comes from a singleton, and initialize runs only when this dialog has no
        // handler yet. Show, mode, size and apply action are set on every setup.
        if (brushHandler == null) {
            brushHandler = HairDyeBrushHandler.getInstance();
            brushHandler.initialize();
        }

        brushHandler.show();
        brushHandler.setBrushMode(HairDyeBrushHandler.BrushMode.DEL_BRUSH_STATE);
        brushHandler.setBrushSize(HairDyeBrushHandler.BRUSH_SIZES[2], true);
        brushHandler.setOnApply(this.onApply);
    }

    private void setupHelpButton() {
        View tutorialButton = findViewById(R.id.helpToBc);
        // The button is changed only if the layout has it and a tutorial exists for the key.
        // Otherwise it keeps its layout visibility and has no listener.
        if (tutorialButton != null && TutorialHelper.hasTutorial(fineTuneTutorialKey())) {
            tutorialButton.setVisibility(View.VISIBLE);
            tutorialButton.setOnClickListener(
                    clickGuard.guard(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sets a static flag on the activity before logging the help event and
                            // opening the tutorial link.
                            EditViewActivity.helpOpened = true;

                            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP)
                                    .send();

                            final Uri uri = TutorialHelper.getTutorialUri(tutorialKey());
                            Intents.openUri(getActivity(), uri, null, null);
                        }
                    }));
        }
    }

    private void setupLayoutListener() {
        // Measures, once, the area between the top bar and the action bar
        findViewById(R.id.hairDyeFineTuneView).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself first, so later layout passes cannot move the
                // measured band.
                findViewById(R.id.hairDyeFineTuneView).removeOnLayoutChangeListener(this);
                // The top bound is the top bar's bottom edge. For example, y 0 plus height 120
                // gives 120.
                FineTuneDialog.this.fineTuneTop = findViewById(R.id.brushFineTuneTopBarArea).getY()
                        + findViewById(R.id.brushFineTuneTopBarArea).getMeasuredHeight();
                // The bottom bound is the top edge of the action bar.
                FineTuneDialog.this.fineTuneBottom = findViewById(R.id.hairDyeFineTuneActionBar).getY();
            }
        });
    }

    /**
     * Both bounds stay 0 until the first layout, so until then only touches at y 0 count as inside
     * the band.
     */
    private float fineTuneTop;
    private float fineTuneBottom;

    private static String fineTuneTutorialKey() {
        return TutorialHelper.HAIR_DYE_FINE_TUNE.getKey();
    }

    private LinearLayout brushSizeGroup;

    /**
     * Activates only the child whose id matches. An id that matches no child leaves all children
     * deactivated.
     */
    private void activateBrushSize(final int id) {
        for (int i = 0; i < brushSizeGroup.getChildCount(); ++i) {
            View child = brushSizeGroup.getChildAt(i);
            child.setActivated(id == child.getId());
        }
    }

    @Override
    public void dismiss() {
        // If the permission check on the activity fails, the dialog stays open and nothing is
        // unregistered or released.
        if (!PermissionChecker.of(getActivity()).pass()) {
            return;
        }
        // Touch routing is restored and the brush handler released before the dialog itself
        // closes.
        unregisterTouchDispatcher();
        brushHandler.release();
        super.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches inside the fine tune area are passed on to the activity
        if (isInFineTuneArea(event)) {
            // Returning true consumes the event, so the dialog's own touch handling never sees
            // touches inside the band.
            getActivity().dispatchTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isInFineTuneArea(MotionEvent event) {
        // True only for an EditViewActivity with an edit center and y between the bounds, both
        // ends inclusive. With bounds 120 and 900, a touch at 900 is forwarded and one at 901 is
        // not.
        return getActivity() instanceof EditViewActivity
                && ((EditViewActivity) getActivity()).getEditCenter() != null
                && (event.getY() >= fineTuneTop && event.getY() <= fineTuneBottom);
    }

    private static final class ApplyAction implements Runnable {
        private final DataEditCenter.DataEditRecord editData;
        private final OnApplyListener callback;

        ApplyAction(DataEditCenter.DataEditRecord editData,
                    OnApplyListener callback) {
            this.editData = editData;
            this.callback = callback;
        }

        @Override
        public void run() {
            // With a null record the stylist and status manager are left alone and only the
            // callback runs.
            if (editData != null) {
                Stylist stylist = Stylist.getInstance();
                StatusManager.getInstance().setPatternGuid(editData.getStyleName());
                stylist.setStyleName(editData.getStyleName());
                stylist.setColors(java.util.Collections.singletonList(editData.getColor()));
                stylist.setRegions(Arrays.asList(editData.getIntensity()));
            }

            // Called without a null check, so the constructor needs a non-null listener.
            callback.onApply();
        }
    }

    private final View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Errors go to the shared error consumer. The dialog is dismissed at once, without
            // waiting for the reset to finish.
            VenusHelper.getInstance().resetHairDye().subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);
            dismiss();
        }
    };

    private final View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The confirmation result arrives on the main thread, and onApply runs whatever the
            // Boolean is. Because dismiss follows immediately, onApply can run after the dialog
            // has closed.
            VenusHelper.getInstance().confirmHairDye().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public final void accept(Boolean t) throws Exception {
                    onApplied(t);
                }

                public final void onApplied(Boolean applied) throws Exception {
                    onApply.run();
                }
            }, RxSchedulers.ERROR_CONSUMER);
            dismiss();
        }
    };

    private final View.OnClickListener brushSizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An id matching no case leaves newSize at 0. The brush size then stays unchanged, but
            // the tapped view is still activated.
            int newSize = 0;
            switch (v.getId()) {
                case R.id.panelHairDyeBrushSizeBtn1:
                    newSize = HairDyeBrushHandler.BRUSH_SIZES[0];
                    break;
                case R.id.panelHairDyeBrushSizeBtn2:
                    newSize = HairDyeBrushHandler.BRUSH_SIZES[1];
                    break;
                case R.id.panelHairDyeBrushSizeBtn3:
                    newSize = HairDyeBrushHandler.BRUSH_SIZES[2];
                    break;
                case R.id.panelHairDyeBrushSizeBtn4:
                    newSize = HairDyeBrushHandler.BRUSH_SIZES[3];
                    break;
                case R.id.panelHairDyeBrushSizeBtn5:
                    newSize = HairDyeBrushHandler.BRUSH_SIZES[4];
                    break;
            }
            if (newSize > 0) {
                brushHandler.setBrushSize(newSize, true);
            }

            activateBrushSize(v.getId());
        }
    };

    private static class HairDyeCategoryBar extends CategoryBar {
        static class BrushCategories {
            static final Category brushCategory = new Category(R.string.hair_dye_brush);
            static final Category eraserCategory = new Category(R.string.hair_dye_eraser);
            /**
             * The order is brush then eraser. onCategorySelected relies on the brush being at
             * index 0.
             */
            static final List<Category> categories = Arrays.asList(brushCategory, eraserCategory);
        }

        HairDyeCategoryBar(View view) {
            super(view);
        }

        @Override
        protected List<Category> createCategories() {
            return BrushCategories.categories;
        }

        @Override
        protected int getSelectedIndex() {
            // Starts on the eraser (index 1), matching the DEL_BRUSH_STATE the brush handler is
            // given at setup.
            return BrushCategories.categories.indexOf(BrushCategories.eraserCategory);
        }

        @Override
        protected float getVisibleCount() {
            final Locale locale = LocaleUtils.getLocale();
            // The visible entry count is 4.9 for Japanese and Chinese locales and 4.2 for all
            // others.
            switch (locale.getLanguage()) {
                case "ja":
                case "zh":
                    return 4.9f;
                default:
                    return 4.2f;
            }
        }
    }
}
