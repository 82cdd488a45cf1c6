/*
 * Runs the eye-lashes makeup panel. It has an eyelashes tab and a mascara tab, backed by
 * EyelashesController and MascaraPanel, and each wraps a SkuUnit. applyTemplate loads both SKU
 * templates in parallel and then picks the working subtype. It then runs eyelashUnit.applyChange,
 * then mascaraUnit.loadPalettes, and finally refreshes the selection. The intensity slider and the
 * color picker both lead to applySku, which sets pattern, palette, colors and intensity on the
 * Stylist singleton, writes an EYE_LASHES record into the edit center and starts a preview task.
 * The subType field, that edit-center record, the Stylist and the StatusManager guids are state
 * shared across these paths, so call order matters.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyelashes;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent.FeatureClickEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.pf.common.futures.FutureBinder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

/**
 * Fragment panel for BeautyMode.EYE_LASHES. onActivityCreated must build the views, units and
 * slider before the color picker, and applyTemplate is what first enables the tabs.
 */
public class EyeLashesPanel extends BaseMakeupPanel {
    private static final String TAG = "EyeLashesPanel";
    /**
     * Gives the base panel the eyelash SKU as primary and the mascara SKU as secondary, and
     * reports which tab the user entered.
     */
    private final SkuPanel.SkuPanelListener skuListener = new BaseSkuPanelListener() {

        @Override
        public SkuUnit getPrimarySku() {
            return EyeLashesPanel.this.eyelashUnit.getSku();
        }

        @Override
        protected SkuUnit getSecondarySku() {
            return EyeLashesPanel.this.mascaraUnit.getSku();
        }

        @Override
        public void onPanelEnter() {
            // getSelectedSubType only yields EYELASHES or MASCARA. With no tab selected (index -1)
            // it yields MASCARA, so the Eyelashes event is sent.
            switch (EyeLashesPanel.this.tabs.getSelectedSubType()) {
                case EYELASHES:
                    // The eyelashes tab maps to the FakeEyelashes feature event and the mascara
                    // tab maps to the Eyelashes event.
                    new FeatureClickEvent(YMKFeatures.EventFeature.FakeEyelashes).send();
                    break;
                case MASCARA:
                    new FeatureClickEvent(YMKFeatures.EventFeature.Eyelashes).send();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Tab strip whose selection drives the category flipper and the showEyelashes/showMascara
     * paths.
     */
    TabUnit tabs;
    EyelashesController eyelashUnit;
    MascaraPanel mascaraUnit;
    ColorPickerUnit colorPicker;
    /**
     * Subtype whose unit the panel currently edits. It is NONE until a template or restored
     * session sets it, and clearSubType can reset it.
     */
    ItemSubType subType = ItemSubType.NONE;
    /**
     * Set through setNeedsUpdate and consumed once by the next onResume. applyTemplate clears it
     * because the template path reapplies both units itself.
     */
    private boolean needsUpdate;
    /**
     * True when applyTemplate found no EYE_LASHES record. In this class it is only logged and set
     * from outside.
     */
    private boolean fromOriginal;
    /**
     * Makes the panel-enter click event fire only for the first user tab selection after each
     * onResume.
     */
    private boolean tracked;
    private SeekBarUnit intensityBar;
    private ViewFlipper categoryFlipper;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    /**
     * Records whether this is the first edit, derives subType, then waits for both SKU templates
     * through Single.zip. If either load errors, zip errors and onSkuUnitsLoaded never runs.
     */
    @Override
    protected Completable applyTemplate(EditTemplate template) {
        this.needsUpdate = false;
        this.fromOriginal = isFirstEdit();
        setSubTypeFromTemplate(template);
        return Single.zip(loadSkuTemplate(this.eyelashUnit.getSku()), loadSkuTemplate(this.mascaraUnit.getSku()),
                (eyelashLoaded, mascaraLoaded) -> onSkuUnitsLoaded(eyelashLoaded, mascaraLoaded)).ignoreElement();
    }

    /**
     * Decides which unit to apply and chains the eyelash apply, the mascara load and the final
     * selection. Example: subType EYELASHES with both loads true gives applyEyelashes true and
     * applyMascara false. With subType MASCARA, only the mascara side can be true. Always returns
     * true so the zip yields an element.
     */
    private Boolean onSkuUnitsLoaded(Boolean eyelashLoaded, Boolean mascaraLoaded) throws Exception {
        boolean applyEyelashes = eyelashLoaded && this.subType != ItemSubType.MASCARA;
        boolean applyMascara = mascaraLoaded && this.subType == ItemSubType.MASCARA;
        final boolean applyAny = applyEyelashes || applyMascara;
        // The quick-launch case with only mascara SKUs overrides the subtype choice. The mascara
        // tab is selected and only mascara is applied.
        if (applyAny && shouldApplyEyelashes()) {
            this.tabs.selectTab(this.tabs.mascaraTab);
            applyMascara = true;
            applyEyelashes = false;
        } else {
            // In every other case the tab is matched to subType. A tab that is already selected is
            // left alone.
            applyPaletteType(this.subType);
        }
        // Tabs stay disabled from initTabs until this point, so no tab switch can run before both
        // templates have loaded.
        this.tabs.setTabsEnabled(true);
        Log.info(TAG, "skuUnit first subType: " + this.subType);
        Log.info(TAG, "isFromOriginal: " + this.fromOriginal);
        Log.info(TAG, "isNeedApplyEyelashes: " + applyEyelashes);
        Log.info(TAG, "isNeedApplyMascara: " + applyMascara);
        final boolean needApplyMascara = applyMascara;
        // Mascara palettes load only inside the eyelash finish callback, so the two units never
        // apply at the same time. The second flag marks the unit as current when subType is
        // EYELASHES or the unit is in detail mode.
        this.eyelashUnit.applyChange(applyEyelashes, this.subType == ItemSubType.EYELASHES || isEyelashUnitActive(), false, false,
                new EyelashesController.FinishCallback() {
            @Override
            public void onFinished() {
                EyeLashesPanel.this.mascaraUnit.loadPalettes(needApplyMascara,
                        EyeLashesPanel.this.subType == ItemSubType.MASCARA || EyeLashesPanel.this.isMascaraUnitActive(), false,
                        new MascaraPanel.FinishListener() {
                    @Override
                    public void onFinished() {
                        EyelashesSkuPanel unit;
                        // subType here is EYELASHES or MASCARA as set by setSubTypeFromTemplate,
                        // so this picks the unit of the working tab.
                        if (EyeLashesPanel.this.subType == ItemSubType.EYELASHES) {
                            unit = EyeLashesPanel.this.eyelashUnit;
                        } else {
                            unit = EyeLashesPanel.this.mascaraUnit;
                        }
                        unit.getSku().refreshSelection();
                        EyeLashesPanel.this.colorPicker.setSkuId(unit.getSku().getSelectedSku().getGuid());
                        // When nothing was applied, the slider takes the stored record intensity,
                        // or 75 when there is no record.
                        if (!applyAny) {
                            EyeLashesPanel.this.applyIntensityFromSession();
                        }
                        EyeLashesPanel.this.refreshActiveUnit();
                        // Runs when both units report applied, or when neither has a selection.
                        // The first item of the selected tab's unit is then picked, and it is
                        // applied only if applyAny was true.
                        if (EyeLashesPanel.this.isEyelashActive() || EyeLashesPanel.this.isMascaraSelected()) {
                            if (EyeLashesPanel.this.tabs.getSelectedSubType() == ItemSubType.EYELASHES) {
                                EyelashesController eyelashesController = EyeLashesPanel.this.eyelashUnit;
                                EyeLashesPanel.this.eyelashUnit.isDetailMode();
                                eyelashesController.selectPatternIndex(0, applyAny, EyelashesController.FinishCallback.NO_OP);
                            } else {
                                EyeLashesPanel.this.mascaraUnit.selectItem(0, applyAny, MascaraPanel.FinishListener.EMPTY_LISTENER);
                            }
                        }
                    }
                });
            }
        });
        return true;
    }

    // Quick launch with no eyelash items but mascara items available starts on the mascara tab.
    private boolean shouldApplyEyelashes() {
        return QuickLaunchPreferenceHelper.isQuickLaunchEnabled() && this.eyelashUnit.getSku().hasNoSkus()
                && !this.mascaraUnit.getSku().hasNoSkus();
    }

    /**
     * True only when the edit center holds no EYE_LASHES record yet.
     */
    private boolean isFirstEdit() {
        return getEditCenter().getRecord(getBeautyMode()) == null;
    }

    void setFromOriginal(boolean fromOriginal) {
        this.fromOriginal = fromOriginal;
    }

    /**
     * Loads the slider from the live edit center, with the same 75 fallback used at init.
     */
    void applyIntensityFromSession() {
        setIntensity(getIntensityFromSession(getEditCenter()));
    }

    void updatePanel() {
        refreshPanel();
    }

    void updateState() {
        refreshState();
    }

    void refreshEyelashSkus(SkuUnit.SeriesCallback callback) {
        this.eyelashUnit.getSku().refreshSkus(false, callback);
    }

    void refreshMascaraSkus(SkuUnit.SeriesCallback callback) {
        this.mascaraUnit.getSku().refreshSkus(false, callback);
    }

    /**
     * The same load as in onSkuUnitsLoaded, but with nothing applied and the mascara unit treated
     * as current.
     */
    void updateMascaraMenu(MascaraPanel.FinishListener listener) {
        this.mascaraUnit.loadPalettes(false, true, false, listener);
    }

    private void selectEyelashTab() {
        selectTab(this.eyelashUnit, ItemSubType.EYELASHES, this::showEyelashes);
    }

    /**
     * The three paths of a tab switch: a soft refresh, an immediate show, or a forced reload;
     * show runs after success or failure alike.
     */
    private void selectTab(EyelashesSkuPanel unit, ItemSubType tabType, final Runnable show) {
        // Runs show whether the SKU refresh succeeds or fails, so the tab always ends up
        // displayed.
        SkuUnit.SeriesCallback showAfter = new SkuUnit.SeriesCallback() {
            @Override
            public void onSuccess() {
                show.run();
            }

            @Override
            public void onFailure() {
                show.run();
            }
        };
        // A CUSTOM record with the unit outside detail mode takes a soft refresh before showing.
        if (isMascaraType() && !unit.isDetailMode()) {
            unit.getSku().refreshSkus(false, showAfter);
        } else if ((!isEyelashType() && isMascaraType()) || getSkuTypeName().equals(tabType.getName())) {
            show.run();
        } else {
            unit.getSku().refreshSkus(true, showAfter);
        }
    }

    /**
     * Leaves eyelash detail mode, shows the slider only when an eyelash item is selected, and
     * makes eyelashes the working subtype.
     */
    private void showEyelashes() {
        if (this.eyelashUnit.isDetailMode()) {
            this.eyelashUnit.setDetailMode(false);
        }
        if (!this.eyelashUnit.isDetailMode()) {
            if (this.eyelashUnit.isSelected()) {
                setIntensityVisible(true);
            } else {
                setIntensityVisible(false);
            }
        }
        // subType must change before showPanel and the color picker update, because getCurrentUnit
        // and the picker callbacks read it.
        this.subType = ItemSubType.EYELASHES;
        this.eyelashUnit.getSku().showPanel();
        this.colorPicker.setSkuId(this.eyelashUnit.getSku().getSelectedSku().getGuid());
        // Scrolls the grid to the adapter's selected position. The grid and adapter may not exist
        // yet, and the adapter is cast to ActionTriggers.
        if (this.eyelashUnit.gridView != null && this.eyelashUnit.gridView.getAdapter() != null) {
            RecyclerViewUtils.scrollToPosition(this.eyelashUnit.gridView,
                    ((ActionTriggers) this.eyelashUnit.gridView.getAdapter()).getSelectedPosition());
        }
    }

    private void selectMascaraTab() {
        selectTab(this.mascaraUnit, ItemSubType.MASCARA, this::showMascara);
    }

    /**
     * Unlike showEyelashes, this keeps the mascara unit in detail mode and reselects the row of
     * its current palette.
     */
    private void showMascara() {
        if (this.mascaraUnit.isDetailMode()) {
            this.mascaraUnit.selectPaletteRow(this.mascaraUnit.getPalette());
        }
        // If the unit is still in detail mode here, the slider visibility is left as it was.
        if (!this.mascaraUnit.isDetailMode()) {
            if (this.mascaraUnit.hasSelection()) {
                setIntensityVisible(true);
            } else {
                setIntensityVisible(false);
            }
        }
        this.subType = ItemSubType.MASCARA;
        this.mascaraUnit.getSku().showPanel();
        this.colorPicker.setSkuId(this.mascaraUnit.getSku().getSelectedSku().getGuid());
        if (this.mascaraUnit.gridView != null && this.mascaraUnit.gridView.getAdapter() != null) {
            RecyclerViewUtils.scrollToPosition(this.mascaraUnit.gridView,
                    ((ActionTriggers) this.mascaraUnit.gridView.getAdapter()).getSelectedPosition());
        }
    }

    /**
     * PRESET records count as the eyelash type, and there is no match without a record.
     */
    private boolean isEyelashType() {
        return getEditCenter().getRecord(getBeautyMode()) != null && getEditCenter().getRecord(getBeautyMode()).getSkuType() == SkuType.PRESET;
    }

    /**
     * CUSTOM records count as the mascara type, and there is no match without a record.
     */
    private boolean isMascaraType() {
        return getEditCenter().getRecord(getBeautyMode()) != null && getEditCenter().getRecord(getBeautyMode()).getSkuType() == SkuType.CUSTOM;
    }

    /**
     * Falls back to the name of ItemSubType.NONE when no EYE_LASHES record exists, so selectTab
     * can compare names without a null check.
     */
    private String getSkuTypeName() {
        return getEditCenter().getRecord(getBeautyMode()) != null ? getEditCenter().getRecord(getBeautyMode()).getSkuType().getSubTypeName()
                : ItemSubType.NONE.getName();
    }

    /**
     * Copies the mascara pattern into the eyelash unit only when the eyelash unit is in detail
     * mode, mascara has a selection and PanelDataCenter marks that pattern as shared.
     */
    void syncEyelashFromMascara() {
        if (this.eyelashUnit.isDetailMode() && this.mascaraUnit.hasSelection()
                && PanelDataCenter.isSharedPattern(this.mascaraUnit.getPattern().getId())) {
            this.eyelashUnit.selectPattern(this.mascaraUnit.getPattern());
        }
    }

    /**
     * The reverse of syncEyelashFromMascara, for palettes. The mascara unit takes the eyelash
     * palette only in detail mode, only with an eyelash selection and only when the palette is
     * shared.
     */
    void syncMascaraFromEyelash() {
        if (this.mascaraUnit.isDetailMode() && this.eyelashUnit.isSelected()
                && PanelDataCenter.isSharedPalette(this.eyelashUnit.getPalette().getId())) {
            this.mascaraUnit.selectPalette(this.eyelashUnit.getPalette());
        }
    }

    /**
     * Re-arms the panel-enter event and, if setNeedsUpdate asked for it, reapplies the eyelash
     * unit once.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Cleared here so the next user tab selection sends the panel-enter click event again.
        this.tracked = false;
        if (this.needsUpdate) {
            this.needsUpdate = false;
            Log.info(TAG, "onResume update eyelashMenu");
            // The second applyChange flag is true only for a blank or missing record. The other
            // three arguments match the non-blank call.
            if (isBlankSku()) {
                this.eyelashUnit.applyChange(false, true, true, false, EyelashesController.FinishCallback.NO_OP);
            } else {
                this.eyelashUnit.applyChange(false, false, true, false, EyelashesController.FinishCallback.NO_OP);
            }
        }
    }

    final void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view itself.
        return inflater.inflate(R.layout.panel_eyelash, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews must precede initColorPicker, because the picker is given intensityBar and its
        // callbacks use both units.
        super.onActivityCreated(savedInstanceState);
        initViews();
        initColorPicker();
    }

    /**
     * Builds the color picker, whose callbacks edit the EYE_LASHES record, the palette store and
     * the current unit. The picker also drives the intensity slider.
     */
    private void initColorPicker() {
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        this.colorPicker = ColorPickerUnit.create(this, new InvokeAction() {

            // Expects an EYE_LASHES record to exist. The new colors go into it, then the current
            // unit is reapplied with a busy indicator and a final, cache-updating render.
            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> list) {
                setRecordColors(list);
                EyeLashesPanel eyelashesPanel = EyeLashesPanel.this;
                eyelashesPanel.applySku(eyelashesPanel.getCurrentUnit(), true, true, EyelashesController.FinishCallback.NO_OP);
            }

            // Marks the selected palette as edited in ColorPaletteEditor before returning the
            // apply work. Reset later clears this mark.
            @Override
            public Completable prepare() {
                SkuUnit.Palette palette = EyeLashesPanel.this.getCurrentUnit().getSelectedPalette();
                ColorPaletteEditor.getInstance().markEdited(palette.getSeriesGuid(), palette.getId());
                return createApplyCompletable();
            }

            // Applies the current unit's palette and pattern data to the live edit center for
            // EYE_LASHES.
            Completable createPanelCompletable(SkuUnit sku) {
                return PanelDataCenter.applyPalette(sku.getSelectedPalette().getData(),
                        sku.getSelectedPattern().getData(),
                        EyeLashesPanel.this.getEditCenter(), EyeLashesPanel.this.getBeautyMode());
            }

            @Override
            public void onColorEdited() {
                saveColorPalette();
            }

            // Only the mascara tab restores its palette adapter colors after an upload.
            @Override
            public void onUploadConfirmed() {
                if (EyeLashesPanel.this.subType == ItemSubType.MASCARA) {
                    EyeLashesPanel.this.mascaraUnit.getPaletteAdapter().restoreColors();
                }
            }

            // Rebuilds from the stored palette colors. If there are none, nothing changes.
            // Otherwise the picker gets the stored colors, the edited mark is cleared and the
            // palette is reapplied. On success the colors are written back into the record and
            // reapplied.
            @Override
            public void reset() {
                DataEditCenter.DataEditRecord record = createEditCenter().getRecord(getBeautyMode());
                List list = record.getColors();
                if (ListUtils.isEmpty((Collection) list)) {
                    return;
                }
                EyeLashesPanel.this.updateColorList(record);
                BusySession busy = EyeLashesPanel.this.showBusyIndicator();
                ColorPaletteEditor.getInstance().clearEdited(record.getSkuType().getFeatureName(), record.getPaletteGuid());
                // doFinally closes the busy session after success or error. The result callbacks
                // run on the main thread because they touch views.
                EyeLashesPanel.this.addDisposable(createApplyCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(busy::close)
                        .subscribe(() -> applyResetList(list), error -> logResetFailure(error)));
            }

            private void logResetFailure(Throwable error) throws Exception {
                Log.e(TAG, "[onReset] failed.", error);
            }

            private void applyResetList(List list) throws Exception {
                setColors(list);
            }

            // Opens CameraActivity for the current SKU with its palette and pattern guids. The
            // palette guid is sent as both SkuItemGuid and PaletteGuid, and the session and buffer
            // are not cleared.
            @Override
            public void openCamera() {
                SkuUnit sku = EyeLashesPanel.this.getCurrentUnit();
                YMKPrimitiveData.ColorPrimitive colorPrimitive = sku.getSelectedPalette().getData();
                YMKPrimitiveData.PatternData patternData = sku.getSelectedPattern().getData();
                EyeLashesPanel eyelashesPanel = EyeLashesPanel.this;
                eyelashesPanel.startActivity(new Intent(eyelashesPanel.getContext(), CameraActivity.class)
                        .putExtra(EyeLashesPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", EyeLashesPanel.this.getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", sku.getSelectedSku().getGuid()).putExtra("SkuItemGuid", colorPrimitive.getGuid())
                        .putExtra("PatternGuid", patternData.getGuid()).putExtra("PaletteGuid", colorPrimitive.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void startCompare() {
                // Compares against the edit center from createEditCenter, which carries any stored
                // palette colors.
                compareHandler.show(EyeLashesPanel.this.colorPicker, createEditCenter());
            }

            @Override
            public void stopCompare() {
                compareHandler.hide(EyeLashesPanel.this.colorPicker);
            }

            // Side effects happen when this is called, before subscription. The slider takes the
            // intensity of the picker's selected color, and on the mascara tab the selected
            // palette item takes the picker colors and redraws its row.
            Completable createApplyCompletable() {
                EyeLashesPanel eyelashesPanel = EyeLashesPanel.this;
                eyelashesPanel.setIntensity(eyelashesPanel.colorPicker.getColors()
                        .get(EyeLashesPanel.this.colorPicker.getSelectedIndex()).getIntensity());
                if (EyeLashesPanel.this.subType == ItemSubType.MASCARA
                        && EyeLashesPanel.this.mascaraUnit.getPaletteAdapter().hasSelection()) {
                    EyeLashesPanel.this.mascaraUnit.getPaletteAdapter().getSelectedItem()
                            .setColors(EyeLashesPanel.this.colorPicker.getColors());
                    EyeLashesPanel.this.mascaraUnit.getPaletteAdapter()
                            .notifyItemChanged(EyeLashesPanel.this.mascaraUnit.getPaletteAdapter().getSelectedPosition());
                }
                return createPanelCompletable(EyeLashesPanel.this.getCurrentUnit());
            }

            // Builds a new DataEditCenter from the live one. Stored palette colors for the current
            // palette and pattern pair replace that record's colors, and the first color's
            // intensity becomes the record intensity.
            DataEditCenter createEditCenter() {
                SkuUnit sku = EyeLashesPanel.this.getCurrentUnit();
                YMKPrimitiveData.ColorPrimitive colorPrimitive = sku.getSelectedPalette().getData();
                YMKPrimitiveData.PatternData patternData = sku.getSelectedPattern().getData();
                DataEditCenter editCenter = new DataEditCenter(EyeLashesPanel.this.getEditCenter());
                List<YMKPrimitiveData.DetectedColor> list = ColorPaletteStore.getInstance()
                        .getColors(colorPrimitive.getGuid(), patternData.getGuid());
                if (!ListUtils.isEmpty((Collection) list)) {
                    DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(editCenter.getRecord(getBeautyMode()));
                    record.setColors(list);
                    record.setIntensity(list.get(0).getIntensity());
                    editCenter.setRecord(getBeautyMode(), record);
                }
                return editCenter;
            }

            // Stores the record's colors once per palette and pattern pair. Each color first takes
            // the record intensity, so one value of 60 gives every stored color intensity 60.
            // Without a record nothing is saved.
            void saveColorPalette() {
                DataEditCenter.DataEditRecord dataEditRecord = EyeLashesPanel.this.getEditCenter().getRecord(getBeautyMode());
                if (dataEditRecord == null) {
                    return;
                }
                if (!ColorPaletteStore.getInstance().contains(dataEditRecord.getPaletteGuid(), dataEditRecord.getPatternGuid())) {
                    List<YMKPrimitiveData.DetectedColor> list = dataEditRecord.getColors();
                    for (YMKPrimitiveData.DetectedColor detectedColor : list) {
                        detectedColor.setIntensity(dataEditRecord.getIntensity());
                    }
                    ColorPaletteStore.ColorPaletteEntry entry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                            .setBeautyMode(EyeLashesPanel.this.getBeautyMode()).setPaletteGuid(dataEditRecord.getPaletteGuid())
                            .setPatternGuid(dataEditRecord.getPatternGuid()).setColors(list).build();
                    ColorPaletteStore.getInstance().put(entry);
                }
            }

            private void setRecordColors(List<YMKPrimitiveData.DetectedColor> list) {
                EyeLashesPanel.this.getEditCenter().getRecord(getBeautyMode()).setColors(list);
            }
        });
        // Gives the picker the intensity slider, which is why initViews must have run first.
        this.colorPicker.setSeekBarUnits(new SeekBarUnit[]{this.intensityBar});
        // Seeds the picker only when a record exists. Otherwise it keeps its initial state until
        // updateColorList is called.
        if (getEditCenter().getRecord(getBeautyMode()) != null) {
            updateColorList(getEditCenter().getRecord(getBeautyMode()));
        }
    }

    /**
     * PRESET records disable the picker and leave its colors untouched. Every other SKU type loads
     * the record colors and enables it.
     */
    public void updateColorList(DataEditCenter.DataEditRecord record) {
        if (record.getSkuType() != SkuType.PRESET) {
            this.colorPicker.setColors(record.getColors());
            this.colorPicker.setEnabled(true);
        } else {
            this.colorPicker.setEnabled(false);
        }
    }

    /**
     * Re-syncs both units with a restored session state. Events not flagged as restored are
     * ignored.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if (!event.isStateRestored()) {
            return;
        }
        EditTemplate template = EditTemplate.from(state, BeautyMode.EYE_LASHES);
        setSubTypeFromTemplate(template);
        // The template's own subtype overrides the one just derived, so NONE reaches the default
        // branch.
        ItemSubType type = this.subType = template.getItemSubType();
        switch (type) {
            // After the eyelash restore, the mascara unit mirrors the eyelash palette when exactly
            // one unit is in detail mode. Otherwise its palette is cleared.
            case EYELASHES:
                this.eyelashUnit.restoreSession(state, new EyelashesController.FinishCallback() {
                    @Override
                    public void onFinished() {
                        if (EyeLashesPanel.this.isExactlyOneUnitActive()) {
                            EyeLashesPanel.this.mascaraUnit.selectPalette(EyeLashesPanel.this.eyelashUnit.getPalette());
                            EyeLashesPanel.this.mascaraUnit.selectPaletteRow(EyeLashesPanel.this.mascaraUnit.getPalette());
                        } else {
                            EyeLashesPanel.this.mascaraUnit.clearPalette();
                        }
                        EyeLashesPanel.this.applySessionState(state, EyeLashesPanel.this.eyelashUnit.getSku());
                    }
                });
                break;
            // After the mascara restore, the eyelash unit takes the mascara pattern and enters
            // detail mode when exactly one unit is in detail mode. Otherwise its selection is
            // reset.
            case MASCARA:
                this.mascaraUnit.loadSession(state, new MascaraPanel.FinishListener() {
                    @Override
                    public void onFinished() {
                        if (EyeLashesPanel.this.isExactlyOneUnitActive()) {
                            EyeLashesPanel.this.eyelashUnit.selectPattern(EyeLashesPanel.this.mascaraUnit.getPattern());
                            EyeLashesPanel.this.eyelashUnit.setDetailMode(true);
                        } else {
                            EyeLashesPanel.this.eyelashUnit.resetSelection();
                        }
                        EyeLashesPanel.this.applySessionState(state, EyeLashesPanel.this.mascaraUnit.getSku());
                    }
                });
                break;
            default:
                // Restores eyelash then mascara in sequence, clears the StatusManager guids to
                // empty strings, and applies with the eyelash SKU.
                this.eyelashUnit.restoreSession(state, new EyelashesController.FinishCallback() {
                    @Override
                    public void onFinished() {
                        EyeLashesPanel.this.mascaraUnit.loadSession(state, new MascaraPanel.FinishListener() {
                            @Override
                            public void onFinished() {
                                EyeLashesPanel.saveStatus("", "");
                                EyeLashesPanel.this.applySessionState(state, EyeLashesPanel.this.eyelashUnit.getSku());
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Acts only when the restored state holds an EYE_LASHES record. The slider takes that state's
     * intensity before the pattern is reapplied, so the Stylist receives the restored value.
     */
    private void applySessionState(SessionState state, SkuUnit sku) {
        if (state.getEditCenterData() != null && state.getEditCenterData().getRecord(getBeautyMode()) != null) {
            setIntensity(getIntensityFromSession(state.getEditCenterData()));
            applyPatternWithIntensity(sku.getSelectedPattern(), sku.getSelectedPalette(), getIntensity(),
                    EyelashesSkuPanel.FinishListener.EMPTY_LISTENER);
            bindSelectedSku(sku);
        }
    }

    /**
     * Sets pattern and palette on the Stylist at once, and sets colors and intensity only after
     * the palette's color list is fetched. The intensity goes in as a one-element list, and
     * listener runs after both are set.
     */
    private void applyPatternWithIntensity(final SkuUnit.Pattern2 pattern, final SkuUnit.Palette palette, final int intensity,
            final EyelashesSkuPanel.FinishListener listener) {
        final Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern);
        stylist.setPalette(palette);
        FutureBinder.bind(EyelashesSkuPanel.fetchColorList(palette.getData()),
                new EyelashesSkuPanel.ClosingTask(showDelayedBusyIndicator(0L, 0)) {
            @Override
            public void onSuccess(Object object) {
                applyColors((List) object);
            }

            public void applyColors(List<YMKPrimitiveData.DetectedColor> list) {
                stylist.setColors(list);
                List<Integer> intensities = new ArrayList<>();
                intensities.add(Integer.valueOf(intensity));
                stylist.setIntensities(intensities);
                listener.onFinished();
            }
        });
    }

    /**
     * Selects the tab for the given subtype unless it is already selected. NONE selects nothing.
     */
    private void applyPaletteType(ItemSubType subtype) {
        Log.info(TAG, "subtype: " + subtype);
        Log.info(TAG, "mTab.getSelectedMode(): " + this.tabs.getSelectedSubType());
        if (subtype == ItemSubType.EYELASHES && (!this.tabs.isTabSelected() || this.tabs.getSelectedSubType() != ItemSubType.EYELASHES)) {
            this.tabs.selectTab(this.tabs.eyelashTab);
        } else if (subtype == ItemSubType.MASCARA && (!this.tabs.isTabSelected() || this.tabs.getSelectedSubType() != ItemSubType.MASCARA)) {
            this.tabs.selectTab(this.tabs.mascaraTab);
        }
    }

    /**
     * Reads the EYE_LASHES record intensity, falling back to 75 when the edit center has no
     * record.
     */
    private static int getIntensityFromSession(DataEditCenter editCenter) {
        DataEditCenter.DataEditRecord dataEditRecord = editCenter.getRecord(BeautyMode.EYE_LASHES);
        if (dataEditRecord == null) {
            return 75;
        }
        return dataEditRecord.getIntensity();
    }

    /**
     * The units are created before the tabs are bound, because the tab callbacks reach them.
     */
    private void initViews() {
        initIntensitySlider();
        initEyelashUnit();
        initMascaraUnit();
        initTabs();
    }

    private void initIntensitySlider() {
        // Only user drags apply. Each one marks the apply event and reapplies without a busy
        // indicator. resetBeautifier is the inverse of isTracking, so intermediate drag positions
        // render as plain previews and the release builds a final, cache-updating task.
        this.intensityBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking) {
                Log.d(TAG, "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    EyeLashesPanel.logApplyEvent();
                    // With exactly one unit in detail mode, getActiveUnit chooses the SKU.
                    // Otherwise the subtype and selection rules of getCurrentUnit decide.
                    SkuUnit sku = EyeLashesPanel.this.isExactlyOneUnitActive() ? EyeLashesPanel.this.getActiveUnit()
                            : EyeLashesPanel.this.getCurrentUnit();
                    EyeLashesPanel eyelashesPanel = EyeLashesPanel.this;
                    eyelashesPanel.applySku(sku, false, !isTracking, EyelashesSkuPanel.FinishCallback.EMPTY_CALLBACK);
                }
            }
        };
        this.intensityBar.setListener(UnitFactory.fromEditView(this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // The slider starts at the session intensity, or 75 without a record.
        setIntensity(getIntensityFromSession(getEditCenter()));
    }

    /**
     * Exclusive or of the two detail-mode flags.
     */
    private boolean isExactlyOneUnitActive() {
        return (isEyelashUnitActive() && !isMascaraUnitActive()) || (!isEyelashUnitActive() && isMascaraUnitActive());
    }

    /**
     * Traced: with the eyelash unit out of detail mode this returns the eyelash SKU, and with it
     * in detail mode it returns the mascara SKU.
     */
    private SkuUnit getActiveUnit() {
        if (!isEyelashUnitActive()) {
            return this.eyelashUnit.getSku();
        }
        return this.mascaraUnit.getSku();
    }

    /**
     * Prefers the unit that matches subType and has a selection. Otherwise the eyelash SKU is used
     * if selected, and the mascara SKU is the last fallback.
     */
    private SkuUnit getCurrentUnit() {
        Log.info(TAG, "current item subtype: " + this.subType);
        if (this.eyelashUnit.isSelected() && this.subType == ItemSubType.EYELASHES) {
            return this.eyelashUnit.getSku();
        }
        if (this.mascaraUnit.hasSelection() && this.subType == ItemSubType.MASCARA) {
            return this.mascaraUnit.getSku();
        }
        return this.eyelashUnit.isSelected() ? this.eyelashUnit.getSku() : this.mascaraUnit.getSku();
    }

    /**
     * Each tab moves the category flipper to its page even when not selected by the user. Only
     * user selections send the click event and switch units.
     */
    private void initTabs() {
        this.categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        this.tabs = new TabUnit(getView()) {
            @Override
            void onEyelashSelected(View view, int index, boolean selected) {
                EyeLashesPanel.this.categoryFlipper.setDisplayedChild(index);
                if (!selected) {
                    return;
                }
                markTracked();
                EyeLashesPanel.this.selectEyelashTab();
            }

            @Override
            void onMascaraSelected(View view, int index, boolean selected) {
                EyeLashesPanel.this.categoryFlipper.setDisplayedChild(index);
                if (!selected) {
                    return;
                }
                markTracked();
                EyeLashesPanel.this.selectMascaraTab();
            }

            // Sends the panel-enter event once per onResume cycle.
            private void markTracked() {
                if (!EyeLashesPanel.this.tracked) {
                    EyeLashesPanel.this.tracked = true;
                    EyeLashesPanel.this.skuListener.onPanelEnter();
                }
            }
        };
        this.tabs.bindClickListeners();
        // Disabled until onSkuUnitsLoaded finishes, so a tab switch cannot run against unloaded
        // SKUs.
        this.tabs.setTabsEnabled(false);
    }

    private void initEyelashUnit() {
        this.eyelashUnit = new EyelashesController(this, getView());
    }

    private void initMascaraUnit() {
        this.mascaraUnit = new MascaraPanel(this, getView());
    }

    /**
     * With a record, MASCARA is kept and every other template subtype, NONE included, becomes
     * EYELASHES. Without a record the units' state decides.
     */
    private void setSubTypeFromTemplate(EditTemplate template) {
        if (hasSession()) {
            this.subType = template.getItemSubType() == ItemSubType.MASCARA ? ItemSubType.MASCARA : ItemSubType.EYELASHES;
        } else {
            this.subType = detectSubType();
        }
    }

    /**
     * A session selection wins, with eyelash before mascara. Otherwise MASCARA only when mascara
     * has SKUs and eyelash has none. Example: eyelash SKUs empty and mascara SKUs present gives
     * MASCARA, and both empty gives EYELASHES.
     */
    private ItemSubType detectSubType() {
        boolean hasEyelash = !this.eyelashUnit.getSku().hasNoSkus();
        boolean hasMascara = !this.mascaraUnit.getSku().hasNoSkus();
        boolean isEyelash = this.eyelashUnit.hasSessionSelection();
        boolean isMascara = this.mascaraUnit.hasSessionSelection();
        if (isEyelash || isMascara) {
            return isEyelash ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
        }
        return (!hasMascara || hasEyelash) ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
    }

    private boolean hasSession() {
        return getEditCenter().getRecord(getBeautyMode()) != null;
    }

    /**
     * The slider progress is the single store of the panel's working intensity.
     */
    private void setIntensity(int intensity) {
        this.intensityBar.setProgress(intensity);
    }

    private int getIntensity() {
        return this.intensityBar.getProgress();
    }

    /**
     * Writes the EYE_LASHES record after an apply. With neither unit applied, the Stylist builds
     * the record and it takes the slider intensity.
     */
    private void applySkuResult(final SkuUnit sku, final EyelashesSkuPanel.FinishListener listener) {
        final DataEditCenter editCenter = getEditCenter();
        if (!isAnyActive()) {
            DataEditCenter.DataEditRecord record = Stylist.getInstance().createEditRecord();
            record.setIntensity(getIntensity());
            editCenter.setRecord(getBeautyMode(), record);
            listener.onFinished();
        } else {
            // Otherwise the record is built once the color list arrives. It is a PRESET record
            // with the selected pattern and palette ids, the fetched colors and the slider
            // intensity. A null list throws in requireNonNull.
            FutureBinder.bind(EyelashesSkuPanel.fetchColorList(sku.getSelectedPalette().getData()),
                    new EyelashesSkuPanel.ClosingTask(showDelayedBusyIndicator(0L, 0)) {
                @Override
                public void onSuccess(Object object) {
                    applyColors((List) object);
                }

                public void applyColors(List<YMKPrimitiveData.DetectedColor> list) {
                    DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(SkuType.PRESET,
                            sku.getSelectedPattern().getId(), sku.getSelectedPalette().getId(), null, Objects.requireNonNull(list),
                            EyeLashesPanel.this.getIntensity());
                    record.setIntensity(EyeLashesPanel.this.getIntensity());
                    editCenter.setRecord(getBeautyMode(), record);
                    listener.onFinished();
                }
            });
        }
    }

    /**
     * GONE rather than INVISIBLE, so the slider row takes no space when hidden.
     */
    private void setIntensityVisible(boolean visible) {
        this.intensityBar.setUnitVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing record counts as blank.
     */
    final boolean isBlankSku() {
        DataEditCenter.DataEditRecord record = getEditCenter().getRecord(getBeautyMode());
        return record != null ? SkuType.isBlank(record.getSkuType()) : true;
    }

    final SeekBarUnit getIntensityBar() {
        return this.intensityBar;
    }

    /**
     * Returns the palette guid, or an empty string with no record.
     */
    final String getSkuName() {
        DataEditCenter.DataEditRecord record = getEditCenter().getRecord(getBeautyMode());
        return record != null ? record.getPaletteGuid() : "";
    }

    final String getPatternName() {
        DataEditCenter.DataEditRecord record = getEditCenter().getRecord(getBeautyMode());
        return record != null ? record.getPatternGuid() : "";
    }

    /**
     * A selected builtin SKU keeps the session intensity; any other case starts from the bar's
     * current value. The intensity resolved from the SKU then replaces the bar value, and errors
     * go to RxSchedulers.ERROR_CONSUMER.
     */
    final void applyIntensity(SkuUnit sku, boolean isSkuSelected) {
        // Starts from the session intensity and drops to the slider value unless a builtin SKU is
        // selected. Example: a non-builtin SKU with a session value of 40 and the slider at 70
        // uses 70.
        int lastIntensity = getIntensityFromSession(getEditCenter());
        if (!isSkuSelected || !sku.isBuiltinSku()) {
            lastIntensity = this.intensityBar.getProgress();
        }
        Log.info(TAG, "lastIntensity: " + lastIntensity);
        SkuUnit.ColorIndices indices = new SkuUnit.ColorIndices.Builder().setIndex(lastIntensity).build();
        // getColorIndices runs on the background scheduler, and the slider is updated back on the
        // main thread. The subscription is tracked by addDisposable.
        addDisposable(Single.fromCallable((Callable<Integer>) () -> applySkuIntensity(sku, indices)).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<Integer>) integer -> setIntensityFromSku(integer), RxSchedulers.ERROR_CONSUMER));
    }

    private static Integer applySkuIntensity(SkuUnit sku, SkuUnit.ColorIndices indices) throws Exception {
        // Maps the requested index to the primary index that the SKU's ColorIndices report.
        return sku.getColorIndices(indices).getPrimaryIndex();
    }

    private void setIntensityFromSku(Integer intensity) throws Exception {
        Log.info(TAG, "intensity from sku: " + intensity);
        setIntensity(intensity);
    }

    /**
     * Binds the SKU that the intensity slider would use, following the same choice as its drag
     * handler.
     */
    final void refreshActiveUnit() {
        bindSelectedSku(isExactlyOneUnitActive() ? getActiveUnit() : getCurrentUnit());
    }

    /**
     * Applies a SKU to the Stylist, the edit center and the preview. When the SKU is builtin and
     * nothing is selected or applied, a default pattern from the eyelash unit is chosen first.
     */
    final void applySku(final SkuUnit sku, final boolean showBusy, final boolean resetBeautifier,
            final EyelashesSkuPanel.FinishCallback callback) {
        refreshActiveUnit();
        Log.info(TAG, "skuUnit subType: " + this.subType);
        final SkuUnit.Pattern2 pattern = sku.getSelectedPattern();
        final SkuUnit.Palette palette = sku.getSelectedPalette();
        // A non-builtin SKU, a selected eyelash item or any applied unit keeps the SKU's own
        // pattern.
        if (!sku.isBuiltinSku() || this.eyelashUnit.isSelected() || isAnyActive()) {
            applySkuWithPattern(sku, showBusy, resetBeautifier, pattern, palette, callback);
            return;
        }
        // Outside detail mode the eyelash SKUs are refreshed first, and the default pattern is
        // chosen after success or failure alike.
        if (!this.eyelashUnit.isDetailMode()) {
            this.eyelashUnit.getSku().refreshSkus(false, new SkuUnit.SeriesCallback() {
                @Override
                public void onSuccess() {
                    applyDefaultPattern();
                }

                @Override
                public void onFailure() {
                    applyDefaultPattern();
                }

                private void applyDefaultPattern() {
                    // Both units take the same default pattern, and the eyelash unit enters detail
                    // mode, before the apply.
                    SkuUnit.Pattern2 defaultPattern = EyeLashesPanel.this.eyelashUnit.getNextPatternInfo();
                    Log.info(TAG, "skuUnit patternHolder - choose default mascara pattern: " + defaultPattern.getId());
                    EyeLashesPanel.this.mascaraUnit.selectPattern(defaultPattern);
                    EyeLashesPanel.this.selectEyelashPattern(defaultPattern);
                    EyeLashesPanel.this.applySkuWithPattern(sku, showBusy, resetBeautifier, defaultPattern, palette, callback);
                }
            });
            return;
        }
        // Already in detail mode, the default pattern is taken without a refresh.
        SkuUnit.Pattern2 defaultPattern = this.eyelashUnit.getNextPatternInfo();
        Log.info(TAG, "skuUnit patternHolder - choose default mascara pattern: " + defaultPattern.getId());
        this.mascaraUnit.selectPattern(defaultPattern);
        selectEyelashPattern(defaultPattern);
        applySkuWithPattern(sku, showBusy, resetBeautifier, defaultPattern, palette, callback);
    }

    /**
     * Runs the apply in four steps: Stylist state, the StatusManager guids, the edit-center
     * record, then the preview render. Each step waits for the asynchronous step before it.
     */
    private void applySkuWithPattern(final SkuUnit sku, final boolean showBusy, final boolean resetBeautifier,
            final SkuUnit.Pattern2 pattern, final SkuUnit.Palette palette, final EyelashesSkuPanel.FinishCallback callback) {
        Log.info(TAG, "skuUnit patternHolder: " + pattern.getId());
        applyPatternWithIntensity(pattern, palette, getIntensity(), new EyelashesSkuPanel.FinishListener() {
            @Override
            public void onFinished() {
                EyeLashesPanel.saveStatus(palette.getId(), pattern.getId());
                // While the picker is editing, its colors replace the fetched ones, and the first
                // picker color's intensity replaces the slider value in the Stylist.
                if (EyeLashesPanel.this.colorPicker.isEditing()) {
                    Stylist stylist = Stylist.getInstance();
                    stylist.setColors(EyeLashesPanel.this.colorPicker.getColors());
                    List<Integer> intensities = new ArrayList<>();
                    intensities.add(Integer.valueOf(
                            EyeLashesPanel.this.colorPicker.getColors().get(0).getIntensity()));
                    stylist.setIntensities(intensities);
                }
                EyeLashesPanel.this.applySkuResult(sku, new EyelashesSkuPanel.FinishListener() {
                    @Override
                    public void onFinished() {
                        // The picker follows the record just written, so it is disabled for a
                        // PRESET record.
                        EyeLashesPanel.this.updateColorList(EyeLashesPanel.this.getEditCenter().getRecord(getBeautyMode()));
                        try {
                            if (showBusy) {
                                // Kept in a field so hideBusyIndicator can close it if the Stylist
                                // refuses the task.
                                EyeLashesPanel.this.busySession = (
                                        EyeLashesPanel.this.showBusyIndicatorWithText(BusyIndicatorDialog.Text.PROCESSING.stringResId));
                            }
                            // Clears the beautify state before each task, so every preview starts
                            // from the new Stylist settings.
                            Stylist.getInstance().resetBeautifyState();
                            BeautifierTaskInfo.Builder taskBuilder = BeautifierTaskInfo.builder().withPreview();
                            if (resetBeautifier) {
                                taskBuilder.setFinal().updateCache();
                            }
                            BeautifierTaskInfo info = taskBuilder.build();
                            // The busy session is closed here only when applyTask returns false.
                            if (!Stylist.getInstance().applyTask(info) && showBusy) {
                                EyeLashesPanel.this.hideBusyIndicator();
                            }
                        } catch (Throwable error) {
                            // Errors are logged and swallowed, so callback.onFinished still runs.
                            Log.warn(TAG, "updatePreviewWithSku", error);
                        }
                        callback.onFinished();
                    }
                });
            }
        });
    }

    /**
     * Records the applied palette and pattern ids globally. The restore path passes empty strings.
     */
    private static void saveStatus(String paletteId, String patternId) {
        StatusManager.getInstance().setPaletteGuid(paletteId);
        StatusManager.getInstance().setPatternGuid(patternId);
    }

    /**
     * True only when both units report applied.
     */
    final boolean isEyelashActive() {
        return this.eyelashUnit.isApplied() && this.mascaraUnit.isApplied();
    }

    /**
     * True when either unit reports applied. applySku and applySkuResult branch on it.
     */
    private boolean isAnyActive() {
        return this.eyelashUnit.isApplied() || this.mascaraUnit.isApplied();
    }

    /**
     * True only when neither unit has a selection.
     */
    final boolean isMascaraSelected() {
        return !this.eyelashUnit.isSelected() && !this.mascaraUnit.hasSelection();
    }

    final boolean canEditMascara() {
        return this.mascaraUnit.canEdit();
    }

    /**
     * True only when the eyelash unit is in detail mode and has a selection.
     */
    final boolean isEyelashReady() {
        return this.eyelashUnit.isDetailMode() && this.eyelashUnit.isSelected();
    }

    final boolean isMascaraReady() {
        return this.mascaraUnit.hasSelection();
    }

    final boolean isEyelashApplied() {
        return this.eyelashUnit.isApplied();
    }

    final boolean isMascaraApplied() {
        return this.mascaraUnit.isApplied();
    }

    /**
     * "Active" in this class means the unit is in detail mode.
     */
    final boolean isEyelashUnitActive() {
        return this.eyelashUnit.isDetailMode();
    }

    final boolean isMascaraUnitActive() {
        return this.mascaraUnit.isDetailMode();
    }

    final SkuUnit.Pattern2 getEyelashPattern() {
        return this.eyelashUnit.getPattern();
    }

    final SkuUnit.Palette getMascaraSku() {
        return this.mascaraUnit.getPalette();
    }

    final SkuUnit.Pattern2 getEyelashPatternDefault() {
        return this.eyelashUnit.getPatternWithDefault();
    }

    final void resetEyelashUnit() {
        this.eyelashUnit.reset();
    }

    final void resetMascaraUnit() {
        this.mascaraUnit.reset();
    }

    final void clearEyelashes() {
        this.eyelashUnit.resetSelection();
    }

    final void clearMascara() {
        this.mascaraUnit.clearPalette();
    }

    final void refreshEyelashes() {
        this.eyelashUnit.refresh();
    }

    final void commitEyelashes() {
        this.eyelashUnit.commit();
    }

    final void commitMascara() {
        this.mascaraUnit.commit();
    }

    final void flushEyelashSku() {
        this.eyelashUnit.getSku().flush();
    }

    final void flushMascara() {
        this.mascaraUnit.flush();
    }

    /**
     * Selecting a pattern always puts the eyelash unit into detail mode.
     */
    final void selectEyelashPattern(SkuUnit.Pattern2 pattern) {
        Log.info(TAG, "selectAndGoToEyelash");
        this.eyelashUnit.selectPattern(pattern);
        this.eyelashUnit.setDetailMode(true);
    }

    /**
     * Ignored unless the eyelash unit is in detail mode.
     */
    final void selectEyelashPalette(SkuUnit.Palette palette) {
        if (this.eyelashUnit.isDetailMode()) {
            this.eyelashUnit.selectPalette(palette);
        }
    }

    /**
     * Ignored unless the mascara unit is in detail mode.
     */
    final void selectMascaraPattern(SkuUnit.Pattern2 pattern) {
        if (this.mascaraUnit.isDetailMode()) {
            this.mascaraUnit.selectPattern(pattern);
        }
    }

    ColorPickerUnit getColorPicker() {
        return this.colorPicker;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return this.skuListener;
    }

    /**
     * Marks the shared apply event for every user slider change.
     */
    static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Two-tab strip in the order eyelashes, mascara. The third onTabSelected argument is forwarded
     * to the panel as its selected flag.
     */
    abstract static class TabUnit extends FeatureTabUnit {
        private final Tab eyelashTab = new Tab(R.id.room_tab_eyelashes) {
            @Override
            public void onTabSelected(View tab, int index, boolean fromUser) {
                TabUnit.this.onEyelashSelected(tab, index, fromUser);
            }

            @Override
            protected String getName() {
                return "eyelashes";
            }
        };
        private final Tab mascaraTab = new Tab(R.id.room_tab_mascara) {
            @Override
            public void onTabSelected(View tab, int index, boolean fromUser) {
                TabUnit.this.onMascaraSelected(tab, index, fromUser);
            }

            @Override
            protected String getName() {
                return "mascara";
            }
        };
        /**
         * The order of this list sets the tab indices that indexOfTab and the category flipper
         * use.
         */
        private final List<Tab> tabList = Arrays.asList(this.eyelashTab, this.mascaraTab);

        TabUnit(View root) {
            super(root);
        }

        @Override
        protected List<Tab> getTabs() {
            return this.tabList;
        }

        final boolean isTabSelected() {
            // -1 means no tab is selected.
            return getSelectedIndex() != -1;
        }

        final ItemSubType getSelectedSubType() {
            // Every index other than the eyelash tab, -1 included, is reported as MASCARA.
            return getSelectedIndex() == indexOfTab(this.eyelashTab) ? ItemSubType.EYELASHES : ItemSubType.MASCARA;
        }

        abstract void onEyelashSelected(View view, int index, boolean selected);

        abstract void onMascaraSelected(View view, int index, boolean selected);
    }

    /** The busy indicator of the running preview, closed when the stylist refuses its task. */
    private BusySession busySession;

    /**
     * Closes at most once and clears the field, so a second call does nothing.
     */
    private void hideBusyIndicator() {
        if (busySession != null) {
            busySession.close();
            busySession = null;
        }
    }

    private void refreshPanel() {
        refreshActiveUnit();
    }

    /**
     * Refreshes whichever SKU getCurrentUnit picks for the current subtype and selection.
     */
    private void refreshState() {
        getCurrentUnit().refreshState();
    }

    void clearSubType() {
        // With NONE, getCurrentUnit ignores the subtype and picks by selection alone.
        this.subType = ItemSubType.NONE;
    }

    /** The mascara unit joins the eyelash item (detail mode) once its SKUs are refreshed. */
    void activateMascaraUnit(SkuUnit.SeriesCallback callback) {
        this.mascaraUnit.setDetailMode(true);
        this.mascaraUnit.getSku().refreshSkus(false, callback);
    }

    /** The eyelash unit joins the mascara item (detail mode) once its SKUs are refreshed. */
    void applyEyelashCallback(SkuUnit.SeriesCallback callback) {
        this.eyelashUnit.setDetailMode(true);
        this.eyelashUnit.getSku().refreshSkus(false, callback);
    }

    /** The mascara's edit is committed before the eyelash change goes on. */
    void confirmMascaraEdit(Runnable next) {
        this.mascaraUnit.commit();
        next.run();
    }

    /**
     * Unlike selectEyelashPalette, this sets the palette even outside detail mode.
     */
    void setEyelashSku(SkuUnit.Palette palette) {
        this.eyelashUnit.selectPalette(palette);
    }
}
