/*
 * Base for analytics events. A subclass passes an event name and optional version, fills a map,
 * and hands it to attachParams. attachParams stamps session and country keys, drops null values
 * and keeps that map as the event's params. send, sendImmediately and sendDeferred pass the event
 * to CLFlurryAgentHelper, while buildParams supplies shared keys such as initial source, app type,
 * brand-mode and barcode fields. Session, campaign, customer and store ids live in static state,
 * so each event built afterwards carries whatever was set last.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.content.Intent;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.common.check.NullCheck;
import com.pf.common.utility.StringConverter;
import com.pf.common.utility.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Remark: the base class of easy to use Event
 */
public class CLFlurryEvent {

    /**
     * Null when the deprecated one-argument constructor is used. createBaseParams rejects a null
     * version, so such subclasses write "ver" themselves.
     */
    private final String version;
    private final String eventName;
    /**
     * Null until attachParams stores a map with at least one non-null entry, or until mergeParams
     * runs. attachParams replaces this map instead of merging into it.
     */
    Map<String, String> params;

    @Deprecated
    public CLFlurryEvent(final String eventName) {
        this(eventName, null);
    }

    public CLFlurryEvent(final String eventName, final String version) {
        this.eventName = eventName;
        this.version = version;
    }

    String getEventName() {
        // Exclusive mode wins over brand mode. An event named X is logged as "ExclusiveMode_X"
        // when both modes are active, and as "BrandMode_X" only when brand mode alone is active.
        return ExclusiveModeUnit.isActive() ? "ExclusiveMode_" +eventName :
                CLFlurryAgentHelper.isBrandMode ?
                "BrandMode_" + eventName :
                eventName;
    }

    void mergeParams(final Map<String, String> params) {
        if (this.params == null) {
            // The first merge copies the given map, so later changes to the caller's map do not
            // reach this one. Later merges overwrite keys already present.
            this.params = new HashMap<>(params);
        } else {
            this.params.putAll(params);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Mutates the caller's map in place and keeps that same object, so later changes a builder
     * makes to its map also change this event's params. A null map leaves params untouched.
     * Session ids are copied now, so an event built before onSessionStart carries empty ids.
     */
    public void attachParams(final Map<String, String> params) {
        if (params == null) {
            return;
        }

        //Please save the session_id and session_id_idx at first
        params.put("session_id", sessionId);
        params.put("session_id_idx", sessionIdIdx);
        params.put("app_country", CountrySettings.getCountryCode());

        // Null-valued keys are collected first and removed afterwards, because removing from a
        // HashMap while iterating its entry set throws ConcurrentModificationException.
        Collection<String> nullMapKeys = new ArrayList<>();

        // Check if there is null value in the parameter.
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (value == null) {
                nullMapKeys.add(key);
            }
        }

        // Remove params with null value.
        for (final String key : nullMapKeys) {
            params.remove(key);
        }

        // Only reached when every entry, including the session and country ones, was null. params
        // then becomes null instead of an empty map.
        if (params.isEmpty()) {
            this.params = null;
        } else {
            ///Parameters should be saved at this.params only
            this.params = params;
        }
    }

    private int priority = 1;

    public int getPriority() {
        return priority;
    }

    @Deprecated
    static Map<String, String> createParams(final String version, final String operation) {
        final Map<String, String> params = new HashMap<>();
        params.put("ver", version);
        params.put("operation", operation);
        return params;
    }

    /**
     * Seeds the map with the version given to the two-argument constructor. NullCheck rejects a
     * null version, so events built with the one-argument constructor must not call this.
     */
    final Map<String, String> createBaseParams() {
        final Map<String, String> params = new HashMap<>();
        params.put("ver", NullCheck.requireNonNull(version, "mVersion can't be null"));
        return params;
    }

    final Map<String, String> createParamsForOperation(final String operation) {
        final Map<String, String> params = createBaseParams();
        params.put("operation", operation);
        return params;
    }

    @Deprecated
    static void putNetworkFlag(final Map<String, String> params) {
        // Old key, 1/0 value
        params.put("network", YMKNetworkAPI.isNetworkAvailable() ? "1" : "0");
    }

    /**
     * Writes the same "network" key as putNetworkFlag, but with "yes"/"no" instead of "1"/"0";
     * whichever runs last wins.
     */
    static void putNetworkType(final Map<String, String> params) {
        // New key, yes/no type
        params.put("network", yesNo(YMKNetworkAPI.isNetworkAvailable()));
    }

    public final void send() {
        CLFlurryAgentHelper.logEvent(this);
    }

    final void sendImmediately() {
        CLFlurryAgentHelper.logEventImmediately(this);
    }

    final void sendDeferred() {
        CLFlurryAgentHelper.logEventDeferred(this);
    }

    // Used to store more increase parameters.
    public Map<String, String> buildParams() {
        // Returns a new map of shared fields that never includes this event's own params. It only
        // reads them to detect a barcode_scan source.
        final Map<String, String> params = new HashMap<>();

        // initial source/ID
        {
            // A subclass returning true from skipsInitialSource omits both initial keys. Empty
            // values are skipped instead of being sent as empty strings.
            if (!skipsInitialSource()) {
                if (!TextUtils.isEmpty(getInitialSource())) {
                    params.put("initial_source", getInitialSource());
                }
                if (!TextUtils.isEmpty(getInitialId())) {
                    params.put("initial_id", getInitialId());
                }
            }
        }

        // App type (general/China) and version
        {
            params.put("app_type", StoreProvider.CURRENT.isChina() ? "china" : "generic");
            params.put("appversion_index", "30191731");
        }

        // Brand mode
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            params.put("brand_id", QuickLaunchPreferenceHelper.LaunchFlags.getBrandId());
            params.put("active", yesNo(ConsultationModeUnit.isFromDeepLink()));
            params.put("server_type", YMKNetworkAPI.isTestServer() ? "test" : "production");
            if (!TextUtils.isEmpty(ConsultationModeUnit.getBrandRegion())) {
                params.put("storeId", ConsultationModeUnit.getBrandRegion());
            }

            if (!TextUtils.isEmpty(com.torletro.beautycircle.utility.AccountManager.getAccountId())) {
                params.put("ba_id", com.torletro.beautycircle.utility.AccountManager.getAccountId());
            }

            // brandmode_session and cam_type are added only when SessionStart returns a positive
            // id. A zero or negative id leaves out both keys.
            final long brandSession = SessionStart.getInitialId();
            if (brandSession > 0) {
                params.put("brandmode_session", String.valueOf(brandSession));
                params.put("cam_type", EventHelper.getCamTypeName());
            }
        }

        // Exclusive mode
        if (ExclusiveModeUnit.isActive() && !TextUtils.isEmpty(ExclusiveModeUnit.getCurrentId())) {
            params.put("emid", ExclusiveModeUnit.getCurrentId());
        }

        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.getRequester())) {
            params.put("requester", StringConverter.convert(QuickLaunchPreferenceHelper.getRequester()));
        }

        // When the event's own source is barcode_scan, the static campaign, customer and store ids
        // from the setters below are added. The storeId written here replaces one from the
        // consultation branch.
        if (this.params != null && "barcode_scan".equals(this.params.get("source"))) {
            final String campaignId = getCampaignId();
            if (!StringUtils.isNullOrEmpty(campaignId)) {
                params.put("campaign_id", campaignId);
            }
            final String customerId = getCustomerId();
            if (!StringUtils.isNullOrEmpty(customerId)) {
                params.put("customer_id", customerId);
            }
            final String storeId = getStoreId();
            if (!StringUtils.isNullOrEmpty(storeId)) {
                params.put("storeId", storeId);
            }
        }
        return params;
    }

    public static void setPushSource(final String pushId) {
        // A missing push id becomes an empty string for both session source and initial source.
        // Session type and initial id are always "push_notification".
        setSessionType("push_notification");
        setSessionSource(TextUtils.isEmpty(pushId) ? "" : pushId);
        setInitialId("push_notification");
        setInitialSource(TextUtils.isEmpty(pushId) ? "" : pushId);
    }

    public static void setDeeplinkSource(final String type, final String id) {
        // An empty type falls back to "deeplink" for the session type only. Initial id and source
        // receive type and id unchanged, even when empty or null.
        setSessionType(TextUtils.isEmpty(type) ? "deeplink" : type);
        setSessionSource(TextUtils.isEmpty(id) ? "" : id);
        setInitialId(type);
        setInitialSource(id);
    }

    public static void setCrossSource(final String type, final String id) {
        setInitialId(type);
        setInitialSource(id);
    }

    public static void setCampaignId(String campaignId) {
        CLFlurryEvent.campaignId = campaignId;
    }

    public static void setCustomerId(String customerId) {
        CLFlurryEvent.customerId = customerId;
    }

    public static void setStoreId(String storeId) {
        CLFlurryEvent.storeId = storeId;
    }

    private static String getCampaignId() {
        return campaignId;
    }

    private static String getCustomerId() {
        return customerId;
    }

    private static String getStoreId() {
        return storeId;
    }

    /*package*/ static void putSessionSource(Map<String, String> params) {
        if (!TextUtils.isEmpty(CLFlurryEvent.getSessionSource())) {
            params.put("session_source", CLFlurryEvent.getSessionSource());
        }
        if (!TextUtils.isEmpty(getSessionSourceId())) {
            params.put("session_source_id", getSessionSourceId());
        }
    }

    /**
     * Volatile, so a value set on one thread is visible to the thread that later builds an event.
     * They start empty, and buildParams omits them while they are empty or null.
     */
    private static volatile String campaignId = "";
    private static volatile String customerId = "";
    private static volatile String storeId = "";

    private static String sessionId = "";
    private static String sessionIdIdx = "";
    /**
     * onSessionStart stores the new id and index. onSessionEnd does nothing, so events built after
     * a session ends keep the last ids.
     */
    public static final com.torletro.uma.countly.session.SessionListener sessionListener =
            new com.torletro.uma.countly.session.SessionListener() {
        @Override
        public void onSessionStart(final String id, final String idx) {
            sessionId = id;
            sessionIdIdx = idx;
        }

        @Override
        public void onSessionEnd(final String id, final String idx) {
        }
    };

    private static void setSessionSource(final String sessionId) {
        com.perfectcorp.analytics.SessionSources.setSessionSource(sessionId);
    }

    private static void setSessionType(final String type) {
        com.perfectcorp.analytics.SessionSources.setSessionType(type);
    }

    private static String getInitialId() {
        return com.perfectcorp.analytics.SessionSources.getInitialId();
    }

    private static String getInitialSource() {
        return com.perfectcorp.analytics.SessionSources.getInitialSource();
    }

    private static void setInitialId(String initialId) {
        com.perfectcorp.analytics.SessionSources.setInitialId(initialId);
    }

    private static void setInitialSource(String initialSource) {
        com.perfectcorp.analytics.SessionSources.setInitialSource(initialSource);
    }

    private static String getSessionSource() {
        return com.perfectcorp.analytics.SessionSources.getSessionSource();
    }

    private static String getSessionSourceId() {
        return com.perfectcorp.analytics.SessionSources.getSessionSourceId();
    }

    public interface TryoutEventSource {
        YMKTryoutEvent getTryoutEvent();
    }

    public static void handleCrossIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Intent extras take precedence over the data URI. If only one of CrossType or CrossId is
        // an extra, the other is read as null and not taken from the URI.
        if (intent.hasExtra("CrossType") || intent.hasExtra("CrossId")) {
            setCrossSource(intent.getStringExtra("CrossType"), intent.getStringExtra("CrossId"));
        } else if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().toString())) {
            setCrossSource(intent.getData().getQueryParameter("CrossType"), intent.getData().getQueryParameter("CrossId"));
        }
    }

    protected static String formatDuration(long duration) {
        // Converts nanoseconds to whole milliseconds, truncating: 2,999,999 ns gives "2".
        return String.valueOf(TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS));
    }

    static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    static String onOff(boolean value) {
        return value ? "on" : "off";
    }

    /**
     * Return true to keep buildParams from adding the shared initial_source and initial_id.
     */
    boolean skipsInitialSource() {
        return false;
    }
}
