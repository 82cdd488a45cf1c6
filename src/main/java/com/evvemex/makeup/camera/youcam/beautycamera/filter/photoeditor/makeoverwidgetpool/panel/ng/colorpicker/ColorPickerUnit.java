/*
 * Provides a colour-picker overlay for makeup edit and live-makeup screens; a real picker is
 * created only while the console SKU downloader is active, and a no-op instance otherwise. The
 * real picker finds its views inside the host fragment and keeps a ColorState of copied colours
 * plus a selected index. It turns wheel, slider, hex-input, pattern, shimmer and brow edits into
 * calls on an InvokeAction, and sends the colour list again once each request completes. A Host
 * subclass adapts the picker to either owner's disposables, busy indicator and bottom bar, while
 * EditCompareHandler swaps a unit's colours for a compare view and restores them on hide. Static
 * helpers read launch extras, confirm leaving the page, and export and upload a SKU's edits.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.compare.CompareFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.google.common.collect.ImmutableList;
import com.pf.common.android.DeviceUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.rx.RxFutures;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public abstract class ColorPickerUnit {
    /**
     * No-op picker that create returns when the console downloader is inactive: every setter does
     * nothing, getColors is empty, getSelectedIndex is 0 and getDataEditor is null. With an empty
     * list and index 0, getColorSelection returns null because 0 is not below size 0, so callers
     * get the same null as for a picker with nothing selected.
     */
    private static final ColorPickerUnit EMPTY = new ColorPickerUnit() {
        @Override
        public List<YMKPrimitiveData.DetectedColor> getColors() {
            return Collections.emptyList();
        }

        @Override
        public void setSelectedIndex(int index) {
        }

        @Override
        public void setBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
        }

        @Override
        public void setPaletteInfo(YmkDatabase.PaletteInfos.PaletteInfo paletteInfo) {
        }

        @Override
        public void setDataEditor(DataEditCenter dataEditor) {
        }

        @Override
        public void setColors(Iterable<YMKPrimitiveData.DetectedColor> iterable) {
        }

        @Override
        public void setSkuId(String skuId) {
        }

        @Override
        public void setPatterns(List<ColorPickerAdjuster.PatternItem> patterns, int checkedId) {
        }

        @Override
        public void setEnabled(boolean enabled) {
        }

        @Override
        public void setSeekBarUnits(SeekBarUnit... seekBarUnits) {
        }

        @Override
        public int getSelectedIndex() {
            return 0;
        }

        @Override
        public void setCameraVisible(boolean visible) {
        }

        @Override
        public void setBrowVisible(boolean visible) {
        }

        @Override
        public boolean consumePending() {
            return false;
        }

        @Override
        public boolean isPressed() {
            return false;
        }

        @Override
        public void showPhotoButton() {
        }

        @Override
        public DataEditCenter getDataEditor() {
            return null;
        }

        @Override
        public boolean isEditing() {
            return false;
        }
    };

    /**
     * Read on every create call rather than cached, so a unit made after the downloader becomes
     * active is a real picker, while units created earlier stay the no-op instance.
     */
    private static boolean isNewPickerEnabled() {
        return SkuDownloader.ConsoleSkuDownloader.isActive();
    }

    /**
     * The real picker binds its views in its constructor, so the panel's fragment view must
     * already exist; a null root view makes Objects.requireNonNull throw there. The panel variant
     * also wires the photo chooser onto the picker view and drives the edit activity's bottom bar.
     */
    public static ColorPickerUnit create(BaseMakeupPanel panel, InvokeAction action) {
        return isNewPickerEnabled() ? new ColorPickerImpl(panel, action) : EMPTY;
    }

    /**
     * Live-makeup variant: it skips the photo chooser, and its host ignores bottom-bar visibility
     * changes.
     */
    public static ColorPickerUnit create(LiveBaseFragment panel, InvokeAction action) {
        return isNewPickerEnabled() ? new ColorPickerImpl(panel, action) : EMPTY;
    }

    /**
     * With a private constructor only nested classes can extend this type, so every instance is
     * either EMPTY or a ColorPickerImpl built by one of the create methods.
     */
    private ColorPickerUnit() {
    }

    public abstract List<YMKPrimitiveData.DetectedColor> getColors();

    public abstract void setSelectedIndex(int id);

    public abstract void setBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation);

    public abstract void setPaletteInfo(YmkDatabase.PaletteInfos.PaletteInfo paletteInfo);

    public abstract void setDataEditor(DataEditCenter dataEditor);

    public abstract void setColors(Iterable<YMKPrimitiveData.DetectedColor> colors);

    public abstract void setSkuId(String skuId);

    public abstract void setPatterns(List<ColorPickerAdjuster.PatternItem> patterns, int checkedId);

    public abstract void setEnabled(boolean enabled);

    public abstract void setSeekBarUnits(SeekBarUnit... units);

    public abstract int getSelectedIndex();

    /** The colour at the selected index; null when the picker holds none there. */
    public final YMKPrimitiveData.DetectedColor getColorSelection() {
        // Works from the two abstract getters, so it behaves the same for both implementations.
        // Example: with three colours, index 2 returns the third entry, while index -1 (the
        // starting value in ColorPickerImpl) or 3 returns null instead of throwing.
        // ColorPickerImpl hands out copies, so changing the returned colour does not change the
        // picker.
        List<YMKPrimitiveData.DetectedColor> colors = getColors();
        int index = getSelectedIndex();
        return index >= 0 && index < colors.size() ? colors.get(index) : null;
    }

    public abstract void setCameraVisible(boolean visible);

    public abstract void setBrowVisible(boolean visible);

    public abstract boolean consumePending();

    public abstract boolean isPressed();

    public abstract void showPhotoButton();

    public abstract DataEditCenter getDataEditor();

    /** True while the picker is open, so an apply that finishes must leave its colours alone. */
    public abstract boolean isEditing();

    /**
     * Shows a before/after compare view for an edit panel: show() swaps the unit's colours for the
     * ones to compare and starts rendering a bitmap, and hide() puts the old colours back and
     * tears the fragment down. The handler holds at most one compare fragment, one snapshot and
     * one bitmap at a time, so calls should alternate show, hide.
     */
    public static class EditCompareHandler {
        private final BaseMakeupPanel panel;
        private CompareFragment compareFragment;
        /**
         * Snapshot of the unit's colours taken before show() replaced them; hide() hands it back
         * and nulls it, so a second hide does not restore again.
         */
        private List<YMKPrimitiveData.DetectedColor> pendingColors;
        /**
         * Rendered bitmap kept while the compare fragment shows it; hide() recycles it.
         */
        private Bitmap compareBitmap;
        /**
         * Starts disposed so hide() can call dispose() even when no render was ever started.
         */
        private Disposable disposable = Disposables.disposed();

        public EditCompareHandler(BaseMakeupPanel panel) {
            this.panel = panel;
        }

        /**
         * Compares against the colours stored in the edit record for the panel's beauty mode. It
         * does nothing when the panel has no fragment manager, when no editor is given, or when
         * the editor holds no record for that mode.
         */
        public void show(final ColorPickerUnit unit, final DataEditCenter dataEditor) {
            FragmentManager fragmentManager = panel.getFragmentManager();
            if (fragmentManager == null) {
                return;
            }
            if (dataEditor == null) {
                return;
            }
            DataEditCenter.DataEditRecord record = dataEditor.getRecord(panel.getBeautyMode());
            if (record == null) {
                return;
            }
            attach(unit, dataEditor, fragmentManager, record.getColors());
        }

        /**
         * Same guards as the other overload, including the record lookup, but the given colours
         * are shown instead of the record's; the record only has to exist.
         */
        public void show(final ColorPickerUnit unit, final DataEditCenter dataEditor, List<YMKPrimitiveData.DetectedColor> colors) {
            FragmentManager fragmentManager = panel.getFragmentManager();
            if (fragmentManager == null) {
                return;
            }
            if (dataEditor == null) {
                return;
            }
            DataEditCenter.DataEditRecord record = dataEditor.getRecord(panel.getBeautyMode());
            if (record == null) {
                return;
            }
            attach(unit, dataEditor, fragmentManager, colors);
        }

        private void attach(final ColorPickerUnit unit, DataEditCenter dataEditor, FragmentManager fragmentManager, List<YMKPrimitiveData.DetectedColor> colors) {
            // The snapshot must be taken before setColors below, which overwrites the unit's
            // state; ImmutableList.copyOf keeps it apart from later edits to the unit's list.
            pendingColors = ImmutableList.copyOf(unit.getColors());
            unit.setColors(colors);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            compareFragment = new CompareFragment();
            // The stylist's render future is turned into an Rx stream, and observeOn moves
            // delivery to the main thread, so the fragment and bitmap fields are touched only
            // there. The fragment is committed below without waiting for the bitmap, which arrives
            // later through setBitmap.
            disposable = RxFutures.from(Stylist.getInstance().renderBitmap(true, dataEditor), CallingThread.ANY)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                        // The bitmap is only kept while the compare button is still held.
                        if (unit.isPressed() && compareFragment != null) {
                            compareFragment.setBitmap(bitmap);
                            compareBitmap = bitmap;
                        } else {
                            // Reached when the compare button was released, or hide() already
                            // cleared the fragment, before rendering finished; nothing will show
                            // this bitmap, so its memory is freed at once.
                            bitmap.recycle();
                        }
                    }, throwable -> Log.e("ColorPickerUnit.EditCompareHandler", "create compare bitmap failed", throwable));
            transaction.replace(R.id.compareView, compareFragment);
            // commitAllowingStateLoss lets the compare view appear even after the activity saved
            // its state, accepting that the transaction is not kept if that state is restored.
            transaction.commitAllowingStateLoss();
        }

        public void hide(ColorPickerUnit unit) {
            FragmentManager fragmentManager = panel.getFragmentManager();
            // Without a shown compare fragment there is nothing to undo, so hide() before any
            // show() does nothing.
            if (fragmentManager == null || compareFragment == null) {
                return;
            }
            // Restore the snapshot taken by show(), even when the picker had no colors before it.
            if (pendingColors != null) {
                unit.setColors(pendingColors);
                pendingColors = null;
            }
            // Disposing first stops a render still in flight from reaching a fragment that is
            // about to be removed.
            disposable.dispose();
            if (compareBitmap != null) {
                compareBitmap.recycle();
                compareBitmap = null;
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            compareFragment.release();

            transaction.remove(compareFragment);
            try {
                // commit() throws when the fragment manager has already saved its state;
                // compareFragment is cleared only on success, so a later hide() still sees it and
                // can try the removal again, although the colours were already restored.
                transaction.commit();
                compareFragment = null;
            } catch (Throwable e) {
                Log.e("ColorPickerUnit.EditCompareHandler", "hideCompareView", e);
            }

            EditViewActivity activity = panel.getEditViewActivity();
            if (activity == null) {
                return;
            }
            // Clears any views left in the compare container, then updates the activity's compare
            // state.
            FrameLayout compareView = activity.findViewById(R.id.compareView);
            compareView.removeAllViews();
            activity.updateCompareState(false, true);
        }
    }

    /**
     * Real picker bound to views inside the host fragment. Colour edits from the adjuster and the
     * hex dialog are written into state first and then pushed to action through loadColors, which
     * also marks the SKU as edited for upload. Host hides whether the picker lives in an edit
     * panel or a live-makeup fragment.
     */
    private static final class ColorPickerImpl extends ColorPickerUnit {
        /**
         * Receives every edit, compare and upload request the picker raises.
         */
        final InvokeAction action;
        private final Host host;
        private final BeautyMode beautyMode;
        /**
         * Only one button set is bound: adjustButton and uploadButton with the new UI,
         * editingButton otherwise; the rest stay null, which is why setEnabled and loadColors
         * check for null.
         */
        TextView adjustButton;
        View uploadButton;
        View editingButton;
        private ColorPickerAdjuster adjuster;
        private SeekBarUnit[] seekBarUnits;
        private WheelPicker wheel;
        /**
         * Set by loadColors and cleared by consumePending, so a caller can tell whether an apply
         * was started since it last asked.
         */
        private boolean pending;
        /**
         * Working copy of the colours and the selected index; the wheel, palette and adjuster are
         * synced from it.
         */
        private final ColorState state = new ColorState();
        private View closeButton;
        private View cameraButton;
        private View compareButton;
        private View resetButton;
        private View photoButton;
        private final View pickerView;
        private final ViewGroup container;
        /**
         * Visibility of each sibling of pickerView, saved by openPicker and restored by
         * closePicker; the IdentityHashMap keys each entry by view instance.
         */
        private final Map<View, Integer> savedVisibilities = new IdentityHashMap<>();

        /**
         * Finds the picker inside the fragment's root view; requireNonNull throws when the
         * fragment has no view yet. If the activity fails the permission check, the constructor
         * returns before binding anything, so the buttons, adjuster and wheel stay null.
         */
        private ColorPickerImpl(Host host, BeautyMode beautyMode, InvokeAction action) {
            container = (ViewGroup) host.getFragment().getView();
            pickerView = Objects.requireNonNull(container).findViewById(R.id.color_picker_unit);
            this.host = host;
            this.beautyMode = beautyMode;
            this.action = action;

            FragmentActivity activity = host.getFragment().getActivity();
            if (!PermissionChecker.forActivity(activity).pass()) {
                return;
            }
            pickerView.setOnTouchListener(ColorPickerImpl::canTouch);
            bindViews(activity);
            // Without SKU sets the picker edits single colours with the wheel, and setupSlider
            // starts with no selection (index -1); with SKU sets there is no wheel and the
            // basic/advanced tabs are hidden.
            if (!hasSkuSets()) {
                setupWheel();
                setupSlider();
            } else {
                hideTabs();
            }
        }

        private ColorPickerImpl(BaseMakeupPanel panel, InvokeAction action) {
            this(new PanelHost(panel), panel.getBeautyMode(), action);
            // Runs after the delegated constructor, so pickerView is already found; only the panel
            // variant gets the photo chooser.
            PhotoChooser.setupPhotoChooser(host.getFragment().getActivity(), pickerView);
        }

        private ColorPickerImpl(LiveBaseFragment panel, InvokeAction action) {
            this(new LiveMakeupHost(panel), panel.getBeautyMode(), action);
        }

        /**
         * Binds whichever entry buttons the UI flag selects, then the picker's own buttons and the
         * adjuster. The adjuster listeners route colour, pattern, shimmer and brow changes back
         * into this picker.
         */
        @SuppressLint("ClickableViewAccessibility")
        private void bindViews(Activity activity) {
            View.OnClickListener openPanel = this::openPicker;
            if (SkuDownloader.ConsoleSkuDownloader.isNewUiEnabled()) {
                adjustButton = container.findViewById(R.id.editingNewColorPickerAdjustButton);
                uploadButton = container.findViewById(R.id.editingNewColorPickerUploadButton);

                // The label switches to the SKU-set text whenever sets are loaded.
                adjustButton.setText(hasSkuSets() ? R.string.brand_sku_color_picker_adjust_sku_set : R.string.brand_sku_color_picker_adjust);
                adjustButton.setOnClickListener(openPanel);
                uploadButton.setOnClickListener(this::onUploadClicked);
            } else {
                editingButton = container.findViewById(R.id.editingColorPickerButton);
                // Starts disabled; the owner turns it on through setEnabled(true).
                editingButton.setEnabled(false);
                editingButton.setVisibility(View.VISIBLE);
                editingButton.setOnClickListener(openPanel);
            }

            closeButton = pickerView.findViewById(R.id.picker_close_btn);
            cameraButton = pickerView.findViewById(R.id.picker_camera_btn);
            compareButton = pickerView.findViewById(R.id.picker_compare_btn);
            resetButton = pickerView.findViewById(R.id.picker_reset_btn);
            photoButton = pickerView.findViewById(R.id.picker_photo_btn);
            adjuster = new ColorPickerAdjuster(activity);
            adjuster.setColorListener(new ColorPickerAdjuster.ColorListener() {
                @Override
                public void onColorChanged(double r, double g, double b, double i) {
                    ColorPickerImpl.this.setAdjusterColor(r, g, b, i);
                }

                @Override
                public void onTrackingEnd() {
                    ColorPickerImpl.this.loadColors(state.getColors());
                }
            });
            adjuster.setPatternListener(this::setSelectedPattern);
            adjuster.setShimmerListener(this::onShimmerValuesUpdated);
            adjuster.setBrowListener(this::on3dBrowValuesUpdated);

            closeButton.setOnClickListener(this::closePicker);
            cameraButton.setOnClickListener(this::onCompareClicked);
            photoButton.setOnClickListener(this::onPhotoClicked);
            compareButton.setOnTouchListener(this::onCompareTouch);
            resetButton.setOnClickListener(this::onResetClicked);

            View basic = pickerView.findViewById(R.id.basic_tab);
            View advanced = pickerView.findViewById(R.id.advanced_tab);
            // The basic page is shown first; the tab click handlers then keep the active tab
            // disabled and the other one enabled.
            basic.setActivated(true);
            basic.setOnClickListener(v -> onBasicTabClicked(basic, advanced, v));
            advanced.setOnClickListener(v -> onAdvancedTabClicked(basic, advanced, v));
            adjuster.setPage(ColorPickerAdjuster.Page.BASIC);
            // Devices that are not high end get no tab switch and stay on the basic page.
            if (!DeviceUtils.isHighEndDevice()) {
                hideTabs();
            }
        }

        // Swallows every touch so it does not reach the views below the picker.
        private static boolean canTouch(View v, MotionEvent ev) {
            return true;
        }

        private void openPicker(View view) {
            if (!hasSkuSets()) {
                // Opening resets the wheel to the first colour only when nothing has been chosen
                // yet, so reopening keeps the earlier selection. With SKU sets the colour block is
                // hidden instead.
                if (wheel.getState() == WheelPicker.NONE) {
                    wheel.setIndex(0);
                }
            } else {
                View block = pickerView.findViewById(R.id.color_picker_block);
                block.setVisibility(View.GONE);
            }
            pickerView.setVisibility(View.VISIBLE);
            action.setPickerVisibility(View.VISIBLE);
            host.setBottomVisibility(View.VISIBLE);
            // The seek bars keep this flag until closePicker removes it.
            addFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);

            // Hide the other panel views and remember their visibility for closePicker.
            if (host instanceof ColorPickerUnit.PanelHost) {
                // Cleared first so entries from an earlier open do not linger. Only the edit-panel
                // host hides its siblings; the live-makeup host leaves them as they are.
                savedVisibilities.clear();
                int count = container.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = container.getChildAt(i);
                    // pickerView is skipped so it stays visible and never gets a saved entry.
                    if (child != pickerView) {
                        savedVisibilities.put(child, child.getVisibility());
                        child.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        private void onUploadClicked(View v) {
            confirmUpload();
        }

        /**
         * Opens a busy session before the request and closes it in doFinally on success and
         * failure alike. Once the pattern change completes, the current colour list is sent again
         * through loadColors.
         */
        private void setSelectedPattern(ColorPickerAdjuster.PatternItem selectedPattern) {
            BusySession session = host.getBusySession();
            // Upload is enabled as soon as the user changes something, before the request finishes
            // and even if it fails.
            enableUpload();
            host.addDisposable(
                    action.onPatternChanged(selectedPattern)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(session::close)
                            .subscribe(this::reloadPattern,
                                    throwable -> Log.e("ColorPickerImpl", "[onPatternChange] failed", throwable)));
        }

        private void reloadPattern() {
            loadColors(state.getColors());
        }

        /**
         * Same busy-session, enable-upload and reload sequence as setSelectedPattern, for the
         * adjuster's shimmer values.
         */
        private void onShimmerValuesUpdated(int r, int g, int b, int i, int isShimmer, int sparkle, int shimmerColor) {
            BusySession session = host.getBusySession();
            enableUpload();
            host.addDisposable(
                    action.onShimmerValuesChanged(r, g, b, i, isShimmer, sparkle, shimmerColor)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(session::close)
                            .subscribe(this::reloadShimmer,
                                    throwable -> Log.e("ColorPickerImpl", "[onShimmerValuesUpdate] failed", throwable)));
        }

        private void reloadShimmer() {
            loadColors(state.getColors());
        }

        /**
         * Same busy-session, enable-upload and reload sequence as setSelectedPattern, for the five
         * brow values.
         */
        private void on3dBrowValuesUpdated(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            Log.e("ssss", "[colorAdjuster listener] arch=" + arch + ", thickness" + thickness + ", definition=" + definition + ", headLocation=" + headLocation + ", tailLocation=" + tailLocation);
            BusySession session = host.getBusySession();
            enableUpload();

            host.addDisposable(
                    action.onBrowValuesChanged(arch, thickness, definition, headLocation, tailLocation)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(session::close)
                            .subscribe(this::reloadBrow,
                                    throwable -> Log.e("ColorPickerImpl", "[on3dBrowValuesUpdate] failed", throwable)));
        }

        private void reloadBrow() {
            loadColors(state.getColors());
        }

        /**
         * Reverses openPicker: hides the picker, resets the host's bottom bar and removes the
         * seek-bar flag. Siblings added after the picker opened have no saved entry and keep
         * whatever visibility they have now.
         */
        private void closePicker(View view) {
            pickerView.setVisibility(View.GONE);
            action.setPickerVisibility(View.GONE);
            host.setBottomVisibility(View.GONE);
            removeFlag(SeekBarUnit.Flag.MODE_COLOR_PICKER);

            if (host instanceof ColorPickerUnit.PanelHost) {
                int count = container.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = container.getChildAt(i);
                    Integer visibility = savedVisibilities.get(child);
                    if (child != pickerView && visibility != null) {
                        child.setVisibility(visibility);
                    }
                }
                savedVisibilities.clear();
            }
        }

        /**
         * The camera button calls openCamera; the compare button is handled by onCompareTouch
         * instead.
         */
        private void onCompareClicked(View view) {
            action.openCamera();
        }

        private void onPhotoClicked(View view) {
            action.openPhoto();
        }

        /**
         * The view's pressed state is what isPressed reads, and EditCompareHandler checks it to
         * decide whether to keep its rendered bitmap. ACTION_DOWN returns true so the button keeps
         * receiving the later UP or CANCEL, and a second DOWN while already pressed starts
         * nothing. UP and CANCEL both end the compare, so a gesture taken over by a parent view
         * still stops it.
         */
        private boolean onCompareTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isPressed()) {
                        v.setPressed(true);
                        action.startCompare();
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (isPressed()) {
                        action.stopCompare();
                        v.setPressed(false);
                    }
                    return false;
                default:
                    return false;
            }
        }

        private void onResetClicked(View view) {
            action.reset();
        }

        /**
         * The active tab is disabled so tapping it again does nothing, and the other tab becomes
         * clickable.
         */
        private void onBasicTabClicked(View basic, View advanced, View v) {
            basic.setActivated(true);
            basic.setEnabled(false);
            advanced.setActivated(false);
            advanced.setEnabled(true);
            adjuster.setPage(ColorPickerAdjuster.Page.BASIC);
        }

        private void onAdvancedTabClicked(View basic, View advanced, View v) {
            basic.setActivated(false);
            basic.setEnabled(true);
            advanced.setActivated(true);
            advanced.setEnabled(false);
            adjuster.setPage(ColorPickerAdjuster.Page.ADVANCED);
        }

        @Override
        public DataEditCenter getDataEditor() {
            // Null when the constructor returned early and no adjuster was made.
            return adjuster != null ? adjuster.getDataEditor() : null;
        }

        private void hideTabs() {
            pickerView.findViewById(R.id.basic_tab).setVisibility(View.GONE);
            pickerView.findViewById(R.id.advanced_tab).setVisibility(View.GONE);
            pickerView.findViewById(R.id.basic_advanced_border).setVisibility(View.GONE);
        }

        @Override
        public boolean isPressed() {
            // Reads the pressed state that onCompareTouch sets on the compare button.
            return compareButton.isPressed();
        }

        @Override
        public boolean isEditing() {
            // The picker counts as editing exactly while its view is visible, between openPicker
            // and closePicker.
            return pickerView.getVisibility() == View.VISIBLE;
        }

        @Override
        public void setSeekBarUnits(SeekBarUnit... seekBarUnits) {
            // Stored by reference; addFlag and removeFlag skip null entries, and they do nothing
            // until this has been called.
            this.seekBarUnits = seekBarUnits;
        }

        @Override
        public void showPhotoButton() {
            // INVISIBLE keeps the camera button's space in the layout, unlike
            // setCameraVisible(false), which uses GONE.
            photoButton.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void setCameraVisible(boolean visible) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            cameraButton.setVisibility(visibility);
        }

        @Override
        public void setBrowVisible(boolean visible) {
            adjuster.setBrowVisible(visible);
        }

        private void addFlag(SeekBarUnit.Flag flag) {
            if (seekBarUnits != null) {
                for (SeekBarUnit seekBarUnit : seekBarUnits) {
                    if (seekBarUnit != null) {
                        seekBarUnit.addFlag(flag);
                    }
                }
            }
        }

        private void removeFlag(SeekBarUnit.Flag flag) {
            if (seekBarUnits != null) {
                for (SeekBarUnit seekBarUnit : seekBarUnits) {
                    if (seekBarUnit != null) {
                        seekBarUnit.removeFlag(flag);
                    }
                }
            }
        }

        /**
         * Marks the picker pending, enables upload and records the SKU as edited, then asks action
         * to prepare and only after that applies the colours. defer postpones action.prepare()
         * until subscription, and the apply step runs on the main thread. The list passed in is
         * fixed at call time, so edits made while prepare runs are not part of this apply. On
         * error the shared error consumer gets it and the colours are not applied.
         */
        private void loadColors(List<YMKPrimitiveData.DetectedColor> selected) {
            setPending(true);

            if (uploadButton != null) {
                uploadButton.setEnabled(true);
            }
            // The tracker is keyed by the host's SKU id, which is NO_SKU_ID until setSkuId runs.
            UploadStateTracker
                    .getInstance()
                    .markEdited(getSkuId());
            host.addDisposable(
                    Completable
                            .defer((Callable<CompletableSource>) this::fetchColors)
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable
                                    .fromRunnable((Runnable) () -> applyColors(selected))
                            )
                            .subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER));
        }

        private CompletableSource fetchColors() throws Exception {
            return action.prepare();
        }

        private void applyColors(List<YMKPrimitiveData.DetectedColor> colors) {
            action.setColors(colors);
        }

        /**
         * Read and clear: returns true once after any loadColors call, then false until the next
         * one.
         */
        @Override
        public boolean consumePending() {
            boolean pending = this.pending;
            setPending(false);
            return pending;
        }

        private void setPending(boolean pending) {
            this.pending = pending;
        }

        @Override
        public List<YMKPrimitiveData.DetectedColor> getColors() {
            return state.getColors();
        }

        /**
         * With the new UI, disabling also closes an open picker by clicking its close button, so
         * closePicker runs with all its restore steps.
         */
        @Override
        public void setEnabled(boolean enabled) {
            if (adjustButton != null) {
                adjustButton.setEnabled(enabled);
                if (!enabled) {
                    closeButton.callOnClick();
                }
            }
            if (editingButton != null) {
                editingButton.setEnabled(enabled);
            }
        }

        /**
         * Stores the id on the host for upload tracking, then shows the adjust and upload buttons
         * only when the id is in the console's list: the SKU-set ids when sets exist, the plain
         * SKU ids otherwise. INVISIBLE rather than GONE keeps the layout steady. Upload is enabled
         * only for a SKU the tracker reports as edited.
         */
        @Override
        public void setSkuId(String skuId) {
            host.setSkuId(skuId);
            if (hasSkuSets()) {
                int visibility = SkuDownloader.ConsoleSkuDownloader.getSkuSetIds().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
                ViewGroupFinder
                        .of(new View[]{adjustButton, uploadButton})
                        .setVisibility(visibility);

                ViewGroupFinder
                        .of(new View[]{uploadButton})
                        .setEnabled(UploadStateTracker.getInstance().isEdited(skuId));
            } else {
                int visibility = SkuDownloader.ConsoleSkuDownloader.getSkuIds().contains(skuId) ? View.VISIBLE : View.INVISIBLE;
                ViewGroupFinder
                        .of(new View[]{adjustButton, uploadButton})
                        .setVisibility(visibility);

                ViewGroupFinder
                        .of(new View[]{uploadButton})
                        .setEnabled(UploadStateTracker.getInstance().isEdited(skuId));
            }
        }

        private String getSkuId() {
            return host.getSkuId();
        }

        /**
         * The adjuster reports doubles, which are truncated to ints: r=200.7, g=10.2, b=0, i=55.9
         * becomes Color.rgb(200, 10, 0) with intensity 55 on the selected entry. Eye shadow also
         * stores the adjuster's shimmer value on that entry. The wheel and palette are refreshed
         * only without SKU sets, because only then does a wheel exist.
         */
        private void setAdjusterColor(double r, double g, double b, double i) {
            state.updateSelected(Color.rgb((int) r, (int) g, (int) b), (int) i);
            if (beautyMode == BeautyMode.EYE_SHADOW) {
                state.setSelectedFlag(adjuster.getShimmerValue());
            }
            if (!hasSkuSets()) {
                syncWheelToState();
                syncPaletteToState();
            }
            enableUpload();
        }

        /**
         * Turns on upload when that button exists and tells action a colour was edited.
         */
        private void enableUpload() {
            if (uploadButton != null) {
                uploadButton.setEnabled(true);
            }
            action.onColorEdited();
        }

        /**
         * Called only without SKU sets; otherwise wheel stays null, and every wheel call in this
         * class sits behind a hasSkuSets check or inside the wheel's own listener.
         */
        private void setupWheel() {
            wheel = new WheelPicker.Builder(pickerView).listener(this::onWheelSelected).prepare().create();
        }

        /**
         * The hex dialog opens before the index is stored, but its OK handler runs later, by which
         * time state already points at the tapped colour, so a typed colour replaces that entry.
         * setAdjusterFromColor then loads the tapped colour into the sliders.
         */
        private void onWheelSelected(int index, boolean dbClick) {
            Log.d("ColorPickerImpl", "[initColorPicker] onSelect, index:" + index + " , activated:" + dbClick);
            wheel.select(index);
            if (dbClick) {
                showColorInput(host.getFragment().getActivity());
            }
            state.setIndex(index);
            setAdjusterFromColor(state.getSelectedColor());
        }

        /**
         * Ignored with SKU sets since there is no wheel; the state index is not changed here
         * directly.
         */
        @Override
        public void setSelectedIndex(int id) {
            if (!hasSkuSets()) {
                wheel.setIndex(id);
            }
        }

        @Override
        public int getSelectedIndex() {
            return state.getIndex();
        }

        /**
         * -1 means no colour is selected, so getColorSelection returns null and setColors skips
         * the adjuster.
         */
        private void setupSlider() {
            state.setIndex(-1);
        }

        /**
         * Ignored when SKU sets exist, so there the state and getColors stay as they were.
         * Otherwise the entries are copied into state and the wheel and palette are redrawn. The
         * adjuster is loaded only when the saved index falls inside the new list: index 1 with
         * three colours loads the second, while -1, or an index past a shorter list, leaves the
         * adjuster untouched.
         */
        @Override
        public void setColors(Iterable<YMKPrimitiveData.DetectedColor> colors) {
            if (!hasSkuSets()) {
                state.setColors(colors);
                syncWheelToState();
                syncPaletteToState();

                if (state.getIndex() > -1 && state.getIndex() < state.getColors().size()) {
                    setAdjusterFromColor(state.getSelectedColor());
                }
            }
        }

        private void syncWheelToState() {
            wheel.setColors(state.getColors());
        }

        private void syncPaletteToState() {
            wheel.setPaletteColors(state.getColors());
        }

        /**
         * Loads a colour's RGB and intensity into the adjuster and redraws its page. Only eye
         * shadow shows the shimmer control, and a shimmer of -1 or lower is shown as 0.
         */
        private void setAdjusterFromColor(YMKPrimitiveData.DetectedColor color) {
            adjuster.setRgb(color.getRed(), color.getGreen(), color.getBlue());
            adjuster.setIntensityValue(color.getIntensity());
            adjuster.refreshPage();
            if (beautyMode == BeautyMode.EYE_SHADOW) {
                setShimmerVisible(true);
                int shimmerValue = color.getShimmer() > -1 ? color.getShimmer() : 0;
                adjuster.setShimmerValue(shimmerValue);
            } else {
                setShimmerVisible(false);
            }
        }

        private void setShimmerVisible(boolean visible) {
            adjuster.setShimmerVisible(visible);
        }

        @Override
        public void setPatterns(List<ColorPickerAdjuster.PatternItem> patterns, int checkedId) {
            adjuster.setPatterns(patterns, checkedId);
        }

        @Override
        public void setPaletteInfo(YmkDatabase.PaletteInfos.PaletteInfo paletteInfo) {
            adjuster.applyShimmerData(paletteInfo);
        }

        @Override
        public void setBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation) {
            adjuster.setBrowValues(arch, thickness, definition, headLocation, tailLocation);
        }

        @Override
        public void setDataEditor(DataEditCenter dataEditor) {
            adjuster.setDataEditor(dataEditor);
        }

        /**
         * Requires the permission check to pass for both the activity and the fragment. The upload
         * path, SKU set or single SKU, is chosen before the dialog opens and starts only on OK.
         */
        private void confirmUpload() {
            Fragment panel = host.getFragment();
            if (!PermissionChecker.allOf(PermissionChecker.forActivity(panel.getActivity()), PermissionChecker.forFragment(panel)).pass()) {
                return;
            }

            Runnable uploadAction
                    = hasSkuSets() ? () -> uploadSkuSet(panel, this::runUpload)
                    : () -> uploadSku(panel, this::runUpload);

            new AlertDialog.Builder(Objects.requireNonNull(panel.getActivity()))
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> uploadAction.run())
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setMessage(R.string.brand_sku_color_picker_confirm_to_upload)
                    .show();
        }

        /**
         * Runs from the OK button of the success dialog: disables upload, marks the SKU uploaded
         * in the tracker and notifies action. A failed upload never reaches here, so the upload
         * button stays enabled for another try.
         */
        private void runUpload(DialogInterface dialog, int which) {
            uploadButton.setEnabled(false);
            UploadStateTracker.getInstance().markUploaded(getSkuId());
            action.onUploadConfirmed();
        }

        /**
         * The upload runs on the io scheduler and results arrive on the main thread, with the busy
         * session closed either way. The success dialog's builder is made when subscribe is
         * called, before the upload starts, because a bound method reference evaluates its
         * receiver at once; its show() runs only on completion.
         */
        private void uploadSkuSet(Fragment panel, DialogInterface.OnClickListener onOk) {
            BusySession session = host.getBusySession();
            action
                    .uploadSkuSet()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(new AlertDialog.Builder(Objects.requireNonNull(panel.getActivity()))
                            .setTitle(R.string.brand_sku_color_picker_upload_successfully)
                            .setPositiveButton(R.string.dialog_Ok, onOk)
                            .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)
                            ::show,
                            throwable -> {
                                Log.e("ColorPickerImpl", "upload sku set onError", throwable);
                                new AlertDialog.Builder(Objects.requireNonNull(panel.getActivity()))
                                        .setTitle(R.string.brand_sku_color_picker_upload_failure)
                                        .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                                        .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
                                        .show();
                            });
        }

        /**
         * fromCallable with subscribeOn(io) makes exportSku run on the io thread as well, followed
         * by updateSku; the success and failure dialogs match uploadSkuSet.
         */
        private void uploadSku(Fragment panel, DialogInterface.OnClickListener onOk) {
            BusySession session = host.getBusySession();
            Single.fromCallable(this::exportSku)
                    .flatMapCompletable(ColorPickerUnit::updateSku)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(session::close)
                    .subscribe(new AlertDialog.Builder(Objects.requireNonNull(panel.getActivity()))
                            .setTitle(R.string.brand_sku_color_picker_upload_successfully)
                            .setPositiveButton(R.string.dialog_Ok, onOk)
                            .setMessage(R.string.brand_sku_color_picker_upload_successfully_message)
                            ::show,
                            throwable -> {
                                Log.e("ColorPickerImpl", "exportAndUpdateSku onError", throwable);
                                new AlertDialog.Builder(Objects.requireNonNull(panel.getActivity()))
                                        .setTitle(R.string.brand_sku_color_picker_upload_failure)
                                        .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                                        .setMessage(R.string.brand_sku_color_picker_upload_failure_message)
                                        .show();
                            });
        }

        private String exportSku() throws Exception {
            return ColorPickerUnit.exportSku(getSkuId());
        }

        /**
         * Hex input for the selected colour: the key listener and filter accept only 0-9, a-f and
         * A-F, and the length filter caps input at six characters. With '#' prepended, 'e1e1e1'
         * parses to red, green and blue of 225 each. Shorter input such as 'abc', or an empty
         * field, makes Color.parseColor throw, and the catch turns that into a toast.
         */
        void showColorInput(Activity activity) {
            NumberKeyListener key = new NumberKeyListener() {
                @Override
                protected char[] getAcceptedChars() {
                    return "0123456789abcdefABCDEF".toCharArray();
                }

                @Override
                public int getInputType() {
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }
            };
            new AlertDialog.Builder(activity)
                    .withEditText()
                    .setTitle("Input color code")
                    .setInputHint("e.g. \"e1e1e1\"")
                    .setKeyListener(key)
                    .setInputFilters(new InputFilter[]{key, new InputFilter.LengthFilter(6)})
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_Cancel, null)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.InputListener() {
                        @Override
                        public void onInput(DialogInterface dialog, int which, String content) {
                            try {
                                YMKPrimitiveData.DetectedColor color = new YMKPrimitiveData.DetectedColor(Color.parseColor("#" + content));
                                // The selected entry keeps its intensity; the adjuster is set from
                                // the new colour first, then setAdjusterColor writes it into state
                                // and loadColors applies it, the same steps a slider edit takes.
                                color.setIntensity(state.getSelectedIntensity());
                                setAdjusterFromColor(color);
                                setAdjusterColor(color.getRed(), color.getGreen(), color.getBlue(), color.getIntensity());
                                loadColors(state.getColors());
                            } catch (Throwable throwable) {
                                ToastUtils.show("please input valid color");
                            }
                        }
                    })
                    .show();
        }

    }

    /**
     * Host for edit panels: disposables live with the panel, busy state uses the panel's busy
     * indicator, and picker visibility toggles the edit activity's bottom bar.
     */
    private static class PanelHost extends Host {
        BaseMakeupPanel panel;

        PanelHost(BaseMakeupPanel panel) {
            super();
            this.panel = panel;
        }

        @Override
        void addDisposable(Disposable disposable) {
            panel.addDisposable(disposable);
        }

        @Override
        Fragment getFragment() {
            return panel;
        }

        @Override
        BusySession getBusySession() {
            return panel.showBusyIndicator();
        }

        @Override
        void setBottomVisibility(int visibility) {
            applyBottomVisibility(visibility);
        }

        /**
         * The bar follows the opposite of the picker: VISIBLE enters colour-picker mode and hides
         * the bottom bar, while any other value, GONE or INVISIBLE, leaves that mode and restores
         * the bar.
         */
        void applyBottomVisibility(int visibility) {
            EditViewActivity activity = panel.getEditViewActivity();
            activity.setColorPickerMode(visibility == View.VISIBLE);
            if (visibility != View.VISIBLE) {
                activity.restoreBottomBar();
            } else {
                activity.setBottomBarVisibility(View.GONE);
            }
        }

    }

    /**
     * Host for live makeup: the same disposable and busy hooks, but nothing to do for the bottom
     * bar.
     */
    private static class LiveMakeupHost extends Host {
        LiveBaseFragment panel;

        LiveMakeupHost(LiveBaseFragment panel) {
            super();
            this.panel = panel;
        }

        @Override
        void addDisposable(Disposable disposable) {
            panel.addDisposable(disposable);
        }

        @Override
        Fragment getFragment() {
            return panel;
        }

        @Override
        BusySession getBusySession() {
            return panel.startBusySession();
        }

        @Override
        void setBottomVisibility(int visibility) {
        }
    }

    /**
     * What the picker needs from its owning fragment, plus the current SKU id used for upload
     * tracking and export.
     */
    private static abstract class Host {
        /**
         * Used by upload tracking and export until setSkuId is called.
         */
        private String skuId = "NO_SKU_ID";

        void setSkuId(String skuId) {
            this.skuId = skuId;
        }

        String getSkuId() {
            return skuId;
        }

        abstract void addDisposable(Disposable disposable);

        abstract Fragment getFragment();

        abstract BusySession getBusySession();

        abstract void setBottomVisibility(int visibility);
    }

    /**
     * Holds its own copies of each colour: setColors copies on the way in and getColors returns
     * fresh copies, so entries handed out can be changed without touching the stored list.
     * selectedIndex starts at -1, meaning nothing is selected.
     */
    public static final class ColorState {
        private final List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
        private int selectedIndex = -1;

        private ColorState() {
        }

        private void setColors(Iterable<YMKPrimitiveData.DetectedColor> colors) {
            this.colors.clear();
            for (YMKPrimitiveData.DetectedColor color : colors) {
                this.colors.add(new YMKPrimitiveData.DetectedColor(color));
            }
        }

        private void setIndex(int id) {
            selectedIndex = id;
        }

        private int getIndex() {
            return selectedIndex;
        }

        public List<YMKPrimitiveData.DetectedColor> getColors() {
            List<YMKPrimitiveData.DetectedColor> result = new ArrayList<>();
            for (YMKPrimitiveData.DetectedColor detectedColor : colors) {
                result.add(new YMKPrimitiveData.DetectedColor(detectedColor));
            }
            return result;
        }


        /**
         * Rebuilds the list, giving only the selected entry the new colour and intensity; an index
         * of -1 or past the end leaves every entry as it was. Example: with index 1 and three
         * entries, entries 0 and 2 are copied unchanged and entry 1 takes the new values.
         */
        private void updateSelected(int newColor, int newAlpha) {
            Collection<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
            for (int i = 0; i < this.colors.size(); i++) {
                YMKPrimitiveData.DetectedColor old = this.colors.get(i);
                YMKPrimitiveData.DetectedColor entry = old;
                if (selectedIndex == i) {
                    entry = new YMKPrimitiveData.DetectedColor(old, newColor);
                    entry.setIntensity(newAlpha);
                }
                colors.add(new YMKPrimitiveData.DetectedColor(entry));
            }
            setColors(colors);
        }

        /**
         * Unlike updateSelected, this changes the stored selected entry in place, turning shimmer
         * on and setting its value, before copying the whole list again.
         */
        private void setSelectedFlag(int flag) {
            Collection<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
            for (int i = 0; i < this.colors.size(); i++) {
                YMKPrimitiveData.DetectedColor old = this.colors.get(i);
                if (selectedIndex == i) {
                    old.setShimmerEnabled(true);
                    old.setShimmer(flag);
                }
                colors.add(new YMKPrimitiveData.DetectedColor(old));
            }
            setColors(colors);
        }

        /**
         * Throws IndexOutOfBoundsException when the index is -1 or past the end; setColors checks
         * the range first, and onWheelSelected sets the index right before calling it.
         */
        private YMKPrimitiveData.DetectedColor getSelectedColor() {
            return colors.get(selectedIndex);
        }

        private int getSelectedIntensity() {
            return getSelectedColor().getIntensity();
        }
    }

    /**
     * Checked on every call, not cached; it decides between the wheel UI and the SKU-set UI
     * throughout this class.
     */
    public static boolean hasSkuSets() {
        return !CollectionUtils2.isEmpty(SkuDownloader.ConsoleSkuDownloader.getSkuSetIds());
    }

    /**
     * Asks before leaving; the negative button only dismisses the dialog. Nothing is shown when
     * the permission check fails.
     */
    public static void confirmLeave(BaseFragmentActivity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        new AlertDialog.Builder(Objects.requireNonNull(activity))
                .setNoTitle()
                .setNegativeButton(R.string.confirm_no_thanks, null)
                .setPositiveButton(R.string.confirm_leave, (dialog, which) -> leaveConfirmed(activity, dialog, which))
                .setMessage(R.string.confirm_leave_page_description)
                .show();
    }

    private static void leaveConfirmed(BaseFragmentActivity activity, DialogInterface dialog, int which) {
        // A busy session covers the whole chain and closes on success or error. prepareUpload runs
        // on the io scheduler, and home navigation happens on the main thread only after the
        // settings reload succeeds; on failure the error consumer gets the error and the activity
        // stays open.
        BusySession session = activity.openDefaultSession();
        Single.defer((Callable<SingleSource<String>>) ColorPickerUnit::prepareUpload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(id -> {
                    navigateHome(activity, id);
                }, RxSchedulers.ERROR_CONSUMER);
    }

    private static void navigateHome(BaseFragmentActivity activity, String id) throws Exception {
        ActivityNavigator.navigateToHome(activity);
    }

    private static SingleSource<String> prepareUpload() throws Exception {
        // The caller wraps this in Single.defer, so the reset and the reload start at subscription
        // on the io thread rather than when the chain is built.
        SkuDownloader.ConsoleSkuDownloader.resetIfActive();
        return RxFutures.from(YMKNetworkAPI.reloadSettings(), CallingThread.ANY);
    }

    /**
     * Matching in fromValue is exact and case-sensitive against the lower-case names: 'demo' gives
     * DEMO, while 'Demo', an unknown value or null gives NONE.
     */
    public enum ConsoleEnv {
        PRODUCTION("production"), DEMO("demo"), NONE("");
        final String name;

        ConsoleEnv(String name) {
            this.name = name;
        }

        public static ConsoleEnv fromValue(String value) {
            for (ConsoleEnv consoleEnv : ConsoleEnv.values()) {
                if (consoleEnv.name.equals(value)) {
                    return consoleEnv;
                }
            }
            return ConsoleEnv.NONE;
        }
    }

    /**
     * Reads the picker's launch extras from the activity's intent and returns null when the
     * permission check fails, there is no intent, or required extras are missing. What is required
     * depends on the case: with SKU sets only the set id; for modes whose pattern is optional, the
     * SKU id and palette; otherwise also the pattern and a defined beauty mode. Fields the chosen
     * path does not use are filled with empty strings.
     */
    public static LaunchParams getLaunchParams(Activity activity) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return null;
        }
        if (activity.getIntent() == null) {
            return null;
        }
        Intent intent = activity.getIntent();
        String skuId = intent.getStringExtra("COLOR_PICKER_SKU_ID");
        String skuType = intent.getStringExtra("COLOR_PICKER_SKU_TYPE");
        String skuPalette = intent.getStringExtra("COLOR_PICKER_PALETTE_ID");
        String pattern = intent.getStringExtra("COLOR_PICKER_PATTERN_ID");
        String subIndex = intent.getStringExtra("COLOR_PICKER_SUB_PALETTE_INDEX");
        String skuSetId = intent.getStringExtra("COLOR_PICKER_SKU_SET_ID");
        BeautyMode beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        // Example: with SKU sets loaded but no set-id extra, none of the single-SKU checks run and
        // the result is null.
        if (hasSkuSets()) {
            if (!TextUtils.isEmpty(skuSetId)) {
                return new LaunchParams("", "", "", beautyMode, "", skuSetId);
            }
        } else {
            if (SkuTemplateUtils.isPatternOptional(beautyMode)) {
                if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(skuPalette)) {
                    return new LaunchParams(skuId, skuPalette, pattern, beautyMode, subIndex, "");
                }
            } else {
                if (!TextUtils.isEmpty(skuId) && !TextUtils.isEmpty(skuPalette) && !TextUtils.isEmpty(pattern) && beautyMode != BeautyMode.UNDEFINED) {
                    return new LaunchParams(skuId, skuPalette, pattern, beautyMode, subIndex, "");
                }
            }
        }
        return null;
    }

    /**
     * Immutable result of getLaunchParams; which fields carry data depends on the branch that
     * built it.
     */
    public static final class LaunchParams {
        private final String skuId;
        private final String skuSetId;
        private final String paletteId;
        private final String patternId;
        private final String subPaletteIndex;
        private final BeautyMode mode;

        LaunchParams(String skuId, String paletteId, String patternId, BeautyMode mode, String subPaletteIndex, String skuSetId) {
            this.skuId = skuId;
            this.paletteId = paletteId;
            this.patternId = patternId;
            this.mode = mode;
            this.subPaletteIndex = subPaletteIndex;
            this.skuSetId = skuSetId;
        }

        public String getSkuId() {
            return skuId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public String getPatternId() {
            return patternId;
        }

        public BeautyMode getBeautyMode() {
            return mode;
        }

        public String getSubPaletteIndex() {
            return subPaletteIndex;
        }

        public String getSkuSetId() {
            return skuSetId;
        }
    }

    /** A SKU's picker edits as the console takes them: the SKU guid and its adjusted colours ("palette|index" -> colour). */
    static String exportSku(String skuGuid) {
        // A LinkedHashMap keeps insertion order, so the JSON lists sku_guid before colors.
        Map<String, Object> sku = new java.util.LinkedHashMap<>();
        sku.put("sku_guid", skuGuid);
        sku.put("colors", ColorPaletteEditor.getInstance().getColors(skuGuid));
        return new com.google.gson.Gson().toJson(sku);
    }

    /** Sends an exported SKU to the console's server, as the hair-dye SKU-set upload does. */
    static Completable updateSku(String skuJson) {
        // ignoreElement drops the response value, so the Completable only reports whether the
        // request succeeded or failed.
        return new NetworkRequests.PairResourceRequest(
                skuJson, SkuDownloader.ConsoleSkuDownloader.getEnv().name()).execute().ignoreElement();
    }
}
