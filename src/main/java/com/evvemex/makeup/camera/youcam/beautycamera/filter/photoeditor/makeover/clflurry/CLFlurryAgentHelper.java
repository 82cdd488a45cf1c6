package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.app.Activity;
import android.content.Context;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.utility.Log;
import com.torletro.uma.UMA;
import com.torletro.uma.countly.session.SessionListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's bridge to the analytics library: it keeps the analytics session (started with the
 * first visible activity, ended with the last), tells the registered session listeners, and hands
 * each event with its parameters to the library.
 */
public final class CLFlurryAgentHelper {
    private static final String TAG = "CLFlurryAgentHelper";
    private static final String CATEGORY = "YMK";
    /** The one thread that events are built and sent on. */
    public static final Scheduler EVENT_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(r -> new Thread(r, "CLFlurryEvent")));
    /** Events get a "BrandMode_" prefix while the brand (consultation) mode is on. */
    public static volatile boolean isBrandMode;

    private static SessionListener sessionListener;
    private static int startedActivities;
    private static String sessionId;
    private static int sessionIndex;

    private CLFlurryAgentHelper() {
    }

    public static void init(Context context) {
        isBrandMode = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
    }

    public static synchronized void registerListener(SessionListener listener) {
        sessionListener = listener;
    }

    /** The brand mode (and so the analytics key) changed: the running session ends and a new one starts. */
    public static synchronized void onApiKeyChanged() {
        isBrandMode = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
        if (sessionId != null) {
            endSession(null);
            startSession(null);
        }
    }

    public static synchronized void onStart(Activity activity) {
        if (startedActivities++ == 0) {
            startSession(activity);
        }
    }

    public static synchronized void onStop(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            endSession(activity);
        }
    }

    public static synchronized void startSession(Context context) {
        if (sessionId != null) {
            return;
        }
        sessionId = UUID.randomUUID().toString();
        sessionIndex++;
        Log.d(TAG, "session start " + sessionId);
        if (sessionListener != null) {
            sessionListener.onSessionStart(sessionId, String.valueOf(sessionIndex));
            sessionListener.onSessionCreated(CATEGORY, sessionId);
            sessionListener.onSessionStarted(sessionId, CATEGORY);
        }
    }

    public static synchronized void endSession(Context context) {
        if (sessionId == null) {
            return;
        }
        Log.d(TAG, "session end " + sessionId);
        if (sessionListener != null) {
            sessionListener.onSessionEnd(sessionId, String.valueOf(sessionIndex));
        }
        sessionId = null;
    }

    /** Sends the event on the calling thread. */
    public static void logEvent(CLFlurryEvent event) {
        Map<String, String> params = new HashMap<>(event.buildParams());
        if (event.getParams() != null) {
            params.putAll(event.getParams());
        }
        UMA.report(event.getEventName() + " " + params);
    }

    /** Sends the event and flushes the queue at once. */
    public static void logEventImmediately(CLFlurryEvent event) {
        logEvent(event);
        UMA.flush();
    }

    /** Sends the event later, on the event thread. */
    public static void logEventDeferred(CLFlurryEvent event) {
        EVENT_SCHEDULER.scheduleDirect(() -> logEvent(event));
    }
}
