/*
 * Keeps per-image edit histories apart from the global ones, one StatusProvider per image id of a
 * single local session type. Providers are created on first use and share a session folder named
 * by the type's tag; clear drops every history and its dump files.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import android.os.AsyncTask;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.TaskCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.FineTuneToolBar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Histories kept apart from the global ones (fine-tune), one StatusProvider per image. */
class SessionManagerLocal {
    enum LocalSessionType {
        FINE_TUNE("_fine_tune");

        final String tag;

        LocalSessionType(String tag) {
            this.tag = tag;
        }
    }

    private final LocalSessionType type;
    private final Map<Long, StatusProvider> providers = new ConcurrentHashMap<>();

    SessionManagerLocal(LocalSessionType type) {
        this.type = type;
    }

    StatusProvider getProvider(long imageId) {
        StatusProvider provider = providers.get(imageId);
        if (provider == null) {
            // The tag suffixes the folder, so FINE_TUNE providers use files-dir
            // "/session_fine_tune", shared across images.
            provider = new StatusProvider(imageId, type.tag);
            providers.put(imageId, provider);
        }
        return provider;
    }

    /**
     * Each provider deletes its dumped states before the map forgets it.
     */
    void clear() {
        for (StatusProvider provider : providers.values()) {
            provider.clear();
        }
        providers.clear();
    }

    /**
     * Checks the map first so a query never creates a provider.
     */
    boolean hasImageState(long imageId) {
        return providers.containsKey(imageId) && providers.get(imageId).hasState();
    }

    /**
     * Creates an empty provider when missing, yielding null.
     */
    ImageStateInfo getImageState(long imageId) {
        return getProvider(imageId).getCurrentState();
    }

    void saveImageState(ImageStateInfo info, PhotoSession session, FineTuneToolBar.FineTuneTabType tab) {
        getProvider(info.imageId).saveState(info, session, tab);
    }

    void saveImageState(ImageStateInfo info, PhotoSession session, FineTuneToolBar.FineTuneTabType tab, TaskCallback callback) {
        // The serial executor runs queued saves one at a time in submission order.
        new ImageStateApplyTask(getProvider(info.imageId), info, session, tab, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
