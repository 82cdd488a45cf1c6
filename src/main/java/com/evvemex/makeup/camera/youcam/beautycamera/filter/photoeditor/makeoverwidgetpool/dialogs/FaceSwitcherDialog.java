package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows the photo being edited; a tap hands it to the exporter that puts it in the cloud album,
 * then closes.
 */
public class FaceSwitcherDialog extends Dialog {
    /** Takes the photo to the cloud album. */
    public interface CloudAlbumExporter {
        void exportToCloudAlbum(Bitmap photo);
    }

    private final ImageView imageView;
    private Bitmap image;
    private CloudAlbumExporter exporter;

    public FaceSwitcherDialog(Activity activity) {
        super(activity);
        imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(v -> {
            if (exporter != null && image != null) {
                exporter.exportToCloudAlbum(image);
            }
            dismiss();
        });
        setContentView(imageView);
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    public void setExporter(CloudAlbumExporter exporter) {
        this.exporter = exporter;
    }
}
