/*
 * Loads a look by its GUID, turns it into a DataEditCenter fitted to the current photo, and offers
 * ways to apply it. loadOriginalLookAsync chains three stages: reading the look data on the
 * AsyncTask thread pool, downloading missing components, and building the edit data in
 * prepareOriginalLookSetting, which also sets the watermark flag. loadDefaultOriginalLook runs
 * that chain for the default look, sets its intensity, styles it through Stylist and stores it in
 * StatusManager. applyLookToImage renders a look onto the image, either by intensity alone or
 * through VenusHelper's current look.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.os.AsyncTask;

import com.torletro.youcammakeup.jniproxy.LookSetting;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger.TraceSection;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist.StyleRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist.StyleRequest.StyleRequestBuilder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.WatermarkToolbar.WatermarkSettings;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.futures.FutureWatcher;
import com.pf.common.rx.RxFutures;
import com.pf.common.utility.ActivityChecker.HangUpFilter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;
import w.dialogs.BusyIndicatorDialog;

public class LookApplyHelper {
    public static ListenableFuture<DataEditCenter> loadOriginalLookAsync(final String lookGuid) {
        // This outer trace section spans the whole chain and is closed in applyLookSetting, the
        // last stage.
        final TraceSection beginSection = TraceLogger.begin("LookApplyHelper", "prepareOriginalLookSettingAsync");
        final TraceSection getLookSection = TraceLogger.begin("LookApplyHelper", "TemplateUtils::getLook");
        // The getLook trace section is handed in and closed inside loadLookData once
        // PanelDataCenter.getLookData returns.
        ListenableFutureTask<YMKPrimitiveData.LookData> task = ListenableFutureTask.create(() -> loadLookData(lookGuid, getLookSection));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        FutureWatcher watcher = FutureWatcher.from(task);
        // The download stage returns DownloadMakeupHelper's future, and that future's result is
        // what the next stage receives as the look data.
        AsyncFunction<YMKPrimitiveData.LookData, Object> downloadFunction = data -> checkAndDownloadMissingComponents(data);
        FutureWatcher downloadFuture = watcher.transformAsync(downloadFunction);
        Function<YMKPrimitiveData.LookData, DataEditCenter> settingFunction = data -> applyLookSetting(beginSection, data);
        // The last stage runs on the thread pool, and the returned future yields the prepared
        // DataEditCenter.
        return downloadFuture.transform(settingFunction, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static YMKPrimitiveData.LookData loadLookData(String lookGuid, TraceSection traceSection) throws Exception {
        YMKPrimitiveData.LookData look = PanelDataCenter.getLookData(lookGuid);
        traceSection.close();
        return look;
    }

    /**
     * Returns the download future unchanged; the listener only closes the trace section when that
     * future completes.
     */
    private static ListenableFuture checkAndDownloadMissingComponents(YMKPrimitiveData.LookData collageData) throws Exception {
        final TraceSection beginSection = TraceLogger.begin("LookApplyHelper", "DownloadMakeupHelper::checkLookAndDownloadMissingComponent");
        ListenableFuture future = DownloadMakeupHelper.checkLookAndDownloadMissingComponent(collageData);
        FutureBinder.addCallback(future, new FutureResultListener<YMKPrimitiveData.LookData>() {
            @Override
            public void onComplete() {
                beginSection.close();
            }
        });
        return future;
    }

    /**
     * Times prepareOriginalLookSetting in its own section, then closes the section opened in
     * loadOriginalLookAsync, which ends the trace of the whole chain.
     */
    private static DataEditCenter applyLookSetting(TraceSection traceSection, YMKPrimitiveData.LookData collageData) {
        TraceSection beginSection = TraceLogger.begin("LookApplyHelper", "prepareOriginalLookSettingAsync::prepareOriginalLookSetting");
        DataEditCenter prepareOriginalLookSetting = prepareOriginalLookSetting(collageData);
        beginSection.close();
        traceSection.close();
        return prepareOriginalLookSetting;
    }

    private static DataEditCenter prepareOriginalLookSetting(YMKPrimitiveData.LookData lookData) {
        DataEditCenter baseLook;
        TraceSection beginSection = TraceLogger.begin("LookApplyHelper", "PanelDataCenter::getEffectsOfLook");
        List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getEffectsOfLook(lookData);
        beginSection.close();
        // The current image's existing edit data, if any, is the base the look is merged onto;
        // with no state info or no edit data the look is built on a null base.
        ImageStateInfo stateInfo = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getCurrentImageId());
        if (stateInfo == null || stateInfo.getEditCenterData() == null) {
            baseLook = null;
        } else {
            baseLook = stateInfo.getEditCenterData().getDataEditCenter();
        }
        beginSection = TraceLogger.begin("LookApplyHelper", "MakeupState::getLook");
        DataEditCenter look = DataEditCenter.getLook(lookData, baseLook);
        beginSection.close();
        boolean hasSkinSmoother = false;
        boolean hasDoubleEyelid = false;

        // Only records whether the look itself carries skin smoother or double eyelid effects;
        // other effect types are ignored here.
        for (YMKPrimitiveData.Effect effect : effects) {
            switch (BeautyMode.valueOf(effect.getType())) {
                case SKIN_SMOOTHER:
                    hasSkinSmoother = true;
                    break;
                case DOUBLE_EYELID:
                    hasDoubleEyelid = true;
                    break;
            }
        }

        DataEditCenter mkst;
        // The current edit (BeautifierSession) is the source for copySpecificSetting. When it is null,
        // an empty DataEditCenter is copied instead.
        if (BeautifierSession.getEditData() != null) {
            mkst = BeautifierSession.getEditData();
        } else {
            mkst = new DataEditCenter();
        }
        beginSection = TraceLogger.begin("LookApplyHelper", "MakeupState::copySpecificSetting");
        // Skin smoother and double eyelid are only copied over when the look has no such effect itself
        look.copySpecificSetting(mkst, !hasSkinSmoother, !hasDoubleEyelid);
        beginSection.close();
        // The watermark is switched on only when all three hold: not in consultation mode, the
        // watermark preference is on, and the look type is COSTUME. For example, preference on
        // with a COSTUME look gives true, while the same look in consultation mode, or any
        // non-COSTUME look, gives false.
        boolean pass = true;
        beginSection = TraceLogger.begin("LookApplyHelper", "PanelDataCenter::getLookType");
        PanelDataCenter.LookType type = PanelDataCenter.getLookType(lookData.getGuid());
        beginSection.close();
        if (LaunchFlags.isConsultationMode()) {
            pass = false;
        } else if (PreferenceHelper.isWatermarkEnabled()) {
            if (type != PanelDataCenter.LookType.COSTUME) {
                pass = false;
            }
        } else {
            pass = false;
        }

        if (pass) {
            WatermarkSettings.setEnabled(true);
        } else {
            WatermarkSettings.setEnabled(false);
        }
        return look;
    }

    /**
     * Converts the edit data to a LookSetting, has VenusHelper adjust it to intensity 80 and
     * writes it back; baseLook is reassigned to what applyLookSetting returns, so callers must use
     * the returned object.
     */
    public static DataEditCenter applyDefaultIntensity(DataEditCenter baseLook) {
        LookSetting setting = VenusHelper.toLookSetting(baseLook);
        baseLook = VenusHelper.applyLookSetting(baseLook, VenusHelper.getInstance().adjustIntensity(setting, 80));
        // The intensity and the cleared dirty flag are set on that returned object.
        baseLook.setLookIntensity(80);
        baseLook.setDirty(false);
        return baseLook;
    }

    /**
     * The future becomes a Single delivered on the main thread, so applyOriginalLookTask and the
     * styling request start there.
     */
    public static Single<BeautifierTaskInfo> loadDefaultOriginalLook() {
        return RxFutures.toSingle(loadOriginalLookAsync("default_original_looks"), CallingThread.MAIN)
                .flatMap(dataEditCenter -> applyOriginalLookTask(dataEditCenter));
    }

    /**
     * Sets the default intensity, asks Stylist to render it as a makeup preview tagged with the
     * default look source, and on completion hands the styled look to applyDefaultLook.
     */
    private static SingleSource applyOriginalLookTask(DataEditCenter dataEditCenter) throws Exception {
        DataEditCenter defaultLook = LookApplyHelper.applyDefaultIntensity(dataEditCenter);
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withMakeup().source("default_original_looks").withPreview().build();
        return RxFutures.toSingle(Stylist.getInstance().applyStyle(new StyleRequestBuilder(defaultLook, taskInfo).build()), CallingThread.MAIN).map(beautifierTaskInfo -> applyDefaultLook(defaultLook, beautifierTaskInfo));
    }

    /**
     * Accessory models are reattached and Stylist is reset before the look becomes the current
     * edit data in StatusManager; the task info passes through unchanged.
     */
    private static BeautifierTaskInfo applyDefaultLook(DataEditCenter baseLook, BeautifierTaskInfo beautifierTaskInfo) throws Exception {
        restoreAccessories(baseLook);
        Stylist.getInstance().reset();
        StatusManager.getInstance().setDataEditCenter(baseLook);
        return beautifierTaskInfo;
    }

    /**
     * Reattaches the models VenusHelper currently holds to each accessory the edit data has; null
     * accessories are skipped, and earrings get separate left and right models.
     */
    public static void restoreAccessories(DataEditCenter dataEditCenter) {
        if (dataEditCenter.getEyewear() != null) {
            dataEditCenter.getEyewear().setModel(VenusHelper.getInstance().getEyewearModel());
        }
        if (dataEditCenter.getHairband() != null) {
            dataEditCenter.getHairband().setModel(VenusHelper.getInstance().getHairbandModel());
        }
        if (dataEditCenter.getNecklace() != null) {
            dataEditCenter.getNecklace().setModel(VenusHelper.getInstance().getNecklaceModel());
        }
        if (dataEditCenter.getEarrings() != null) {
            dataEditCenter.getEarrings().setLeftModel(VenusHelper.getInstance().getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING));
            dataEditCenter.getEarrings().setRightModel(VenusHelper.getInstance().getAccessoryModel(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING));
        }
        if (dataEditCenter.getHat() != null) {
            dataEditCenter.getHat().setModel(VenusHelper.getInstance().getHatModel());
        }
    }

    /**
     * Gives false at once when Stylist is not ready. Otherwise a look with intensity above -1000
     * goes through applyLookById, e.g. intensity 60 gives applyLookById(60, save), while a null
     * look or intensity of -1000 or lower falls back to VenusHelper.applyCurrentLook.
     */
    public static Single<Boolean> applyLookToImage(DataEditCenter baseLook, HangUpFilter hangUpFilter, boolean save) {
        if (Stylist.getInstance().isReady()) {
            return hasValidIntensity(baseLook) ? applyLookById(baseLook.getLookIntensity(), save) : VenusHelper.getInstance().applyCurrentLook(hangUpFilter, save);
        } else {
            return Single.just(false);
        }
    }

    /**
     * Styles a fresh DataEditCenter that carries only the intensity, with a save task and a busy
     * indicator showing the processing text.
     */
    private static Single<Boolean> applyLookById(int lookIntensity, boolean save) {
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withSave().build();
        DataEditCenter dataEditCenter = new DataEditCenter();
        dataEditCenter.setLookIntensity(lookIntensity);
        StyleRequest request = new StyleRequestBuilder(dataEditCenter, taskInfo).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).build();
        // Single.fromFuture waits for the Stylist future on the subscribing thread, and
        // subscribeOn(Schedulers.io()) keeps that wait off the caller's thread; VenusHelper then
        // applies the task result with the save flag, and success maps to true.
        return Single.fromFuture(Stylist.getInstance().applyStyle(request))
                .flatMap((io.reactivex.functions.Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>) info -> processTaskInfo(save, info))
                .subscribeOn(Schedulers.io()).map(info -> toSuccess(info));
    }

    private static SingleSource processTaskInfo(boolean save, BeautifierTaskInfo info) throws Exception {
        return VenusHelper.getInstance().applyTaskResult(info, save);
    }

    /**
     * A success is reported as true; a failure reaches subscribers as an error from the Single,
     * not as false.
     */
    private static Boolean toSuccess(BeautifierTaskInfo info) throws Exception {
        return true;
    }

    private static boolean hasValidIntensity(DataEditCenter baseLook) {
        return baseLook != null && baseLook.getLookIntensity() > -1000;
    }
}
