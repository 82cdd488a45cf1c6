/*
 * A busy session that also controls a window's status bar color, attached views, window callback,
 * dialogs and visibility. NO_OP ignores every call, close included, so it can be passed wherever a
 * session is required but nothing should change.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.view.View;
import android.view.Window;

import w.dialogs.DialogCallback;

public interface ViewSession extends BusySession {
    void setStatusBarColor(int color);

    void attachView(View view);

    void setWindowCallback(Window.Callback callback);

    void setViews(Iterable<View> views);

    void showDialog(DialogCallback dialog);

    void setVisible(boolean show);

    /**
     * Shared instance; because it holds no state, any number of callers can reuse it.
     */
    ViewSession NO_OP = new ViewSession() {
        @Override
        public void setStatusBarColor(int color) {

        }

        @Override
        public void attachView(View view) {

        }

        @Override
        public void setWindowCallback(Window.Callback callback) {

        }

        @Override
        public void setViews(Iterable<View> views) {

        }

        @Override
        public void showDialog(DialogCallback dialog) {

        }

        @Override
        public void setVisible(boolean show) {

        }

        @Override
        public void close() {

        }
    };
}
