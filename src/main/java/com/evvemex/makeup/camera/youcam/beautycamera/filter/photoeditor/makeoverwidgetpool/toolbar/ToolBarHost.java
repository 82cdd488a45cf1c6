/*
 * Adds one step to the status-aware fragment. scheduleTopToolBarUpdate asks the subclass to
 * prepare hiding, and when the subclass reports that it is hidden, the top toolbar is refreshed
 * and a future is completed.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;


import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public abstract class ToolBarHost extends StatusAwareFragment{
    public interface HideCallback {
        void onHidden();
    }

    abstract protected void prepareHide(final ToolBarHost.HideCallback callback);

    protected final ListenableFuture<BeautifierTaskInfo> scheduleTopToolBarUpdate() {
        // The future completes only when prepareHide calls onHidden. If it never does, the future
        // stays pending.
        SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        prepareHide(new ToolBarHost.HideCallback() {
            @Override
            public void onHidden() {
                TopToolBar topToolBar = getTopToolBar();
                if (topToolBar != null) {
                    topToolBar.update(false);
                }
                // Completed with null in every case, even with no toolbar, so waiters get no task
                // info.
                future.set(null);
            }
        });
        return future;
    }
}
