/*
 * Follows a browser tab's navigation events to send browser-status and page-load events and to
 * start and end analytics sessions through CLFlurryAgentHelper. tabShownCount is shows minus
 * hides. The callback registers itself on the first show and unregisters when the count returns to
 * zero, and each hide ends a session one second later on the main thread. onServiceLost rebalances
 * the count when the browser service disconnects.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torletro.beautycircle.controller.clflurry.PageLoadEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.pf.common.browser.ChromeTabs;
import com.pf.common.utility.Log;

public class TabSessionCallback extends ChromeTabs.BaseCallback {

    /**
     * Bound to the main looper, so the delayed session end runs on the main thread whichever
     * thread delivered the hide.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shows not yet matched by a hide; onTabHidden never lets it drop below zero.
     */
    private int tabShownCount;
    private long startTime;
    private final String tag = "BaseCallback";
    /**
     * Set by the first reportOnce call, so its session end happens once per instance.
     */
    private boolean loadReported;

    private YMKClickFeatureRoomPromotionButtonEvent.Builder browserCallback;

    public TabSessionCallback(YMKClickFeatureRoomPromotionButtonEvent.Builder callback, long startTime) {
        this.browserCallback = callback;
        this.startTime = startTime;
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        // Codes 1, 2, 5 and 6 are handled; any other code is ignored.
        switch (navigationEvent) {
            case 1:
                // Navigation started: the page is loading.
                if (browserCallback != null
                        && browserCallback.getStatus() != YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING) {
                    browserCallback.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    browserCallback.setStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADING).build().send();
                }

                // A start time of zero means none was supplied, so no page-load event is built.
                if (startTime != 0L)
                {
                    new PageLoadEvent(PageLoadEvent.toEventTime(System.currentTimeMillis()), startTime, "loading");
                }
                break;
            case 2:
                // Navigation finished: the page is loaded.
                if (browserCallback != null) {
                    browserCallback.setBrowserType(YMKClickFeatureRoomPromotionButtonEvent.BrowserType.CHROMETAB);
                    browserCallback.setStatus(YMKClickFeatureRoomPromotionButtonEvent.BrowserStatus.LOADED).build().send();
                    browserCallback = null; // No more used; release it.
                }

                if (startTime != 0L)
                {
                    new PageLoadEvent(PageLoadEvent.toEventTime(System.currentTimeMillis()), startTime, "loaded");
                }
                break;
            case 5:
                // The tab became visible.
                Log.d(tag, "TAB_SHOWN");
                // Only the first show registers the callback; later shows just raise the count.
                if (++tabShownCount == 1) {
                    register(this);
                }
                CLFlurryAgentHelper.startSession(getContext());
                reportOnce();
                break;
            case 6:
                // The tab was hidden.
                Log.d(tag, "TAB_HIDDEN");
                onTabHidden();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onServiceLost() {
        // Nothing to recover when no show is pending.
        if (tabShownCount <= 0) {
            return;
        }

        Log.i(tag, "Service lost. Recover the session counter. (counter=" + tabShownCount + ")");
        // Ends one session for each extra show until one remains, and onTabHidden then handles the
        // last. With a count of 3, two sessions end at once, the count falls to 0, the callback
        // unregisters and a third session ends a second later.
        while (tabShownCount > 1) {
            CLFlurryAgentHelper.endSession(getContext());
            --tabShownCount;
        }
        onTabHidden();
        reportOnce();
    }

    private void onTabHidden() {
        if (tabShownCount <= 0) {
            return;
        }

        --tabShownCount;
        if (tabShownCount == 0) {
            unregister(this);
        }

        // End the session a second later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CLFlurryAgentHelper.endSession(getContext());
            }
        }, 1000L);
    }

    private Context getContext() {
        return Globals.getInstance();
    }

    private void reportOnce() {
        if (!loadReported) {
            loadReported = true;
            CLFlurryAgentHelper.endSession(Globals.getInstance().getApplicationContext());
        }
    }
}
