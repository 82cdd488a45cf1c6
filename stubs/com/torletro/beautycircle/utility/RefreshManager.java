package com.torletro.beautycircle.utility;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for outside code: the community SDK's change notifiers, each handing a bundle to
 * its listeners.
 */
public final class RefreshManager {
    /** Cloud album events: the bundle holds "CloudAlbumEventType" and, on upload, "MD5". */
    public static final Notifier cloudAlbumNotifier = new Notifier();
    /** Follow changes: the bundle holds "userId" and "followFlag". */
    public static final Notifier followNotifier = new Notifier();

    /** The kinds of cloud album event. */
    public enum CloudAlbumEventType {
        UploadStart, UploadSuccess, UploadFail
    }

    /** Hears one notifier. */
    public interface RefreshListener {
        void onEvent(Bundle bundle);
    }

    private RefreshManager() {
    }

    /** Hands each event to its listeners. */
    public static final class Notifier {
        private final List<RefreshListener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(RefreshListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(RefreshListener listener) {
            listeners.remove(listener);
        }

        public void notify(Bundle bundle) {
            for (RefreshListener l : listeners) l.onEvent(bundle);
        }
    }
}
