package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.appindex;

import android.net.Uri;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reports the screens the user views (a deep link, a title and a description each) for app
 * indexing. No indexing service is linked into this build: the client keeps the viewed actions
 * while connected and logs them.
 */
public final class AppIndexClient {
    private static final String TAG = "AppIndexClient";
    private static final AppIndexClient INSTANCE = new AppIndexClient();
    private final Set<AppIndexAction> started = Collections.synchronizedSet(new LinkedHashSet<>());
    private volatile boolean connected;

    private AppIndexClient() {
    }

    public static AppIndexClient getInstance() {
        return INSTANCE;
    }

    /** One viewed screen. */
    public static final class AppIndexAction {
        public final Uri uri;
        public final String title;
        public final String description;

        AppIndexAction(Uri uri, String title, String description) {
            this.uri = uri;
            this.title = title;
            this.description = description;
        }
    }

    public AppIndexAction createAction(Uri uri, String title, String description) {
        return new AppIndexAction(uri, title, description);
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
        started.clear();
    }

    public void startAction(AppIndexAction action) {
        if (connected && action != null && started.add(action)) {
            Log.d(TAG, "view start " + action.uri + " " + action.title);
        }
    }

    public void endAction(AppIndexAction action) {
        if (action != null && started.remove(action)) {
            Log.d(TAG, "view end " + action.uri);
        }
    }
}
