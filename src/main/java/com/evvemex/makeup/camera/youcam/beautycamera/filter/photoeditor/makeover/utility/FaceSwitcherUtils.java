/*
 * Opens a face switcher dialog over the photo currently in the pan-zoom viewer. The dialog is
 * created and returned at once, but it receives its image, exporter and show call only later, in a
 * listener that FutureBinder attaches to the viewer's ready future through a permission wrapper.
 * The image is the bitmap passed in, or a view-engine session bitmap for the current image id when
 * that bitmap is null or recycled.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.PanZoomViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.FaceSwitcherDialog;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

public final class FaceSwitcherUtils {
    public static FaceSwitcherDialog showSwitcher(final Activity activity, final Bitmap photo, FaceSwitcherDialog.CloudAlbumExporter exporter) {
        PanZoomViewer panZoomViewer = (PanZoomViewer) activity.findViewById(R.id.panZoomViewer);
        // Without a viewer or its image info, no dialog is created and the caller gets null.
        if (panZoomViewer == null || panZoomViewer.getImageInfo() == null) {
            return null;
        }
        final FaceSwitcherDialog dialog = new FaceSwitcherDialog(activity);
        // The listener is wrapped with a permission check for this activity and bound with
        // CallingThread.MAIN. Only onSuccess is overridden here.
        FutureBinder.bind(panZoomViewer.getReadyFuture(), PermissionChecker.wrap(PermissionChecker.forActivity(activity), (FutureResultListener<Boolean>) new FutureResultListener<Boolean>() {
            @Override
            public void onSuccess(Boolean granted) {
                // A recycled bitmap can no longer be drawn, so this case falls back to the
                // engine's copy of the current image.
                if (photo == null || photo.isRecycled()) {
                    long position = StatusManager.getInstance().getCurrentImageId();
                    PhotoSession photoSession = ViewEngine.getInstance().acquireSession(position, 1.0d, null);
                    if (photoSession == null || photoSession.getImageBuffer() == null) {
                        Log.error("FaceSwitcherUtils", "openSwitcher", new Throwable("get ViewEngine Buffer null"));
                        // On failure the status manager is reset and any session is released. The
                        // dialog the caller already holds is then never shown.
                        StatusManager.getInstance().reset();
                        if (photoSession != null) {
                            photoSession.release();
                        }
                        return;
                    }
                    dialog.setImage(photoSession.getBitmap());
                    // Each path that acquires a session releases it, here after its bitmap has
                    // been handed to the dialog.
                    photoSession.release();
                } else {
                    dialog.setImage(photo);
                }
                dialog.setExporter(exporter);
                dialog.show();
            }
        }), CallingThread.MAIN);
        // This returns before onSuccess runs, so the caller gets a dialog that has not been shown
        // yet and may never be.
        return dialog;
    }
}
