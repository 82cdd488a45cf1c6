/*
 * Keeps one image loader per activity in a weak map: the first request for an activity creates a
 * loader, and later views of that activity reuse it. Each loader decodes images from app assets,
 * using the path string as the source, and keeps the decoded drawables in memory only. Callers
 * load asynchronously through loadInto or displayImage, or synchronously through
 * getCachedDrawable, which checks the same cache and fills it on a miss. Turning the cache off
 * gives every call a unique key, so no later lookup matches.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photozoompage.imageloader.BaseImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photozoompage.imageloader.ImageLoaderConfig;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.AssetUtils;

import java.util.Map;

public class ActivityImageLoader extends BaseImageLoader {

    /**
     * Keys are held weakly, so an entry disappears once its activity is garbage collected, even if
     * release is never called.
     */
    private static final Map<Activity, ActivityImageLoader> instances = new java.util.WeakHashMap<>();

    /**
     * The view's context must be an Activity, and it must be a FragmentActivity when a loader is
     * created, or the casts throw ClassCastException.
     */
    public static ActivityImageLoader getForView(View view) {
        return getForActivity((Activity) view.getContext());
    }

    public static ActivityImageLoader getForActivity(Activity host) {
        ActivityImageLoader imageLoader = instances.get(ActivityIntentSource.resolve(host));
        if (imageLoader == null) {
            imageLoader = createForActivity(host);
            instances.put(host, imageLoader);
        }
        return imageLoader;
    }

    public static ActivityImageLoader createForActivity(final Activity host) {
        // Disk caching is off and the memory cache is sized by the 0.15 fraction given to the
        // builder, so decoded images live only in memory for this activity's loader.
        ImageLoaderConfig.Builder configBuilder = new ImageLoaderConfig.Builder(host, null);
        configBuilder.diskCacheEnabled = false;
        configBuilder.setMemCacheSizePercent(0.15f);
        ActivityImageLoader imageLoader = new ActivityImageLoader(host);
        imageLoader.addImageCache(((FragmentActivity) host).getSupportFragmentManager(), configBuilder);
        return imageLoader;
    }

    public static void release(Activity host) {
        ActivityImageLoader previousImageLoader = instances.get(ActivityIntentSource.resolve(host));
        if (previousImageLoader != null) {
            instances.remove(ActivityIntentSource.resolve(host));
        }
    }


    private ActivityImageLoader(Activity host) {
        super(host);
    }

    // loads the bitmap from the assets
    @Override
    public Bitmap processBitmap(Object data, boolean fromCache) {
        // Any data object is turned into its string form, so a null becomes the path "null"; the
        // fromCache flag is not consulted.
        return AssetUtils.decodeBitmap(String.valueOf(data));
    }

    public static void displayImage(final ImageView iconView, final String rawUrl) {
        ActivityImageLoader.getForView(iconView).loadInto(rawUrl, iconView);
    }

    @Override
    @Deprecated
    public void loadImage(Object url, ImageView imageView, Object extra) {
        super.loadImage(url, imageView, extra);
    }

    public void loadInto(final String rawUrl, final ImageView imageView) {
        loadImage(rawUrl, imageView, false);
    }

    /**
     * Runs on the caller's thread. An empty path gives null, a cache hit is returned as is, and a
     * miss decodes the asset and stores the drawable. With the cache disabled, each getCacheKey
     * call yields a new key, such as "key#100" for the lookup and "key#250" for the store, so the
     * asset is decoded every time.
     */
    public BitmapDrawable getCachedDrawable(final String rawUrl ) {
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }
        ImageLoaderConfig config = getImageCache();
        BitmapDrawable drawable = null;
        if (config != null) {
            drawable = config.getDrawable(getCacheKey(rawUrl));
        }
        if (drawable == null) {
            Bitmap bitmap = processBitmap(rawUrl, false);
            if (bitmap != null) {
                drawable = new BitmapDrawable(resources, bitmap);
                if (config != null) {
                    config.putDrawable(getCacheKey(rawUrl), drawable);
                }
            }
        }
        return drawable;
    }

    public void loadImageWithListener(String url, ImageView imageView, ImageLoadListener listener) {
        super.loadImageWithListener(url, imageView, listener);
    }

    /**
     * Volatile so that a change made on one thread is seen by whichever thread next calls
     * getCacheKey.
     */
    private volatile boolean cacheEnabled = true;

    /** With the cache off every load reads the image again (no cached entry matches). */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    @Override
    public String getCacheKey(String rawUrl) {
        return cacheEnabled ? super.getCacheKey(rawUrl) : super.getCacheKey(rawUrl) + "#" + System.nanoTime();
    }
}
