/*
 * Keeps one shared list of listeners and, on the first start call, registers a broadcast receiver
 * for external-storage removed, unmounted, bad-removal and eject events. Each broadcast's data URI
 * is passed to every listener registered at that moment. Listeners can be added or removed at any
 * time, including during delivery.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.pf.common.AppContext;

import java.util.concurrent.CopyOnWriteArrayList;

/** Watches the external storage being removed or unmounted and tells the listening activities. */
public final class StorageMonitor {
    /** Told the storage URI whose state changed. */
    public interface Listener {
        void onStorageChanged(Uri storage);
    }

    private static final StorageMonitor INSTANCE = new StorageMonitor();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Read and set only inside the synchronized start method, so the receiver is registered at
     * most once and later calls return early.
     */
    private boolean watching;

    private StorageMonitor() {
    }

    public static StorageMonitor getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        // addIfAbsent keeps a listener from being added twice, so it hears each change once.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized void startWatchingExternalStorage() {
        if (watching) {
            return;
        }
        watching = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry the storage path as a file URI, and a filter without a data
        // scheme would not match them.
        filter.addDataScheme("file");
        // The application context ties the receiver to the app rather than to any one activity.
        AppContext.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The copy-on-write list iterates a snapshot, so a listener removing itself during
                // its callback does not disturb this loop.
                for (Listener listener : listeners) {
                    listener.onStorageChanged(intent.getData());
                }
            }
        }, filter);
    }
}
