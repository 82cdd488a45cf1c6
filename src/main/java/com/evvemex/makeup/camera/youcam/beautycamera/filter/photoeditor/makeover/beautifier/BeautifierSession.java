/*
 * Collects the beautifier singletons into static fields so callers reach the status manager, task
 * manager, edit center, stylist and SKU manager through one class, and adds helpers built on them.
 * The current image state is looked up through the status manager's current image id. applyTask
 * loads that state's edit state into the edit center, starts the task, and returns a future that a
 * one-shot listener completes. Only statusManager can be replaced after class load, through
 * reloadStatusManager. The detection flags live in a volatile static that any thread can swap.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

public final class BeautifierSession
{
    /**
     * Volatile so that a swap made by reloadStatusManager on one thread is seen by readers on
     * others; the remaining fields are final and fixed when the class initialises.
     */
    public static volatile StatusManager statusManager = StatusManager.getInstance();
    public static final BeautifierManager taskManager = BeautifierManager.getInstance();
    public static final BeautifierEditCenter editCenter = BeautifierEditCenter.getInstance();
    public static final Stylist stylist = Stylist.getInstance();
    public static final SkuManager2 skuManager = SkuManager2.getInstance();

    /**
     * getImageState and isStateReady read this field on every call, so they use whichever instance
     * was fetched last.
     */
    public static void reloadStatusManager()
    {
        statusManager = StatusManager.getInstance();
    }

    public static ImageStateInfo getImageState()
    {
        return statusManager.getImageStateInfo(statusManager.getCurrentImageId());
    }

    // The returned future completes when the task manager reports this exact task as done
    public static ListenableFuture<BeautifierTaskInfo> applyTask(final ImageStateInfo imageState, final BeautifierTaskInfo taskInfo)
    {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        // The listener is registered before runTask, so a finish reported while runTask is still
        // running still reaches it.
        taskManager.addListener(new BeautifierManager.BeautifierListener()
        {
            @Override
            public void onTaskFinished(BeautifierTaskInfo info)
            {
                // Identity comparison: finishes for any other task object are ignored, and the
                // listener stays registered until its own task is reported.
                if (info != taskInfo)
                    return;
                // Removing itself here keeps listeners from piling up across calls to applyTask.
                taskManager.removeListener(this);
                future.set(info);
            }
        });
        // The edit center is loaded with the given image's edit state first, so the task runs
        // against that image rather than whatever state was loaded before.
        editCenter.setEditState(imageState.getEditCenterData().getEditState(), false);
        editCenter.runTask(taskInfo);
        return future;
    }

    public static DataEditCenter getEditData()
    {
        // Any Throwable along the lookup chain, for example no state for the current image id, is
        // logged and replaced by a fresh empty DataEditCenter.
        try
        {
            return getImageState().getEditCenterData().getDataEditCenter();
        } catch (Throwable t)
        {
            Log.error("Cake", t);
        }
        return new DataEditCenter();
    }

    public static boolean isStateReady()
    {
        return statusManager.getCurrentProvider().hasState();
    }

    /** The detection the face engine is asked for (a detection task's description), kept for the tasks that follow. */
    public static final class DetectionFlagsHolder {
        /**
         * Volatile so a value passed to set on one thread is visible to get on another; it starts
         * as a plain detection task.
         */
        private static volatile BeautifierTaskInfo flags = getDefault();

        private DetectionFlagsHolder() {
        }

        public static BeautifierTaskInfo getDefault() {
            // Built afresh from the builder on each call, with detection as its only option.
            return BeautifierTaskInfo.builder().withDetection().build();
        }

        public static BeautifierTaskInfo defaultFlags() {
            return getDefault();
        }

        public static void set(BeautifierTaskInfo detection) {
            flags = detection;
        }

        public static BeautifierTaskInfo get() {
            return flags;
        }
    }

    /** The session's detection settings. */
    public static final DetectionSettings DEFAULT = new DetectionSettings();

    public static final class DetectionSettings {
        /** Face detection with the hair found too (for the hair dye). */
        public BeautifierTaskInfo getHairDyeFlags() {
            // Like the default flags, but the builder also adds the hair dye option.
            return BeautifierTaskInfo.builder().withDetection().withHairDye().build();
        }
    }
}
