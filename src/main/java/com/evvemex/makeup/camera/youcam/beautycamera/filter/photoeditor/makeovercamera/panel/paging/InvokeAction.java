/*
 * Carries download events for looks back to a BasePagingSource through a weak reference, clearing
 * the look's pending mark and refreshing its row, and builds download tasks through
 * LookDownloadUtility.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDownloadLookEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LookDownloadUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.References;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

class InvokeAction {

    static class LookDownloadCallback {
        /**
         * Held weakly, so a pending download does not keep the paging source alive; events
         * arriving after the source is collected only run the steps that do not need it.
         */
        private Reference<BasePagingSource> callbackRef;

        LookDownloadCallback(BasePagingSource source) {
            this.callbackRef = References.empty();
            // Replaces the empty reference with a weak reference to the source whenever the two
            // differ.
            if (callbackRef.get() != source) {
                this.callbackRef = new WeakReference<>(source);
            }
        }

        private BasePagingSource get() {
            return callbackRef.get();
        }

        public void onProgress(MakeupItemMetadata metadata, double progress) {
            BasePagingSource lookCallback = get();
            if (lookCallback != null) {
                // Passes the progress as a payload, so the row gets a partial update instead of a
                // full rebind.
                lookCallback.notifyItemChanged(lookCallback.findLookPosition(metadata.getGuid()), Double.valueOf(progress));
            }
        }

        public void onDownloadFinished(MakeupItemMetadata metadata) {
            BasePagingSource lookCallback = get();
            if (lookCallback != null) {
                lookCallback.removePendingGuid(metadata.getGuid());
                lookCallback.notifyItemChanged(lookCallback.findLookPosition(metadata.getGuid()));
            }
        }

        public void onDownloadReset(MakeupItemMetadata metadata) {
            // Deletes the look's download folder first, so this runs even when the paging source
            // is gone.
            FileUtils2.delete(new File(DownloadFolderHelper.getFolderPath(metadata.asDownloadItem(true))));
            BasePagingSource lookCallback = get();
            if (lookCallback != null) {
                lookCallback.removePendingGuid(metadata.getGuid());
                lookCallback.notifyItemChanged(lookCallback.findLookPosition(metadata.getGuid()));
            }
        }
    }

    static DownloadTask createDownloadTask(MakeupItemMetadata metadata) {
        return LookDownloadUtility.buildDownloadTask(metadata);
    }

}
