/*
 * Drives the hair-dye editing panel. It loads palettes for the selected sku, lets the user pick
 * one-color or two-color palettes or a sku set, and turns the current selection plus the two seek
 * bars into a HAIR_DYE DataEditCenter record that Stylist renders. One SkuUnit serves two modes:
 * single-sku mode, with the palette grid or PerfectStyleUnit, and sku-set mode, with the
 * multi-color grid, chosen when the selected sku guid is "SKU_SET_SKU_ID". Most user actions end
 * in applySession or applyWithFlag, which rebuild the record, push colors and intensities to
 * Stylist and start applyStyleTask; when a hair mask must be detected first, applyWithFaceReshaper
 * runs detection and then re-enters that flow. A ColorPickerUnit shares the seek bars and calls
 * back through an InvokeAction to save, reset, compare and upload edited colors. Setup order
 * matters: onActivityCreated builds the panel units before the picker, and onTemplateApplied
 * builds the grids before any palette load reads them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSet;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetDetail;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ResourcePaths;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SkuSetProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemDownloadUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPatternStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.skuset.adapter.MultiColorAdapter;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AsyncListTask;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;

public class HairDyePanel extends BaseMakeupPanel {

    /**
     * Set in initState from whether the HAIR_DYE record had a palette guid, then forced to true at
     * the end of every palette load. While true, picking a palette first copies that palette's
     * stored intensities into the seek bars through loadSkuSettings, and only then renders.
     */
    private boolean initiallyEmpty;
    /**
     * Endless ONE_COLOR, TWO_COLORS, ONE_COLOR, ... sequence; each category click takes the next
     * value, so the two categories alternate. The constructor consumes the first value, and
     * syncCategoryIterator realigns the iterator whenever a category is set directly rather than
     * by a click.
     */
    private final Iterator<PaletteCategory> paletteCategoryIterator = Iterables.cycle(PaletteCategory.ONE_COLOR, PaletteCategory.TWO_COLORS).iterator();

    /**
     * stringId labels the category button. Palette loading does not read colorCount; it asks
     * getPalettes for 2 or 1 colors from isTwoColorsMode.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);

        private final int stringId;
        private final int colorCount;

        PaletteCategory(int stringId, int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    /**
     * Only TWO_COLORS counts in isTwoColorsMode, and only while the sku supports two colors; with
     * a sku lacking that support, a TWO_COLORS value still behaves as one-color.
     */
    private PaletteCategory currentPaletteCategory;
    private View paletteCategoryView;
    private TextView paletteCategoryText;

    private SeekBarUnit colorSeekBar, shineSeekBar;
    private PerfectStyleUnit perfectStyleUnit;

    private HairDyePaletteAdapter paletteAdapter;
    private RecyclerView colorGridView;
    private Animation tryFineTuneAnimation;

    /**
     * Snapshot of the HAIR_DYE record, refreshed only in onTemplateApplied. updateDataEditCenter
     * stores it back unchanged when isPaletteMatching holds, and refreshPaletteData leaves its
     * palette out of the loaded list when it is still the selected one.
     */
    DataEditCenter.DataEditRecord appliedSessionData;

    /**
     * Holds the sku, palette and pattern selection for both modes; getSkuDataSource returns the
     * SkuSetUnit attached in initSkuSetUnit. Its selected sku decides isSkuSetMode.
     */
    SkuUnit skuSeriesController;
    private RecyclerView multiColorGridView;
    private MultiColorAdapter multiColorAdapter;
    /**
     * Set when a sku set is selected or reset. The next applySessionData in sku-set mode consumes
     * it: it copies the set's first pattern into ColorPatternStore, rebinds the picker to the edit
     * center and clears the flag.
     */
    private boolean pendingSkuUpdate;
    private ColorPickerUnit colorPickerUnit;


    /**
     * Takes ONE_COLOR, the iterator's first value, so the first click on the category button
     * yields TWO_COLORS.
     */
    public HairDyePanel() {
        currentPaletteCategory = paletteCategoryIterator.next();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_hair_dye, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initPanel must come first: initColorPicker hands the picker the seek bars that
        // initSeekBars creates, and the picker callbacks read skuSeriesController and
        // paletteAdapter.
        super.onActivityCreated(savedInstanceState);
        this.initPanel();
        initColorPicker();

    }

    private void initColorPicker() {
        // Shows and hides the compare view for the picker; startCompare passes it the record built
        // by buildDataEditCenter.
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        // Callbacks from the ColorPickerUnit. Each one checks isSkuSetMode when it runs, so the
        // same listener follows the panel as it switches between single-sku and sku-set mode.
        InvokeAction listener = new InvokeAction() {
            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
                // Only single-sku mode renders here, with detection on and the shown image kept;
                // sku-set renders come from onColorEdited, reset and the set triggers.
                if (!HairDyePanel.this.isSkuSetMode()) {
                    HairDyePanel.this.applySession(true, false);
                }
            }

            @Override
            public Completable prepare() {
                // Sku-set mode has nothing to prepare. Single-sku mode marks the selected palette
                // edited under the sku guid and palette id pair, the same pair the single-sku
                // reset clears, then writes the picker colors into the palette.
                if (HairDyePanel.this.isSkuSetMode()) {
                    return Completable.complete();
                }
                SkuUnit.Palette paletteItem = paletteAdapter.getSelectedItem().getPalette();
                ColorPaletteEditor.getInstance().markEdited(paletteItem.getSkuGuid(), paletteItem.getId());
                return applyPaletteColors();
            }

            // On an edit, sku-set mode marks the set edited and re-renders without rebuilding the record. The
            // list refreshes on the main thread after the palettes reload on
            // AppContextHolder.BACKGROUND_SCHEDULER; saveSkuSetPattern does not wait for that reload.
            // Single-sku mode only stores the current colors.
            @Override
            public void onColorEdited() {
                if (HairDyePanel.this.isSkuSetMode()) {
                    // The sku-set edit mark is keyed by the set guid alone, the key that reset and
                    // the upload clear.
                    ColorPaletteEditor.getInstance().markEdited(skuSeriesController.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid());
                    HairDyePanel.this.applyWithFlag(true, false, false);
                    reloadSkuSetPalettes().subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread()).subscribe(RxActions.observer(new Action() {
                        @Override
                        public void run() throws Exception {
                            refreshMultiColorList();
                        }
                    }));
                    saveSkuSetPattern();
                } else {
                    saveEditedColors();
                }
            }

            // The adapter is null until onTemplateApplied has run initMultiColorGrid, so a
            // callback arriving earlier is ignored.
            private void refreshMultiColorList() throws Exception {
                if (multiColorAdapter != null) {
                    multiColorAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onUploadConfirmed() {
                // Only redraws the list of the active mode; no render and no store write happens
                // here.
                if (HairDyePanel.this.isSkuSetMode()) {
                    if (multiColorAdapter != null) {
                        multiColorAdapter.notifyDataSetChanged();
                    }
                } else {
                    paletteAdapter.notifyDataSetChanged();
                }
            }

            // Sku-set reset. pendingSkuUpdate is set first so applySessionData copies the pattern
            // into ColorPatternStore and reloads the picker. The record is stored before
            // saveSkuSetPattern, which reads it. The editor is committed under the set guid, and
            // finishSkuSetApply re-renders after the palettes reload.
            @Override
            public void reset() {
                if (HairDyePanel.this.isSkuSetMode()) {
                    HairDyePanel.this.pendingSkuUpdate = true;
                    final BusySession busySession = HairDyePanel.this.newBusySession();
                    DataEditCenter.DataEditSetting sessionData = buildDataEditCenter().getRecord(BeautyMode.HAIR_DYE);
                    HairDyePanel.this.getEditCenter().setRecord(BeautyMode.HAIR_DYE, sessionData);
                    HairDyePanel.this.applySessionData(sessionData);
                    saveSkuSetPattern();
                    ColorPaletteEditor.getInstance().clearEdited(skuSeriesController.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid());
                    // The busy session closes in doFinally on success and on failure alike; a
                    // failure is only logged and leaves the record already stored above.
                    HairDyePanel.this.addDisposable(reloadSkuSetPalettes().observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                        @Override
                        public void run() {
                            busySession.close();
                        }
                    }).subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            finishSkuSetApply();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logSkuSetResetError(throwable);
                        }

                        private void logSkuSetResetError(Throwable throwable) throws Exception {
                            Log.e("HairDyePanel", "[onReset] failed.", throwable);
                        }
                    }));

                } else {
                    // The reset record comes from buildDataEditCenter, which in single-sku mode
                    // lays the colors stored in ColorPaletteStore over a copy of the session. With
                    // no colors there, the reset ends before any busy session opens and nothing is
                    // cleared.
                    final DataEditCenter.DataEditSetting sessionData = buildDataEditCenter().getRecord(BeautyMode.HAIR_DYE);
                    final List<YMKPrimitiveData.DetectedColor> colors = sessionData.getColors();
                    if (CollectionUtils2.isEmpty(colors)) {
                        return;
                    }
                    HairDyePanel.this.applySessionData(sessionData);
                    final BusySession busySession = HairDyePanel.this.newBusySession();
                    // Committed under sku guid and palette guid, the same key pair prepare
                    // marks as edited. Once the palette update completes, setColors
                    // renders the session again.
                    ColorPaletteEditor.getInstance().clearEdited(sessionData.getSku().getGuid(), sessionData.getPaletteGuid());
                    // Once applyPaletteColors has written the restored colors into the palette,
                    // setColors renders them; the busy session closes either way.
                    HairDyePanel.this.addDisposable(applyPaletteColors().observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
                        @Override
                        public void run() {
                            busySession.close();
                        }
                    }).subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            setColors(colors);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logPaletteResetError(throwable);
                        }

                        private void logPaletteResetError(Throwable throwable) throws Exception {
                            Log.e("HairDyePanel", "[onReset] failed.", throwable);
                        }
                    }));

                }

            }

            // Renders with detection, keeps the shown image and does not rebuild the record
            // (saveToBuffer is false), because reset stored the record before this runs.
            private void finishSkuSetApply() throws Exception {
                HairDyePanel.this.applyWithFlag(true, false, false);
                if (multiColorAdapter != null) {
                    multiColorAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void openCamera() {

                // Both branches ask CameraActivity to finish back to this screen and keep the
                // current session and buffer. Sku-set mode passes every set id the console
                // downloader holds; single-sku mode passes the sku guid and the selected palette's
                // guid, which fills both SkuItemGuid and PaletteGuid.
                if (HairDyePanel.this.isSkuSetMode()) {
                    ArrayList<String> guids = new ArrayList<>();
                    guids.addAll(SkuDownloader.ConsoleSkuDownloader.getSkuSetIds());
                    HairDyePanel.this.startActivity(new Intent(HairDyePanel.this.getContext(), CameraActivity.class)
                            .putExtra(HairDyePanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra("SkuType", HairDyePanel.this.getBeautyMode().getFeatureType().toString())
                            .putStringArrayListExtra("SkuSetGuids", guids)
                            .putExtra("HairCamTab", true)
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                } else {
                    YMKPrimitiveData.ColorPrimitive colorPrimitive = paletteAdapter.getSelectedItem().getPalette().getData();
                    HairDyePanel.this.startActivity(new Intent(HairDyePanel.this.getContext(), CameraActivity.class)
                            .putExtra(HairDyePanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra("SkuType", HairDyePanel.this.getBeautyMode().getFeatureType().toString())
                            .putExtra("SkuGuid", skuSeriesController.getSelectedSku().getGuid())
                            .putExtra("SkuItemGuid", colorPrimitive.getGuid())
                            .putExtra("PaletteGuid", colorPrimitive.getGuid())
                            .putExtra("HairCamTab", true)
                            .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
                }
            }

            @Override
            public void startCompare() {
                // In sku-set mode buildDataEditCenter works on the live edit center, so opening
                // the compare view can replace the HAIR_DYE record when a pattern is stored for
                // the set.
                compareHandler.show(colorPickerUnit, buildDataEditCenter());
            }

            @Override
            public void stopCompare() {
                compareHandler.hide(colorPickerUnit);
            }

            @Override
            public Completable uploadSkuSet() {
                // Only sku-set mode uploads: the set details are read, mapped to a request on the
                // main thread and sent, and the set's edited mark is cleared once a response
                // arrives. Single-sku mode completes at once.
                if (HairDyePanel.this.isSkuSetMode()) {

                    final SkuSet skuSet = skuSeriesController.getSkuDataSource().getCurrentSkuSet().getSkuSet();
                    final SkuSet.Details meta = skuSet.getDetails();
                    return skuSeriesController.getSkuDataSource().getCurrentSkuSet().getDetails().observeOn(AndroidSchedulers.mainThread()).flatMap(new io.reactivex.functions.Function<Collection<SkuSetDetail>, SingleSource<? extends BaseResponse>>() {
                        @Override
                        public SingleSource<? extends BaseResponse> apply(Collection<SkuSetDetail> skuSetEntries) throws Exception {
                            return buildUploadRequest(skuSet, meta, skuSetEntries);
                        }


                    }).flatMapCompletable(new io.reactivex.functions.Function<BaseResponse, CompletableSource>() {
                        @Override
                        public CompletableSource apply(BaseResponse baseResponse) throws Exception {
                            return uploadSkuSet(skuSet, baseResponse);
                        }

                    });
                }

                return Completable.complete();
            }

            private SingleSource<? extends BaseResponse> buildUploadRequest(SkuSet skuSet, SkuSet.Details meta, Collection<SkuSetDetail> skuSetEntries) throws Exception {
                // One SkuItemRef per set detail, in detail order, and one SupportedPattern per
                // current pattern of the set. Both ombre metadata values must hold numeric strings
                // here, since Float.valueOf is applied to them with no default.
                List<SkuSetResponse.SkuItemRef> skuList = new ArrayList<>();
                for (SkuSetDetail entry : skuSetEntries) {
                    skuList.add(new SkuSetResponse.SkuItemRef(entry.getSkuGuid(), entry.getSkuItemGuid()));
                }
                List<SkuSetResponse.SupportedPattern> patternList = new ArrayList<>();
                for (SkuSetSupportedPattern pattern : skuSeriesController.getSkuDataSource().getCurrentSkuSet().getPatterns()) {
                    Map<SkuSetSupportedPattern.MetadataKeys, String> detail = pattern.getMetadata();
                    patternList.add(
                            new SkuSetResponse.SupportedPattern(pattern.getGuid(), detail.get(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL), Float.valueOf(detail.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE)).floatValue(),
                                    Float.valueOf(detail.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET)).floatValue(), pattern.getColorReferences()));
                }

                SkuSetResponse.SkuSetItem skuSetInfo = new SkuSetResponse.SkuSetItem(skuSet.getGuid(), skuSet.getType(), meta.NAME, meta.THUMBNAIL,
                        meta.SHOPPING_URL, skuSet.getVendor(), skuSet.getStartDate(), skuSet.getEndDate(), skuSet.getLastModified(), skuList, patternList);
                Log.d("HairDyePanel", "Upload sku set: " + BaseResult.JsonHelper.toJson(skuSetInfo));
                // The set is serialized to JSON a second time for the request body and sent with
                // the console downloader's environment name.
                return new NetworkRequests.PairResourceRequest(BaseResult.JsonHelper.toJson(skuSetInfo),
                        SkuDownloader.ConsoleSkuDownloader.getEnv().name()).execute();
            }

            private CompletableSource uploadSkuSet(SkuSet skuSet, BaseResponse baseResponse) throws Exception {
                Log.d("HairDyePanel", "Upload sku set: " + baseResponse.getResult());
                // The set guid passed in, read before the upload started, is the key that is
                // cleared.
                ColorPaletteEditor.getInstance().clearEdited(skuSet.getGuid());
                return Completable.complete();
            }

            // Moves the color seek bar to the intensity of the picker's selected color, e.g. a
            // selected color at 65 puts the bar at 65. Only a customizable palette slot takes the
            // picker colors into its adapter item and is redrawn. The palette then goes to
            // VenusHelper, and the returned Completable persists it for the current session guid.
            Completable applyPaletteColors() {
                colorSeekBar.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());

                if (paletteAdapter.isCustomizable(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                }

                VenusHelper.getInstance().setHairDyePalette(paletteAdapter.getSelectedItem().getPalette().getData());
                return PanelDataCenter.updatePalette(paletteAdapter.getSelectedItem().getPalette().getData(),
                        HairDyePanel.this.getEditCenter().getSessionGuid(), HairDyePanel.this.getBeautyMode());
            }

            // For each set detail, the color primitive of its sku item receives the whole color
            // list of the current HAIR_DYE record when that record has colors. All palette updates
            // are merged, so the result completes after every update completes, or at once for a
            // set with no details or outside sku-set mode.
            Completable reloadSkuSetPalettes() {
                if (HairDyePanel.this.isSkuSetMode()) {
                    return skuSeriesController.getSkuDataSource().getCurrentSkuSet().getDetails().flatMapCompletable(new io.reactivex.functions.Function<Collection<SkuSetDetail>, CompletableSource>() {
                        @Override
                        public CompletableSource apply(Collection<SkuSetDetail> skuSetEntries) throws Exception {
                            return buildPaletteUpdates(skuSetEntries);
                        }

                        private CompletableSource buildPaletteUpdates(Collection<SkuSetDetail> skuSetEntries) throws Exception {
                            List<Completable> updates = new ArrayList<>();

                            for (SkuSetDetail skuSetEntry : skuSetEntries) {
                                YMKPrimitiveData.ColorPrimitive colorPrimitive = PanelDataCenter.getColorPrimitive(skuSetEntry.getSkuItemGuid());
                                DataEditCenter.DataEditRecord sessionData = HairDyePanel.this.getEditCenter().getRecord(BeautyMode.HAIR_DYE);
                                if (sessionData != null && !CollectionUtils2.isEmpty(sessionData.getColors())) {
                                    colorPrimitive.setColors(sessionData.getColors());
                                }
                                updates.add(PanelDataCenter.updatePalette(colorPrimitive, HairDyePanel.this.getEditCenter().getSessionGuid(), HairDyePanel.this.getBeautyMode()));
                            }

                            return Completable.merge(updates);
                        }
                    });
                }

                return Completable.complete();
            }

            // Sku-set mode works on the live edit center: when ColorPatternStore holds a pattern
            // under the set guid, a fresh record from that pattern and the seek bars replaces the
            // HAIR_DYE record in place, otherwise the center comes back untouched. Single-sku mode
            // works on a copy, so the session itself is not changed.
            DataEditCenter buildDataEditCenter() {

                DataEditCenter dataEditCenter;
                if (HairDyePanel.this.isSkuSetMode()) {
                    dataEditCenter = HairDyePanel.this.getEditCenter();

                    int colorIndex = colorSeekBar.getProgress();
                    int shineIndex = shineSeekBar.getProgress();
                    SkuSetUnit.SkuSetState state = skuSeriesController.getSkuDataSource().getCurrentSkuSet();
                    SkuSetSupportedPattern pattern = ColorPatternStore.getInstance().get(state.getSkuSet().getGuid());

                    if (pattern != null) {
                        List<YMKPrimitiveData.DetectedColor> colors = SkuSetUnit.colorsOf(pattern);
                        SkuMetadata meta = SkuSetUnit.getMetadataFor(state);
                        List<String> colorIDs = SkuSetUnit.SkuSetState.colorPaletteIds(pattern);
                        String patternId = pattern.getGuid();
                        String ombreRange = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        // A missing OMBRE_RANGE or OMBRE_LINE_OFFSET value counts as 0; a present
                        // value must parse as a float.
                        float ombreRangeValue = Float.valueOf(ombreRange == null ? "0" : ombreRange);
                        String ombreOffset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        float ombreOffsetValue = Float.valueOf(ombreOffset == null ? "0" : ombreOffset);

                        // The record carries the set metadata, the pattern guid, an empty palette
                        // guid, the pattern colors and the color bar value; the shine bar value
                        // goes into the setting.
                        DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(meta, patternId, "", null, colors, colorIndex);
                        record.setSkuSetGuid(state.getSkuSet().getGuid());
                        DataEditCenter.DataEditSetting sessionData = new DataEditCenter.DataEditSetting(record, shineIndex);
                        sessionData.setOmbreRange(ombreRangeValue);
                        sessionData.setOmbreLineOffset(ombreOffsetValue);
                        sessionData.setPaletteGuids(colorIDs);
                        // One shine and one color intensity per pattern color, in color order.
                        // Example: two colors with intensities 60 and 40 and shine 30 and 70 give
                        // color intensities [60, 40] and shine intensities [30, 70].
                        List<Integer> shineIntensitySet = FluentIterable.from(colors)
                                .transform(new Function<YMKPrimitiveData.DetectedColor, Integer>() {
                                    @Override
                                    public Integer apply(YMKPrimitiveData.DetectedColor color) {
                                        return shineIntensityOf(color);
                                    }
                                }).toList();
                        sessionData.setShineIntensities(shineIntensitySet);
                        List<Integer> colorIntensitySet = FluentIterable.from(colors)
                                .transform(new Function<YMKPrimitiveData.DetectedColor, Integer>() {
                                    @Override
                                    public Integer apply(YMKPrimitiveData.DetectedColor color) {
                                        return colorIntensityOf(color);
                                    }
                                }).toList();
                        sessionData.setColorIntensities(colorIntensitySet);
                        dataEditCenter.setRecord(BeautyMode.HAIR_DYE, sessionData);
                    }
                } else {
                    final YMKPrimitiveData.ColorPrimitive colorPrimitive = paletteAdapter.getSelectedItem().getPalette().getData();

                    dataEditCenter = new DataEditCenter(HairDyePanel.this.getEditCenter());

                    // Stored colors are looked up by palette guid with the NONE pattern guid. When
                    // found, they replace the record's colors and the first color's intensity
                    // becomes the record's color intensity.
                    final List<YMKPrimitiveData.DetectedColor> colorList = ColorPaletteStore.getInstance().getColors(colorPrimitive.getGuid(), YMKPrimitiveData.Pattern.NONE.getGuid());
                    if (!CollectionUtils2.isEmpty(colorList)) {
                        DataEditCenter.DataEditSetting sessionData = dataEditCenter.getRecord(BeautyMode.HAIR_DYE);
                        sessionData.setColors(colorList);
                        sessionData.setColorIntensity(colorList.get(0).getIntensity());
                        dataEditCenter.setRecord(BeautyMode.HAIR_DYE, sessionData);
                    }
                }
                return dataEditCenter;
            }

            private Integer shineIntensityOf(YMKPrimitiveData.DetectedColor color) {
                return ActivityIntentSource.checkNotNull(color).getShineIntensity();
            }

            private Integer colorIntensityOf(YMKPrimitiveData.DetectedColor color) {
                return ActivityIntentSource.checkNotNull(color).getIntensity();
            }

            // Stores the record's colors in ColorPaletteStore only when no entry yet exists for
            // that palette guid and the NONE pattern; once an entry exists, this method leaves it
            // as it is. Before storing, every color's intensity is overwritten in place with the
            // record's color intensity cast to int, e.g. 57.9 becomes 57.
            void saveEditedColors() {
                final DataEditCenter.DataEditSetting sessionData = HairDyePanel.this.getEditCenter().getRecord(BeautyMode.HAIR_DYE);
                if (sessionData == null) {
                    return;
                }

                final DataEditCenter.DataEditSetting currentSessionData = HairDyePanel.this.getEditCenter().getRecord(BeautyMode.HAIR_DYE);
                if (!ColorPaletteStore.getInstance().contains(sessionData.getPaletteGuid(), YMKPrimitiveData.Pattern.NONE.getGuid())) {
                    List<YMKPrimitiveData.DetectedColor> colors = currentSessionData.getColors();
                    for (YMKPrimitiveData.DetectedColor color : colors) {
                        color.setIntensity((int) currentSessionData.getColorIntensity());
                    }
                    ColorPaletteStore.ColorPaletteEntry entry = new ColorPaletteStore.ColorPaletteEntry
                            .ColorPaletteEntryBuilder()
                            .setBeautyMode(HairDyePanel.this.getBeautyMode())
                            .setPaletteGuid(currentSessionData.getPaletteGuid())
                            .setPatternGuid(YMKPrimitiveData.Pattern.NONE.getGuid())
                            .setColors(colors)
                            .build();
                    ColorPaletteStore.getInstance().put(entry);
                }
            }

            // Writes the current record back as the set's pattern. It returns early outside
            // sku-set mode, with no HAIR_DYE record, for the EMPTY set, when the set has no first
            // pattern or when that pattern has no color references.
            private void saveSkuSetPattern() {

                if (!HairDyePanel.this.isSkuSetMode()) {
                    return;
                }

                SkuSetUnit.SkuSetState state = skuSeriesController.getSkuDataSource().getCurrentSkuSet();
                DataEditCenter.DataEditSetting sessionData = HairDyePanel.this.getEditCenter().getRecord(BeautyMode.HAIR_DYE);
                if (sessionData == null || state == SkuSetUnit.SkuSetState.EMPTY) {
                    return;
                }

                List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> colorReferences = new ArrayList<>();
                SkuSetSupportedPattern origPattern = state.getFirstPattern();

                if (origPattern == null) {
                    return;
                }

                List<SkuSetSupportedPattern.SkuColorReference> references = origPattern.getColorReferences();
                if (CollectionUtils2.isEmpty(references)) {
                    return;
                }

                // Entry i pairs the record's i-th palette guid with the original pattern's i-th
                // paletteColorIndex and the record's i-th color and shine intensities, so those
                // lists must hold at least as many entries as getPaletteGuids. Example: guids [a,
                // b], color intensities [60, 40] and shine [30, 70] give two maps, (a, first
                // index, 60, 30) and (b, second index, 40, 70).
                for (int i = 0; i < sessionData.getPaletteGuids().size(); i++) {
                    String colorID = sessionData.getPaletteGuids().get(i);
                    Map<SkuSetSupportedPattern.ColorReferenceKeys, String> skuReference = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                    skuReference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, colorID);
                    skuReference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(references.get(i).paletteColorIndex));
                    skuReference.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(sessionData.getColorIntensities().get(i)));
                    skuReference.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(sessionData.getShineIntensities().get(i)));
                    colorReferences.add(skuReference);
                }
                // The new pattern keeps the original guid and builds its metadata from the
                // original pattern plus the record's ombre offset, ombre range and the color
                // references as JSON. It replaces all the state's patterns in memory at once,
                // while the database write runs asynchronously and only its success is logged.
                SkuSetSupportedPattern newPattern = new SkuSetSupportedPattern.Builder(state.getSkuSet().getGuid())
                        .setGuid(origPattern.getGuid())
                        .setMetadata(PanelDataCenter.SkuSetDao.buildMetadata(origPattern, String.valueOf(sessionData.getOmbreLineOffset()),
                                String.valueOf(sessionData.getOmbreRange()), BaseResult.JsonHelper.toJson(colorReferences, ArrayList.class)))
                        .build();
                state.setPatterns((Collection) Collections.singletonList(newPattern));
                PanelDataCenter.SkuSetDao.updatePattern(newPattern).subscribe(RxActions.observer(new Action() {
                    @Override
                    public void run() throws Exception {
                        logPatternUpdateSuccess();
                    }

                    private void logPatternUpdateSuccess() throws Exception {
                        Log.d("HairDyePanel", "updateSkuSetSupportedPattern success.");
                    }
                }));
            }
        };
        // The picker drives both seek bars; the shine bar is passed first, then the color bar.
        colorPickerUnit = ColorPickerUnit.create(this, listener);
        colorPickerUnit.setSeekBarUnits(shineSeekBar, colorSeekBar);
    }

    /**
     * True only when a sku is selected and its guid is the literal "SKU_SET_SKU_ID"; a null
     * controller or no selected sku counts as single-sku mode.
     */
    private boolean isSkuSetMode() {
        return skuSeriesController != null &&
                skuSeriesController.getSelectedSku() != null &&
                "SKU_SET_SKU_ID".equals(skuSeriesController.getSelectedSku().getGuid());
    }

    private void updateAppliedSessionData() {
        appliedSessionData = getEditCenter().getRecord(BeautyMode.HAIR_DYE);
    }

    /**
     * Passing true always yields false. Otherwise it needs the snapshot to exist, the selected
     * palette id to equal its palette guid and the PerfectStyleUnit selection colors to equal its
     * colors element by element under List.equals.
     */
    private boolean isPaletteMatching(boolean onlyMatchFineTune) {
        return !onlyMatchFineTune && appliedSessionData != null &&
                skuSeriesController.getSelectedPalette().getId().equals(appliedSessionData.getPaletteGuid()) &&
                perfectStyleUnit.getSelection().getColors().equals(appliedSessionData.getColors());
    }

    /**
     * Copies the current set's first pattern into ColorPatternStore through the Builder copy
     * constructor; buildDataEditCenter later finds it there by set guid. Does nothing outside
     * sku-set mode or for a set with no pattern.
     */
    private void updateSkuSetPattern() {
        if (isSkuSetMode()) {
            SkuSetSupportedPattern pattern = skuSeriesController.getSkuDataSource().getCurrentSkuSet().getFirstPattern();
            if (pattern != null) {
                SkuSetSupportedPattern newPattern = new SkuSetSupportedPattern.Builder(pattern).build();
                ColorPatternStore.getInstance().put(newPattern);
            }
        }

    }

    /**
     * Pushes a record into the picker without rendering; in sku-set mode it also consumes
     * pendingSkuUpdate.
     */
    private void applySessionData(DataEditCenter.DataEditSetting sessionData) {
        if (isSkuSetMode()) {
            if (pendingSkuUpdate) {
                updateSkuSetPattern();
                colorPickerUnit.setDataEditor(getEditCenter());
                pendingSkuUpdate = false;
            }

            // The picker is enabled only when the record lists palette guids.
            colorPickerUnit.setEnabled(!CollectionUtils2.isEmpty(sessionData.getPaletteGuids()));
        } else {
            if (!CollectionUtils2.isEmpty(sessionData.getColors())) {
                List<YMKPrimitiveData.DetectedColor> colors = sessionData.getColors();
                // Changes the record's first color in place: its intensity becomes the setting's
                // color intensity cast to int, e.g. 62.8 becomes 62, before the colors go to the
                // picker.
                colors.get(0).setIntensity((int) sessionData.getColorIntensity());
                colorPickerUnit.setColors(colors);
                colorPickerUnit.setEnabled(true);
            } else {
                colorPickerUnit.setEnabled(false);
            }
        }
    }

    /**
     * Builds a sku-set record from the current set's first pattern and the two seek bars. For the
     * EMPTY state the colors are empty, the metadata is NO_SKU, the pattern guid is "" and both
     * ombre values are 0, so both intensity lists come out empty; the set guid is still read from
     * the state.
     */
    private DataEditCenter.DataEditRecord buildSessionData() {
        int colorIndex = colorSeekBar.getProgress();
        int shineIndex = shineSeekBar.getProgress();
        SkuSetUnit.SkuSetState state = skuSeriesController.getSkuDataSource().getCurrentSkuSet();
        List<YMKPrimitiveData.DetectedColor> colors = Collections.emptyList();
        SkuMetadata metadata = SkuManager2.NO_SKU;
        String ombrePatternID = "";
        float ombreRange = 0, ombreOffset = 0;
        List<String> colorIDs = new ArrayList<>();

        if (state != SkuSetUnit.SkuSetState.EMPTY) {
            SkuSetSupportedPattern pattern = state.getFirstPattern();
            colors = SkuSetUnit.colorsOf(pattern);
            metadata = SkuSetUnit.getMetadataFor(state);
            colorIDs = SkuSetUnit.SkuSetState.colorPaletteIds(pattern);
            if (pattern != null) {
                ombrePatternID = pattern.getGuid();
                String ombreRangeValue = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                ombreRange = Float.valueOf(ombreRangeValue == null ? "0" : ombreRangeValue);
                String ombreOffsetValue = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                ombreOffset = Float.valueOf(ombreOffsetValue == null ? "0" : ombreOffsetValue);
            }
        }

        DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(metadata, ombrePatternID, "", null, colors, colorIndex);
        // The set guid is recorded so the record stays tied to the set it came from.
        record.setSkuSetGuid(state.getSkuSet().getGuid());
        DataEditCenter.DataEditSetting sessionData = new DataEditCenter.DataEditSetting(record, shineIndex);
        sessionData.setOmbreRange(ombreRange);
        sessionData.setOmbreLineOffset(ombreOffset);
        sessionData.setPaletteGuids(colorIDs);
        List<Integer> shineIntensitySet = FluentIterable.from(colors).transform(new Function<YMKPrimitiveData.DetectedColor, Integer>() {
            @Override
            public Integer apply(YMKPrimitiveData.DetectedColor color) {
                return shineIntensityOf(color);
            }
        }).toList();
        sessionData.setShineIntensities(shineIntensitySet);
        List<Integer> colorIntensitySet = FluentIterable.from(colors).transform(new Function<YMKPrimitiveData.DetectedColor, Integer>() {
            @Override
            public Integer apply(YMKPrimitiveData.DetectedColor color) {
                return colorIntensityOf(color);
            }
        }).toList();
        sessionData.setColorIntensities(colorIntensitySet);
        return sessionData;
    }

    /**
     * Static counterparts used by buildSessionData; the picker listener in initColorPicker carries
     * its own copies of these two helpers.
     */
    private static Integer shineIntensityOf(YMKPrimitiveData.DetectedColor color) {
        return ActivityIntentSource.checkNotNull(color).getShineIntensity();
    }

    private static Integer colorIntensityOf(YMKPrimitiveData.DetectedColor color) {
        return ActivityIntentSource.checkNotNull(color).getIntensity();
    }

    /**
     * Builds a single-sku record. In two-colors mode with a real palette guid it takes the
     * PerfectStyleUnit colors and lets fillSessionData add pattern, ombre and per-color
     * intensities; otherwise it takes the palette's stored colors and one-entry lists from the
     * bars, e.g. color 70 and shine 40 give [70] and [40].
     */
    private DataEditCenter.DataEditRecord buildSessionDataWithFlag(boolean onlyMatchFineTune) {
        int colorIndex = colorSeekBar.getProgress();
        int shineIndex = shineSeekBar.getProgress();
        final YMKPrimitiveData.ColorPrimitive colorPrimitive = skuSeriesController.getSelectedPalette().getData();
        final boolean useCurrentColors =
                isTwoColorsMode() && !isEmptyText(colorPrimitive.getGuid());
        List<YMKPrimitiveData.DetectedColor> colors = useCurrentColors
                ? perfectStyleUnit.getSelection().getColors() : PanelDataCenter.getColors(colorPrimitive);


        // An empty palette guid means no sku: metadata falls back to NO_SKU instead of a lookup by
        // the palette's sku guid and whitelist flag.
        SkuMetadata md = isEmptyText(colorPrimitive.getGuid())
                ? SkuManager2.NO_SKU
                : SkuManager2.getSkuDownloadCompletable().getSkuMetadata(
                colorPrimitive.getSkuGuid(),
                        SkuUnit.isSkuWhiteListed(colorPrimitive.getSkuGuid())
        );

        // The palette guid is the color primitive's guid and the pattern guid comes from the
        // controller's selected pattern, which fillSessionData may replace.
        DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(md, skuSeriesController.getSelectedPattern().getData().getGuid(), colorPrimitive.getGuid(), null, colors, colorIndex);
        DataEditCenter.DataEditSetting sessionData = new DataEditCenter.DataEditSetting(record, shineIndex);

        if (useCurrentColors) {
            fillSessionData(sessionData, onlyMatchFineTune);
        } else {
            sessionData.setShineIntensities(Collections.singletonList(shineIndex));
            sessionData.setColorIntensities(Collections.singletonList(colorIndex));
        }
        return sessionData;

    }

    @Override
    protected Completable applyTemplate(final EditTemplate template) {
        return loadSkuTemplate(skuSeriesController).flatMapCompletable(new io.reactivex.functions.Function<Boolean, CompletableSource>() {
            @Override
            public CompletableSource apply(Boolean apply) throws Exception {
                return onTemplateApplied(template, apply);
            }
        });
    }

    /**
     * Points the picker at the set guid or the sku guid, then builds the palette grid, multi-color
     * grid and category button before anything reads them. With two-color support it picks the
     * current palette's category when a palette is applied, else TWO_COLORS.
     */
    private CompletableSource onTemplateApplied(EditTemplate template, Boolean apply) throws Exception {
        colorPickerUnit.setSkuId(isSkuSetMode() ? skuSeriesController.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid() : skuSeriesController.getSelectedSku().getGuid());
        initPaletteGrid();
        initMultiColorGrid();
        initPaletteCategory();
        if (skuSeriesController.isTwoColorSupported()) {
            if (!TextUtils.isEmpty(getAppliedPaletteGuid())) {
                selectCategoryOfCurrentPalette();
            } else {
                selectPaletteCategory(PaletteCategory.TWO_COLORS);
            }
        }

        // The isPaletteMatching snapshot is refreshed only for a two-color sku named by the
        // template.
        if (skuSeriesController.isTwoColorSupported() && !TextUtils.isEmpty(template.getSkuGuid())) {
            updateAppliedSessionData();
        }

        // Visible only when the sku supports two colors.
        updatePaletteCategoryVisibility(skuSeriesController.isTwoColorSupported());

        // Palette lists load for a two-color sku or for a template without a sku guid; the apply
        // flag decides whether the loaded selection is rendered.
        if (skuSeriesController.isTwoColorSupported() || TextUtils.isEmpty(template.getSkuGuid())) {
            reloadPalettes(apply);
            bindSelectedSku(skuSeriesController);
        } else {
            // A template sku without two-color support opens the sku set list.
            loadSkuSetPanel(apply);
        }
        return Completable.complete();
    }

    @Override
    public void beforeClose() {
        // VenusHelper's skip flag and the ResourcePaths applied flag both follow whether a
        // HAIR_DYE record exists, and both are set before the base close runs.
        if (getEditCenter().getRecord(BeautyMode.HAIR_DYE) != null) {
            VenusHelper.getInstance().setSkipHairDye(false);
            ResourcePaths.setHairDyeApplied(true);
        } else {
            VenusHelper.getInstance().setSkipHairDye(true);
            ResourcePaths.setHairDyeApplied(false);
        }
        super.beforeClose();
    }

    @Override
    public void onPatternCountChange(SkuUnit controller, int index) {
        super.onPatternCountChange(controller, index);
        if (index == 0) {
            editingManualButton.setVisibility(View.INVISIBLE);

            if (skuSetProductItemInfoUnit != null) {
                skuSetProductItemInfoUnit.hide();
            }
            hideProductItemInfo();
        } else {
            updateEditingButtonVisibility();
            refreshSkuSetUi();
        }
    }

    private void initPanel() {
        // Order matters: initState reads the record before any unit changes it, the seek bars must
        // exist before initSkuController registers them, and initSkuSetUnit needs the controller
        // to attach its data source.
        this.initState();
        this.initEditingButton();
        this.initSeekBars();
        this.initSkuController();
        this.initTryFineTuneAnimation();
        this.setupHelpButton();
        this.initSkuSetUnit();
        this.initPerfectStyleUnit();
    }

    private void refreshSkuSetUi() {
        // Sku-set mode shows the set info and hides the single product info; single-sku mode does
        // the reverse.
        if (isSkuSetMode()) {
            if (skuSetProductItemInfoUnit != null) {
                skuSetProductItemInfoUnit.show();
            }
            hideProductItemInfo();
        } else {
            if (skuSetProductItemInfoUnit != null) {
                skuSetProductItemInfoUnit.hide();
            }
            showProductInfo();
        }
    }


    /**
     * Displays information of the selected SkuSet product.
     */
    protected void showSkuSetInfo(SkuSetUnit skuSetUnit) {
        if (getView() == null) {
            return;
        }
        // The info unit is rebuilt only when missing or bound to another SkuSetUnit, and is shown
        // either way.
        if (skuSetProductItemInfoUnit == null || skuSetProductItemInfoUnit.hasDifferentSource(skuSetUnit)) {
            skuSetProductItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), skuSetUnit, true);
        }
        skuSetProductItemInfoUnit.show();

    }

    private void initSkuSetUnit() {
        Log.d("HairDyePanel", "initSkuSetUnit");

        // Subscribing starts loading the sku sets, and the busy session closes on completion or
        // error. The unit becomes the controller's data source right away, before loading
        // finishes.
        final BusySession busySession = newBusySession();
        SkuSetUnit skuSetUnit = new SkuSetUnit.Builder(getActivity(), BeautyMode.HAIR_DYE)
                .setListener((unit, skuMetadata, valueByUser) -> onSkuSetSeriesChanged(unit, skuMetadata, valueByUser))
                .build();

        skuSetUnit.getSkuSetsObservable().observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        busySession.close();
                    }
                })
                .subscribe(RxActions.observer());
        skuSeriesController.setSkuDataSource(skuSetUnit);
    }

    private void onSkuSetSeriesChanged(SkuSetUnit skuSetUnit, SkuMetadata skuMetadata, boolean valueByUser) {
        // Whether the set may be applied decides if loadSkuSetPanel renders after loading or only
        // syncs the picker.
        final boolean allowed = isSkuSetAllowed(skuSetUnit);
        loadSkuSetPanel(allowed);
    }

    private boolean isSkuSetAllowed(SkuSetUnit skuSetUnit) {
        // && binds tighter than ||, so this is true when a palette other than NONE is selected, or
        // when the current set is listed in the multi-color adapter and is not EMPTY.
        return skuSeriesController.getSelectedPalette() != SkuUnit.Palette.NONE ||
                multiColorAdapter.indexOf(skuSetUnit.getCurrentSkuSet()) != -1
                        && skuSetUnit.getCurrentSkuSet() != SkuSetUnit.SkuSetState.EMPTY;
    }

    private void initState() {
        // Read before any unit runs, so it reflects the record the panel opened with; Stylist's
        // pattern starts at NONE.
        initiallyEmpty = TextUtils.isEmpty(getCurrentPaletteGuid());
        Stylist.getInstance().setPattern(SkuUnit.Pattern2.NONE);
    }

    private View editingManualButton;

    private void initEditingButton() {
        editingManualButton = findView(R.id.editingManualButton);
        editingManualButton.setOnClickListener(editingManualClickListener);
    }

    private FineTuneDialog fineTuneDialog;

    private final View.OnClickListener editingManualClickListener = new View.OnClickListener() {
        // Opens the fine-tune dialog on the current HAIR_DYE record. Hair mask preparation starts
        // without being awaited, with errors going to the shared error consumer, and the toolbars
        // and compare stay hidden while the dialog is open.
        @Override
        public void onClick(final View v) {
            new YMKSavingPageEvent(YMKSavingPageEvent.Operation.FINE_TUNE).send();
            new YMKFeatureRoomOperationEvent.Event(YMKFeatureRoomOperationEvent.Operation.FINETUNE).send();
            VenusHelper.getInstance().prepareHairMask().subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);

            HairDyePanel.this.hideToolBarsForFineTune();
            getEditViewActivity().setToolBarVisibility(View.INVISIBLE);
            getEditViewActivity().setCompareEnabled(false);

            fineTuneDialog = new FineTuneDialog(getActivity(), R.layout.unit_hair_dye_fine_tune_view, getEditCenter().getRecord(BeautyMode.HAIR_DYE), new FineTuneDialog.OnApplyListener() {
                @Override
                public void onApply() {
                    // The dialog's apply renders a copy of the edit center with detection on and
                    // the shown image reset.
                    BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withStyle().withHairDye().resetShownImage().build();

                    DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
                    Stylist.StyleRequest request = new Stylist.StyleRequest.StyleRequestBuilder(dataEditCenter, taskInfo)
                            .setFace(Stylist.getInstance().currentFace)
                            .setDetect(true)
                            .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                            .build();
                    HairDyePanel.this.applyStyle(request);
                }
            });
            fineTuneDialog.setOnDismissListener(fineTuneDismissListener);
            fineTuneDialog.show();
        }
    };

    private final DialogInterface.OnDismissListener fineTuneDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Restores only when the activity passes the checker; otherwise fineTuneDialog
                    // keeps its reference, and restoreDefault keeps hiding the toolbar.
                    if (PermissionChecker.of(getActivity()).pass()) {
                        fineTuneDialog = null;
                        restoreToolBarsAfterFineTune();
                        getEditViewActivity().restoreBottomBar();
                        getEditViewActivity().setCompareEnabled(true);
                    }
                }
            };

    /**
     * Holds the busy session opened by applyWithFaceReshaper; its success and error paths close
     * it.
     */
    private final BusySession.SessionHolder progressController = new BusySession.SessionHolder();

    private void initSeekBars() {
        // Only user input renders: each move marks the apply event and renders without detection,
        // and the shown image is reset once dragging is false, when the user lets go.
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean isUserInput, boolean dragging) {
                if (isUserInput) {
                    resetColorApplyEvent();
                    applySession(false, !dragging);
                }
            }
        };
        // Starting values come from the current record through getStateSize and getShineStateSize,
        // with 50 as the fallback.
        colorSeekBar.setProgress(getColorSeekBarValue());
        colorSeekBar.setTitle(R.string.beautifier_color);
        colorSeekBar.setListener(
                UnitFactory.fromEditView(this)
                        .setIndex(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                        .setOffset(1500L)
                        .build()
        );

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean isUserInput, boolean dragging) {
                if (isUserInput) {
                    resetColorApplyEvent();
                    applySession(false, !dragging);
                }
            }
        };
        shineSeekBar.setProgress(getShineSeekBarValue());
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        shineSeekBar.setListener(
                UnitFactory.fromEditView(this)
                        .setIndex(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                        .setOffset(1500L)
                        .build()
        );

    }

    private void initSkuController() {
        // Seek bar slot 0 is the color bar and slot 1 the shine bar.
        skuSeriesController = new SkuUnit.Builder(this)
                .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit controller, SkuMetadata type, boolean userChange) {
                        HairDyePanel.this.bindSelectedSku(controller);
                        resetSeekBars(controller);
                        HairDyePanel.this.refreshSliders();
                        colorPickerUnit.setSkuId(HairDyePanel.this.isSkuSetMode() ? skuSeriesController.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid() : type.getGuid());
                        controller.refreshUi();
                    }

                    private void resetSeekBars(SkuUnit controller) {
                        if (controller.isTwoColorSupported()) {
                            colorSeekBar.setProgress(50);
                            shineSeekBar.setProgress(50);
                        }
                    }
                })
                .setFeatureEnabledProbe(new SkuUnit.IsFeatureEnabledProbe() {
                    @Override
                    public boolean isFeatureEnabled() {
                        // The feature counts as enabled only outside two-colors mode.
                        return isNotTwoColorsMode();
                    }
                })
                .setSeekBar(0, colorSeekBar)
                .setSeekBar(1, shineSeekBar)
                .build();
    }

    private boolean isNotTwoColorsMode() {
        return !isTwoColorsMode();
    }

    private void refreshSliders() {
        // The reload applies the loaded selection when a non-EMPTY sku set is current or the
        // applied palette guid differs from the selected palette id. Example: applied "p1" and
        // selected "p1" with no set gives false, so the lists refresh without rendering.
        if (skuSeriesController.isTwoColorSupported()) {
            selectPaletteCategory(PaletteCategory.TWO_COLORS);
        }
        reloadPalettes(skuSeriesController.getSkuDataSource() != null && skuSeriesController.getSkuDataSource().getCurrentSkuSet() != SkuSetUnit.SkuSetState.EMPTY ||
                !TextUtils.equals(getAppliedPaletteGuid(), skuSeriesController.getSelectedPalette().getId()));

    }

    private String getAppliedPaletteGuid() {
        DataEditCenter.DataEditRecord currentSession = getEditCenter().getRecord(BeautyMode.HAIR_DYE);
        // An empty string when there is no HAIR_DYE record.
        return currentSession != null ? currentSession.getPaletteGuid() : "";
    }

    private void initPaletteGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        // Item animations are off; the trigger listener is attached before the adapter is bound to
        // the grid.
        colorGridView.setItemAnimator(null);

        paletteAdapter = new HairDyePaletteAdapter(getActivity());
        initPaletteTrigger();
        colorGridView.setAdapter(paletteAdapter);
        new SkuItemActionUnit(skuSeriesController.getPanel()).bindItem(paletteAdapter);
    }

    private void initPaletteCategory() {
        paletteCategoryView = findView(R.id.paletteCategory);
        paletteCategoryText = (TextView) findView(R.id.paletteCategoryText);
        // The click is wrapped so it is dropped when the activity fails PermissionChecker and goes
        // through the base panel's click wrapper.
        paletteCategoryView.setOnClickListener(PermissionChecker.wrap(PermissionChecker.of(getActivity()), getClickWrapper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HairDyePanel.this.onPaletteCategoryClicked(v);

            }
        })));
    }

    private void onPaletteCategoryClicked(View v) {
        // Advances to the other category, relabels the button and reloads; true, true renders
        // after the load and drops the selected index when choosing the default slot.
        setCurrentCategory(this.paletteCategoryIterator.next());
        setPaletteCategoryText(currentPaletteCategory.stringId);
        refreshPaletteData(true, true);

    }

    private void selectCategoryOfCurrentPalette() {
        selectPaletteCategory(categoryOf(skuSeriesController.getSelectedPalette()));
    }

    private void selectPaletteCategory(PaletteCategory category) {
        // Used when the category is chosen by code; the iterator is realigned so the next click
        // moves to the other category.
        setCurrentCategory(category);
        syncCategoryIterator();
        setPaletteCategoryText(currentPaletteCategory.stringId);
    }

    private static PaletteCategory categoryOf(SkuUnit.Palette palette) {
        YMKPrimitiveData.ColorPrimitive colorItem = palette.getData();
        // 0 or 1 colors map to ONE_COLOR, 2 or more to TWO_COLORS.
        return colorItem.getColorCount() <= 1
                ? PaletteCategory.ONE_COLOR : PaletteCategory.TWO_COLORS;
    }

    // Advances the cycling iterator until its next value follows the current category.
    private void syncCategoryIterator() {
        // With two values the loop stops after at most two calls. Example: current TWO_COLORS with
        // the iterator about to yield ONE_COLOR takes ONE_COLOR, then TWO_COLORS and stops, so the
        // next click gets ONE_COLOR.
        while (currentPaletteCategory != this.paletteCategoryIterator.next()) {
        }
    }

    private void setCurrentCategory(PaletteCategory category) {
        currentPaletteCategory = category;
    }

    private void setPaletteCategoryText(int stringId) {
        paletteCategoryText.setText(stringId);
    }

    private void setPaletteCategoryVisible(boolean visible) {
        paletteCategoryView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updatePaletteCategoryVisibility(boolean visible) {
        setPaletteCategoryVisible(visible);
    }

    private void initMultiColorGrid() {
        multiColorGridView = (RecyclerView) findView(R.id.multiColorGridView);
        // Items use one layout for sets that cannot be edited and another for sets whose colors
        // can be edited.
        multiColorAdapter =
                new MultiColorAdapter(getActivity(),
                        new MultiColorAdapter.ItemLayout.NoneEditLayout(R.layout.item_color_hairdye_sku_set_none_edit),
                        new MultiColorAdapter.ItemLayout.ColorEditLayout(R.layout.item_color_hairdye_sku_set_color_edit));
        multiColorGridView.setAdapter(multiColorAdapter);
        initMultiColorTrigger();


    }

    private void initMultiColorTrigger() {

        multiColorAdapter.setOnItemTriggerListener(new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                return onMultiColorTrigger(event);
            }
        });

    }

    private boolean onMultiColorTrigger(ActionTriggers.TriggerEvent event) {
        // The tapped set becomes the current set, its info shows, and it renders with detection, a
        // reset shown image and a rebuilt record. Always reports the trigger as handled.
        multiColorAdapter.setSelectedPosition(event.getPosition());
        selectSkuSetState(multiColorAdapter.getSelectedItem().getState());
        skuSetProductItemInfoUnit.show();
        applyWithFlag(true, true, true);
        return true;
    }

    SkuSetProductItemInfoUnit skuSetProductItemInfoUnit;


    private void selectSkuSetState(SkuSetUnit.SkuSetState state) {
        // The controller's selection is reset first. A real set becomes the data source's current
        // set and its metadata and first pattern guid, or "" without a pattern, go into the brand
        // setting. pendingSkuUpdate makes the next applySessionData store the pattern, and the
        // picker is keyed by the current set guid.
        skuSeriesController.resetSelection();
        if (state == SkuSetUnit.SkuSetState.EMPTY) {
            skuSeriesController.refreshSelection();
        } else {
            skuSeriesController.getSkuDataSource().updateCurrentSkuSet(state);
            String defaultPattern = state.getFirstPattern() == null ? "" : state.getFirstPattern().getGuid();
            skuSeriesController.getSkuDataSource().updateBrandSetting(new SkuUnit.Pattern2(SkuSetUnit.getMetadataFor(state), defaultPattern, getBeautyMode()));
        }
        updateEditingButtonVisibility();
        pendingSkuUpdate = true;
        colorPickerUnit.setSkuId(skuSeriesController.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid());
    }

    private void loadSkuSetPanel(final boolean skuSetEnabled) {
        // Hides every grid and the category button, then in one chain loads the set states of the
        // selected sku's series, fills the multi-color adapter, selects the default set and
        // fetches its details on the io scheduler. No subscribeOn is used, so the first steps
        // start on the calling thread.
        skuSeriesController.resetForSkuSet();
        perfectStyleUnit.hide();
        multiColorGridView.setVisibility(View.GONE);
        colorGridView.setVisibility(View.GONE);

        setPaletteCategoryVisible(false);

        final BusySession busySession = newBusySession();
        Single.fromCallable(new Callable<List<SkuSetUnit.SkuSetState>>() {
            @Override
            public List<SkuSetUnit.SkuSetState> call() throws Exception {
                return loadSkuSetList();
            }

            private List<SkuSetUnit.SkuSetState> loadSkuSetList() throws Exception {
                return skuSeriesController.getSkuDataSource().getSkuSetStates(skuSeriesController.getSelectedSku().getSeriesGuid());
            }
        }).flatMapCompletable(new io.reactivex.functions.Function<List<SkuSetUnit.SkuSetState>, CompletableSource>() {
            @Override
            public CompletableSource apply(List<SkuSetUnit.SkuSetState> entries) throws Exception {
                return loadMultiColorItems(entries);
            }

            private CompletableSource loadMultiColorItems(List<SkuSetUnit.SkuSetState> entries) throws Exception {
                return multiColorAdapter.load(entries);
            }

        }).andThen(Completable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return prepareSkuSetDisplay();
            }

            private Boolean prepareSkuSetDisplay() throws Exception {
                selectDefaultSkuSetState();
                return true;
            }
        })).observeOn(Schedulers.io())
                .andThen(Completable.defer(new Callable<CompletableSource>() {
                            @Override
                            public CompletableSource call() throws Exception {
                                return loadSkuSetDetails();
                            }

                            private CompletableSource loadSkuSetDetails() throws Exception {
                                // The details are fetched for their loading side effect; the
                                // values themselves are dropped.
                                return skuSeriesController.getSkuDataSource().getCurrentSkuSet().getDetails().ignoreElement();
                            }
                        })
                ).observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
            @Override
            public void run() {
                busySession.close();
            }
        }).subscribe(RxActions.observer(new Action() {
            @Override
            public void run() throws Exception {
                // skuSetEnabled true renders the set with a rebuilt record; false only pushes the
                // existing HAIR_DYE record into the picker.
                showSkuSetPanel(skuSetEnabled);
            }

            private void showSkuSetPanel(boolean skuSetEnabled) throws Exception {
                multiColorGridView.setAlpha(0);
                multiColorGridView.setVisibility(View.VISIBLE);
                multiColorGridView.animate().alpha(1);
                updatePatternSelection();
                showSkuSetInfo(skuSeriesController.getSkuDataSource());
                if (skuSetEnabled) {
                    applyWithFlag(true, true, true);
                } else {
                    applySessionData(getEditCenter().getRecord(BeautyMode.HAIR_DYE));
                }
                scrollMultiColorToSelection(true);

            }
        }));

    }

    private int getDefaultSkuSetIndex() {
        // Returns 1 whenever a palette other than NONE is selected; otherwise the adapter index of
        // the current set, or 0 when that set is not listed.
        if (skuSeriesController.getSelectedPalette() != SkuUnit.Palette.NONE) {
            return 1;
        }
        SkuSetUnit.SkuSetState state = this.skuSeriesController.getSkuDataSource().getCurrentSkuSet();
        int selectedIndex = multiColorAdapter.indexOf(state);
        if (selectedIndex != RecyclerView.NO_POSITION) {
            return selectedIndex;
        }

        return 0;
    }

    private void selectDefaultSkuSetState() {
        int colorIndex = getDefaultSkuSetIndex();
        // An empty adapter selects the EMPTY state.
        selectSkuSetState(multiColorAdapter.getItemCount() > 0 ? multiColorAdapter.getItem(colorIndex).getState() : SkuSetUnit.SkuSetState.EMPTY);
    }

    private void updatePatternSelection() {

        // Points the brand setting at the current set's metadata and first pattern guid, or ""
        // when the set has no pattern.
        SkuSetUnit.SkuSetState state = skuSeriesController.getSkuDataSource().getCurrentSkuSet();
        String defaultPattern = state.getFirstPattern() == null ? "" : state.getFirstPattern().getGuid();

        skuSeriesController.getSkuDataSource().updateBrandSetting(new SkuUnit.Pattern2(SkuSetUnit.getMetadataFor(state), defaultPattern, getBeautyMode()));


    }

    private void scrollMultiColorToSelection(boolean force) {
        // Falls back to the first item when the current set is not listed, and does nothing for an
        // empty list; force also scrolls to the item.
        SkuSetUnit.SkuSetState state = this.skuSeriesController.getSkuDataSource().getCurrentSkuSet();
        int selectedIndex = multiColorAdapter.indexOf(state);

        if (selectedIndex == RecyclerView.NO_POSITION) {
            if (multiColorAdapter.getItemCount() == 0) {
                return;
            }
            selectedIndex = 0;
        }

        if (this.multiColorGridView != null) {
            multiColorAdapter.setSelectedPosition(selectedIndex);
            if (force) {
                scrollMultiColorToPosition(selectedIndex);
            }
        }

    }

    private void scrollMultiColorToPosition(final int position) {
        // Scrolls only when the position lies outside the visible range, e.g. with items 2 to 6
        // visible, position 9 scrolls and 4 does not. The scroll is posted so it runs after
        // pending layout.
        LinearLayoutManager lm = (LinearLayoutManager) (this.multiColorGridView.getLayoutManager());
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();
        if (position < first || position > last) {
            this.multiColorGridView.post(new Runnable() {
                @Override
                public void run() {
                    HairDyePanel.this.multiColorGridView.scrollToPosition(position);
                }
            });
        }

    }

    private void initTryFineTuneAnimation() {
        tryFineTuneAnimation = AnimationUtils.loadAnimation(Globals.getInstance().getApplicationContext(), R.anim.try_fine_tune);
        // The hint hides itself when its animation ends.
        tryFineTuneAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setTryFineTuneVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void reloadPalettes(boolean apply) {
        // Keeps the current selection slot; preferDefault is false.
        refreshPaletteData(apply, false);
    }

    private void refreshPaletteData(final boolean applyAfterLoad, final boolean preferDefault) {
        // Hides all three lists, then loads palettes through AsyncListTask; the busy session
        // closes in onFinished whatever the outcome.
        perfectStyleUnit.hide();
        colorGridView.setVisibility(View.GONE);
        multiColorGridView.setVisibility(View.GONE);
        final BusySession busySession = newBusySession();

        new AsyncListTask<SkuUnit.Palette>(new Callable<List<SkuUnit.Palette>>() {
            @Override
            public List<SkuUnit.Palette> call() throws Exception {
                // When the applied palette is still the selected one, it is left out of the loaded
                // list. The count asked for is 2 in two-colors mode, else 1.
                if (appliedSessionData != null && appliedSessionData.getPaletteGuid().equals(skuSeriesController.getSelectedPalette().getId())) {
                    List<SkuUnit.Palette> list = skuSeriesController.getPalettes(isTwoColorsMode() ? 2 : 1);
                    list.remove(skuSeriesController.getSelectedPalette());
                    return list;
                } else {
                    return skuSeriesController.getPalettes(isTwoColorsMode() ? 2 : 1);
                }
            }
        }) {
            @Override
            protected void onLoaded() {
                super.onLoaded();

                updatePaletteCategoryVisibility(skuSeriesController.isTwoColorSupported());
                // Two-colors mode hides the seek bars and hands the palettes to PerfectStyleUnit,
                // finishing in its callback; one-color mode fades the grid in and finishes at
                // once.
                if (isTwoColorsMode()) {
                    hideSeekBars();
                    perfectStyleUnit.setPalettes(this, () -> onTwoColorPalettesShown());
                } else {
                    paletteAdapter.setPalettes(this);
                    colorGridView.setAlpha(0);
                    colorGridView.setVisibility(View.VISIBLE);
                    colorGridView.animate().alpha(1);
                    finishLoading(false);
                }
            }

            private void onTwoColorPalettesShown() throws Exception {
                perfectStyleUnit.setEditable(!skuSeriesController.isEditingLocked());
                finishLoading(true);
            }

            @Override
            protected void onFinished() {
                busySession.close();
            }

            // Selects the palette, renders when asked, marks it in the grid for one-color lists,
            // then sets initiallyEmpty to true so later palette picks load stored intensities
            // before rendering.
            private void finishLoading(boolean multiColor) {
                applyPaletteSelection(multiColor, preferDefault, applyAfterLoad);
                if (applyAfterLoad) {
                    applySession(true, true);
                }
                if (!multiColor) {
                    selectCurrentPalette(true);
                }
                initiallyEmpty = true;
                updateEditingButtonVisibility();
            }

            private void hideSeekBars() {
                colorSeekBar.setUnitVisibility(View.INVISIBLE);
                shineSeekBar.setUnitVisibility(View.INVISIBLE);
            }
        };
    }

    private boolean isTwoColorsMode() {
        // Needs a controller, two-color support and the TWO_COLORS category.
        return skuSeriesController != null && skuSeriesController.isTwoColorSupported() &&
                currentPaletteCategory == PaletteCategory.TWO_COLORS;
    }

    private boolean isTwoColorsAndMatching() {
        // True when two colors are supported and the current category is the selected palette's
        // own category.
        return skuSeriesController != null && skuSeriesController.isTwoColorSupported() &&
                currentPaletteCategory == categoryOf(skuSeriesController.getSelectedPalette());
    }

    private int getDefaultPaletteIndex(boolean multiColor) {
        // Index 1 whenever a non-EMPTY sku set is current. Otherwise the selected palette's index,
        // dropped when two colors are supported and either multiColor is true or the palette
        // belongs to the other category; a dropped or missing index falls back to 1 for
        // multiColor, else 0. Example: ONE_COLOR category with a two-color palette at index 3
        // gives 0.
        if (skuSeriesController.getSkuDataSource() != null &&
                skuSeriesController.getSkuDataSource().getCurrentSkuSet() != SkuSetUnit.SkuSetState.EMPTY) {
            return 1;
        }
        SkuUnit.Palette selectedPalette = skuSeriesController.getSelectedPalette();
        int selectedIndex = paletteAdapter.indexOf(selectedPalette);
        if (skuSeriesController.isTwoColorSupported() &&
                (multiColor || selectedIndex != RecyclerView.NO_POSITION && currentPaletteCategory != categoryOf(selectedPalette)))
            selectedIndex = RecyclerView.NO_POSITION;

        if (selectedIndex != RecyclerView.NO_POSITION) {
            return selectedIndex;
        }

        return multiColor ? 1 : 0;
    }

    /**
     * forDetection carries the caller's preferDefault, and isColorListChanged its applyAfterLoad.
     */
    private void applyPaletteSelection(boolean multiColor, boolean forDetection, boolean isColorListChanged) {
        SkuUnit.Palette item;
        if (multiColor) {
            // With no applied palette PerfectStyleUnit picks its default; otherwise it reselects
            // the controller's palette and restores the record colors when there are at least two.
            if (TextUtils.isEmpty(getAppliedPaletteGuid())) {
                perfectStyleUnit.selectDefault();
            } else {
                perfectStyleUnit.select(skuSeriesController.getSelectedPalette(), isColorListChanged);
            }
            List<YMKPrimitiveData.DetectedColor> colors = getCurrentColors();
            if (!CollectionUtils2.isEmpty(colors) && colors.size() > 1) {
                perfectStyleUnit.setColors(colors);
            }
            item = perfectStyleUnit.getSelection().getPalette();
        } else {
            int selectedIndex = getDefaultPaletteIndex(forDetection);
            if (paletteAdapter.getItemCount() > 0) {
                item = paletteAdapter.getItem(selectedIndex).getPalette();
            } else {
                item = SkuUnit.Palette.NONE;
            }
        }
        applyPalette(item);

        // The seek bars load the palette's stored intensities only for a real one-color palette
        // while initiallyEmpty is true.
        if (!HairDyePaletteAdapter.isNone(item) && initiallyEmpty && !multiColor) {
            loadSkuSettings(skuSeriesController, colorSeekBar, shineSeekBar)
                    .subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
        }

        Stylist.getInstance().setPalette(item);

    }

    private List<YMKPrimitiveData.DetectedColor> getCurrentColors() {
        // Returns a new list holding the record's own color objects; it is empty when there is no
        // record, no palette guid or no colors.
        List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
        DataEditCenter.DataEditRecord session = getEditCenter().getRecord(BeautyMode.HAIR_DYE);
        if (session != null && !TextUtils.isEmpty(session.getPaletteGuid()) && !CollectionUtils2.isEmpty(session.getColors())) {
            colors.addAll(session.getColors());
        }
        return colors;
    }

    private boolean hasOmbreSettings() {
        DataEditCenter.DataEditSetting session = getEditCenter().getRecord(BeautyMode.HAIR_DYE);
        return session != null && !TextUtils.isEmpty(session.getPaletteGuid()) && session.isOmbre();
    }

    private void initPaletteTrigger() {
        paletteAdapter.setOnItemTriggerListener(new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent e) {
                return triggerPalette(e);
            }

            private boolean triggerPalette(ActionTriggers.TriggerEvent e) {
                // Selects the tapped slot, makes its palette current, marks the apply event and
                // continues through onPaletteChanged. Always reports the trigger as handled.
                paletteAdapter.setSelectedPosition(e.getPosition());
                ColorAdapter.ColorItem item = paletteAdapter.getSelectedItem();
                applyPalette(item.getPalette());
                resetColorApplyEvent();
                onPaletteChanged(item.getPalette());
                return true;
            }
        });
    }

    private void selectCurrentPalette(boolean focus) {
        // Falls back to the first slot when the selected palette is not listed, and does nothing
        // for an empty grid; focus also scrolls to it.
        SkuUnit.Palette selectedPalette = skuSeriesController.getSelectedPalette();
        int selectedIndex = paletteAdapter.indexOf(selectedPalette);
        if (selectedIndex == RecyclerView.NO_POSITION) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            selectedIndex = 0;
        }

        if (this.colorGridView != null) {
            paletteAdapter.setSelectedPosition(selectedIndex);
            if (focus) {
                scrollPaletteToPosition(selectedIndex);
            }
        }
    }

    private void scrollPaletteToPosition(final int position) {
        // Same visible-range check and posted scroll as the multi-color grid.
        LinearLayoutManager lm = (LinearLayoutManager) (this.colorGridView.getLayoutManager());
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();
        if (position < first || position > last) {
            this.colorGridView.post(new Runnable() {
                @Override
                public void run() {
                    HairDyePanel.this.colorGridView.scrollToPosition(position);
                }
            });
        }
    }

    private void applyPalette(SkuUnit.Palette paletteItem) {
        // NONE clears the selection; any other palette becomes the user's choice. Stylist ends up
        // holding whatever palette the controller has after refreshSelection.
        if (HairDyePaletteAdapter.isNone(paletteItem)) {
            skuSeriesController.resetSelection();
        } else {
            skuSeriesController.setPalette(paletteItem);
            Stylist.getInstance().setPalette(paletteItem);
            skuSeriesController.setUserSelected(true);
        }
        skuSeriesController.refreshSelection();
        updateEditingButtonVisibility();
        Stylist.getInstance().setPalette(skuSeriesController.getSelectedPalette());
    }

    private void onPaletteChanged(final SkuUnit.Palette palette) {
        // NONE renders at once. Any other palette renders only while initiallyEmpty is true, after
        // its stored intensities reach the seek bars; otherwise this method starts no render.
        if (HairDyePaletteAdapter.isNone(palette)) {
            applySession(true, true);
        } else if (initiallyEmpty) {
            loadSkuSettings(skuSeriesController, colorSeekBar, shineSeekBar)
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            applySession(true, true);
                        }
                    }, RxSchedulers.ERROR_CONSUMER);
        }
    }

    private void applySession(boolean detect, boolean resetShownImage) {
        // onlyMatchFineTune is true only in two-colors mode, with a selected palette id, when the
        // activity reports that palette as modified; it reaches updateDataEditCenter and
        // fillSessionData.
        final boolean onlyMatchFineTune = isTwoColorsMode() &&
                !isEmptyText(skuSeriesController.getSelectedPalette().getId()) && getEditViewActivity().isPaletteModified(skuSeriesController.getSelectedPalette().getId());
        applySessionWithFlag(detect, resetShownImage, onlyMatchFineTune);
    }

    private void applySessionWithFlag(boolean detect, boolean resetShownImage, boolean onlyMatchFineTune) {
        // Rebinds the sku and resets Stylist's hair dye before anything else is set.
        bindSelectedSku(skuSeriesController);
        final SkuUnit.Palette palette = skuSeriesController.getSelectedPalette();
        final YMKPrimitiveData.ColorPrimitive colorPrimitive = palette.getData();
        Stylist stylist = Stylist.getInstance();
        stylist.resetHairDye();
        // When the selected palette has a guid and Stylist needs hair mask detection, rendering is
        // handed to applyWithFaceReshaper, whose success path comes back into the apply flow.
        if (!TextUtils.isEmpty(colorPrimitive.getGuid()) && Stylist.getInstance().needsHairMaskDetection()) {
            applyWithFaceReshaper();
            return;
        }
        StatusManager.getInstance().setSkuGuid(colorPrimitive.getGuid());
        // Stylist first gets the palette's stored colors and the two bar values.
        final List<YMKPrimitiveData.DetectedColor> colors = PanelDataCenter.getColors(palette.getData());
        updateStatusSkuSet(colorPrimitive.getGuid());
        updateDataEditCenter(onlyMatchFineTune);
        final int colorIndex = colorSeekBar.getProgress();
        final int shineIndex = shineSeekBar.getProgress();
        List<Integer> colorIntensityList = new ArrayList<>();
        colorIntensityList.add(colorIndex);

        stylist.setColors(colors);
        stylist.setShineIntensity((float) shineIndex);
        stylist.setColorIntensities(colorIntensityList);

        // Pending picker colors override the stored ones and take the first color's intensity;
        // otherwise the rebuilt record is pushed back into the picker.
        if (colorPickerUnit.consumePending()) {
            stylist.setColors(colorPickerUnit.getColors());

            colorIntensityList.clear();

            colorIntensityList.add(colorPickerUnit.getColors().get(0).getIntensity());
            stylist.setColorIntensities(colorIntensityList);
        } else {
            applySessionData(getEditCenter().getRecord(BeautyMode.HAIR_DYE));
        }
        applyStyleTask(detect, resetShownImage);
    }


    private void applyWithFlag(boolean detect, boolean resetShownImage, boolean saveToBuffer) {
        // Renders without changing the palette selection; saveToBuffer rebuilds the record from
        // the current UI first.
        if (Stylist.getInstance().needsHairMaskDetection()) {
            applyWithFaceReshaper();
            return;
        }

        if (saveToBuffer) {
            updateDataEditCenter(false);
        }
        applyStyleTask(detect, resetShownImage);
    }

    private void applyStyleTask(boolean detect, final boolean resetShownImage) {
        // Builds a style plus hair dye task on a copy of the edit center. Success hands the result
        // to the base panel and may show the fine-tune hint, failure is logged, and cancel resyncs
        // Stylist's mode; an exception thrown while building is caught and logged as a warning.
        try {
            BeautifierTaskInfo.Builder taskInfoBuilder = BeautifierTaskInfo.builder().withStyle().withHairDye();
            if (resetShownImage) {
                taskInfoBuilder.resetShownImage();
            }
            BeautifierTaskInfo taskInfo = taskInfoBuilder.build();
            DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
            Stylist.StyleRequest request = new Stylist.StyleRequest.StyleRequestBuilder(dataEditCenter, taskInfo)
                    .setFace(Stylist.getInstance().currentFace)
                    .setDetect(detect)
                    .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build();
            applyStyle(request, new FutureResultListener() {
                @Override
                public void onSuccess(Object result) {
                    onApplied((BeautifierTaskInfo) result);
                }

                public void onApplied(BeautifierTaskInfo taskInfo) {
                    HairDyePanel.this.handleTaskResult(taskInfo);
                    HairDyePanel.this.showTryFineTuneIfNeeded();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("HairDyePanel", "applyStyle failure", throwable);
                }

                @Override
                public void onCancel() {
                    HairDyePanel.this.syncStylistMode();
                }
            });
        } catch (Throwable e) {
            Log.w("HairDyePanel", "applySkuEffect", e);
        }
    }

    private void applyWithFaceReshaper() {
        final FragmentActivity activity = getActivity();
        // Runs only when both the activity and this fragment pass PermissionChecker.
        final ActivityChecker.HangUpFilter filter = PermissionChecker.all(PermissionChecker.of(activity), PermissionChecker.of(this));
        if (!filter.pass()) {
            return;
        }

        // A busy session attached to a detached View goes into progressController so the result
        // callbacks can close it.
        ViewSession viewSession = (ViewSession) newBusySession();
        viewSession.attachView(new View(activity));
        progressController.setSession(viewSession);

        // Any face reshape intensity other than -1000 takes the reshaper detection path; -1000
        // takes plain feature detection with the hair dye flags. Either path's success goes to
        // onSkuSetApplySuccess or onSingleApplySuccess by mode.
        if (hasReshaperIntensity()) {
            final Disposable applyTransaction = detectHairMaskWithReshaper()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<BeautifierTaskInfo>() {
                        @Override
                        public void accept(BeautifierTaskInfo taskInfo) throws Exception {
                            onSuccess(taskInfo);
                        }

                        public void onSuccess(BeautifierTaskInfo taskInfo) throws Exception  {
                            if (isSkuSetMode()) {
                                onSkuSetApplySuccess();
                            } else {
                                onSingleApplySuccess();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logApplyException(throwable);
                        }


                        private void logApplyException(Throwable throwable) throws Exception {
                            Log.e("HairDyePanel", "applyWithOnlyFaceReshaperAndDetectHairDyeMask", throwable);
                            progressController.close();
                        }
                    });
            addDisposable(applyTransaction);
        } else {
            final Disposable detectionTransaction = VenusHelper.getInstance().detectFeatures(filter, BeautifierSession.DEFAULT.getHairDyeFlags())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean detected) throws Exception {
                            if (isSkuSetMode()) {
                                onSkuSetApplySuccess();
                            } else {
                                onSingleApplySuccess();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logDetectException(throwable);
                        }

                        private void logDetectException(Throwable throwable) throws Exception{
                            Log.e("HairDyePanel", "applyWithOnlyFaceReshaperAndDetectHairDyeMask", throwable);
                            progressController.close();
                        }
                    });
            addDisposable(detectionTransaction);
        }
    }

    private boolean hasReshaperIntensity() {
        return getEditCenter().getFaceReshapeIntensity() != -1000;
    }

    private void onSingleApplySuccess() {
        // Reapplies the selected palette and continues through onPaletteChanged, then closes the
        // busy session.
        applyPalette(skuSeriesController.getSelectedPalette());
        onPaletteChanged(skuSeriesController.getSelectedPalette());
        progressController.close();
    }

    private void onSkuSetApplySuccess() {
        // Renders with detection, a reset shown image and a rebuilt record, then closes the busy
        // session.
        applyWithFlag(true, true, true);
        progressController.close();
    }

    protected Single<BeautifierTaskInfo> detectHairMaskWithReshaper() {
        // Turns off Stylist's hair dye, runs a detection-only task on a new DataEditCenter
        // carrying only the face reshape intensity, then applies the hair mask for the selected
        // face. The chain is subscribed on the io scheduler.
        Stylist.getInstance().setHairDyeEnabled(false);
        BeautifierTaskInfo taskInfo;
        taskInfo = BeautifierTaskInfo.builder().withDetection().build();
        DataEditCenter dataEditCenter = new DataEditCenter();
        dataEditCenter.setFaceReshapeIntensity(getEditCenter().getFaceReshapeIntensity());

        final Stylist.StyleRequest request = new Stylist.StyleRequest.StyleRequestBuilder(dataEditCenter, taskInfo)
                .setDetect(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setFace(Stylist.getInstance().currentFace)
                .build();

        return applyStyleAsync(request).flatMap(new io.reactivex.functions.Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
            @Override
            public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo beautifierTaskInfo) throws Exception {
                return VenusHelper.getInstance().applyHairMask(beautifierTaskInfo, HairDyePanel.this.getFaceIndex());
            }
        }).subscribeOn(Schedulers.io());
    }

    private static void updateStatusSkuSet(String skuSet) {
        StatusManager.getInstance().setSkuGuid(skuSet);
    }

    private void updateDataEditCenter(boolean onlyMatchFineTune) {
        // Writes the HAIR_DYE record: the snapshot when isPaletteMatching holds, else a fresh
        // record from buildSessionData in sku-set mode or buildSessionDataWithFlag. While the
        // picker is editing, the new record is pushed into it.
        if (skuSeriesController == null) {
            return;
        }
        DataEditCenter dataEditCenter = getEditCenter();
        if (isPaletteMatching(onlyMatchFineTune)) {
            dataEditCenter.setRecord(BeautyMode.HAIR_DYE, appliedSessionData);
        } else {
            dataEditCenter.setRecord(BeautyMode.HAIR_DYE, isSkuSetMode() ? buildSessionData() : buildSessionDataWithFlag(onlyMatchFineTune));
        }

        if (colorPickerUnit.isEditing()) {
            applySessionData(getEditCenter().getRecord(BeautyMode.HAIR_DYE));
        }
    }

    private void fillSessionData(DataEditCenter.DataEditSetting sessionData, boolean isFineTuneOnly) {
        // Lays two-color data from the palette's pattern over the setting; a value is replaced
        // only when the pattern provides a usable one.
        final SkuUnit.Palette palette = skuSeriesController.getSelectedPalette();
        final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(palette.getId());
        final String ombrePatternID = patternData.getGuid();
        List<Integer> colorIntensities = PanelDataCenter.getColorIntensities(ombrePatternID, palette.getId(), palette.getSkuItem().getGuid());
        YmkDatabase.PaletteInfos.PaletteInfo paletteInfo =
                PanelDataCenter.getPaletteInfo(ombrePatternID, palette.getId());
        List<Integer> shineIntensities = new ArrayList<>();
        // Shine intensities come as a comma-separated string; each entry is trimmed and must parse
        // as an int, e.g. "30, 70" gives [30, 70].
        for (String ombrePatternShine : paletteInfo.getShineIntensities().split(",")) {
            shineIntensities.add(Integer.parseInt(ombrePatternShine.trim()));
        }

        if (!TextUtils.isEmpty(ombrePatternID)) {
            sessionData.setPatternGuid(ombrePatternID);
        }

        float ombreRange = patternData.getOmbreRange();
        float ombreOffset = patternData.getOmbreLineOffset();

        // -1.0F marks an unset range or offset and leaves the record's own value.
        if (-1.0F != ombreRange) {
            sessionData.setOmbreRange(ombreRange);
        }

        if (-1.0F != ombreOffset) {
            sessionData.setOmbreLineOffset(ombreOffset);
        }

        // Only lists of exactly two entries replace the intensities.
        if (!CollectionUtils2.isEmpty(shineIntensities) && shineIntensities.size() == 2) {
            sessionData.setShineIntensities(shineIntensities);
        }

        if (!CollectionUtils2.isEmpty(colorIntensities) && colorIntensities.size() == 2) {
            sessionData.setColorIntensities(colorIntensities);
        }

        sessionData.setFineTuneOnly(isFineTuneOnly);
    }

    private static boolean isEmptyText(CharSequence testingString) {
        return TextUtils.isEmpty(testingString);
    }

    private CharSequence getCurrentPaletteGuid() {
        DataEditCenter.DataEditRecord record = getEditCenter().getRecord(BeautyMode.HAIR_DYE);
        return record != null ? record.getPaletteGuid() : "";
    }

    private void updateEditingButtonVisibility() {
        // Visible for a palette with a guid or a non-EMPTY sku set; otherwise INVISIBLE, keeping
        // its space.
        YMKPrimitiveData.ColorPrimitive colorItem = skuSeriesController.getSelectedPalette().getData();
        boolean isSelectedSkuSet = skuSeriesController.getSkuDataSource() != null && skuSeriesController.getSkuDataSource().getCurrentSkuSet() != SkuSetUnit.SkuSetState.EMPTY;
        boolean buttonVisible = !TextUtils.isEmpty(colorItem.getGuid()) || isSelectedSkuSet;
        editingManualButton.setVisibility(buttonVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void setupHelpButton() {
        View helpBtn = findView(R.id.helpToBc);
        // Shown only when the view has the button and a tutorial exists for the tag; a click
        // records that help was opened, sends an event and opens the tutorial URI.
        if (helpBtn != null && TutorialHelper.hasTutorial(getTutorialTag())) {
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setOnClickListener(getClickWrapper().wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditViewActivity.helpOpened = true;
                    new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
                    Uri uri = TutorialHelper.getTutorialUri(HairDyePanel.this.getTutorialTag());
                    Intents.openUri(HairDyePanel.this.getActivity(), uri, null, null);
                }
            }));
        }
    }

    /** The face the image state has selected (as WigPanel reads it). */
    private int getFaceIndex() {
        return BeautifierSession.getImageState().selectedIndex;
    }

    private void initPerfectStyleUnit() {
        // Starts hidden; refreshPaletteData shows it through setPalettes.
        perfectStyleUnit = new PerfectStyleUnit(this, ActivityIntentSource.checkNotNull(getView()));
        perfectStyleUnit.hide();
        perfectStyleUnit.setOnColorChangeListener(new PerfectStyleUnit.ColorChangeListener() {
            @Override
            public void onChange(PerfectStyleUnit.PaletteEvent event) {
                Log.d("HairDyePanel", "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + event.getPalette().getId());
                applyPalette(event.getPalette());
                resetColorApplyEvent();
                applySession(true, true);
            }
        });
        perfectStyleUnit.setOnColorIndexChangeListener(new PerfectStyleUnit.ColorIndexListener() {
            @Override
            public void onIndexChange(int index) {
                Log.d("HairDyePanel", "[initPerfectStyleUnit] setOnColorIndexChangeListener");
                // Skipped when the picker already has that index.
                if (colorPickerUnit.getSelectedIndex() == index) {
                    return;
                }
                colorPickerUnit.setSelectedIndex(index);
            }
        });
        perfectStyleUnit.setOnPaletteChangeListener(new PerfectStyleUnit.PaletteChangeListener() {
            @Override
            public void onPaletteChange(PerfectStyleUnit.PaletteEvent event) {
                resetColorApplyEvent();
                // noOmbreColors is true when the record has no palette guid or is not ombre. It
                // marks the palette modified and becomes onlyMatchFineTune, which also keeps
                // isPaletteMatching from reusing the snapshot.
                boolean noOmbreColors = !hasOmbreSettings();
                getEditViewActivity().setPaletteModified(event.getPalette().getId(), noOmbreColors);
                applySessionWithFlag(true, true, noOmbreColors);
            }
        });
    }

    private int getColorSeekBarValue() {
        return getStateSize(getEditCenter());
    }

    private static int getStateSize(SessionState sessionState) {
        return getStateSize(sessionState.getEditCenterData());
    }

    private static int getStateSize(DataEditCenter dataEditCenter) {
        // 50 without a setting or for a negative intensity, else the rounded intensity, e.g. 72.6
        // gives 73.
        if (dataEditCenter == null || dataEditCenter.getHairDyeSetting() == null) {
            return 50;
        } else {
            float colorIntensity = dataEditCenter.getHairDyeSetting().getColorIntensity();
            return colorIntensity >= 0 ? Math.round(colorIntensity) : 50;
        }
    }

    private int getShineSeekBarValue() {
        return getShineStateSize(getEditCenter());
    }

    private static int getShineStateSize(SessionState sessionState) {
        return getShineStateSize(sessionState.getEditCenterData());
    }

    private static int getShineStateSize(DataEditCenter dataEditCenter) {
        // Reads only the first shine intensity; 50 when it is missing, the list is empty or the
        // value is negative.
        if (dataEditCenter == null || dataEditCenter.getHairDyeSetting() == null || CollectionUtils2.isEmpty(dataEditCenter.getHairDyeSetting().getShineIntensities())) {
            return 50;
        } else {
            float shineIntensity = dataEditCenter.getHairDyeSetting().getShineIntensities().get(0).intValue();
            return shineIntensity >= 0 ? Math.round(shineIntensity) : 50;
        }
    }

    private void hideToolBarsForFineTune() {
        // Hides the panel, the top toolbar and the save-look button along with the editing button.
        ViewGroupFinder.fromActivity(getActivity(), editingManualButton,
                Integer.valueOf(R.id.hairDyePanel),
                Integer.valueOf(R.id.topToolBar),
                Integer.valueOf(R.id.saveCustomLookButton))
                .hide();
    }

    private void restoreToolBarsAfterFineTune() {
        if (PermissionChecker.of(getActivity()).pass()) {
            ViewGroupFinder.fromActivity(getActivity(), editingManualButton,
                    Integer.valueOf(R.id.hairDyePanel),
                    Integer.valueOf(R.id.topToolBar),
                    Integer.valueOf(R.id.saveCustomLookButton))
                    .show();
        }
    }

    private void showTryFineTuneIfNeeded() {
        // The hint shows once: the preference flag is written before it appears. Skipped for a
        // palette without a guid or while the console downloader is active.
        if (TextUtils.isEmpty(skuSeriesController.getSelectedPalette().getData().getGuid()) ||
                SkuDownloader.ConsoleSkuDownloader.isActive()) {
            return;
        }

        if (!PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false)) {
            PreferenceHelper.putBoolean("HAS_SHOW_TRY_FINE_TUNE", true);
            setTryFineTuneVisibility(View.VISIBLE);
        }
    }

    public final void setTryFineTuneVisibility(int visibility) {
        // Does nothing unless both the activity and this fragment pass PermissionChecker; visible
        // starts the hint animation, anything else clears it.
        if (!PermissionChecker.all(PermissionChecker.of(getActivity()), PermissionChecker.of(this)).pass()) {
            return;
        }
        View tryFineTune = findView(R.id.tryFineTune);
        if (visibility == View.VISIBLE) {
            tryFineTune.startAnimation(tryFineTuneAnimation);
        } else {
            tryFineTune.clearAnimation();
        }
        tryFineTune.setVisibility(visibility);
    }

    @Override
    protected String getTutorialTag() {
        return TutorialHelper.HAIR_DYE.getKey();
    }

    private final SkuPanel.SkuPanelListener skuPanelListener = new SkuPanel.DefaultSkuPanelListener() {

        @Override
        public SkuItemDownloadUnit.OnSkuStateListener getOnSkuStateListener() {
            return new SkuItemActionUnit.SkuStateListener(skuSeriesController.getPanel(), this);
        }

        @Override
        public void onSkuSelected(SkuMetadata skuMetadata, final boolean isUserAction) {
            // A user tap on the already selected sku does not reload; a programmatic selection or
            // a change of sku does.
            boolean current = skuSeriesController.getPanel().isSelected(skuMetadata);
            if (!isUserAction || !current) {
                HairDyePanel.this.refreshSliders();
            }
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent e) {
        super.onImageStateChanged(e);
        final SessionState state = e.getSessionState();

        // Handles restored states and reapplies after a face change. The sku guid and, in sku-set
        // mode, the series guid are captured before pickSession so handleStateChange can compare
        // them with the selection afterwards.
        if (e.isStateRestored() || e.getDirection() == ImageStateChangedEvent.ActionDirection.APPLY_AFTER_FACE_CHANGED) {
            final String skuId = skuSeriesController.getSelectedSku().getGuid();
            final String skuSetId = skuSeriesController.getSelectedSku().getGuid().equals("SKU_SET_SKU_ID") ? skuSeriesController.getSelectedSku().getSeriesGuid() : "";
            Disposable method = skuSeriesController.pickSession(state).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    handleStateChange(skuId, state, skuSetId);
                }
            }, RxSchedulers.ERROR_CONSUMER);
            addDisposable(method);
        }
    }

    private void handleStateChange(String paletteId, SessionState state, String skuSetId) throws Exception {
        // paletteId holds the sku guid captured before pickSession, so isSamePalette means the sku
        // did not change.
        boolean isSamePalette = skuSeriesController.getSelectedSku().getGuid().equals(paletteId);
        boolean isTwoColors = isTwoColorsMode();
        boolean isSkuSet = skuSeriesController.getSelectedSku().getGuid().equals("SKU_SET_SKU_ID");

        // Without a HAIR_DYE record the UI only resyncs: sku-set mode scrolls and shows set info,
        // and single-sku mode resets the picker or grid and rebinds the sku.
        if (!hasSessionData(state)) {
            if (isSkuSet) {
                scrollMultiColorToSelection(true);
                showSkuSetInfo(skuSeriesController.getSkuDataSource());
            } else {
                refreshColorPicker(isTwoColors);
                refreshSkuController();
            }
            return;
        }

        boolean isCurrentSkuSetSelected = isSkuSetSelected(skuSetId);

        // Sku-set mode reloads the set panel, without applying, when the selected series differs
        // from the captured one.
        if (isSkuSet) {
            if (isCurrentSkuSetSelected) {
                scrollMultiColorToSelection(true);
                // Display UI info of the selected SKU set.
                showSkuSetInfo(skuSeriesController.getSkuDataSource());
            } else {
                loadSkuSetPanel(false);
            }
            return;
        }

        // One-color mode takes both bar values from the restored state.
        if (!isTwoColors) {
            colorSeekBar.setProgress(getStateSize(state));
            shineSeekBar.setProgress(getShineStateSize(state));
        }
        boolean isSkuMatched = isTwoColorsAndMatching();

        // Palettes reload without applying when the sku changed, or for a two-color sku whose
        // category does not match the selected palette; the category is first set to the palette's
        // own.
        if (!isSamePalette || (skuSeriesController.isTwoColorSupported() && !isSkuMatched)) {
            if (skuSeriesController.isTwoColorSupported()) {
                selectCategoryOfCurrentPalette();
            }
            reloadPalettes(false);
        } else if (isTwoColors) {
            perfectStyleUnit.select(skuSeriesController.getSelectedPalette(), false);

            List<YMKPrimitiveData.DetectedColor> colors = collectColors(state);
            if (!CollectionUtils2.isEmpty(colors) && colors.size() > 1) {
                perfectStyleUnit.setColors(colors);
            }
        } else {
            selectCurrentPalette(true);
        }

        refreshSkuController();
    }

    private void refreshSkuController() {
        bindSelectedSku(skuSeriesController);
    }

    private static boolean hasSessionData(SessionState state) {
        // True only when the state has edit data holding a HAIR_DYE record.
        return state.getEditCenterData() != null && state.getEditCenterData().getRecord(BeautyMode.HAIR_DYE) != null;
    }

    private boolean isSkuSetSelected(String skuSetId) {
        return skuSeriesController != null &&
                skuSeriesController.getSelectedSku() != null &&
                skuSeriesController.getSelectedSku().getSeriesGuid().equals(skuSetId);
    }


    private static List<YMKPrimitiveData.DetectedColor> collectColors(SessionState state) {
        List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
        DataEditCenter.DataEditRecord session = state.getEditCenterData().getRecord(BeautyMode.HAIR_DYE);
        if (session != null && !TextUtils.isEmpty(session.getPaletteGuid()) && !CollectionUtils2.isEmpty(session.getColors())) {
            colors.addAll(session.getColors());
        }
        return colors;
    }

    private void refreshColorPicker(boolean isTwoColors) {
        if (isTwoColors) {

            perfectStyleUnit.selectDefault();

        } else {
            selectCurrentPalette(true);

        }
    }

    @Override
    protected void restoreDefault() {
        // While the fine-tune dialog is open, only the toolbar is hidden instead of restoring the
        // default view.
        if (fineTuneDialog != null) {
            getEditViewActivity().setToolBarVisibility(View.INVISIBLE);
        } else {
            super.restoreDefault();
        }
    }

    public static Completable loadSkuSettings(SkuUnit skuUnit,
                                              final SeekBarUnit colorBar,
                                              final SeekBarUnit shineBar) {
        // Reads the selected palette's first stored color off the UI thread and, on the main
        // thread, sets the color bar to its intensity and the shine bar to its shine intensity;
        // negative values become 50, e.g. (-1, 80) gives 50 and 80. NONE or no stored colors yield
        // a default ColorIndices.
        final SkuUnit.Palette selectedPalette = skuUnit.getSelectedPalette();

        return Single.fromCallable(new Callable<SkuUnit.ColorIndices>() {
            @Override
            public SkuUnit.ColorIndices call() throws Exception {
                final int colorIndex, shineIndex;
                YMKPrimitiveData.ColorPrimitive selectedColorPrimitive = selectedPalette.getData();

                if (selectedColorPrimitive == YMKPrimitiveData.ColorPrimitive.NONE) {
                    return new SkuUnit.ColorIndices.Builder().build();
                }
                List<YMKPrimitiveData.DetectedColor> colorList = PanelDataCenter.getColors(selectedColorPrimitive);
                if (colorList.isEmpty()) {
                    return new SkuUnit.ColorIndices.Builder().build();
                }

                colorIndex = colorList.get(0).getIntensity();
                shineIndex = colorList.get(0).getShineIntensity();

                return new SkuUnit.ColorIndices.Builder()
                        .setLeftIndex(colorIndex < 0 ? 50 : colorIndex)
                        .setRightIndex(shineIndex < 0 ? 50 : shineIndex)
                        .build();
            }
        })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(new Consumer<SkuUnit.ColorIndices>() {
                    @Override
                    public void accept(SkuUnit.ColorIndices colorIndices) throws Exception {
                        colorBar.setProgress(colorIndices.getLeftIndex());
                        shineBar.setProgress(colorIndices.getRightIndex());
                    }
                }).ignoreElement();
    }


    private static void resetColorApplyEvent() {
        // Marks the apply event before a new render starts.
        YMKApplyBaseEvent.markApplied();
    }

}
