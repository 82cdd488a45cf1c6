/*
 * Starts high-priority downloads of looks and keeps a looks panel's list in step with them.
 * buildDownloadTask configures and starts a download for a look's metadata. LooksPanelUpdater
 * forwards progress, resets and deletions to the LooksImageAdapter of a RecyclerView. It holds
 * that view only weakly, so the view can be collected while downloads run.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDownloadLookEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.References;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class LookDownloadUtility {
    /**
     * Marks the download as coming from looks, keys it by the look's download URI, gives it HIGH
     * priority, and starts it before the task is returned.
     */
    public static DownloadTask buildDownloadTask(MakeupItemMetadata lookMetadata) {
        return DownloadMakeupHelper.Downloader.create(lookMetadata)
                .setFromLooks(true)
                .setDownloadKey(DownloadKey.Factory.fromUrl(lookMetadata.getDownloadUri().toString()))
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .startDownload();
    }

    /** Starts the look's download (buildDownloadTask). */
    public static DownloadTask download(MakeupItemMetadata lookMetadata) {
        return buildDownloadTask(lookMetadata);
    }

    public static class LooksPanelUpdater {
        /**
         * Held weakly so the updater does not keep the RecyclerView alive; every public method
         * rechecks it through getLooksAdapter.
         */
        private Reference<RecyclerView> recyclerViewRef = References.empty();

        public LooksPanelUpdater(RecyclerView recyclerView) {
            // Replaces the reference only when it does not already point at the given view.
            if (this.recyclerViewRef.get() != recyclerView) {
                this.recyclerViewRef = new WeakReference<>(recyclerView);
            }
        }

        /**
         * Yields null when the view has been collected or its adapter is not a LooksImageAdapter,
         * and callers then do nothing.
         */
        private LooksImageAdapter getLooksAdapter() {
            RecyclerView view = this.recyclerViewRef.get();
            if (view == null) {
                return null;
            }
            RecyclerView.Adapter adapter = view.getAdapter();
            return adapter instanceof LooksImageAdapter ? (LooksImageAdapter)adapter : null;
        }

        public void updateProgress(MakeupItemMetadata lookMetadata, double progress) {
            LooksImageAdapter looksAdapter = getLooksAdapter();
            if (looksAdapter != null) {
                looksAdapter.updateDownloadProgress(lookMetadata.getGuid(), this.recyclerViewRef.get(), progress);
            }
        }

        /**
         * Clears the look's download state, then notifyDataSetChanged redraws the whole list, not
         * just that item.
         */
        public void refreshItem(MakeupItemMetadata lookMetadata) {
            LooksImageAdapter looksAdapter = getLooksAdapter();
            if (looksAdapter != null) {
                looksAdapter.resetDownloadState(lookMetadata.getGuid());
                looksAdapter.notifyDataSetChanged();
            }
        }

        public void deleteAndRefresh(MakeupItemMetadata lookMetadata) {
            // The look's download folder is deleted first, whether or not a panel adapter is still
            // reachable.
            FileUtils2.deleteRecursively(new File(DownloadFolderHelper.getFolderPath(lookMetadata.asDownloadItem(true))));
            LooksImageAdapter looksAdapter = getLooksAdapter();
            if (looksAdapter != null) {
                looksAdapter.resetDownloadState(lookMetadata.getGuid());
                looksAdapter.notifyDataSetChanged();
            }
        }
    }
}
