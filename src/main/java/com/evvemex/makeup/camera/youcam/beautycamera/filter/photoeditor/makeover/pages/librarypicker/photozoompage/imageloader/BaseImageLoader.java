package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photozoompage.imageloader;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into image views off the main thread: the subclass decodes (processBitmap), the
 * result is kept in the memory cache and shown in the view if the view still asks for it.
 */
public abstract class BaseImageLoader {
    /** Told when an image is ready; it puts it in the view. */
    public interface ImageLoadListener {
        void onImageLoaded(ImageView imageView, Bitmap bitmap);
    }

    /** Shows the image with the given number of pixels cut off each edge. */
    public static class CropListener implements ImageLoadListener {
        private final int margin;

        public CropListener(int margin) {
            this.margin = margin;
        }

        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap) {
            int w = bitmap.getWidth() - 2 * margin;
            int h = bitmap.getHeight() - 2 * margin;
            imageView.setImageBitmap(w > 0 && h > 0 ? Bitmap.createBitmap(bitmap, margin, margin, w, h) : bitmap);
        }
    }

    private static final ImageLoadListener SHOW = ImageView::setImageBitmap;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Resources resources;
    private ImageLoaderConfig imageCache;

    protected BaseImageLoader(Activity host) {
        resources = host.getResources();
    }

    /** Decodes the image of data (a URL, path or asset name); null when it can't. */
    public abstract Bitmap processBitmap(Object data, boolean fromCache);

    public void addImageCache(FragmentManager fragmentManager, ImageLoaderConfig.Builder builder) {
        imageCache = new ImageLoaderConfig(builder);
    }

    public ImageLoaderConfig getImageCache() {
        return imageCache;
    }

    public String getCacheKey(String rawUrl) {
        return String.valueOf(rawUrl);
    }

    public void loadImage(Object url, ImageView imageView, Object extra) {
        load(url, imageView, SHOW);
    }

    public void loadImageWithListener(String url, ImageView imageView, ImageLoadListener listener) {
        load(url, imageView, listener);
    }

    private void load(final Object url, final ImageView imageView, final ImageLoadListener listener) {
        final String key = getCacheKey(String.valueOf(url));
        imageView.setTag(key);
        BitmapDrawable cached = imageCache != null ? imageCache.getDrawable(key) : null;
        if (cached != null) {
            listener.onImageLoaded(imageView, cached.getBitmap());
            return;
        }
        imageView.setImageDrawable(null);
        EXECUTOR.execute(() -> {
            final Bitmap bitmap = processBitmap(url, false);
            if (bitmap == null) {
                return;
            }
            if (imageCache != null) {
                imageCache.putDrawable(key, new BitmapDrawable(resources, bitmap));
            }
            mainHandler.post(() -> {
                if (key.equals(imageView.getTag())) {
                    listener.onImageLoaded(imageView, bitmap);
                }
            });
        });
    }
}
