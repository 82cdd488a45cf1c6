/*
 * Lets the user pick a contour or highlight palette and pattern from a SKU, writes the choice into
 * the highlight and contour records of the shared DataEditCenter, and asks the stylist to render
 * and commit a preview. Setup runs in onActivityCreated. Loading follows one asynchronous chain:
 * initItems picks an InitMode, PaletteFetchCallback, postFetchPalettes and onPalettesReady place
 * the palette, then fetchPatterns and PatternFetchCallback.onPatternsSet place the pattern and may
 * call applyWhenPaletteOrPatternChanged, which ends in updatePreview. When skuUnit.isBuiltinSku()
 * is true, selection goes through PerfectStyleUnit instead of the palette adapter. Colour picker
 * edits are kept in ColorPaletteStore and ColorPaletteEditor, and per-image perfect-style colours
 * sit in a static map. Hint flags are kept in the activity's flag collection so they survive
 * re-creation of the panel.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ViewAnimationUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.concurrent.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureUtils;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.UserRestoreTask;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

/**
 * Nearly every field below is assigned during onActivityCreated, and the listeners, fetch
 * callbacks and helpers read most of them without null checks, so they assume that setup has
 * already run.
 */
public class FaceContourPanel extends BaseMakeupPanel
{
    /**
     * Built from PermissionChecker.forFragment(this); fetchPatterns and
     * PatternFetchCallback.onResult return early when pass() is false, so no pattern list is
     * fetched or bound while this gate is closed.
     */
    private final ActivityChecker.HangUpFilter hangUpFilter = PermissionChecker.forFragment(this);
    private FaceContourPaletteAdapter paletteAdapter;
    private FaceContourPatternAdapter patternAdapter;
    private RecyclerView paletteRecyclerView;
    private RecyclerView patternRecyclerView;
    /**
     * The panel's SKU model; its selected palette and pattern decide what is written into the
     * highlight and contour records, and skuPanelListener hands it to the SKU panel as the primary
     * SKU.
     */
    protected SkuUnit skuUnit;
    /**
     * SKU whose palettes were last loaded into the palette adapter; initItems compares it with the
     * selected SKU to choose between reusing the loaded palettes and fetching them again.
     */
    private SkuMetadata lastSku;
    private ContourHintUnit contourHintUnit;
    private PerfectStyleUnit perfectStyleUnit;
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    private ViewFlipper categoryFlipper;
    private FeatureTabUnit featureTabUnit;
    /**
     * Replaced by restorePendingFlags with the instance stored for this beauty mode and written
     * back in saveState, so the hint sequence carries over when the panel is re-created.
     */
    private FaceContourPanel.PendingFlags pendingFlags = new FaceContourPanel.PendingFlags();
    private boolean building;
    /** Each image's perfect-style contour colours, kept across the panel's re-creations (the first pattern seeds them). */
    private static final Map<Long, ContourColors> IMAGE_CONTOUR_COLORS = new java.util.HashMap<>();
    /**
     * The ContourColors entry for the current image, taken from IMAGE_CONTOUR_COLORS; its
     * initialized flag decides whether PerfectStyleUnit is given a fresh pattern or has its saved
     * colours restored.
     */
    private ContourColors styleTask;
    /**
     * True when the template came from DownloadUseUtils.UseTemplate; setupPerfectStyle then uses
     * the template's own palette and pattern instead of picking defaults.
     */
    private boolean usingTemplate;
    /**
     * Created last in onActivityCreated by initColorPicker, because creating it reads both
     * adapters and both seek bars.
     */
    private ColorPickerUnit colorPickerUnit;
    /**
     * Read by the series-change listener: when false, that listener builds items without selecting
     * anything and sets this back to true, so the false value affects only one series change.
     * onSkuChecked sets it from canRestoreSelection.
     */
    private boolean applyOnSeriesChange = true;
    /**
     * Hidden when the perfect-style palette tab 0 is chosen and shown for any other tab.
     */
    private View tabContainerView;
    /**
     * Pattern tab; the fromUser flag is passed on so onCategorySelected can tell a tap from a
     * programmatic selection.
     */
    private final FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab()
    {
        @Override
        public void onTabSelected(View view, int position, boolean fromUser)
        {
            FaceContourPanel.this.onCategorySelected(FaceContourPanel.Category.PATTERN, fromUser);
        }
    };
    /**
     * Colour tab; its title is rewritten by updateColorTabTitle depending on the palette's colour
     * count and the pattern's mask.
     */
    private final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab()
    {
        @Override
        public void onTabSelected(View view, int position, boolean fromUser)
        {
            FaceContourPanel.this.onCategorySelected(FaceContourPanel.Category.COLOR, fromUser);
        }
    };
    /**
     * The order here must match Category ordinals (PATTERN 0, COLOR 1), because onHistoryRestored
     * and the contour hint's click handler map featureTabUnit.getSelectedIndex() through
     * Category.values().
     */
    private final List<FeatureTabUnit.Tab> tabs = Arrays.asList(new FeatureTabUnit.Tab[] {patternTab, colorTab});
    /**
     * Supplies the panel's SKU unit and logs the face-contour pattern page view.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BaseMakeupPanel.BaseSkuPanelListener() {
        @Override
        public SkuUnit getPrimarySku() {
            return skuUnit;
        }

        @Override
        public void onPanelEnter() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };

    /**
     * Package-level hook that the seek bars, pattern triggers and perfect-style listener call
     * before applying a user edit, so the applied event is marked first.
     */
    static void markUserAction()
    {
        applyBaseEvent();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType()
    {
        return ItemSubType.CONTOUR;
    }

    /**
     * Loads the template into skuUnit, then continues in onSkuChecked with the Boolean that
     * loadSkuTemplate emits, which selects BUILD_IMAGE when it is true.
     */
    @Override
    protected Completable applyTemplate(EditTemplate template)
    {
        FaceContourPanel panel = this;
        return loadSkuTemplate(skuUnit).flatMapCompletable(updated -> {
            return panel.onSkuChecked(template, updated);
        });
    }

    /**
     * Decides how the loaded template is shown: either restored with its own selection or rebuilt
     * with nothing selected. It returns an already completed Completable, because the real loading
     * continues in the asynchronous fetch callbacks started by initItems.
     */
    private CompletableSource onSkuChecked(EditTemplate template, Boolean updated) throws Exception
    {
        // Set before initItems because setupPerfectStyle, reached later through the fetch chain,
        // reads it to choose the template's palette and pattern over the defaults.
        usingTemplate = template.getSource() instanceof DownloadUseUtils.UseTemplate;
        colorPickerUnit.setSkuId(skuUnit.getSelectedSku().getGuid());
        // Only a launch from the colour picker loads sub-palettes; the load is asynchronous and
        // tied to the panel's disposables, so the adapter is filled whenever it completes.
        if (template.getSource() instanceof ColorPickerUnit.LaunchParams)
        {
            YMKPrimitiveData.ColorPrimitive palette = skuUnit.getSelectedPalette().getData();
            FaceContourPanel panel = this;
            addDisposable(PanelDataCenter.getSubPalettes(palette).subscribe(list -> {
                panel.onSubPalettesLoaded(palette, list);
            }));
        }
        // When the selection can't be restored, the flag stays false so the next series change
        // also builds items without selecting anything.
        applyOnSeriesChange = canRestoreSelection();
        if (!applyOnSeriesChange)
        {
            // Refreshes the SKU lists with a no-op callback, builds items without selecting a
            // palette or pattern, and clears the SKU selection, so nothing is applied to the
            // image.
            skuUnit.refreshSkus(false, SkuUnit.SeriesCallback.NO_OP_CALLBACK);
            updateColorTab();
            initItems(InitMode.DONT_SELECT_ITEMS);
            skuUnit.resetSelection();
        }
        else
        {
            // Rebuilds both records with the selected SKU's metadata and colour indices before the
            // fetch chain reads them.
            saveMakeupState(skuUnit.getSelectedSku());
            updateColorTab();
            // Example: if updated is false and the active record names palette P while none of
            // skuUnit's palettes has id P, the mode is RESTORE_SKU_EXPIRED; if P is found, it is
            // RESTORE.
            initItems(updated ? InitMode.BUILD_IMAGE
                    : isSkuExpired() ? InitMode.RESTORE_SKU_EXPIRED : InitMode.RESTORE);
        }
        // Both branches rebind the SKU views and then show the seek bar container.
        bindSelectedSku(skuUnit);
        findView(R.id.seekBarContainer).setVisibility(View.VISIBLE);
        return Completable.complete();
    }

    /**
     * Passes the loaded sub-palettes to the adapter, keyed by the guid of the palette they belong
     * to.
     */
    private void onSubPalettesLoaded(YMKPrimitiveData.ColorPrimitive palette, List list) throws Exception
    {
        paletteAdapter.setSubPalettes(list, palette.getGuid());
    }

    /**
     * Decides whether the saved highlight and contour records can be shown with the template's
     * selection. It returns false for any combination not matched by one of the checks below.
     */
    private boolean canRestoreSelection()
    {
        boolean empty = TextUtils.isEmpty(getContourRecord().getPaletteGuid());
        boolean result = true;
        // Both records without a palette leave nothing to conflict with, so restoring is allowed.
        if (empty && TextUtils.isEmpty(getHighlightRecord().getPaletteGuid()))
        {
            return true;
        }
        // Highlight and contour sharing one palette and pattern matches a two-colour selection; it
        // can be restored as long as a real palette is selected.
        if (isSameHighlightAndContour() && skuUnit.getSelectedPalette() != SkuUnit.Palette.NONE)
        {
            return true;
        }
        // A single-colour palette has only one slot, so the saved record always fits it.
        if (skuUnit.getSelectedPalette().getData().getColorCount() == 1)
        {
            return true;
        }
        // With exactly one sub-palette index, the saved pattern must be the first pattern the data
        // center lists for this palette, index string and position. Example: indices [1] and the
        // lookup returns [X, Y]; the record must hold pattern X, and an empty lookup gives false.
        if (skuUnit.getSelectedPalette().getIndices().size() == 1)
        {
            int position = (getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT
                    : TemplateConsts.PatternPosition.CONTOUR).getValue();
            List<String> list = PanelDataCenter.getPatternIdsByPalette(skuUnit.getSelectedPalette().getId(),
                    skuUnit.getSelectedPalette().getIndexString(), Collections.singletonList(Integer.valueOf(position)),
                    null);
            DataEditCenter.DataEditRecord record = getItemSubType() == ItemSubType.HIGHLIGHT ? getHighlightRecord()
                    : getContourRecord();
            return CollectionUtils2.isEmpty((Collection) list) || !list.get(0).equals(record.getPatternGuid()) ? false
                    : result;
        }
        return false;
    }

    /**
     * True only when the active record names a palette and no palette of the current SKU has that
     * id; a null record or an empty palette guid gives false.
     */
    private boolean isSkuExpired()
    {
        DataEditCenter.DataEditRecord record = getActiveRecord();
        if (record != null && !TextUtils.isEmpty(record.getPaletteGuid()))
        {
            String paletteGuid = record.getPaletteGuid();
            for (SkuUnit.Palette palette : skuUnit.getPalettes())
            {
                if (paletteGuid.equals(palette.getId()))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event)
    {
        super.onImageStateChanged(event);
        SessionState state = event.getSessionState();
        if (event.isStateRestored() && state != null)
        {
            FaceContourPanel panel = this;
            addDisposable(skuUnit.pickSessionSubType(state, getItemSubType())
                    .subscribe(() -> panel.onHistoryRestored(), RxSchedulers.ERROR_CONSUMER));
            return;
        }
    }

    /**
     * Rebuilds in HISTORY_CHANGE mode, which fetches patterns and sets up from the saved records
     * without applying anything. It then re-runs the category logic for the current tab as a
     * non-user selection and rebinds the SKU views.
     */
    private void onHistoryRestored() throws Exception
    {
        initItems(InitMode.HISTORY_CHANGE);
        onCategorySelected(Category.values()[featureTabUnit.getSelectedIndex()], false);
        bindSelectedSku(skuUnit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
    {
        return inflater.inflate(R.layout.panel_face_contour, group, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        patternRecyclerView = (RecyclerView) findView(R.id.patternRecyclerView);
        initContourColors();
        restorePendingFlags();
        initTabs();
        initSeekBars();
        initSkuUnit();
        initPaletteAdapter();
        bindPaletteAdapter();
        initPatternAdapter();
        bindPatternAdapter();
        initPerfectStyleUnit();
        initContourHintUnit();
        ensureContourRecord();
        initColorPicker();
    }

    @Override
    protected void saveState()
    {
        // Stores the current flags under this beauty mode before the base class saves, so
        // restorePendingFlags finds them again.
        getFlagCollection().put(getBeautyMode(), pendingFlags);
        super.saveState();
    }

    /**
     * Re-reads the per-image colours and pending flags, then starts a rebuild of the image buffer;
     * the listener only logs success, failure and completion.
     */
    public void initRecommendationAndFlags()
    {
        Log.info("FaceContourPanel", "initRecommendationAndFlags");
        initContourColors();
        restorePendingFlags();
        initImageBuffer(true, new com.pf.common.futures.FutureResultListener()
        {
            @Override
            public void onSuccess(Object result)
            {
                onResult((BeautifierTaskInfo) result);
            }

            public void onResult(BeautifierTaskInfo info)
            {
                Log.info("FaceContourPanel", "initImageBuffer succeed");
            }

            @Override
            public void onFailure(Throwable e)
            {
                Log.e("FaceContourPanel", "initImageBuffer error", e);
            }

            @Override
            public void onComplete()
            {
                Log.info("FaceContourPanel", "initImageBuffer finish");
            }
        });
    }

    /**
     * putIfAbsent keeps the first ContourColors created for an image id, so later panels for the
     * same image reuse it and keep the perfect-style colours chosen earlier.
     */
    private void initContourColors()
    {
        IMAGE_CONTOUR_COLORS.putIfAbsent(getImageId(), new ContourColors());
        styleTask = IMAGE_CONTOUR_COLORS.get(getImageId());
    }

    /**
     * The cast relies on saveState being the only writer of this beauty mode's entry; without an
     * entry, a fresh set with every flag cleared is used.
     */
    private void restorePendingFlags()
    {
        pendingFlags = getFlagCollection().get(getBeautyMode()) != null
                ? (FaceContourPanel.PendingFlags) getFlagCollection().get(getBeautyMode())
                : new FaceContourPanel.PendingFlags();
    }

    /**
     * Connects the colour picker to the panel: the InvokeAction callbacks let the picker write
     * picked colours into the records, apply them, back them up, reset them, compare them and open
     * the camera. The picker then gets both seek bars and the current colours.
     */
    private void initColorPicker()
    {
        ColorPickerUnit.EditCompareHandler pickerHelper = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction()
        {
            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> list)
            {
                SkuUnit.Palette palette = FaceContourPanel.this.skuUnit.getSelectedPalette();
                if (!CollectionUtils2.isEmpty((Collection) palette.getIndices())
                        && palette.getIndices().size() == list.size())
                {
                    // A palette whose data holds no colours is given a copy of the data center's
                    // colours, so the slot writes below have a full-length list.
                    List colors = palette.getData().getColors();
                    if (CollectionUtils2.isEmpty((Collection) colors))
                    {
                        colors = new ArrayList<>((Collection) PanelDataCenter
                                .getColors(palette.getData()));
                    }
                    int size = palette.getIndices().size();
                    int i = 0;
                    if (size == 2 && palette.getIndices().get(0).equals(palette.getIndices().get(1)))
                    {
                        // Both colors share one slot: build one color group per intensity
                        int selectedIndex = FaceContourPanel.this.colorPickerUnit.getSelectedIndex();
                        List groups = new ArrayList<>();
                        colors.set(palette.getIndices().get(selectedIndex), list.get(selectedIndex));
                        // Example: indices [2, 2], intensities [40, 70] and picker index 1: slot 2
                        // takes picked colour 1, then group 0 is a copy of all colours with slot 2
                        // at 40 and group 1 the same with slot 2 at 70; saveColorGroups gives them
                        // to highlight and contour.
                        for (; i < palette.getData().getIntensities().size(); i++)
                        {
                            List group = new ArrayList<>();
                            for (YMKPrimitiveData.DetectedColor color : (List<YMKPrimitiveData.DetectedColor>) colors)
                            {
                                group.add(new YMKPrimitiveData.DetectedColor(color));
                            }
                            ((YMKPrimitiveData.DetectedColor) group.get(palette.getIndices().get(i)))
                                    .setIntensity(palette.getData()
                                            .getIntensities().get(i));
                            groups.add(group);
                        }
                        FaceContourPanel.this.saveColorGroups(groups);
                    }
                    else
                    {
                        // Each picked colour replaces the slot its index names. Example: indices
                        // [0, 3] put picked colour 0 in slot 0 and picked colour 1 in slot 3, then
                        // the whole list is saved.
                        for (; i < list.size(); i++)
                        {
                            colors.set(palette.getIndices().get(i), list.get(i));
                        }
                        FaceContourPanel.this.saveColors(colors);
                    }
                }
                FaceContourPanel.this.updateSeekBars();
                // An open sub-palette list is refilled from the palette's colours so its entries
                // reflect the edit.
                if (FaceContourPanel.this.paletteAdapter.isSubPaletteShown())
                {
                    FaceContourPanel.this.paletteAdapter.setSubPalettes(
                            palette.getData().getColors(),
                            palette.getData().getGuid());
                }
                // Rebuilds the preview and commits it to history, since a picked colour is a
                // finished edit.
                FaceContourPanel.this.updatePreview(true, true);
            }

            // Maps the picker's selected index through the palette's indices to a colour slot,
            // records the panel's current colour at that slot in ColorPaletteEditor, then applies
            // the picker colours.
            @Override
            public Completable prepare()
            {
                SkuUnit.Palette palette = FaceContourPanel.this.skuUnit.getSelectedPalette();
                int colorIndex = palette.getIndices().get(FaceContourPanel.this.colorPickerUnit.getSelectedIndex());
                ColorPaletteEditor.getInstance().updateColor(palette.getSkuGuid(), palette.getId(), colorIndex,
                        FaceContourPanel.this.getCurrentColors().get(colorIndex));
                return applyColors();
            }

            @Override
            public void onColorEdited()
            {
                backupColors();
            }

            @Override
            public void onUploadConfirmed()
            {
                FaceContourPanel.this.paletteAdapter.refreshSelected();
            }

            // Puts back the colours saved before editing. It reads them from a preview center
            // built from the store, writes each into ColorPaletteEditor under its slot, then
            // applies them and restores the stored custom sub-palette in order. The busy indicator
            // closes on the main thread whether or not this succeeds, and the store entry is
            // removed only on success.
            @Override
            public void reset()
            {
                SkuUnit.Palette palette = FaceContourPanel.this.skuUnit.getSelectedPalette();
                SkuUnit.Pattern2 pattern = FaceContourPanel.this.skuUnit.getSelectedPattern();
                List list = FaceContourPanel.this.getSelectedColors(buildPreviewCenter().getHighlightRecord(),
                        buildPreviewCenter().getContourRecord());
                BusySession busySession = FaceContourPanel.this.showBusyIndicator();
                for (int i = 0; i < list.size(); i++)
                {
                    int colorIndex = palette.getIndices().get(i);
                    ColorPaletteEditor.getInstance().saveColor(palette.getSkuGuid(), palette.getId(), colorIndex,
                            (YMKPrimitiveData.DetectedColor) list.get(i));
                }
                FaceContourPanel.this.addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyPickedColors(list, palette, pattern))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> saveCustomPalette(palette)))
                        .observeOn(AndroidSchedulers.mainThread()).doFinally(busySession::close)
                        .subscribe(() -> clearStore(palette), RxSchedulers.ERROR_CONSUMER));
            }

            // An empty colour list completes at once. Otherwise the picker is updated, the colours
            // are applied, and the commit runs on the main thread afterwards.
            private CompletableSource applyPickedColors(List list, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) throws Exception
            {
                if (!CollectionUtils2.isEmpty((Collection) list))
                {
                    FaceContourPanel.this.updateColorPicker(list);
                    return applyColors().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable((Runnable) () -> {
                        commitPickedColors(list, palette, pattern);
                    }));
                }
                return Completable.complete();
            }

            // setColors writes the colours into the records and rebuilds the preview; the store
            // then remembers which palette, pattern and sub-palette were selected.
            private void commitPickedColors(List list, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern)
            {
                setColors(list);
                ColorPaletteStore.getInstance().saveSelection(palette.getId(), pattern.getId(), palette.getIndexString());
            }

            // Without a stored sub-palette entry for this palette and index string the step
            // completes at once; otherwise the entry's colours are restored through the data
            // center.
            private CompletableSource saveCustomPalette(SkuUnit.Palette palette) throws Exception
            {
                final ColorPaletteStore.ColorPaletteEntry storedEntry = ColorPaletteStore.getInstance().getSubPaletteEntry(palette.getId(), palette.getIndexString());
                return storedEntry == null ? Completable.complete() : Observable.just(storedEntry)
                        .flatMapCompletable(entry -> saveEntry(entry));
            }

            private CompletableSource saveEntry(ColorPaletteStore.ColorPaletteEntry entry) throws Exception
            {
                return PanelDataCenter.restoreColors(entry.getPaletteGuid(), entry.getPatternGuid(),
                        PanelDataCenter.toColorData((Iterable) entry.getColors()));
            }

            // Runs only from subscribe's completion, so a failed chain leaves the store entry in
            // place.
            private void clearStore(SkuUnit.Palette palette) throws Exception
            {
                ColorPaletteStore.getInstance().removeEntry(palette.getId());
            }

            @Override
            public void startCompare()
            {
                pickerHelper.show(FaceContourPanel.this.colorPickerUnit, buildPreviewCenter(),
                        FaceContourPanel.this.getSelectedColors(buildPreviewCenter().getHighlightRecord(),
                                buildPreviewCenter().getContourRecord()));
            }

            @Override
            public void stopCompare()
            {
                pickerHelper.hide(FaceContourPanel.this.colorPickerUnit);
            }

            // Opens the camera with the current SKU, palette, pattern, sub-palette and sub type as
            // extras. It casts the selected palette item and reads the selected pattern item, so a
            // real palette and pattern must be selected.
            @Override
            public void openCamera()
            {
                YMKPrimitiveData.ColorPrimitive palette = ((FaceContourPaletteAdapter.PaletteItem) FaceContourPanel.this.paletteAdapter.getSelectedItem())
                                .getPalette().getData();
                YMKPrimitiveData.PatternData pattern = FaceContourPanel.this.patternAdapter.getSelectedItem()
                                .getPattern().getData();
                FaceContourPanel panel = FaceContourPanel.this;
                panel.startActivity(new Intent(panel.getContext(), CameraActivity.class)
                        .putExtra(FaceContourPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", FaceContourPanel.this.getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", FaceContourPanel.this.skuUnit.getSelectedSku().getGuid())
                        .putExtra("SkuItemGuid", palette.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid())
                        .putExtra("subPalette", FaceContourPanel.this.skuUnit.getSelectedPalette().getIndexString())
                        .putExtra("subType", FaceContourPanel.this.getItemSubType().getName())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            // Pushes the picker colours into the selected palette's data and asks the data center
            // to apply that palette with the active record's pattern. Without indices the picked
            // list replaces all colours. Example with indices [1, 4], picked a(30) and b(60), and
            // colours [p0..p4]: the result is [p0, a, p2, p3, b], with indices [1, 4] and
            // intensities [30, 60].
            Completable applyColors()
            {
                // When the perfect-style unit is shown, it also receives the picked colours and
                // the selected index so its swatches match.
                if (FaceContourPanel.this.perfectStyleUnit.isVisible())
                {
                    List<YMKPrimitiveData.DetectedColor> list = FaceContourPanel.this.colorPickerUnit.getColors();
                    FaceContourPanel.this.perfectStyleUnit.setSelectedColorIndex(FaceContourPanel.this.colorPickerUnit.getSelectedIndex());
                    FaceContourPanel.this.perfectStyleUnit.setPickedColors(list);
                }
                // Only a palette entry the adapter reports as modified is redrawn.
                if (FaceContourPanel.this.paletteAdapter.isItemModified(FaceContourPanel.this.paletteAdapter.getSelectedPosition()))
                {
                    FaceContourPanel.this.paletteAdapter.notifyItemChanged(FaceContourPanel.this.paletteAdapter.getSelectedPosition());
                }
                List list = FaceContourPanel.this.colorPickerUnit.getColors();
                List indexes = FaceContourPanel.this.skuUnit.getSelectedPalette().getIndices();
                YMKPrimitiveData.ColorPrimitive palette = FaceContourPanel.this.skuUnit
                        .getSelectedPalette().getData();
                YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(FaceContourPanel.this.getActiveRecord().getPatternGuid());
                if (CollectionUtils2.isEmpty((Collection) indexes))
                {
                    palette.setColors(list);
                }
                else
                {
                    List colors = new ArrayList<>((Collection) PanelDataCenter.getColors(palette));
                    for (int i = 0; i < list.size(); i++)
                    {
                        colors.set((Integer) indexes.get(i), list.get(i));
                    }
                    int selectedIndex = FaceContourPanel.this.colorPickerUnit.getSelectedIndex();
                    colors.set((Integer) indexes.get(selectedIndex), list.get(selectedIndex));
                    palette.setColors(colors);
                    palette.setColorIndices(indexes);
                    List<Integer> intensities = new ArrayList<>();
                    for (YMKPrimitiveData.DetectedColor color : (List<YMKPrimitiveData.DetectedColor>) list)
                    {
                        intensities.add(Integer.valueOf(color.getIntensity()));
                    }
                    palette.setIntensities(intensities);
                }
                return PanelDataCenter.applyPalette(FaceContourPanel.this.skuUnit.getSelectedPalette().getData(),
                        pattern, FaceContourPanel.this.getEditCenter(), FaceContourPanel.this.getBeautyMode());
            }

            // Replaces the colour at the record's colour index in a copy of its colours and sets
            // that copy on the record; a record with no colours is left with an empty list.
            private void replaceSelectedColor(DataEditCenter.DataEditRecord record, YMKPrimitiveData.DetectedColor color)
            {
                List list = new ArrayList<>(record.getColors());
                for (int i = 0; i < list.size(); i++)
                {
                    list.set(record.getColorIndex(), color);
                }
                record.setColors(list);
            }

            // Builds a copy of the edit center that shows the stored colours from before editing.
            // One stored colour replaces the selected colour of a copy of the active record; two
            // or more give the first to a copy of the highlight record and the second to a copy of
            // the contour record. With nothing stored it is a plain copy.
            DataEditCenter buildPreviewCenter()
            {
                YMKPrimitiveData.ColorPrimitive palette = FaceContourPanel.this.skuUnit
                        .getSelectedPalette().getData();
                YMKPrimitiveData.PatternData pattern = FaceContourPanel.this.skuUnit
                        .getSelectedPattern().getData();
                DataEditCenter center = new DataEditCenter(FaceContourPanel.this.getEditCenter());
                List<YMKPrimitiveData.DetectedColor> list = ColorPaletteStore.getInstance().getColors(palette.getGuid(),
                        pattern.getGuid(), FaceContourPanel.this.skuUnit.getSelectedPalette().getIndexString());
                if (!CollectionUtils2.isEmpty((Collection) list))
                {
                    if (list.size() < 2)
                    {
                        DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(FaceContourPanel.this.getActiveRecord());
                        replaceSelectedColor(record, list.get(0));
                        if (FaceContourPanel.this.getItemSubType() == ItemSubType.HIGHLIGHT)
                        {
                            center.setHighlightRecord(record);
                        }
                        else
                        {
                            center.setContourRecord(record);
                        }
                    }
                    else
                    {
                        DataEditCenter.DataEditRecord highlight = new DataEditCenter.DataEditRecord(FaceContourPanel.this.getHighlightRecord());
                        DataEditCenter.DataEditRecord contour = new DataEditCenter.DataEditRecord(FaceContourPanel.this.getContourRecord());
                        replaceSelectedColor(highlight, list.get(0));
                        replaceSelectedColor(contour, list.get(1));
                        center.setHighlightRecord(highlight);
                        center.setContourRecord(contour);
                    }
                }
                return center;
            }

            // Saves the colours as they were before the first edit. It does nothing without an
            // active record or when the store already holds an entry for this palette, pattern and
            // sub-palette.
            void backupColors()
            {
                DataEditCenter.DataEditRecord record = FaceContourPanel.this.getActiveRecord();
                if (record == null)
                {
                    return;
                }
                if (!ColorPaletteStore.getInstance().contains(record.getPaletteGuid(), record.getPatternGuid(),
                        FaceContourPanel.this.skuUnit.getSelectedPalette().getIndexString()))
                {
                    ColorPaletteStore.ColorPaletteEntry entry = ColorPaletteStore.getInstance()
                            .getSubPaletteEntry(record.getPaletteGuid(), FaceContourPanel.this.skuUnit.getSelectedPalette().getIndexString());
                    ImmutableList.Builder builder = ImmutableList.builder();
                    // A stored sub-palette entry with as many colours as the current selection
                    // gives its colours, each with the current intensity at the same position;
                    // otherwise the current colours are stored as they are.
                    if (entry != null && entry.getColors().size() == FaceContourPanel.this.getCurrentColors().size())
                    {
                        for (int i = 0; i < entry.getColors().size(); i++)
                        {
                            YMKPrimitiveData.DetectedColor color = new YMKPrimitiveData.DetectedColor(
                                    entry.getColors().get(i));
                            color.setIntensity(FaceContourPanel.this.getCurrentColors().get(i).getIntensity());
                            builder.add(color);
                        }
                    }
                    else
                    {
                        builder.addAll(FaceContourPanel.this.getCurrentColors());
                    }
                    ColorPaletteStore.ColorPaletteEntry newEntry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                            .setBeautyMode(FaceContourPanel.this.getBeautyMode()).setPaletteGuid(record.getPaletteGuid())
                            .setPatternGuid(record.getPatternGuid())
                            .setSubPaletteGuid(FaceContourPanel.this.skuUnit.getSelectedPalette().getIndexString())
                            .setColors(builder.build()).build();
                    ColorPaletteStore.getInstance().put(newEntry);
                }
            }
        });
        // The seek bars are handed over before the first colours, so the picker can drive
        // highlight and contour intensity.
        colorPickerUnit.setSeekBarUnits(highlightSeekBar, contourSeekBar);
        colorPickerUnit.setEnabled(true);
        updateColorPicker(getCurrentColors());
    }

    /**
     * Selected colours from the live highlight and contour records.
     */
    private List<YMKPrimitiveData.DetectedColor> getCurrentColors()
    {
        return getSelectedColors(getHighlightRecord(), getContourRecord());
    }

    /**
     * When both adapters have an entry past position 0 selected, it collects up to two colours,
     * the highlight's selected colour and then the contour's, each only if that record's palette
     * and pattern ids equal the selected items. Otherwise it returns the active record's colour
     * list.
     */
    private List<YMKPrimitiveData.DetectedColor> getSelectedColors(DataEditCenter.DataEditRecord highlight,
            DataEditCenter.DataEditRecord contour)
    {
        List list = new ArrayList<>();
        if (paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() > 0)
        {
            SkuUnit.Palette palette = ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette();
            SkuUnit.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
            if (!TextUtils.isEmpty(highlight.getPaletteGuid()) && !TextUtils.isEmpty(highlight.getPatternGuid())
                    && highlight.getPaletteGuid().equals(palette.getId())
                    && highlight.getPatternGuid().equals(pattern.getId()))
            {
                list.add(highlight.getColors().get(highlight.getColorIndex()));
            }
            if (!TextUtils.isEmpty(contour.getPaletteGuid()) && !TextUtils.isEmpty(contour.getPatternGuid())
                    && contour.getPaletteGuid().equals(palette.getId())
                    && contour.getPatternGuid().equals(pattern.getId()))
            {
                list.add(contour.getColors().get(contour.getColorIndex()));
            }
        }
        else
        {
            list = getActiveRecord().getColors();
        }
        return list;
    }

    /**
     * Enables the picker only with at least one colour and an active record whose SKU is not
     * NO_SKU; an out-of-range selection resets to 0. Example: picker on index 1 with a single
     * colour moves to index 0.
     */
    private void updateColorPicker(List<YMKPrimitiveData.DetectedColor> list)
    {
        if (!CollectionUtils2.isEmpty((Collection) list) && getActiveRecord().getSku() != SkuManager2.NO_SKU)
        {
            colorPickerUnit.setColors(list);
            colorPickerUnit.setEnabled(true);
            if (colorPickerUnit.getSelectedIndex() >= list.size())
            {
                colorPickerUnit.setSelectedIndex(0);
            }
        }
        else
        {
            colorPickerUnit.setEnabled(false);
        }
    }

    /**
     * Returns the intensity of the colour at the record's colour index, falling back to 50 when
     * the list is empty, the index is -1 or the index is past the end. Example: index 2 in a
     * two-colour list gives 50.
     */
    public static int getIntensity(DataEditCenter.DataEditRecord record, List<YMKPrimitiveData.DetectedColor> list)
    {
        boolean empty = CollectionUtils2.isEmpty((Collection) list);
        int defaultIntensity = 50;
        if (!empty)
        {
            int index = record.getColorIndex();
            return index != -1 && index < list.size() ? list.get(index).getIntensity() : defaultIntensity;
        }
        return 50;
    }

    /**
     * The two seek bars differ only in their record: the first edits highlight intensity and the
     * second contour intensity. Each reacts only to user drags and changes the selected colour's
     * intensity in a copy of the record's colours.
     */
    private void initSeekBars()
    {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking)
            {
                Log.d("FaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser)
                {
                    FaceContourPanel.markUserAction();
                    DataEditCenter.DataEditRecord record = FaceContourPanel.this.getHighlightRecord();
                    List list = new ArrayList<>(record.getColors());
                    if (!CollectionUtils2.isEmpty((Collection) list))
                    {
                        // Index -1 means no selected colour; the copied list is still written back
                        // unchanged.
                        if (record.getColorIndex() > -1)
                        {
                            ((YMKPrimitiveData.DetectedColor) list.get(record.getColorIndex())).setIntensity(progress);
                        }
                        record.setColors(list);
                    }
                    // For a built-in SKU the perfect-style unit receives the new intensities so
                    // its controls stay in step.
                    if (FaceContourPanel.this.skuUnit.isBuiltinSku())
                    {
                        FaceContourPanel.this.perfectStyleUnit.updateIntensities((Iterable) FaceContourPanel.this.getSelectedIntensityColors());
                    }
                    // No rebuild is needed for an intensity change; while the thumb is tracking
                    // the preview is only shown, and it is committed when the drag ends.
                    FaceContourPanel.this.updatePreview(false, !isTracking);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        // Seek bar changes go through the edit view's listener with the processing busy text.
        highlightSeekBar.setListener(UnitFactory.fromEditView(this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView())
        {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking)
            {
                Log.d("FaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser)
                {
                    FaceContourPanel.markUserAction();
                    DataEditCenter.DataEditRecord record = FaceContourPanel.this.getContourRecord();
                    List list = new ArrayList<>(record.getColors());
                    if (!CollectionUtils2.isEmpty((Collection) list))
                    {
                        if (record.getColorIndex() > -1)
                        {
                            ((YMKPrimitiveData.DetectedColor) list.get(record.getColorIndex())).setIntensity(progress);
                        }
                        record.setColors(list);
                    }
                    if (FaceContourPanel.this.skuUnit.isBuiltinSku())
                    {
                        FaceContourPanel.this.perfectStyleUnit.updateIntensities((Iterable) FaceContourPanel.this.getSelectedIntensityColors());
                    }
                    FaceContourPanel.this.updatePreview(false, !isTracking);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);
        contourSeekBar.setListener(UnitFactory.fromEditView(this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
    }

    /**
     * A built-in SKU asks the perfect-style unit; otherwise a palette entry past position 0 must
     * be selected, since resetItems uses 0 for none and onPalettesReady uses -1 for no entry.
     */
    private boolean hasPaletteSelected()
    {
        if (skuUnit.isBuiltinSku())
        {
            return perfectStyleUnit.hasSelection();
        }
        FaceContourPaletteAdapter adapter = paletteAdapter;
        return adapter != null && adapter.getSelectedPosition() > 0;
    }

    /**
     * Only moves seek bar progress and never changes visibility or records. The sub type comes
     * from the SKU selection, or from the perfect-style unit when it has one. HIGHLIGHT_CONTOUR
     * needs both records to hold a palette, and the single types need their own record's palette;
     * otherwise nothing changes.
     */
    private void updateSeekBars()
    {
        if (hasPaletteSelected())
        {
            DataEditCenter.DataEditRecord highlight = getHighlightRecord();
            DataEditCenter.DataEditRecord contour = getContourRecord();
            ItemSubType type = getSubType(skuUnit);
            if (skuUnit.isBuiltinSku() && perfectStyleUnit.getSelectedSubType() != null)
            {
                type = perfectStyleUnit.getSelectedSubType();
            }
            if (type == ItemSubType.HIGHLIGHT_CONTOUR && !TextUtils.isEmpty(highlight.getPaletteGuid())
                    && !TextUtils.isEmpty(contour.getPaletteGuid()))
            {
                highlightSeekBar.setProgress(getIntensity(highlight, highlight.getColors()));
                contourSeekBar.setProgress(getIntensity(contour, contour.getColors()));
                return;
            }
            if (type == ItemSubType.HIGHLIGHT && !TextUtils.isEmpty(highlight.getPaletteGuid()))
            {
                highlightSeekBar.setProgress(getIntensity(highlight, highlight.getColors()));
                return;
            }
            if (type == ItemSubType.CONTOUR && !TextUtils.isEmpty(contour.getPaletteGuid()))
            {
                contourSeekBar.setProgress(getIntensity(contour, contour.getColors()));
                return;
            }
        }
    }

    @Override
    public void onPatternCountChange(SkuUnit sku, int count)
    {
        // Hides the manual edit button when the SKU has no patterns and rebinds the contour hint
        // to the SKU.
        super.onPatternCountChange(sku, count);
        // The button keeps its space when the SKU has no items.
        int visibility = count == 0 ? View.INVISIBLE : View.VISIBLE;
        ViewGroupFinder.of(getView(), Integer.valueOf(R.id.editingManualButton)).setVisibility(visibility);
        contourHintUnit.bindSku(sku);
    }

    private void initTabs()
    {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());
        tabContainerView = findView(R.id.tabContainerView);
        featureTabUnit = new FeatureTabUnit(getView())
        {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs()
            {
                return FaceContourPanel.this.tabs;
            }
        };
        featureTabUnit.bindClickListeners();
    }

    private void setTabContainerVisibility(int visibility)
    {
        tabContainerView.setVisibility(visibility);
    }

    /**
     * Looks up the pattern guids linked to the palette in the database and wraps each in a
     * Pattern2 for the selected SKU; when none are linked, the SKU's own patterns are returned.
     */
    private List<SkuUnit.Pattern2> buildPatternList(YMKPrimitiveData.ColorPrimitive palette)
    {
        List list = new ArrayList<>();
        List<String> patternGuids = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), palette.getGuid(),
                (YMKPrimitiveData.SourceType) null);
        if (!CollectionUtils2.isEmpty((Collection) patternGuids))
        {
            for (String patternGuid : patternGuids)
            {
                list.add(new SkuUnit.Pattern2(skuUnit.getSelectedSku(), patternGuid));
            }
        }
        return list.isEmpty() ? skuUnit.getPatterns() : list;
    }

    /**
     * Picks the palette and pattern that would be used by default, to set the colour tab title
     * when nothing is selected. The palette is the adapter entry at position 1, or else the SKU's
     * first palette or EMPTY.
     */
    private void updateColorTabWithDefaults()
    {
        YMKPrimitiveData.ColorPrimitive palette;
        if (paletteAdapter.getItemCount() > 1)
        {
            palette = ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getItem(1))
                    .getPalette().getData();
        }
        else
        {
            palette = firstOrDefault(skuUnit.getPalettes(), YMKPrimitiveData.ColorPrimitive.EMPTY);
        }
        // The pattern is adapter entry 1, or else the SKU's first pattern for a built-in SKU, or
        // else the first pattern linked to the palette, falling back to EMPTY.
        updateColorTabTitle(patternAdapter.getItemCount() > 1
                ? patternAdapter.getItem(1).getPattern().getData()
                : skuUnit.isBuiltinSku() ? firstOrDefault(skuUnit.getPatterns(), YMKPrimitiveData.PatternData.EMPTY)
                        : firstOrDefault(buildPatternList(palette), YMKPrimitiveData.PatternData.EMPTY), palette);
    }

    /**
     * Data of the first item, or the default for an empty list.
     */
    private static <V, IH extends SkuUnit.SkuItem<V>> V firstOrDefault(List<IH> list, V defaultValue)
    {
        return !list.isEmpty() ? list.get(0).getData() : defaultValue;
    }

    /**
     * A single-colour palette takes its title from the pattern's first mask: CONTOUR gives the
     * contour title, and any other position or no mask gives the highlight title. Multi-colour
     * palettes get the general colour title. Every TextView child of the colour tab gets the text;
     * a tab view that isn't a ViewGroup is left alone.
     */
    private void updateColorTabTitle(YMKPrimitiveData.PatternData pattern, YMKPrimitiveData.ColorPrimitive palette)
    {
        int colorCount = palette.getColorCount();
        int i = 0;
        int titleResId;
        if (colorCount == 1)
        {
            List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(pattern.getGuid());
            titleResId = (!masks.isEmpty() ? masks.get(0).getPosition() : YMKPrimitiveData.Mask.Position.NONE)
                    == YMKPrimitiveData.Mask.Position.CONTOUR
                    ? R.string.face_contour_category_contour
                    : R.string.face_contour_category_highlight;
        }
        else
        {
            titleResId = R.string.face_contour_category_color;
        }
        View view = featureTabUnit.findTabView(colorTab);
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (; i < group.getChildCount(); i++)
            {
                View childAt = group.getChildAt(i);
                if (childAt instanceof TextView)
                {
                    ((TextView) childAt).setText(titleResId);
                }
            }
        }
    }

    /**
     * Switches the panel to the chosen category. For a built-in SKU the perfect-style unit is
     * collapsed and told the category, and recommend mode shows the recommend panel for either
     * category. Other SKUs show the pattern or colour panel directly.
     */
    private void onCategorySelected(Category category, boolean fromUser)
    {
        if (skuUnit.isBuiltinSku())
        {
            perfectStyleUnit.collapse();
            if (fromUser)
            {
                perfectStyleUnit.onCategoryClicked(category);
            }
            else
            {
                perfectStyleUnit.setCategory(category);
            }
            if (category == Category.PATTERN)
            {
                if (skuUnit.isRecommendMode())
                {
                    skuUnit.showRecommendPanel();
                }
                else
                {
                    skuUnit.showPatternPanel();
                }
            }
            else if (skuUnit.isRecommendMode())
            {
                skuUnit.showRecommendPanel();
            }
            else
            {
                skuUnit.showColorPanel();
            }
        }
        else if (category == Category.PATTERN)
        {
            skuUnit.showPatternPanel();
            contourHintUnit.bindSku(skuUnit);
        }
        else
        {
            skuUnit.showColorPanel();
        }
        int ordinal;
        // A built-in SKU keeps the flipper on the PATTERN child for both categories; other SKUs
        // follow the category ordinal, and the flipper is only changed when another child is
        // shown.
        if (skuUnit.isBuiltinSku())
        {
            ordinal = Category.PATTERN.ordinal();
        }
        else
        {
            ordinal = category.ordinal();
        }
        if (categoryFlipper.getDisplayedChild() != ordinal)
        {
            categoryFlipper.setDisplayedChild(ordinal);
        }
        scrollToSelection(category);
    }

    /**
     * Scrolls the list that belongs to the category to its selected position. The palette list may
     * still be null before its first bind, so a null view is skipped; for a built-in SKU the
     * colour category scrolls the perfect-style unit instead. The adapter is cast to
     * ActionTriggers to read the selection.
     */
    private void scrollToSelection(Category category)
    {
        RecyclerView recyclerView;
        if (category != Category.PATTERN)
        {
            recyclerView = this.paletteRecyclerView;
        }
        else
        {
            recyclerView = patternRecyclerView;
        }
        if (recyclerView != null)
        {
            if (skuUnit.isBuiltinSku() && category != Category.PATTERN)
            {
                perfectStyleUnit.scrollToSelected();
            }
            else
            {
                RecyclerViewScroller.scrollToPosition(recyclerView, ((ActionTriggers) recyclerView.getAdapter()).getSelectedPosition());
            }
        }
    }

    private void initPerfectStyleUnit()
    {
        // The unit starts hidden; initItems and the callbacks decide later whether it is used.
        perfectStyleUnit = new PerfectStyleUnit(this, ActivityIntentSource.checkNotNull(getView()), getItemSubType());
        perfectStyleUnit.hide();
        perfectStyleUnit.setTabSelectedListener(new PerfectStyleUnit.TabSelectedListener() {});
        perfectStyleUnit.setOnColorChangeListener(new PerfectStyleUnit.OnColorChangeListener()
        {
            @Override
            public void onColorChange(PerfectStyleUnit.PaletteSelection selection, boolean apply)
            {
                Log.info("FaceContourPanel", "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + selection.getPalette().getId());
                FaceContourPanel.markUserAction();
                if (FaceContourPanel.this.isSkuExpired())
                {
                    FaceContourPanel.this.setPalette(selection.getPalette());
                    FaceContourPanel.this.fetchPatterns(InitMode.BUILD_IMAGE, apply);
                }
                else
                {
                    FaceContourPanel.this.setPalette(selection.getPalette());
                    FaceContourPanel.this.fetchPatterns(InitMode.BUILD_IMAGE, apply);
                    FaceContourPanel.this.updateHintColors();
                }
            }
        });
        perfectStyleUnit.setOnColorSelectedListener(new PerfectStyleUnit.OnColorSelectedListener()
        {
            @Override
            public void onColorSelected(int index)
            {
                FaceContourPanel.this.updateSeekBars();
                if (FaceContourPanel.this.colorPickerUnit.getSelectedIndex() == index)
                {
                    return;
                }
                FaceContourPanel.this.colorPickerUnit.setSelectedIndex(index);
            }
        });
        // Palette tab 0 also hides the category tabs, and any other tab shows them.
        perfectStyleUnit.setOnPaletteTabChangeListener(new PerfectStyleUnit.OnPaletteTabChangeListener()
        {
            @Override
            public void onPaletteTabChange(int tab)
            {
                FaceContourPanel.this.updateSeekBars();
                // Palette tab 0 hides the category tabs, and any other tab shows
                // them.
                FaceContourPanel.this.setTabContainerVisibility(tab == 0 ? View.GONE : View.VISIBLE);
            }
        });
        perfectStyleUnit.setPatternStateListener(new PerfectStyleUnit.PatternStateListener()
        {
            @Override
            public boolean hasPattern()
            {
                return FaceContourPanel.this.patternAdapter.hasSelection() && !FaceContourPanel.this.isNoPatternSelected();
            }

            @Override
            public void onNoPattern()
            {
                FaceContourPanel panel = FaceContourPanel.this;
                panel.setPalette(panel.perfectStyleUnit.getState().getPalette());
                FaceContourPanel.this.patternAdapter.setSelectedPosition(1);
                SkuUnit.Pattern2 pattern = FaceContourPanel.this.patternAdapter.getSelectedItem().getPattern();
                FaceContourPanel.this.skuUnit.setPattern(pattern);
                Log.info("FaceContourPanel", "onNoPattern patternSavingResult: " + FaceContourPanel.this.savePatternForSku(pattern).name());
                FaceContourPanel panel1 = FaceContourPanel.this;
                panel1.setPerfectStylePattern(panel1.skuUnit.getSelectedPattern());
            }

            @Override
            public void onPatternSelected()
            {
                FaceContourPanel panel = FaceContourPanel.this;
                panel.setPerfectStylePattern(panel.skuUnit.getSelectedPattern());
            }
        });
        perfectStyleUnit.setOnNoneSelectedListener(new PerfectStyleUnit.OnNoneSelectedListener()
        {
            @Override
            public void onNoneSelected()
            {
                FaceContourPanel.this.patternAdapter.setSelectedPosition(0);
                SkuUnit.Pattern2 pattern = FaceContourPanel.this.patternAdapter.getSelectedItem().getPattern();
                FaceContourPanel.this.skuUnit.setPattern(pattern);
                Log.info("FaceContourPanel",
                        "on Perfect palette none selected patternSavingResult: " + FaceContourPanel.this.savePatternForSku(pattern).name());
                FaceContourPanel.this.updateSeekBars();
            }
        });
    }

    /**
     * On each series change it rebinds the SKU views and shows or hides the perfect-style hint. It
     * then rebuilds items, applying them only when the selection differs from the active record.
     * Seek bar 0 is highlight and 1 is contour, and the SKU is limited to the CONTOUR and
     * HIGHLIGHT_CONTOUR sub types.
     */
    protected SkuUnit.Builder createSkuUnitBuilder()
    {
        return new SkuUnit.Builder(this).setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener()
        {
            @Override
            public void onSeriesChange(SkuUnit sku, SkuMetadata metadata, boolean changed)
            {
                FaceContourPanel.this.bindSelectedSku(sku);
                FaceContourPanel.this.contourHintUnit.setPerfectVisible(sku.isBuiltinSku());
                // Computed before saveMakeupState so it compares the palette and pattern the
                // record held before this change with the new selection.
                boolean selectionChanged = FaceContourPanel.this.hasSelectionChanged(sku);
                if (FaceContourPanel.this.applyOnSeriesChange)
                {
                    FaceContourPanel.this.saveMakeupState(metadata);
                    FaceContourPanel.this.initItems(selectionChanged ? InitMode.BUILD_IMAGE : InitMode.BUILD_IMAGE_NO_APPLY);
                }
                else
                {
                    FaceContourPanel.this.applyOnSeriesChange = true;
                    FaceContourPanel.this.initItems(InitMode.DONT_SELECT_ITEMS);
                }
                FaceContourPanel.this.colorPickerUnit.setSkuId(metadata.getGuid());
            }
        }).setSkuChangeListener(new SkuUnit.SkuChangeListener()
        {
            @Override
            public void onSkuChange(SkuUnit sku, SkuMetadata metadata) {}
        }).setSeekBar(0, highlightSeekBar).setSeekBar(1, contourSeekBar).withDefaults()
                .setSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    private void initSkuUnit()
    {
        // Built after the seek bars exist, because the builder binds them.
        skuUnit = createSkuUnitBuilder().build();
    }

    /**
     * Of the modes, only BUILD_IMAGE has both QUERY_RECOMMEND_PALETTES and DO_APPLY. So the
     * recommendation is queried only when applying a fresh build for a built-in SKU with a
     * selection, and only before the ready flag has been set.
     */
    private boolean shouldQueryRecommendation(InitMode mode)
    {
        return mode.queryRecommendPalettes() && !pendingFlags.ready.isSet() && mode.doApply() && skuUnit.isBuiltinSku()
                && !isSelectionEmpty();
    }

    /**
     * Null or empty record ids count as "", so the comparison never calls equals on null. Example:
     * the record has pattern "A" and the SKU selects "B", so the result is true even when the
     * palettes match.
     */
    private boolean hasSelectionChanged(SkuUnit sku)
    {
        DataEditCenter.DataEditRecord record = getActiveRecord();
        String paletteGuid = TextUtils.isEmpty(record.getPaletteGuid()) ? "" : record.getPaletteGuid();
        String patternGuid = TextUtils.isEmpty(record.getPatternGuid()) ? "" : record.getPatternGuid();
        return !paletteGuid.equals(sku.getSelectedPalette().getId()) || !patternGuid.equals(sku.getSelectedPattern().getId());
    }

    private boolean isSelectionEmpty()
    {
        // True only when neither a palette id nor a pattern id is selected.
        return TextUtils.isEmpty(skuUnit.getSelectedPalette().getId()) && TextUtils.isEmpty(skuUnit.getSelectedPattern().getId());
    }

    /**
     * Arms the detect hint if it applies and then shows it at once.
     */
    private void updatePendingHints()
    {
        markDetectHint();
        showPendingHints();
    }

    /**
     * The detect hint is armed only once per flags instance, because ready can't be cleared again.
     */
    private void markDetectHint()
    {
        if (!pendingFlags.ready.isSet() && skuUnit.isBuiltinSku() && !isSelectionEmpty())
        {
            pendingFlags.detectHint.set();
        }
    }

    /**
     * Starts the hint sequence: it shows the detect view and marks the flags ready. It then arms
     * the recommend hint, which updatePreview shows after its next successful render, and in
     * recommend mode also the contour hint, which shows after the recommend view hides.
     */
    private void showPendingHints()
    {
        if (pendingFlags.detectHint.isSet())
        {
            pendingFlags.detectHint.clear();
            pendingFlags.ready.set();
            showDetectView();
            pendingFlags.recommendHint.set();
            if (skuUnit.isRecommendMode())
            {
                pendingFlags.contourHint.set();
            }
        }
    }

    /**
     * Brings the perfect-style unit in line with the mode and the records. It gets the palettes,
     * and an expired SKU gets the SKU's first pattern. Modes that query recommendations set the
     * pattern from the template, set it once per image, or restore saved colours. Apply modes also
     * pick and save a palette.
     */
    private void setupPerfectStyle(List<SkuUnit.Palette> palettes, InitMode mode)
    {
        perfectStyleUnit.setPalettes(palettes);
        if (mode.skuExpired() && !CollectionUtils2.isEmpty((Collection) skuUnit.getPatterns()))
        {
            perfectStyleUnit.setPattern(skuUnit.getPatterns().get(0));
        }
        if (mode.queryRecommendPalettes())
        {
            if (usingTemplate)
            {
                perfectStyleUnit.setPattern(skuUnit.getSelectedPattern());
            }
            else if (!styleTask.isInitialized())
            {
                // The first setup for an image uses the selected pattern and marks the image's
                // colours as initialized, so later setups restore them instead.
                if (!TextUtils.isEmpty(skuUnit.getSelectedPattern().getId()))
                {
                    perfectStyleUnit.setPattern(skuUnit.getSelectedPattern());
                    styleTask.markInitialized();
                }
                showPendingHints();
            }
            else
            {
                perfectStyleUnit.restoreColors(styleTask.get());
            }
            if (mode.doApply())
            {
                if (usingTemplate)
                {
                    // indexOfPalette is 1-based and returns 0 when the palette isn't found, so the
                    // template's palette is selected only if it exists and its pattern is
                    // available.
                    int index = indexOfPalette(skuUnit.getSelectedPalette().getId());
                    if (index > 0 && PanelDataCenter.isPatternAvailable(skuUnit.getSelectedPattern().getId()))
                    {
                        perfectStyleUnit.selectPaletteAt(index);
                    }
                }
                else if (!TextUtils.isEmpty(skuUnit.getSelectedPattern().getId()))
                {
                    perfectStyleUnit.selectDefaultPalette();
                }
                // The palette the perfect-style unit ended on is written to the SKU and the
                // records, with its colours, before the hint colours follow.
                setPalette(perfectStyleUnit.getState().getPalette());
                savePaletteForSku(perfectStyleUnit.getState().getPalette());
                saveColors(perfectStyleUnit.getState().getColors());
                updateHintColors();
            }
        }
        // With no palette selected, the unit is cleared only if both records are empty as well;
        // otherwise it shows the selection the records still hold.
        if (!perfectStyleUnit.isPaletteSelected() || TextUtils.isEmpty(skuUnit.getSelectedPalette().getId()))
        {
            if (TextUtils.isEmpty(getHighlightRecord().getPaletteGuid()) && TextUtils.isEmpty(getContourRecord().getPaletteGuid()))
            {
                perfectStyleUnit.clearSelection();
            }
            else
            {
                perfectStyleUnit.showCurrentSelection();
            }
            updateHintColors();
        }
        // Modes set up from saved records (HISTORY_CHANGE, RESTORE, RESTORE_SKU_EXPIRED) show the
        // saved palette with the intensities read from the records; an expired SKU only shows the
        // current selection.
        if (mode.setupBySetting() && !TextUtils.isEmpty(skuUnit.getSelectedPalette().getId()))
        {
            if (mode.skuExpired())
            {
                perfectStyleUnit.showCurrentSelection();
            }
            else
            {
                perfectStyleUnit.selectPalette(skuUnit.getSelectedPalette(), false);
                perfectStyleUnit.updateIntensities((Iterable) getSelectedIntensityColors());
                perfectStyleUnit.setPatternWithIntensities(skuUnit.getSelectedPattern(), perfectStyleUnit.getState().getIntensities());
                updateHintColors();
            }
        }
    }

    /**
     * Collects the intensity-bearing colours to show. When both records share a palette, it takes
     * each record's selected colour if its index is in range; otherwise only the active record's.
     * Example: highlight index 0 of [h0, h1] and contour index 1 of [c0, c1] give [h0, c1].
     */
    private List<YMKPrimitiveData.DetectedColor> getSelectedIntensityColors()
    {
        List list = new ArrayList<>();
        if (!TextUtils.isEmpty(getHighlightRecord().getPaletteGuid()) && !TextUtils.isEmpty(getContourRecord().getPaletteGuid())
                && getHighlightRecord().getPaletteGuid().equals(getContourRecord().getPaletteGuid()))
        {
            if (!CollectionUtils2.isEmpty((Collection) getHighlightRecord().getColors()) && getHighlightRecord().getColorIndex() >= 0
                    && getHighlightRecord().getColorIndex() < getHighlightRecord().getColors().size())
            {
                list.add(getHighlightRecord().getColors().get(getHighlightRecord().getColorIndex()));
            }
            if (!CollectionUtils2.isEmpty((Collection) getContourRecord().getColors()) && getContourRecord().getColorIndex() >= 0
                    && getContourRecord().getColorIndex() < getContourRecord().getColors().size())
            {
                list.add(getContourRecord().getColors().get(getContourRecord().getColorIndex()));
            }
        }
        else if (!CollectionUtils2.isEmpty((Collection) getActiveRecord().getColors()) && getActiveRecord().getColorIndex() >= 0
                && getActiveRecord().getColorIndex() < getActiveRecord().getColors().size())
        {
            list.add(getActiveRecord().getColors().get(getActiveRecord().getColorIndex()));
        }
        return list;
    }

    // Returns the 1-based position of the palette in the SKU, or 0 if not found
    private int indexOfPalette(String paletteGuid)
    {
        // Example: palettes [A, B, C] and guid "B" return 2; a guid not in the list returns 0.
        int index = 1;
        for (SkuUnit.Palette palette : skuUnit.getPalettes())
        {
            if (paletteGuid.equals(palette.getId()))
            {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Creates a new adapter each time, since initItems calls this when the SKU changes, binds its
     * items to the SKU panel with this sub type, and adds one trigger handler per row type.
     * bindPaletteAdapter must follow for the new adapter to be shown.
     */
    private void initPaletteAdapter()
    {
        paletteAdapter = new FaceContourPaletteAdapter(getActivity());
        new SkuItemActionUnit(skuUnit.getPanel()).bindItemWithSubType(paletteAdapter, getItemSubType());
        FaceContourPanel panel = this;
        paletteAdapter.setOnItemTriggerListener(FaceContourPaletteAdapter.ViewType.NONE.ordinal(), event -> panel.onNonePaletteTriggered(event));
        paletteAdapter.setOnItemTriggerListener(FaceContourPaletteAdapter.ViewType.PALETTE.ordinal(), event -> panel.onPaletteTriggered(event));
        paletteAdapter.setOnItemTriggerListener(FaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), event -> panel.onSubPaletteTriggered(event));
    }

    /**
     * Selecting none when it isn't already selected clears everything and refetches patterns; a
     * repeat tap only consumes the event.
     */
    private boolean onNonePaletteTriggered(ActionTriggers.TriggerEvent event)
    {
        if (paletteAdapter.getSelectedPosition() != event.getPosition())
        {
            applyBaseEvent();
            resetItems(true);
        }
        return true;
    }

    /**
     * Selecting another palette applies it through selectPalette; the selected palette is expanded
     * even on a repeat tap.
     */
    private boolean onPaletteTriggered(ActionTriggers.TriggerEvent event)
    {
        if (paletteAdapter.getSelectedPosition() != event.getPosition())
        {
            applyBaseEvent();
            selectPalette(event.getPosition());
        }
        expandSelectedPalette();
        return true;
    }

    /**
     * Same as a palette row, for rows inside an expanded palette.
     */
    private boolean onSubPaletteTriggered(ActionTriggers.TriggerEvent event)
    {
        if (paletteAdapter.getSelectedPosition() != event.getPosition())
        {
            applyBaseEvent();
            selectPalette(event.getPosition());
        }
        expandSelectedPalette();
        return true;
    }

    /**
     * Expands the selected row together with the group row of its palette, then scrolls to the
     * lower of the two. Example: selected 3 whose group is also 3 expands [3, 4] and scrolls to 4;
     * selected 5 in group 3 expands [5, 3] and scrolls to 5. The none row or an out-of-range
     * position expands nothing.
     */
    private void expandSelectedPalette()
    {
        int position = paletteAdapter.getSelectedPosition();
        if (position > 0 && paletteAdapter.getItemCount() > position)
        {
            List<Integer> list = new ArrayList<>();
            list.add(Integer.valueOf(position));
            ColorAdapter.ColorItem item = (ColorAdapter.ColorItem) paletteAdapter.getItem(position);
            int groupPosition = paletteAdapter.indexOfPalette(item.getPalette().getId());
            list.add(Integer.valueOf(groupPosition == position ? position + 1 : groupPosition));
            paletteAdapter.setExpandedPositions(list);
            int max = Math.max(list.get(0), list.get(1));
            RecyclerViewScroller.scrollToPosition(paletteRecyclerView, max);
        }
    }

    /**
     * Never true for a built-in SKU, which tracks its palette in the perfect-style unit; otherwise
     * true for both the none row and no row.
     */
    private boolean isNoPaletteSelected()
    {
        return !skuUnit.isBuiltinSku() && paletteAdapter.getSelectedPosition() <= 0;
    }

    /**
     * The perfect-style unit reports none selected, for a built-in SKU only.
     */
    private boolean isPerfectNoneSelected()
    {
        return skuUnit.isBuiltinSku() && perfectStyleUnit.isNoneSelected();
    }

    /**
     * The perfect-style unit has a palette, for a built-in SKU only.
     */
    private boolean isPerfectPaletteSelected()
    {
        return skuUnit.isBuiltinSku() && perfectStyleUnit.hasSelection();
    }

    /**
     * A built-in SKU whose perfect-style unit has no palette yet.
     */
    private boolean isPerfectPaletteUnselected()
    {
        return skuUnit.isBuiltinSku() && !perfectStyleUnit.hasSelection();
    }

    /**
     * Covers both the none entry at 0 and no entry at -1.
     */
    private boolean isNoPatternSelected()
    {
        return patternAdapter.getSelectedPosition() <= 0;
    }

    /**
     * Clears the selection in the SKU unit and both records: HIGHLIGHT_CONTOUR writes both the
     * highlight and the contour record. Both adapters are set to "none" and both seek bars are
     * hidden. The preview is rebuilt and committed. update also refetches the
     * pattern list in UPDATE_ITEMS mode, which does not apply anything.
     */
    private void resetItems(boolean update)
    {
        SkuUnit.Palette palette = SkuUnit.Palette.NONE;
        SkuUnit.Pattern2 pattern = SkuUnit.Pattern2.NONE;
        skuUnit.resetSelection();
        savePalette(palette, ItemSubType.HIGHLIGHT_CONTOUR);
        savePattern(pattern, ItemSubType.HIGHLIGHT_CONTOUR);
        if (skuUnit.isBuiltinSku())
        {
            perfectStyleUnit.clearSelection();
        }
        patternAdapter.setSelectedPosition(0);
        paletteAdapter.setSelectedPosition(0);
        if (update)
        {
            fetchPatterns(InitMode.UPDATE_ITEMS, true);
        }
        highlightSeekBar.setUnitVisibility(View.GONE);
        contourSeekBar.setUnitVisibility(View.GONE);
        updatePreview(true, true);
    }

    /**
     * True when both records name the same non-empty palette and the same pattern.
     */
    private boolean isSameHighlightAndContour()
    {
        DataEditCenter.DataEditRecord contour = getContourRecord();
        DataEditCenter.DataEditRecord highlight = getHighlightRecord();
        return !TextUtils.isEmpty(contour.getPaletteGuid()) && !TextUtils.isEmpty(highlight.getPaletteGuid())
                && contour.getPaletteGuid().equals(highlight.getPaletteGuid())
                && contour.getPatternGuid().equals(highlight.getPatternGuid());
    }

    /**
     * Selects the palette row, marks it as the user's choice in the SKU, and fetches patterns in
     * BUILD_IMAGE mode so the result is applied.
     */
    private void selectPalette(int position)
    {
        paletteAdapter.setSelectedPosition(position);
        setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette());
        fetchPatterns(InitMode.BUILD_IMAGE, true);
    }

    /**
     * Every palette change here is marked as the user's selection in the SKU unit.
     */
    private void setPalette(SkuUnit.Palette palette)
    {
        skuUnit.setPalette(palette);
        skuUnit.setUserSelected(true);
    }

    /**
     * The adapter is rebound after each new instance created by initPatternAdapter.
     */
    private void bindPatternAdapter()
    {
        patternRecyclerView.setAdapter(patternAdapter);
    }

    /**
     * Also looks the view up, so paletteRecyclerView stays null until the first bind.
     */
    private void bindPaletteAdapter()
    {
        paletteRecyclerView = (RecyclerView) findView(R.id.paletteRecyclerView);
        paletteRecyclerView.setAdapter(paletteAdapter);
    }

    /**
     * Creates a new adapter on the pattern view. Tapping none when something else is selected
     * clears everything without refetching. A new pattern is taken only when it isn't selected yet
     * and the palette adapter has items. Long presses and the generic trigger return false,
     * leaving those events unhandled.
     */
    private void initPatternAdapter()
    {
        patternAdapter = new FaceContourPatternAdapter(this, patternRecyclerView);
        patternAdapter.setOnItemTriggerListener(FaceContourPatternAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event)
            {
                if (event.getPosition() == FaceContourPanel.this.patternAdapter.getSelectedPosition())
                {
                    return true;
                }
                FaceContourPanel.markUserAction();
                FaceContourPanel.this.resetItems(false);
                return true;
            }
        });
        patternAdapter.setOnItemTriggerListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(), new ActionTriggers.OnItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event)
            {
                if (event.getPosition() != FaceContourPanel.this.patternAdapter.getSelectedPosition()
                        && FaceContourPanel.this.paletteAdapter.getItemCount() > 0)
                {
                    FaceContourPanel.markUserAction();
                    FaceContourPanel.this.selectPattern(event.getPosition());
                    return true;
                }
                return true;
            }
        });
        patternAdapter.setOnItemLongTriggerListener(FaceContourPatternAdapter.ViewType.PATTERN.ordinal(), new ActionTriggers.OnItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event)
            {
                return false;
            }
        });
        patternAdapter.setOnItemTriggerListener(new ActionTriggers.OnItemTriggerListener()
        {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event)
            {
                return false;
            }
        });
    }

    /**
     * Selects a pattern and makes sure a palette goes with it before applying. Without a palette,
     * a built-in SKU takes the perfect-style default and arms the hints, while other SKUs take
     * palette row 1, the first real palette. A built-in SKU then syncs the palette and colours
     * from the perfect-style state before everything is applied.
     */
    private void selectPattern(int position)
    {
        patternAdapter.setSelectedPosition(position);
        FaceContourPatternAdapter.ContourPatternItem item = patternAdapter.getSelectedItem();
        skuUnit.setPattern(item.getPattern());
        if (skuUnit.isBuiltinSku() && !TextUtils.isEmpty(skuUnit.getSelectedPattern().getId()))
        {
            setPerfectStylePattern(skuUnit.getSelectedPattern());
        }
        if (skuUnit.isBuiltinSku() && TextUtils.isEmpty(skuUnit.getSelectedPalette().getId()))
        {
            perfectStyleUnit.selectDefaultPalette();
            setPalette(perfectStyleUnit.getState().getPalette());
            updatePendingHints();
        }
        if (isNoPaletteSelected())
        {
            paletteAdapter.setSelectedPosition(1);
            expandSelectedPalette();
            setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette());
        }
        else if (isPerfectPaletteUnselected())
        {
            perfectStyleUnit.selectFirst();
        }
        if (skuUnit.isBuiltinSku() && !TextUtils.isEmpty(skuUnit.getSelectedPattern().getId()))
        {
            setPalette(perfectStyleUnit.getState().getPalette());
            perfectStyleUnit.refresh();
            savePaletteForSku(perfectStyleUnit.getState().getPalette());
            saveColors(perfectStyleUnit.getState().getColors());
        }
        applyWhenPaletteOrPatternChanged();
    }

    /**
     * The first pattern for an image is passed on and marks the image's colours as initialized;
     * after that the saved colours are restored instead, so switching patterns keeps the colours
     * chosen for this image.
     */
    private void setPerfectStylePattern(SkuUnit.Pattern2 pattern)
    {
        if (!styleTask.isInitialized())
        {
            perfectStyleUnit.setPattern(pattern);
            styleTask.markInitialized();
        }
        else
        {
            perfectStyleUnit.restoreColors(styleTask.get());
        }
    }

    /**
     * With nothing selected the title comes from the default palette and pattern, otherwise from
     * the SKU's selection.
     */
    private void updateColorTab()
    {
        if (isSelectionEmpty())
        {
            updateColorTabWithDefaults();
        }
        else
        {
            updateColorTabTitle(skuUnit.getSelectedPattern().getData(),
                    skuUnit.getSelectedPalette().getData());
        }
    }

    /**
     * Starts the loading chain for a mode. Modes that fetch patterns also set perfect-style
     * visibility and may reset to the pattern tab. If the SKU hasn't changed and the mode doesn't
     * fetch palettes (only SAVE_CUSTOM_PALETTE does), the loaded palettes are reused; otherwise a
     * new adapter is filled from a background load.
     */
    private void initItems(InitMode mode)
    {
        if (mode.fetchPattern())
        {
            contourHintUnit.setPerfectVisible(skuUnit.isBuiltinSku());
            if (!skuUnit.isBuiltinSku())
            {
                perfectStyleUnit.hide();
            }
            if (mode.resetCategory())
            {
                featureTabUnit.selectTab(patternTab);
            }
        }
        SkuMetadata metadata = skuUnit.getSelectedSku();
        if (SkuMetadata.isSameSku(lastSku, metadata) && !mode.fetchPalette())
        {
            postFetchPalettes(mode);
        }
        else
        {
            lastSku = metadata;
            initPaletteAdapter();
            bindPaletteAdapter();
            // When a recommendation is queried, the detect hint is armed and 0 instead of 1500 is
            // passed to showDelayedBusyIndicator.
            boolean queryRecommendation = shouldQueryRecommendation(mode);
            if (queryRecommendation)
            {
                pendingFlags.detectHint.set();
            }
            // The palettes are read in a UserRestoreTask, and PaletteFetchCallback continues the
            // chain with the mode and the busy session.
            new UserRestoreTask<Void, Void, List<SkuUnit.Palette>>()
            {
                @Override
                protected List<SkuUnit.Palette> run(Void... params) throws Throwable
                {
                    List<SkuUnit.Palette> list = new ArrayList<>();
                    list.addAll(FaceContourPanel.this.skuUnit.getPalettes(2));
                    return list;
                }
            }.execute(new FaceContourPanel.PaletteFetchCallback(mode, showDelayedBusyIndicator(queryRecommendation ? 0L : 1500L, 0)), new Void[0]);
        }
        startBuilding();
    }

    private void startBuilding()
    {
        building = true;
    }

    private void finishBuilding()
    {
        building = false;
    }

    /**
     * If the current image's buffer isn't ready, it builds the buffer first without a rebuild and
     * continues from the listener's onComplete; otherwise it goes straight to onPalettesReady.
     */
    private void postFetchPalettes(InitMode mode)
    {
        long imageId = StatusManager.getInstance().getCurrentImageId();
        if (!StatusManager.getInstance().getImageStateInfo(imageId).isBufferReady())
        {
            Log.info("FaceContourPanel", "postFetchPalettes initImageBuffer");
            initImageBuffer(false, new com.pf.common.futures.FutureResultListener()
            {
                @Override
                public void onSuccess(Object result)
                {
                    onResult((BeautifierTaskInfo) result);
                }

                public void onResult(BeautifierTaskInfo info)
                {
                    Log.info("FaceContourPanel", "initImageBuffer succeed");
                }

                @Override
                public void onFailure(Throwable e)
                {
                    Log.e("FaceContourPanel", "initImageBuffer error", e);
                }

                @Override
                public void onComplete()
                {
                    Log.info("FaceContourPanel", "initImageBuffer finish");
                    FaceContourPanel.this.onPalettesReady(mode);
                }
            });
        }
        else
        {
            onPalettesReady(mode);
        }
    }

    /**
     * Applies an empty DataEditCenter with a preview-only task, and attaches the callback to the
     * returned future.
     */
    private ListenableFuture<BeautifierTaskInfo> initImageBuffer(boolean rebuild, FutureCallback<BeautifierTaskInfo> callback)
    {
        BeautifierTaskInfo info = BeautifierTaskInfo.builder().withPreview().build();
        return FutureUtils.addCallback(applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(), info)
                .setRebuild(rebuild).build()), callback);
    }

    /**
     * Places the saved palette once the palette list is loaded. A palette found in the adapter is
     * selected, scrolled to, expanded and set on the SKU. If it is missing and both records are
     * empty, none is selected and the SKU's palette is cleared. If the records still hold a
     * palette that isn't listed, no row is selected (-1). DONT_SELECT_ITEMS skips all of this.
     */
    private void onPalettesReady(InitMode mode)
    {
        List<SkuUnit.Palette> palettes = skuUnit.getPalettes();
        SkuUnit.Palette palette = skuUnit.getSelectedPalette();
        int position = paletteAdapter.positionOfId(palette.getId());
        if (!mode.dontSelectPatternPalette())
        {
            if (position >= 0)
            {
                paletteAdapter.setSelectedPosition(position);
                RecyclerViewScroller.scrollToPosition(paletteRecyclerView, position);
                expandSelectedPalette();
                setPalette(((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette());
            }
            else if (TextUtils.isEmpty(getHighlightRecord().getPaletteGuid()) && TextUtils.isEmpty(getContourRecord().getPaletteGuid()))
            {
                paletteAdapter.setSelectedPosition(0);
                skuUnit.setPalette(SkuUnit.Palette.NONE);
            }
            else
            {
                paletteAdapter.setSelectedPosition(-1);
            }
        }
        if (skuUnit.isBuiltinSku())
        {
            setupPerfectStyle(palettes, mode);
        }
        if (mode.setupBySetting())
        {
            updateSeekBars();
        }
        // Modes without FETCH_PATTERN (SAVE_CUSTOM_PALETTE, UPDATE_ITEMS) end the build here.
        if (mode.fetchPattern())
        {
            fetchPatterns(mode, true);
        }
        else
        {
            finishBuilding();
        }
    }

    /**
     * Loads the pattern list in the background. The SKU's patterns are used when a palette is
     * selected; otherwise the adapter's getSkuColors list for the SKU is used.
     * PatternFetchCallback continues with the mode.
     */
    private void fetchPatterns(InitMode mode, boolean updatePerfectStyle)
    {
        if (!hangUpFilter.pass())
        {
            return;
        }
        new UserRestoreTask<Void, Void, List<SkuUnit.Pattern2>>()
        {
            @Override
            protected List<SkuUnit.Pattern2> run(Void... params) throws Throwable
            {
                return !FaceContourPanel.this.isNoPaletteSelected() && !FaceContourPanel.this.isPerfectPaletteUnselected()
                        ? FaceContourPanel.this.skuUnit.getPatterns()
                        : FaceContourPanel.this.paletteAdapter.getSkuColors(FaceContourPanel.this.skuUnit);
            }
        }.execute(new PatternFetchCallback(mode, updatePerfectStyle, showDelayedBusyIndicator(1500L, 0)), new Void[0]);
    }

    private void initContourHintUnit()
    {
        // Tapping the palette area of the hint switches to the colour tab unless it is already
        // shown; -1 means no tab is selected and nothing happens.
        contourHintUnit = new ContourHintUnit(this)
        {
            @Override
            void onPaletteClicked()
            {
                int index = FaceContourPanel.this.featureTabUnit.getSelectedIndex();
                if (index == -1)
                {
                    return;
                }
                if (Category.values()[index] != Category.COLOR)
                {
                    FaceContourPanel.this.featureTabUnit.selectTab(FaceContourPanel.this.colorTab);
                }
            }
        };
    }

    /**
     * Makes sure a contour record exists at startup; getContourRecord also creates one lazily.
     */
    private void ensureContourRecord()
    {
        DataEditCenter center = getEditCenter();
        if (center.getContourRecord() == null)
        {
            center.setContourRecord(new DataEditCenter.DataEditRecord());
        }
    }

    /**
     * Only matters while the perfect-style unit is visible; with no colours in its state, the hint
     * shows the SKU's first palette colours, or none for an SKU without palettes.
     */
    private void updateHintColors()
    {
        if (perfectStyleUnit.isVisible())
        {
            if (perfectStyleUnit.getState().getColors().isEmpty())
            {
                contourHintUnit.bindColors(!skuUnit.getPalettes().isEmpty()
                        ? skuUnit.getPalettes().get(0).getColors() : Collections.emptyList());
            }
            else
            {
                contourHintUnit.bindColors(perfectStyleUnit.getState().getColors());
            }
        }
    }

    /**
     * Saves the chosen palette and pattern and then applies them. A built-in SKU takes the SKU's
     * palette and the perfect-style colours; otherwise the adapter's palette is used if one is
     * selected. The pattern comes from the pattern adapter. Each save result is logged.
     */
    private void applyWhenPaletteOrPatternChanged()
    {
        SkuUnit.Palette palette = SkuUnit.Palette.NONE;
        if (skuUnit.isBuiltinSku())
        {
            palette = skuUnit.getSelectedPalette();
            SavingResult result = savePaletteForSku(palette);
            saveColors(perfectStyleUnit.getState().getColors());
            Log.info("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + result.name());
        }
        else if (paletteAdapter.hasSelection())
        {
            palette = ((FaceContourPaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette();
            Log.info("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)=" + savePaletteForSku(palette).name());
        }
        SkuUnit.Pattern2 pattern = SkuUnit.Pattern2.NONE;
        if (patternAdapter.hasSelection())
        {
            pattern = patternAdapter.getSelectedItem().getPattern();
            Log.info("FaceContourPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)=" + savePatternForSku(pattern).name());
        }
        // With both chosen, a palette that isn't user-defined gets its intensities from the data
        // center. A sub-palette with indices is turned into colour groups, and a whole palette
        // gets one intensity per colour. A user-defined palette keeps its colours.
        if (palette != SkuUnit.Palette.NONE && pattern != SkuUnit.Pattern2.NONE)
        {
            String patternGuid = pattern.getId();
            String paletteGuid = palette.getId();
            if (!palette.isUserDefined())
            {
                List<YMKPrimitiveData.DetectedColor> colors = palette.getColors();
                if (!CollectionUtils2.isEmpty((Collection) palette.getIndices()))
                {
                    saveColorGroups(buildColorGroupsWithIndex(colors,
                            (List) PanelDataCenter.getSubPaletteIntensities(patternGuid, paletteGuid, palette.getIndexString()),
                            palette.getIndices()));
                }
                else
                {
                    // Used here to set each colour's intensity in place before the same list is
                    // saved.
                    buildColorGroups(colors, (List) PanelDataCenter.getIntensities(patternGuid, paletteGuid));
                    saveColors(colors);
                }
            }
            if (perfectStyleUnit.isVisible())
            {
                updateHintColors();
            }
            // The preview is rebuilt and committed before the seek bars read the new intensities.
            updateColorTabTitle(pattern.getData(), palette.getData());
            updatePreview(true, true);
            updateSeekBars();
        }
        else if (isNoPaletteSelected() || isPerfectNoneSelected())
        {
            updateColorTabWithDefaults();
            updatePreview(true, true);
            resetPreview();
        }
    }

    private void resetPreview()
    {
        // Shows an uncommitted preview and then updates the seek bars.
        refreshMakeupState();
        updateSeekBars();
    }

    /**
     * Renders the edit center, after the SKU views and the picker are refreshed. A commit adds
     * history and save to the task, otherwise it is preview only. The request uses a copy of the
     * edit center and targets the contour or highlight layer by item sub type. A successful render
     * shows any pending recommend hint; failures are logged.
     */
    private void updatePreview(boolean rebuild, boolean commit)
    {
        bindSelectedSku(skuUnit);
        updateColorPicker(getCurrentColors());
        BeautifierTaskInfo info = commit ? BeautifierTaskInfo.builder().withHistory().withPreview().withSave().build()
                : BeautifierTaskInfo.builder().withPreview().build();
        FutureUtils.addCallback(applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(getEditCenter()), info)
                .setTarget(getItemSubType() == ItemSubType.CONTOUR ? Stylist.getInstance().contourTarget : Stylist.getInstance().highlightTarget)
                .setRebuild(rebuild).build()),
                new FutureCallbackAdapter()
        {
            @Override
            public void onSuccess(Object result)
            {
                onResult((BeautifierTaskInfo) result);
            }

            public void onResult(BeautifierTaskInfo result)
            {
                FaceContourPanel.this.showPendingRecommendHint();
            }

            @Override
            public void onFailure(Throwable e)
            {
                Log.e("FaceContourPanel", "updatePreview", e);
            }
        });
    }

    /**
     * The recommend hint is consumed once. The runnable runs at once and checks the detect view
     * captured when it was created, showing the recommendation only after that view is hidden, and
     * it stops if the fragment gate doesn't pass.
     */
    private void showPendingRecommendHint()
    {
        if (pendingFlags.recommendHint.isSet())
        {
            pendingFlags.recommendHint.clear();
            // Wait until the detect view is hidden before showing the recommendation
            new Runnable()
            {
                final View detectView = FaceContourPanel.this.findView(R.id.faceContourDetectView);

                @Override
                public void run()
                {
                    if (!PermissionChecker.forFragment(FaceContourPanel.this).pass())
                    {
                        return;
                    }
                    if (detectView.getVisibility() == View.VISIBLE)
                    {
                        // Polled every 100 ms while the detect view is still visible.
                        Globals.postToMainThreadDelayed(this, 100L);
                    }
                    else
                    {
                        FaceContourPanel.this.showRecommendView();
                    }
                }
            }.run();
        }
    }

    /**
     * Fades in over 150 ms and hides after 3000 ms. The pending contour hint
     * is shown only after that.
     */
    private void showRecommendView()
    {
        View recommendView = findView(R.id.faceContourRecommendView);
        recommendView.setVisibility(View.VISIBLE);
        recommendView.startAnimation(ViewAnimationUtils.fadeIn(150L));
        Globals.postToMainThreadDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                recommendView.startAnimation(ViewAnimationUtils.fadeOut(150L));
                recommendView.setVisibility(View.INVISIBLE);
                FaceContourPanel.this.showPendingContourHint();
            }
        }, 3000L);
    }

    /**
     * Consumes the contour hint once and starts the hint's shimmer.
     */
    private void showPendingContourHint()
    {
        if (pendingFlags.contourHint.isSet())
        {
            pendingFlags.contourHint.clear();
            contourHintUnit.showShimmer();
        }
    }

    /**
     * Sets each colour's intensity in place, taking the intensity at the same position and 50 past
     * the end. Example: three colours and intensities [20, 80] give 20, 80 and 50.
     */
    public static List<List<YMKPrimitiveData.DetectedColor>> buildColorGroups(List<YMKPrimitiveData.DetectedColor> colors,
            List<Integer> intensities)
    {
        List<List<YMKPrimitiveData.DetectedColor>> groups = new ArrayList<>();
        for (int i = 0; i < colors.size(); i++)
        {
            int intensity = i < intensities.size() ? intensities.get(i) : 50;
            colors.get(i).setIntensity(intensity);
            groups.add(colors);
        }
        return groups;
    }

    /**
     * Builds one group per intensity. Each group is a copy of every colour at intensity 50, except
     * the slot colorIndexes[i] names, which gets intensities[i]. Example: colours [c0, c1, c2],
     * intensities [40, 70] and indexes [0, 2] give groups with 40, 50, 50 and 50, 50, 70.
     * colorIndexes needs at least as many entries as intensities.
     */
    public static List<List<YMKPrimitiveData.DetectedColor>> buildColorGroupsWithIndex(List<YMKPrimitiveData.DetectedColor> colors,
            List<Integer> intensities, List<Integer> colorIndexes)
    {
        List<List<YMKPrimitiveData.DetectedColor>> groups = new ArrayList<>();
        for (int i = 0; i < intensities.size(); i++)
        {
            int colorIndex = colorIndexes.get(i);
            List<YMKPrimitiveData.DetectedColor> group = new ArrayList<>();
            for (int j = 0; j < colors.size(); j++)
            {
                YMKPrimitiveData.DetectedColor color = new YMKPrimitiveData.DetectedColor(colors.get(j));
                color.setIntensity(colorIndex == j ? intensities.get(i) : 50);
                group.add(color);
            }
            groups.add(group);
        }
        return groups;
    }

    /**
     * The sub type comes from the SKU's selected palette and pattern via getSubType.
     */
    private SavingResult savePaletteForSku(SkuUnit.Palette palette)
    {
        return savePalette(palette, getSubType(skuUnit));
    }

    /**
     * Writes a palette id into the record or records the sub type names; any type other than
     * CONTOUR or HIGHLIGHT sets both. It returns UNCHANGED only when both records already hold the
     * id. Example: contour "A", highlight "B" and palette "A" give MODIFIED.
     */
    private SavingResult savePalette(SkuUnit.Palette palette, ItemSubType type)
    {
        DataEditCenter.DataEditRecord contour = getContourRecord();
        DataEditCenter.DataEditRecord highlight = getHighlightRecord();
        if (palette.getId().equals(contour.getPaletteGuid()) && palette.getId().equals(highlight.getPaletteGuid()))
        {
            return SavingResult.UNCHANGED;
        }
        if (saveMakeupState(skuUnit.getSelectedSku()).isSuccess())
        {
            // saveMakeupState installs new record objects in the edit center, so the locals are
            // re-read; writing to the old ones would not reach the center.
            contour = getContourRecord();
            highlight = getHighlightRecord();
        }
        switch (type)
        {
            case CONTOUR:
                contour.setPaletteGuid(palette.getId());
                break;
            case HIGHLIGHT:
                highlight.setPaletteGuid(palette.getId());
                break;
            default:
                highlight.setPaletteGuid(palette.getId());
                contour.setPaletteGuid(palette.getId());
                break;
        }
        return SavingResult.MODIFIED;
    }

    private SavingResult savePatternForSku(SkuUnit.Pattern2 pattern)
    {
        return savePattern(pattern, getSubType(skuUnit));
    }

    /**
     * Same rules as savePalette, for the pattern id.
     */
    private SavingResult savePattern(SkuUnit.Pattern2 pattern, ItemSubType type)
    {
        DataEditCenter.DataEditRecord contour = getContourRecord();
        DataEditCenter.DataEditRecord highlight = getHighlightRecord();
        if (pattern.getId().equals(contour.getPatternGuid()) && pattern.getId().equals(highlight.getPatternGuid()))
        {
            return SavingResult.UNCHANGED;
        }
        if (saveMakeupState(skuUnit.getSelectedSku()).isSuccess())
        {
            contour = getContourRecord();
            highlight = getHighlightRecord();
        }
        switch (type)
        {
            case CONTOUR:
                contour.setPatternGuid(pattern.getId());
                break;
            case HIGHLIGHT:
                highlight.setPatternGuid(pattern.getId());
                break;
            default:
                highlight.setPatternGuid(pattern.getId());
                contour.setPatternGuid(pattern.getId());
                break;
        }
        return SavingResult.MODIFIED;
    }

    /**
     * Rebuilds the records and then gives the first group to the single record for CONTOUR or
     * HIGHLIGHT. HIGHLIGHT_CONTOUR needs exactly two groups, the first for highlight and the
     * second for contour, and otherwise leaves the colours alone.
     */
    private void saveColorGroups(List<List<YMKPrimitiveData.DetectedColor>> groups)
    {
        saveMakeupState(skuUnit.getSelectedSku());
        ItemSubType type = getSubType(skuUnit);
        switch (type)
        {
            case CONTOUR:
                getContourRecord().setColors(groups.get(0));
                break;
            case HIGHLIGHT:
                getHighlightRecord().setColors(groups.get(0));
                break;
            case HIGHLIGHT_CONTOUR:
                if (groups.size() == 2)
                {
                    getHighlightRecord().setColors(groups.get(0));
                    getContourRecord().setColors(groups.get(1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves a copy of the list after rebuilding the records; for a combined sub type both records
     * receive that same copy.
     */
    private void saveColors(List<YMKPrimitiveData.DetectedColor> list)
    {
        ArrayList colors = new ArrayList<>(list);
        saveMakeupState(skuUnit.getSelectedSku());
        DataEditCenter.DataEditRecord contour = getContourRecord();
        DataEditCenter.DataEditRecord highlight = getHighlightRecord();
        ItemSubType type = getSubType(skuUnit);
        switch (type)
        {
            case CONTOUR:
                contour.setColors(colors);
                break;
            case HIGHLIGHT:
                highlight.setColors(colors);
                break;
            default:
                highlight.setColors(colors);
                contour.setColors(colors);
                break;
        }
    }

    /**
     * Replaces the record or records for the current sub type with new ones carrying the given SKU
     * metadata. Pattern, palette, colours, colour mode and texture are kept, and each colour index
     * is taken from the selected palette's indices.
     */
    private SavingResult saveMakeupState(SkuMetadata metadata)
    {
        DataEditCenter.DataEditRecord contour = getContourRecord();
        DataEditCenter.DataEditRecord highlight = getHighlightRecord();
        // With no palette selected the panel's own item sub type decides; otherwise the selection
        // does.
        ItemSubType type = skuUnit.getSelectedPalette() == SkuUnit.Palette.NONE ? getItemSubType() : getSubType(skuUnit);
        List<Integer> colorIndexes = skuUnit.getSelectedPalette().getIndices();
        switch (type)
        {
            case CONTOUR:
            {
                DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(metadata,
                        contour.getPatternGuid(), contour.getPaletteGuid(), contour.getColors(), contour.getColorMode(),
                        contour.getTexture(), 0,
                        CollectionUtils2.isEmpty((Collection) colorIndexes) ? 0 : colorIndexes.get(0));
                getEditCenter().setContourRecord(record);
                break;
            }
            case HIGHLIGHT:
            {
                DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(metadata,
                        highlight.getPatternGuid(), highlight.getPaletteGuid(), highlight.getColors(), highlight.getColorMode(),
                        highlight.getTexture(), 0,
                        CollectionUtils2.isEmpty((Collection) colorIndexes) ? 0 : colorIndexes.get(0));
                getEditCenter().setHighlightRecord(record);
                break;
            }
            case HIGHLIGHT_CONTOUR:
            {
                // A combined selection needs two indices, one per record; exactly one index leaves
                // both records untouched. Example: indices [2, 5] give highlight slot 2 and
                // contour slot 5, and no indices give slots 0 and 1.
                if (!CollectionUtils2.isEmpty((Collection) colorIndexes) && colorIndexes.size() < 2)
                {
                    Log.e("FaceContourPanel", "saveMakeupState paletteColorIndexes size is wrong");
                    return SavingResult.UNCHANGED;
                }
                DataEditCenter.DataEditRecord highlightRecord = new DataEditCenter.DataEditRecord(metadata,
                        highlight.getPatternGuid(), highlight.getPaletteGuid(), highlight.getColors(), highlight.getColorMode(),
                        highlight.getTexture(), 0,
                        CollectionUtils2.isEmpty((Collection) colorIndexes) ? 0 : colorIndexes.get(0));
                DataEditCenter.DataEditRecord contourRecord = new DataEditCenter.DataEditRecord(metadata,
                        contour.getPatternGuid(), contour.getPaletteGuid(), contour.getColors(), contour.getColorMode(),
                        contour.getTexture(), 1,
                        CollectionUtils2.isEmpty((Collection) colorIndexes) ? 1 : colorIndexes.get(1));
                getEditCenter().setContourRecord(contourRecord);
                getEditCenter().setHighlightRecord(highlightRecord);
                break;
            }
            default:
                break;
        }
        // MODIFIED is also returned for sub types not handled above, where nothing changes.
        return SavingResult.MODIFIED;
    }

    /**
     * Reads the pattern's first mask: HIGHLIGHT and CONTOUR map to the matching sub type, and no
     * mask or any other position gives HIGHLIGHT_CONTOUR.
     */
    public static ItemSubType getSubTypeByPattern(String patternGuid)
    {
        ItemSubType type = ItemSubType.HIGHLIGHT_CONTOUR;
        List<YMKPrimitiveData.Mask> masks = (List) PanelDataCenter.getMasks(patternGuid);
        YMKPrimitiveData.Mask.Position position = !masks.isEmpty() ? masks.get(0).getPosition()
                : YMKPrimitiveData.Mask.Position.NONE;
        switch (position)
        {
            case HIGHLIGHT:
                type = ItemSubType.HIGHLIGHT;
                break;
            case CONTOUR:
                type = ItemSubType.CONTOUR;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * A palette with fewer than two colours, or a sub-palette with exactly one index, leaves the
     * pattern's mask to decide; otherwise both highlight and contour are edited. Example: two
     * colours with no indices give HIGHLIGHT_CONTOUR, while indices [3] defer to the pattern.
     */
    public static ItemSubType getSubType(SkuUnit sku)
    {
        ItemSubType type = ItemSubType.HIGHLIGHT_CONTOUR;
        List<Integer> colorIndexes = sku.getSelectedPalette().getIndices();
        int colorCount = sku.getSelectedPalette().getData().getColorCount();
        return !CollectionUtils2.isEmpty((Collection) colorIndexes) && colorIndexes.size() < 2 || colorCount < 2
                ? getSubTypeByPattern(sku.getSelectedPattern().getId()) : type;
    }

    /**
     * CONTOUR uses the contour record, and any other item sub type uses the highlight record.
     */
    private DataEditCenter.DataEditRecord getActiveRecord()
    {
        return getItemSubType() == ItemSubType.CONTOUR ? getContourRecord() : getHighlightRecord();
    }

    /**
     * Creates and stores an empty record on first access, so callers always get a record.
     */
    private DataEditCenter.DataEditRecord getContourRecord()
    {
        DataEditCenter center = getEditCenter();
        DataEditCenter.DataEditRecord record = center.getContourRecord();
        if (record == null)
        {
            record = new DataEditCenter.DataEditRecord();
            center.setContourRecord(record);
        }
        return record;
    }

    /**
     * Same lazy creation as getContourRecord, for the highlight record.
     */
    private DataEditCenter.DataEditRecord getHighlightRecord()
    {
        DataEditCenter center = getEditCenter();
        DataEditCenter.DataEditRecord record = center.getHighlightRecord();
        if (record == null)
        {
            record = new DataEditCenter.DataEditRecord();
            center.setHighlightRecord(record);
        }
        return record;
    }

    /**
     * Shown only when both the fragment and the activity pass the checker; it fades in over 150 ms
     * and hides after 1500 ms.
     */
    private void showDetectView()
    {
        if (!PermissionChecker.allOf(PermissionChecker.forFragment(this), PermissionChecker.forActivity(getActivity())).pass())
        {
            return;
        }
        View detectView = findView(R.id.faceContourDetectView);
        detectView.setVisibility(View.VISIBLE);
        detectView.startAnimation(ViewAnimationUtils.fadeIn(150L));
        Globals.postToMainThreadDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                detectView.startAnimation(ViewAnimationUtils.fadeOut(150L));
                detectView.setVisibility(View.INVISIBLE);
            }
        }, 1500L);
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener()
    {
        // Returns the listener that supplies skuUnit and logs the page view on entry.
        return skuPanelListener;
    }

    /**
     * Marks the base apply event; it is called before user edits are applied.
     */
    private static void applyBaseEvent()
    {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Hint state for this panel, stored in the activity's flag collection under the beauty mode.
     * detectHint, recommendHint and contourHint are armed and consumed in that order, and ready
     * records that the sequence has started.
     */
    private static final class PendingFlags implements EditViewActivity.PanelFlags
    {
        final FaceContourPanel.PendingFlags.ReadyFlag ready = new FaceContourPanel.PendingFlags.ReadyFlag();
        final FaceContourPanel.PendingFlags.ToggleFlag detectHint = new FaceContourPanel.PendingFlags.ToggleFlag();
        final FaceContourPanel.PendingFlags.ToggleFlag recommendHint = new FaceContourPanel.PendingFlags.ToggleFlag();
        final FaceContourPanel.PendingFlags.ToggleFlag contourHint = new FaceContourPanel.PendingFlags.ToggleFlag();

        /**
         * Can be set but never cleared, so the recommendation query and detect hint run only once
         * per flags instance.
         */
        static final class ReadyFlag
        {
            private boolean set;

            boolean isSet()
            {
                return this.set;
            }

            void set()
            {
                this.set = true;
            }
        }

        /**
         * An on/off flag that is cleared when its hint is shown.
         */
        static final class ToggleFlag
        {
            private boolean on;

            void set()
            {
                this.on = true;
            }

            boolean isSet()
            {
                return this.on;
            }

            void clear()
            {
                this.on = false;
            }
        }
    }

    /**
     * Perfect-style colour lists for highlight and contour of one image. Both keys start with
     * empty lists, and set and get go through copyOf, so callers never hold the stored lists.
     */
    public static final class ContourColors
    {
        private boolean initialized;
        private final Map<PerfectStyleUnit.ContourColorType, List<Integer>> colorMap =
                new EnumMap<>(PerfectStyleUnit.ContourColorType.class);

        public ContourColors()
        {
            colorMap.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, Collections.emptyList());
            colorMap.put(PerfectStyleUnit.ContourColorType.CONTOUR, Collections.emptyList());
        }

        void set(Map<PerfectStyleUnit.ContourColorType, List<Integer>> map)
        {
            colorMap.clear();
            colorMap.putAll(copyOf(map));
        }

        /**
         * Copies both lists into a new map, and a missing or null list becomes an empty one.
         */
        static Map<PerfectStyleUnit.ContourColorType, List<Integer>> copyOf(Map<PerfectStyleUnit.ContourColorType, List<Integer>> map)
        {
            Map copy = new EnumMap<>(PerfectStyleUnit.ContourColorType.class);
            List highlight = map.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT);
            List contour = map.get(PerfectStyleUnit.ContourColorType.CONTOUR);
            copy.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT,
                    highlight == null ? Collections.emptyList() : new ArrayList<>(highlight));
            copy.put(PerfectStyleUnit.ContourColorType.CONTOUR,
                    contour == null ? Collections.emptyList() : new ArrayList<>(contour));
            return copy;
        }

        Map<PerfectStyleUnit.ContourColorType, List<Integer>> get()
        {
            return copyOf(colorMap);
        }

        private boolean isInitialized()
        {
            return initialized;
        }

        private void markInitialized()
        {
            initialized = true;
        }
    }

    /**
     * Each mode is a fixed set of flags that the loading chain reads. Example: BUILD_IMAGE fetches
     * patterns, applies, queries recommendations and resets the tab, while UPDATE_ITEMS has no
     * flags and only reselects items.
     */
    private enum InitMode
    {
        BUILD_IMAGE(Flag.FETCH_PATTERN, Flag.DO_APPLY, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        BUILD_IMAGE_NO_APPLY(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        SAVE_CUSTOM_PALETTE(Flag.FETCH_PALETTE),
        HISTORY_CHANGE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING),
        RESTORE(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY),
        RESTORE_SKU_EXPIRED(Flag.FETCH_PATTERN, Flag.SETUP_BY_SETTING, Flag.RESET_CATEGORY, Flag.SKU_EXPIRED),
        DONT_SELECT_ITEMS(Flag.FETCH_PATTERN, Flag.QUERY_RECOMMEND_PALETTES, Flag.RESET_CATEGORY,
                Flag.DONT_SELECT_PATTERN_PALETTE),
        UPDATE_ITEMS;

        private final Set<Flag> flags;

        InitMode()
        {
            flags = EnumSet.noneOf(Flag.class);
        }

        /**
         * EnumSet.of needs at least one flag, so modes with flags use this constructor and
         * UPDATE_ITEMS uses the no-argument one.
         */
        InitMode(Flag flag, Flag... flags)
        {
            this.flags = EnumSet.of(flag, flags);
        }

        public final boolean fetchPalette()
        {
            return flags.contains(Flag.FETCH_PALETTE);
        }

        public final boolean fetchPattern()
        {
            return flags.contains(Flag.FETCH_PATTERN);
        }

        public final boolean doApply()
        {
            return flags.contains(Flag.DO_APPLY);
        }

        public final boolean setupBySetting()
        {
            return flags.contains(Flag.SETUP_BY_SETTING);
        }

        public final boolean queryRecommendPalettes()
        {
            return flags.contains(Flag.QUERY_RECOMMEND_PALETTES);
        }

        public final boolean resetCategory()
        {
            return flags.contains(Flag.RESET_CATEGORY);
        }

        public final boolean skuExpired()
        {
            return flags.contains(Flag.SKU_EXPIRED);
        }

        public final boolean dontSelectPatternPalette()
        {
            return flags.contains(Flag.DONT_SELECT_PATTERN_PALETTE);
        }

        private enum Flag
        {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_BY_SETTING,
            QUERY_RECOMMEND_PALETTES,
            RESET_CATEGORY,
            SKU_EXPIRED,
            DONT_SELECT_PATTERN_PALETTE
        }
    }

    /**
     * Continues the chain once patterns are loaded. If the hang-up gate doesn't pass, nothing
     * happens. Otherwise a new pattern adapter is created and bound, and a non-empty list is
     * loaded into it, continuing on the main thread; an empty or null list only ends the build.
     */
    private class PatternFetchCallback extends FetchCallback<List<SkuUnit.Pattern2>>
    {
        private final boolean updatePerfectStyle;

        public PatternFetchCallback(InitMode mode, boolean updatePerfectStyle, BusySession session)
        {
            super(mode, session);
            this.updatePerfectStyle = updatePerfectStyle;
        }

        @Override
        public void onResult(UserRestoreTask<?, ?, List<SkuUnit.Pattern2>> task, List<SkuUnit.Pattern2> list)
        {
            if (!FaceContourPanel.this.hangUpFilter.pass())
            {
                return;
            }
            resetPatternAdapter();
            if (list != null && !list.isEmpty())
            {
                PatternFetchCallback callback = this;
                FaceContourPanel.this.patternAdapter.loadItems(list).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(patterns -> callback.onPatternsSet(patterns));
                return;
            }
            FaceContourPanel.this.finishBuilding();
        }

        /**
         * Selects the pattern for the mode and then applies or redraws. Modes that apply look for
         * the SKU's selected pattern, and the others look for the active record's pattern.
         */
        private void onPatternsSet(List list) throws Exception
        {
            String patternGuid = mode.doApply()
                    ? FaceContourPanel.this.usingTemplate ? FaceContourPanel.this.skuUnit.getSelectedPattern().getId()
                            : FaceContourPanel.this.skuUnit.getSelectedPattern().getId()
                    : FaceContourPanel.this.getActiveRecord().getPatternGuid();
            int position = FaceContourPanel.this.patternAdapter.getPositionByKey(patternGuid);
            // Unless the mode skips selection, a palette must be selected. A real palette with a
            // matching pattern selects and scrolls to it; otherwise none is selected and set on
            // the SKU.
            if (!mode.dontSelectPatternPalette()
                    && (FaceContourPanel.this.paletteAdapter.getSelectedPosition() >= 0 || FaceContourPanel.this.isPerfectPaletteSelected()))
            {
                SkuUnit.Pattern2 pattern;
                if (!FaceContourPanel.this.isNoPaletteSelected() && !FaceContourPanel.this.isPerfectNoneSelected() && position >= 0)
                {
                    FaceContourPanel.this.patternAdapter.setSelectedPosition(position);
                    pattern = FaceContourPanel.this.patternAdapter.getSelectedItem().getPattern();
                    RecyclerViewScroller.scrollToPosition(FaceContourPanel.this.patternRecyclerView, position);
                }
                else
                {
                    FaceContourPanel.this.patternAdapter.setSelectedPosition(0);
                    FaceContourPanel.this.skuUnit.setPattern(
                            FaceContourPanel.this.patternAdapter.getSelectedItem().getPattern());
                    pattern = FaceContourPanel.this.skuUnit.getSelectedPattern();
                }
                if (FaceContourPanel.this.skuUnit.isBuiltinSku() && updatePerfectStyle)
                {
                    // Saved intensities are passed only for modes set up from the records, and
                    // null otherwise.
                    List intensities = mode.setupBySetting() ? FaceContourPanel.this.perfectStyleUnit.getState().getIntensities() : null;
                    FaceContourPanel.this.perfectStyleUnit.setPatternWithIntensities(pattern, intensities);
                    FaceContourPanel.this.perfectStyleUnit.setPattern(FaceContourPanel.this.skuUnit.getSelectedPattern());
                    FaceContourPanel.this.perfectStyleUnit.refresh();
                }
            }
            // Applying modes save and render; others only fix the colour tab title, or restore
            // defaults and refresh the preview when no palette is chosen.
            if (mode.doApply())
            {
                FaceContourPanel.this.applyWhenPaletteOrPatternChanged();
            }
            else if (!FaceContourPanel.this.isNoPaletteSelected() && !FaceContourPanel.this.isPerfectNoneSelected())
            {
                FaceContourPanel panel = FaceContourPanel.this;
                panel.updateColorTabTitle(panel.skuUnit.getSelectedPattern().getData(),
                        FaceContourPanel.this.skuUnit.getSelectedPalette().getData());
            }
            else
            {
                FaceContourPanel.this.updateColorTabWithDefaults();
                FaceContourPanel.this.resetPreview();
            }
            FaceContourPanel.this.finishBuilding();
        }

        private void resetPatternAdapter()
        {
            FaceContourPanel.this.initPatternAdapter();
            FaceContourPanel.this.bindPatternAdapter();
        }

        @Override
        public void onFailure(UserRestoreTask<?, ?, List<SkuUnit.Pattern2>> task, Throwable e) throws Throwable
        {
            Log.e("FaceContourPanel", "PatternFetchCallback", e);
        }
    }

    /**
     * Fills the palette adapter and continues with postFetchPalettes; an empty or null list only
     * ends the build.
     */
    private class PaletteFetchCallback extends FetchCallback<List<SkuUnit.Palette>>
    {
        PaletteFetchCallback(InitMode mode, BusySession session)
        {
            super(mode, session);
        }

        @Override
        public void onResult(UserRestoreTask<?, ?, List<SkuUnit.Palette>> task, List<SkuUnit.Palette> list)
        {
            if (list != null && !list.isEmpty())
            {
                FaceContourPanel.this.paletteAdapter.setItems(list);
                FaceContourPanel.this.postFetchPalettes(mode);
                return;
            }
            FaceContourPanel.this.finishBuilding();
        }

        @Override
        public void onFailure(UserRestoreTask<?, ?, List<SkuUnit.Palette>> task, Throwable e) throws Throwable
        {
            Log.e("FaceContourPanel", "PaletteFetchCallback", e);
        }
    }

    /**
     * Carries the mode through the chain and closes the busy session from onFinally.
     */
    private abstract static class FetchCallback<Result> extends UserRestoreTask.TaskCallback<Result>
    {
        final InitMode mode;
        private final BusySession session;

        FetchCallback(InitMode mode, BusySession session)
        {
            this.mode = mode;
            this.session = session;
        }

        @Override
        public final void onFinally(UserRestoreTask<?, ?, Result> task, Result result)
        {
            session.close();
        }
    }

    /**
     * Ordinals match the tabs list and the flipper's children.
     */
    enum Category
    {
        PATTERN,
        COLOR
    }

    /**
     * Only MODIFIED reports success; savePalette and savePattern use it to decide whether to
     * re-read the records.
     */
    private enum SavingResult
    {
        UNCHANGED(false),
        MODIFIED(true);

        private final boolean isSuccess;

        SavingResult(boolean isSuccess)
        {
            this.isSuccess = isSuccess;
        }

        public boolean isSuccess()
        {
            return isSuccess;
        }
    }
    /** Renders the panel's current makeup as a preview (not committed). */
    private void refreshMakeupState()
    {
        updatePreview(false, false);
    }

    /** Sets each colour's intensity in place from the pattern's colours (50 past their end), as buildColorGroups does. */
    public static void applyPatternColors(List<YMKPrimitiveData.DetectedColor> colors, List<YMKPrimitiveData.DetectedColor> patternColors)
    {
        // Example: three colours and pattern colours with intensities 20 and 80 give 20, 80 and
        // 50.
        for (int i = 0; i < colors.size(); i++)
        {
            colors.get(i).setIntensity(i < patternColors.size() ? patternColors.get(i).getIntensity() : 50);
        }
    }
}
