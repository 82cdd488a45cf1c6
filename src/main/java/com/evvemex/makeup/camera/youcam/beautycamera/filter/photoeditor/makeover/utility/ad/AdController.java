package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pfAD.AdInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one ad slot (banner, tile, photo-picker header) and answers which placements may show ads:
 * none for a premium user, and none whose unit the ad set-up lacks. The app's own class, not a
 * stand-in; the ad network under it is outside code that can't be had (the ad stand-in,
 * com.pfAD.AdInfo), so a slot loads nothing and shows nothing.
 */
public class AdController {
    /** How a loaded ad enters its slot. */
    public enum AnimationType { NONE, FADE_IN }

    private static final List<Runnable> pending = new ArrayList<>();
    private static boolean initialized;

    private AdConfig config;
    private AdCallback callback;
    private AdListener adListener;
    private NativeAdListener nativeAdListener;
    private ViewGroup container;
    private AnimationType animationType = AnimationType.NONE;
    private boolean reload;

    static void onInitialized() {
        List<Runnable> run;
        synchronized (pending) {
            initialized = true;
            run = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : run) {
            r.run();
        }
    }

    /** Runs the task once the ad set-up is done (at once if it is). */
    public static void runWhenInitialized(Runnable task) {
        synchronized (pending) {
            if (!initialized) {
                pending.add(task);
                return;
            }
        }
        task.run();
    }

    public static boolean isAdEnabled() {
        return !IAPInfo.getInstance().isPremium() && !AdConfig.getInstance().units.isEmpty();
    }

    public static boolean isAdEnabled(String key) {
        return !IAPInfo.getInstance().isPremium() && getAdInfo(key) != null;
    }

    public static AdConfig.AdInfo getAdInfo(String key) {
        return key == null ? null : AdConfig.getInstance().units.get(key);
    }

    /** Whether a slot keeps its place while its ad has no content. */
    public static boolean isAdSlotAlwaysShown() {
        return false;
    }

    public static AdController getInstance(Context context) {
        return new AdController();
    }

    public void init(Activity activity, AdCallback callback, AdConfig config, boolean preload) {
        this.callback = callback;
        this.config = config;
    }

    /** Asks for an ad; none comes, so the slot hears of a failure. */
    public void requestAd(AdCallback listener) {
        if (listener != null) {
            listener.onAdFailed();
        }
    }

    public void requestAd(AdListener listener) {
        this.adListener = listener;
        if (callback != null) {
            callback.onAdFailed();
        }
    }

    /** The ad held by the slot: none. */
    public AdInfo getAdInfo() {
        return null;
    }

    public void setAnimationType(AnimationType type) {
        this.animationType = type;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void setAdListener(NativeAdListener listener) {
        this.nativeAdListener = listener;
    }

    /** The slot's loaded native ad: none, as no ad network runs. */
    public NativeAd getNativeAd() {
        return null;
    }

    /** Shows the native ad in the container's image view; there is none to show. */
    public void bindView(ViewGroup container, int imageViewId) {
        this.container = container;
    }

    /** Asks for a native ad; none comes, so the listener hears of a failure. */
    public void loadAd(AdConfig.AdLoadListener listener, AdConfig.LoadOptions options, Activity activity) {
        listener.onFailed();
        if (nativeAdListener != null) {
            nativeAdListener.onAdFailed();
        }
    }

    /** A loaded native ad. */
    public interface NativeAd {
        boolean isReady();
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void attachContainer(View root, int containerId) {
        View view = root.findViewById(containerId);
        container = view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public void clearAd() {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public void refresh() {
        clearAd();
    }

    /** Stops the slot's work for the activity that leaves. */
    public void pause(Activity activity) {
        reload = false;
    }

    public void destroy() {
        clearAd();
        container = null;
        callback = null;
        adListener = null;
        nativeAdListener = null;
    }
}
