package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import java.lang.ref.WeakReference;

/**
 * Download of a look from its item in the look list, without leaving the panel.
 */
final class InPlaceDownload {
    private InPlaceDownload() {
    }

    /**
     * Ends a look's download in its list. Holds the adapter weakly: a running download does not
     * keep the panel alive.
     */
    static final class Session {
        private final WeakReference<HairDyeAdapter> adapterRef;

        Session(HairDyeAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        void onCompleted(MakeupItemMetadata metadata) {
            refresh(metadata);
        }

        void onFailed(MakeupItemMetadata metadata) {
            refresh(metadata);
        }

        private void refresh(MakeupItemMetadata metadata) {
            HairDyeAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.removeDownload(metadata.getGuid());
                int position = adapter.findLookPosition(metadata.getGuid());
                if (position >= 0) {
                    adapter.notifyItemChanged(position);
                }
            }
        }
    }
}
