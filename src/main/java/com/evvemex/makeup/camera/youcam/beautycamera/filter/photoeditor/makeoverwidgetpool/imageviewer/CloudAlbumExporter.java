package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.imageviewer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;

/**
 * Sets an edit page's image viewer up with its start options (the AI beauty advisor's edit page):
 * the fit of the image, wholly inside the viewer (FIT_CENTER) or covering it (CENTER_CROP).
 */
public class CloudAlbumExporter {
    private final ImageViewer.InitOptions options;

    public CloudAlbumExporter(Activity activity, ImageViewer.InitOptions options) {
        this.options = options;
        apply(activity.getWindow().getDecorView());
    }

    /** Fits every image viewer in the view's tree. */
    private void apply(View view) {
        if (view instanceof ImageViewer) {
            ((ImageView) view).setScaleType(options.fitOption == ImageViewer.FitOption.TOUCH_FROM_OUTSIDE
                    ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                apply(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
