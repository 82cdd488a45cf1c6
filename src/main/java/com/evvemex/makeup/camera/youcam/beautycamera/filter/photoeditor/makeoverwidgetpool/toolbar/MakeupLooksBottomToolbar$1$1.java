package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.torletro.youcammakeup.jniproxy.MakeupSetting;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.PermissionChecker;

/**
 * Handles the loaded look for one slider change and builds a preview request at the slider value.
 */
class MakeupLooksBottomToolbar$1$1 extends FutureResultListener {

    final MakeupLooksBottomToolbar$1 seekListener;
    final int progress;
    final boolean withDefaults;
    final ActivityChecker.HangUpFilter hangUpFilter;

    MakeupLooksBottomToolbar$1$1(MakeupLooksBottomToolbar$1 seekListener, int progress, boolean withDefaults, ActivityChecker.HangUpFilter hangUpFilter) {
        super();
        this.seekListener = seekListener;
        this.progress = progress;
        this.withDefaults = withDefaults;
        this.hangUpFilter = hangUpFilter;
    }

    @Override
    public void onSuccess(Object result) {
        onLookLoaded((DataEditCenter) result);
    }

    public void onLookLoaded(DataEditCenter center) {
        // currentCenter is replaced even when the check below discards the result.
        seekListener.toolbar.currentCenter = center;
        DataEditCenter current = seekListener.toolbar.currentCenter;
        // Stops here when the loaded look has no id, nothing is selected, or the selected look's
        // id differs (ignoring case), so a load for a look that is no longer selected is not
        // applied.
        if (current.getLookId() == null ||
                seekListener.toolbar.getLooksData().getSelectedLookData() == null ||
                !current.getLookId().equalsIgnoreCase(seekListener.toolbar.getLooksData().getSelectedLookData().getLookId()))
            return;

        MakeupSetting setting = VenusHelper.getMakeupSetting(current);
        DataEditCenter adjusted = VenusHelper.createEditCenter(current, VenusHelper.getInstance().withIntensity(setting, progress));
        // The value is written into the makeup setting and stored on the center. For example,
        // slider 60 gives intensity 60 in both places.
        adjusted.setIntensity(progress);
        BeautifierTaskInfo taskInfo;
        // withDefaults is true only when the slider is released, so drags build preview-only
        // tasks.
        if (withDefaults) {
            taskInfo = BeautifierTaskInfo.builder().withDefaults().withPreview().build();
        } else {
            taskInfo = BeautifierTaskInfo.builder().withPreview().build();
        }

        Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(adjusted, taskInfo)).build();
        // The hang-up filter wraps the work with the fragment and activity checks.
        seekListener.toolbar.getExecutor().execute(PermissionChecker.wrapRunnable(hangUpFilter, new MakeupLooksBottomToolbar$1$1$1(this, request, adjusted)));
    }

    @Override
    public void onFailure(Throwable error) {
        // A failed look load is not recovered from. It fails hard.
        throw new AssertionError(error);
    }
}
