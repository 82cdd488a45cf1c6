package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.compare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Shows the "before" picture while the colour picker's compare button is held. */
public class CompareFragment extends Fragment {
    private ImageView imageView;
    private Bitmap bitmap;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    /** The picture to show; it may come before the view exists. The caller keeps ownership. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** Lets go of the picture so the caller may recycle it. */
    public void release() {
        bitmap = null;
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
    }
}
