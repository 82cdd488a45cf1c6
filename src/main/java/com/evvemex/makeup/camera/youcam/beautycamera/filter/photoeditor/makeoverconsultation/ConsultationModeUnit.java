package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VersionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.AppVersionInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.HintInputTextDialog;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.JsonModel;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.DebugTrace;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableSource;
import io.reactivex.schedulers.Schedulers;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import w.dialogs.AlertDialog;
import android.content.Intent;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandSettingsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CleanHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.WebViewerExActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.DownloadProgressDialog;
import com.pf.common.annotation.KeepFields;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.CompletableActions;
import com.pf.common.rx.RxSubscribers;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.ActivityStateHelper;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.heartbeat.location.LocationHelper;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import android.content.Context;
import android.support.v4.util.Pair;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkTaskRunner;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.QrCodeTasks;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ProductInfoLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.CacheProviders;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringEncoder;
import com.pf.common.utility.StringNormalizer;
import com.pf.ymk.model.BeautyMode;
import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.concurrent.Callable;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.uma.UMA;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHeartbeatEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AiRecommendResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PeriodicTaskRunner;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.EnumSet;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import com.torletro.uma.countly.session.SessionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSessionBegin;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyeShadowPanel2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.EditCenterFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.google.gson.reflect.TypeToken;
import com.pf.common.annotation.KeepForGson;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import java.util.EnumMap;
import android.graphics.Rect;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.CustomerEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.PromotionWebViewerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.pf.common.annotation.Keep;
import com.pf.common.utility.DebugLog;
import com.pf.common.utility.IdleReturnTimer;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.ConsultationSessionEndEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.ConsultationSessionStartEvent;
import com.pf.common.json.JsonParser;
import com.pf.common.utility.NumberUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import android.graphics.Color;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.SkuItem;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.LocaleUtils;
import java.util.Locale;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuHelper;
import com.pf.common.annotation.KeepName;

public class ConsultationModeUnit {
    /**
     * Shared formatter for timestamps written as year/month/day plus 24-hour time; the static
     * block right after it pins the zone to UTC, so one instant gives the same text whatever zone
     * the device is set to.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat(
        "yyyy/MM/dd HH:mm:ss");

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final List<BrandSetting> sSettingsCache = new ArrayList<>();

    private static boolean sAutoActivation = true;

    private static boolean sLocationFetched;

    /**
     * Created eagerly with the class; getInstance hands out this object, though many members here
     * are static and need no instance at all.
     */
    private static final ConsultationModeUnit INSTANCE = new ConsultationModeUnit();

    /** The one instance; its members are the unit's statics, so callers may reach them through it. */
    public static ConsultationModeUnit getInstance() {
        return INSTANCE;
    }

    /** The feature types the brand's consultation SKUs (the white list) cover, as SKU types. */
    public List<String> getConsultationFeatures() {
        List<String> features = new ArrayList<>();
        // The white list is walked in its own order; a SKU whose metadata lookup returns null is
        // left out, and a type already collected is not added again, so two SKUs of one type give
        // a single entry and the list keeps first-seen order.
        for (String skuId : SkuUnit.getWhiteListSkuIds()) {
            SkuMetadata sku =
                    SkuManager2.getSkuDownloadCompletable().getSkuMetadata(skuId, true);
            if (sku != null && !features.contains(sku.getType())) {
                features.add(sku.getType());
            }
        }
        return features;
    }

    /** The brand's customer ids, most recently modified first. */
    public List<Long> getCustomerIds() {
        // Copied before sorting because getCustomerEntries returns the setting's own list, which
        // every caller of getBrandSetting shares, and which for the default setting is an
        // immutable empty list.
        List<CustomerEntry> entries =
                new ArrayList<>(getBrandSetting().getCustomerEntries());
        // Comparing b against a sorts by lastModified from newest to oldest: entries stamped 5, 9
        // and 7 come out as 9, 7, 5. Equal stamps keep their former order, since Collections.sort
        // is stable.
        Collections.sort(entries, (a, b) -> Long.compare(b.lastModified, a.lastModified));
        List<Long> ids = new ArrayList<>();
        for (CustomerEntry entry : entries) {
            ids.add(entry.id);
        }
        return ids;
    }

    /** The brand's makeup-cam deep link, opened in place of the launcher ("" when it has none). */
    public String getDeepLink() {
        return getBrandSetting().makeupCamDeepLink;
    }

    /** The guids of the brand's SKU sets ("itemSetList" of its camera setting). */
    public List<String> getSkuSetIds() {
        final List<String> ids = new ArrayList<>();
        // Each entry of freeJSON's itemSetList yields its guid field, or an empty string when the
        // entry had none; a brand without that list, or the default setting, gives an empty
        // result.
        for (ItemGuid item : getBrandSetting().itemSetList) {
            ids.add(item.getGuid());
        }
        return ids;
    }

    /** The SKU guids of the brand's item sets, which the SKU group of the session holds. */
    public static List<String> getSkuIds() {
        return getBrandSetting().getItemGuids();
    }

    /**
     * The brandInfo JSON string of the active setting, parsed in parseBrandKeys; without that key,
     * or with no brand loaded, this is an empty BrandInfo whose guid list is empty and whose
     * strings are empty.
     */
    public static BrandInfo getBrandInfo() {
        return getBrandSetting().brandInfo;
    }

    /**
     * Name of a private preference file that holds only the cacheEnabled flag, read and written by
     * isCacheEnabled and setCacheEnabled and kept separate from QuickLaunchPreferenceHelper.
     */
    private static final String PREFS = "ConsultationModeUnit";

    /** Brand content updates are allowed; kept apart from the launch flags, which a brand switch clears. */
    private static boolean isCacheEnabled() {
        // Mode 0 is Context.MODE_PRIVATE; a flag never written reads as false, so content updates
        // stay off until an activation config or a restored snapshot turns them on.
        return AppContext.getContext().getSharedPreferences(PREFS, 0).getBoolean("cacheEnabled", false);
    }

    private static void setCacheEnabled(boolean enabled) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read straight after this call already sees the new value.
        AppContext.getContext().getSharedPreferences(PREFS, 0).edit().putBoolean("cacheEnabled", enabled).apply();
    }

    /**
     * Blanks the brand name, store name, counter name and logo stored in the launch flags;
     * clearAndSetConsultationData calls it when the generic or empty brand is activated.
     */
    private static void clearBrandData() {
        setBrandName("");
        setStoreName("");
        setCounterName("");
        setBrandLogo("");
    }

    /** The counter opens the brand's landing page instead of the launcher's. */
    private static boolean isBrandUrlEnabled() {
        return isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getBrandUrl());
    }

    /**
     * Starts true; SessionLocationReporter updates it through setOutsideChina on each session
     * update, from whether the current store is in China.
     */
    private static boolean outsideChina = true;

    /** Set from the store the session's location falls in. */
    static void setOutsideChina(boolean outside) {
        outsideChina = outside;
    }

    /** Loads the stored brand settings into memory, if they are not there yet. */
    public static Completable initBrandSettings() {
        // fromAction defers the work, so nothing is read until subscription and it runs on the
        // subscriber's scheduler; if the parsed list is already filled, ensureActivationStates
        // returns without touching preferences.
        return Completable.fromAction(ConsultationModeUnit::ensureActivationStates);
    }

    /**
     * Pairs the SessionStart and SessionEnd analytics events: a zero initial id is taken as no
     * open session, so repeated start() calls send one start event, and end() sends an end event
     * only when one is open.
     */
    public static final class ConsultationSession {
        public static void start() {
            if (SessionStart.getInitialId() == 0L) {
                // Wall-clock millis and the monotonic nano time are both stored before the event
                // is sent; end() puts both back to zero, which is what lets the next start()
                // through its guard.
                SessionStart.setSessionStartMillis(System.currentTimeMillis());
                SessionStart.setSessionStartNanos(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void end() {
            if (SessionStart.getInitialId() > 0L) {
                new SessionEnd().send();
                SessionStart.setSessionStartMillis(0L);
                SessionStart.setSessionStartNanos(0L);
            }
        }
    }

    /**
     * Timed end for the consultation session timer when no face is seen: start() arms a
     * main-thread callback after the brand's tolerance time, stop() cancels it, and when it fires
     * onIdleTimeout stops SessionTimer and clears the idle flag. getInstance returns the one
     * instance held by InstanceHolder.
     */
    public static class NoFaceIdleHelper {
        private boolean running;
        /**
         * Read once when the singleton is built, as is timeoutSeconds in the constructor; a later
         * brand or camera-mode change does not reach them, and getToleranceTime answers for
         * whatever camera mode was current at that moment.
         */
        private final int idleSeconds = ConsultationModeUnit.getBrandSetting().getNoFaceIdleSeconds();
        private final Runnable timeoutTask;
        private NoFaceIdleHelper() {
            this.timeoutSeconds = ConsultationModeUnit.getBrandSetting().getToleranceTime();
            // idleRunnable is the callback start() posts and stop() removes; keeping this one
            // instance in a field is what lets removeMainThreadCallback find the posted callback
            // again.
            this.idleRunnable = () -> NoFaceIdleHelper.this.onIdleTimeout();
            timeoutTask = () -> onTimeout();
            idleTimeoutRunnable = () -> onIdleTimeout();
        }

        private void onTimeout() {
            ConsultationSession.end();
            running = false;
        }

        public static ConsultationModeUnit.NoFaceIdleHelper getInstance() {
            return ConsultationModeUnit.NoFaceIdleHelper.InstanceHolder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean canStart() {
            // A brand with idleSeconds of 0 never lets the helper start, whatever the running flag
            // says.
            return idleSeconds != 0 && !isRunning();
        }

        public void start() {
            (new ToastUtils.Builder()).setMessage("NoFaceIdleHelper.start()").setDebugOnly().setShortDuration().show();
            // stop() first removes any countdown already posted, so a second start() restarts the
            // wait rather than leaving two callbacks queued on the main thread.
            this.stop();
            this.idle = true;
            // The delay is the tolerance in seconds turned to millis: a toleranceTime of 30 posts
            // the callback 30,000 ms later, and a tolerance of 0 posts it for the next pass of the
            // main loop.
            Globals.postToMainThreadDelayed(this.idleRunnable, TimeUnit.SECONDS.toMillis(this.timeoutSeconds));
        }

        public void stop() {
            this.idle = false;
            // Clearing idle before removing the callback means isIdle reads false once stop()
            // returns, whether or not the callback had already fired.
            Globals.removeMainThreadCallback(this.idleRunnable);
        }

        private static final class Holder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
        private boolean idle;
        private final Runnable idleTimeoutRunnable;

        /**
         * Runs on the main thread when the countdown ends; stopping SessionTimer sends the
         * consultation session end event if a session was open, then the idle flag drops.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            this.idle = false;
        }

        public boolean isIdle() {
            return this.idle;
        }
        private final int timeoutSeconds;
        private final Runnable idleRunnable;

        public boolean isEnabled() {
            // A tolerance of 0 means the brand turned the feature off; isEnabled is also false
            // while a countdown is pending, so it is true only between countdowns.
            int timeoutSeconds = this.timeoutSeconds;
            return timeoutSeconds != 0 && !this.isIdle();
        }

        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }

        private void onIdle() {
            SessionTimer.stop();
            running = false;
        }
    }

    /**
     * One entry of freeJSON's itemList_16x9; optString makes any missing key read as an empty
     * string, never null.
     */
    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        private ItemInfo(JSONObject jsonObject) {
            this.guid = jsonObject.optString("guid");
            this.itemType = jsonObject.optString("itemType");
        }

        private boolean isCollage() {
            // Exact, case-sensitive match on the item type, so an entry typed "collages" is not
            // taken as a collage.
            return TextUtils.equals("Collages", this.itemType);
        }
    }

    /**
     * Model for a JSON object holding a shadeFinderMapping map; the field starts as an empty map.
     */
    @JsonModel
    public static final class ShadeFinderMapping {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderMapping() {}
    }
    /**
     * A language code and its text, as in captureBtnText lists; CaptureConfig compares lang with
     * the language part of the current language tag.
     */
    @KeepForGson
    public static final class LocalizedText {
        private final String lang;
        private final String text;

        private LocalizedText() {
            this.lang = "";
            this.text = "";
        }
    }

    /**
     * Guid list tagged with a type string, filled from JSON by reflection; getGuidList hands out a
     * read-only view, so callers cannot change the stored list through it.
     */
    @KeepFields
    public static final class TypedGuidList {
        private final String type;
        private final List<String> guidList;

        public TypedGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }

    private static final class GuidInfo {
        private final String guid;

        private GuidInfo(JSONObject object) {
            guid = object.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }

    /**
     * Look button settings read from one JSON object with optString, so any missing key becomes an
     * empty string rather than null.
     */
    public static class LookButtonSetting {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookButtonSetting(JSONObject object) {
            guid = object.optString("guid");
            lookButtonType = object.optString("lookButtonType");
            lookButtonLink = object.optString("lookButtonLink");
            promotionButtonThumbnail = object.optString("promotionButtonThumbnail");
            promotionButtonLink = object.optString("promotionButtonLink");
        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    ///////////////////////内部类////////////////////////////////////////////////////////////////////

    public static final class ConsultationConfig {
        /**
         * Flags for one activation attempt, applied by applyConfig: allowDownload becomes the
         * preview-mode flag, blockingActivation the activated flag and whether the activation
         * service is called, allowUpdate the cache-enabled flag, and testBed picks the Server
         * whose activate() runs last.
         */
        private final boolean allowDownload;
        private final boolean allowUpdate;
        private final boolean testBed;
        private final boolean blockingActivation;

        /**
         * The builder's offline flag ends up in forceEnable, and its confirmDownload flag is
         * copied as it is.
         */
        private ConsultationConfig(Builder builder) {
            confirmDownload = builder.confirmDownload;
            allowUpdate = builder.allowUpdate;
            testBed = builder.testBed;
            blockingActivation = builder.blockingActivation;
            allowDownload = builder.allowDownload;
            this.forceEnable = builder.offline;
        }

        private boolean isAllowDownload() {
            return allowDownload;
        }

        private boolean isAllowUpdate() {
            return allowUpdate;
        }

        private Server getServer() {
            // Two outcomes only: testBed picks TEST_BED and anything else PRODUCTION, so NONE is
            // never chosen from a config.
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isBlockingActivation() {
            return blockingActivation;
        }

        /**
         * Every flag starts false, so a bare build() gives a non-blocking production config with
         * preview and updates off.
         */
        public static final class Builder {
            private boolean allowDownload;
            private boolean allowUpdate;
            private boolean testBed;
            private boolean blockingActivation;

            public Builder setAllowDownload(final boolean allowDownload) {
                this.allowDownload = allowDownload;
                return this;
            }

            public Builder setAllowUpdate(final boolean allowUpdate) {
                this.allowUpdate = allowUpdate;
                return this;
            }

            public Builder setTestBed(final boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder setBlockingActivation(boolean blockingActivation) {
                this.blockingActivation = blockingActivation;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
            private boolean allowOffline;
            private boolean cacheEnabled;
            private boolean offline;

            /**
             * setAllowDownload ends up in allowDownload (read by getPreviewMode), setAllowUpdate
             * in allowUpdate (getCacheEnabled), setTestBed in testBed (getServer), and
             * setBlockingActivation in blockingActivation (getBlockingActivation). Unset flags stay
             * false, so the default server is PRODUCTION.
             */
            public ConsultationConfig build4() {
                return new ConsultationConfig(this);
            }
            private boolean confirmDownload;

            public Builder setConfirmDownload(boolean confirm) {
                this.confirmDownload = confirm;
                return this;
            }
        }
        private final boolean forceEnable;

        /**
         * Named for preview mode but returns allowDownload; applyConfig stores this value with
         * setPreviewMode before the server's activate sets preview mode again.
         */
        private boolean getPreviewMode() {
            return allowDownload;
        }

        private boolean getCacheEnabled() {
            return allowUpdate;
        }

        private boolean getBlockingActivation() {
            return blockingActivation;
        }

        private final boolean confirmDownload;

        private boolean getConfirmDownload() {
            return confirmDownload;
        }

        private boolean getAllowUpdate() {
            return allowUpdate;
        }
    }

    private static final class BrandActivationData {
        private final String key;
        private final long timestamp;

        private BrandActivationData(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    public static void setFromDeepLink(boolean b) {
        // The NotAnError throwable only puts a stack trace into the log, showing which caller
        // changed the flag.
        log("Test_Log", "setFromDeepLink " + b, new NotAnError());
        QuickLaunchPreferenceHelper.LaunchFlags.setFromDeepLink(b);
    }

    public static boolean isActivated() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isActivated();
    }

    private static void setActivated(boolean enable) {
        log("Test_Log", "setActivate " + enable);
        QuickLaunchPreferenceHelper.LaunchFlags.setActivated(enable);
        // Each enabling call stamps the time again, so isExpiration counts the trial from the
        // latest activation; a disabling call leaves the old stamp in place.
        if (enable)
            QuickLaunchPreferenceHelper.LaunchFlags.setActivatedTime(System.currentTimeMillis());
    }

    /**
     * SHADE_FINDER makes the BrandSetting getters that test cameraMode read the shade-finder block
     * of freeJSON instead of the brand's own fields.
     */
    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER
    }

    private static CameraMode sMode = CameraMode.DEFAULT;

    public static void setCameraMode(CameraMode mode) {
        // Two statics hold the mode: isShadeFinderMode reads sMode and the BrandSetting getters
        // read cameraMode, so the mode is changed here to keep both in step.
        sMode = mode;
        cameraMode = mode;
    }

    public static boolean isShadeFinderMode() {
        return CameraMode.SHADE_FINDER == sMode;
    }

    public static boolean isBeautyCamera() {
        // Any cameraType other than 0, the value used when the brand JSON has no cameraType key,
        // counts as the beauty camera; the default setting gives false.
        return BrandSetting.DEFAULT_CAMERA_TYPE != getBrandSetting().getCameraType();
    }

    private static Location sLocation;

    private static JSONObject sShadeFinderConfig;

    // The stored marker is built from the app version.
    private static void storeBrandIdentity() {
        // The marker is the minor then the patch number joined as text: version 1.23.4 gives
        // "234".
        VersionUtils.Version version = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
        QuickLaunchPreferenceHelper.LaunchFlags.setLastVersion(String.valueOf(version.minor) + version.patch);
    }

    /**
     * True only when a marker was stored earlier and differs from the current one: before any
     * marker is stored the answer is false, and with "234" stored, version 1.23.5 gives "235" and
     * so true.
     */
    private static boolean isBrandIdentityChanged() {
        VersionUtils.Version version = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
        String brandIdentity = String.valueOf(version.minor) + version.patch;
        String last = QuickLaunchPreferenceHelper.LaunchFlags.getLastVersion();
        return !TextUtils.isEmpty(last) && StringUtils.isDifferent(brandIdentity, last);
    }

    /**
     * Trial length in days becomes millis: the default 30 days is 2,592,000,000 ms after the
     * stored activation time. A setting without trialMode never counts as expired here.
     */
    private static boolean isExpiration() {
        final long trialMillis = TimeUnit.DAYS.toMillis(getBrandSetting().getTrialDays());
        long firstActivateTime = QuickLaunchPreferenceHelper.LaunchFlags.getActivatedTime();
        return getBrandSetting().isTrial() && System.currentTimeMillis() > firstActivateTime + trialMillis;
    }

    public static boolean isFromDeepLink() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isFromDeepLink();
    }

    public static boolean isPreviewMode() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isPreviewMode();
    }

    public static void setPreviewMode(boolean b) {
        log("Test_Log", "setPreviewMode " + b, new NotAnError());
        QuickLaunchPreferenceHelper.LaunchFlags.setPreviewMode(b);
    }

    /**
     * Like the similar checks around it, false outside consultation mode whatever the stored brand
     * setting says.
     */
    public static boolean isLookEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isLookEnabled();
    }

    public static boolean isLookLinkEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getLookLink());
    }

    public static boolean isCollageEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isCollageEnabled();
    }

    public static boolean isTrialEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isTrial();
    }

    public static boolean isLookLink() {
        String link = getBrandSetting().getLookLink();
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(link)) {
            Uri uri = Uri.parse(link);
            String host = uri.getHost();
            List<String> path = uri.getPathSegments();
            // limitedHost needs a non-empty path, which keeps path.get(0) below from failing on a
            // link with the action host and no segments.
            boolean limitedHost = Globals.getInstance().getString(R.string.action).equals(host)
                    && !CollectionUtils2.isEmpty(path);
            // Reads as tryLooksHost || (limitedHost && first segment equals a_trylooks, case
            // ignored), since && binds tighter than ||; a link whose host is the try-looks host
            // matches with any path.
            return Globals.getInstance().getString(R.string.host_trylooks).equals(host)
                    || limitedHost
                    && Globals.getInstance().getString(R.string.a_trylooks).equalsIgnoreCase(path.get(0));
        }
        return false;
    }

    public static boolean isPromotionEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getPromotionLink());
    }

    public static boolean isPromotionShow() {
        // The promotion stays enabled but is not shown once the deep-link flag is set.
        return isPromotionEnabled() && !isDeeplinkFlagSet();
    }

    public static boolean isNoCap() {
        // Capture is allowed by default: capEnabled reads true when the brand JSON has no
        // capEnabled key.
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !getBrandSetting().isCapEnabled();
    }

    public static boolean isShoppingEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isShoppingEnabled();
    }

    public static boolean isSharingEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isSharingEnabled();
    }

    public static boolean isSpecificBrand(String id) {
        final List<String> brandList = getBrandSetting().getBrandList();
        // Checks the brandIdList of the active setting; outside consultation mode or with an empty
        // list no ID matches.
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !CollectionUtils2.isEmpty(brandList) && brandList.contains(id);
    }

    public static boolean isLimitedFeature() {
        // getLiveCategories depends on the camera mode, so the answer can differ between the
        // normal and the shade-finder camera.
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !getBrandSetting().getLiveCategories().contains(LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
    }

    /** False only for a consultation brand whose live camera offers hair colour alone. */
    public static boolean isNotHairColorOnly() {
        final List<LiveCategoryCtrl.LiveCategory> categories = getBrandSetting().getLiveCategories();
        // Example: live categories [HAIR_COLOR] give false, while [HAIR_COLOR, BLUSH] or an empty
        // list give true.
        return !(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && categories.size() == 1
                && categories.get(0) == LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
    }

    /**
     * These setters and getters pass straight through to QuickLaunchPreferenceHelper.LaunchFlags
     * with no copy kept here, so every read goes to that store.
     */
    public static void setBrandName(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setBrandName(value);
    }

    public static String getBrandName() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getBrandName();
    }

    public static void setStoreName(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setStoreName(value);
    }

    public static String getStoreName() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getStoreName();
    }

    public static void setCounterName(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setCounterName(value);
    }

    public static String getCounterName() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getCounterName();
    }

    public static void setBrandLogo(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setBrandLogo(value);
    }

    public static String getBrandLogo() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getBrandLogo();
    }

    public static void setCountryCode(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setCountryCode(value);
    }

    public static String getCountryCode() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getCountryCode();
    }

    public static void setLanguageCode(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setLanguageCode(value);
    }

    public static String getLanguageCode() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getLanguageCode();
    }

    public static String getDefaultBrandId() {
        // Same flag as getBrandId; the brand-ID dialog shows it as the prefilled text, and
        // launchBrandActivation and DownloadFlow use it as the brand to work on.
        return QuickLaunchPreferenceHelper.LaunchFlags.getBrandId();
    }

    public static long getTrialExpiredDate() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getTrialExpiredTime();
    }

    public static void showInvalidDialog(Activity a, DialogInterface.OnClickListener onInvalidClicked) {
        // Nothing is shown unless ActivityChecker reports the activity alive; the network replies
        // that call this can arrive after the activity is gone.
        if (ActivityChecker.isAlive(a)) {
            new AlertDialog.Builder(a)
                    .setNoTitle()
                    .setMessage(R.string.business_error_already_enabled)
                    .setPositiveButton(R.string.dialog_Ok, onInvalidClicked)
                    .show();
        }
    }

    /**
     * One dialog instance serves every activity; isAdded is checked before reuse and each call
     * resets its texts and listener. brandIdDialog and hintInputTextDialog below refer to this
     * same object.
     */
    private static final HintInputTextDialog sDialog = new HintInputTextDialog();

    public static void showBrandIdDialog(Activity activity, BaseFragmentActivity.Support support) {
        String def = ConsultationModeUnit.getDefaultBrandId();
        // Nothing happens when PermissionChecker does not pass for the activity.
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }
        // Only a FragmentActivity can host the dialog; for any other activity the call does
        // nothing.
        if (activity instanceof FragmentActivity) {
            final FragmentManager fm = ((FragmentActivity) activity)
                    .getSupportFragmentManager();
            if (fm == null || fm.isDestroyed()) {
                return;
            }
            // A dialog already attached is left as it is, so a second tap does not replace it or
            // its listener.
            if (sDialog.isAdded()) {
                return;
            }
            sDialog.setTitleResId(R.string.brand_id_enter_hint);
            sDialog.setInputText(def);
            // Integer.MAX_VALUE lifts the limit on how long the typed ID may be.
            sDialog.setMaxLength(Integer.MAX_VALUE);
            sDialog.setButton1TextResId(R.string.dialog_Ok);
            sDialog.setButton2TextResId(R.string.dialog_Cancel);
            sDialog.setListener(new HintInputTextDialog.HintInputListener() {
                @Override
                public boolean onCancel(View v, String editText) {
                    return true;
                }

                @Override
                public boolean onConfirm(View v, String editText) {
                    // All whitespace is removed, not only at the ends: " AB 12 " becomes "AB12".
                    final String brand = editText.replaceAll("\\s+", "");
                    final String old = ConsultationModeUnit.getDefaultBrandId();
                    // Confirming the ID already stored closes the dialog without any request.
                    if (TextUtils.equals(brand, old)) {
                        return true;
                    }
                    // ResourcePairRequest checks the pair of old and new IDs; a valid reply
                    // activates the new brand with the default config, while an invalid reply or
                    // any error shows the invalid-ID dialog. Replies are handled on the main
                    // thread because both branches open UI.
                    new NetworkRequests.ResourcePairRequest(old, brand)
                            .build()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(accountStatusResponse -> {
                                if (accountStatusResponse.isValid()) {
                                    ConsultationModeUnit.activateBrandDefault(activity, support, brand);
                                } else {
                                    showInvalidDialog(activity, null);
                                }
                            }, throwable -> {
                                showInvalidDialog(activity, null);
                            });

                    return true;
                }

                @Override
                public boolean onOutsideClick(View v, String editText) {
                    return false;
                }
            });
            // The shared dialog may still carry a dismiss listener from an earlier caller, so it
            // is cleared before reuse.
            sDialog.setOnDismissListener((DialogInterface.OnDismissListener) null);
            final FragmentTransaction ft = fm.beginTransaction();
            // A fragment left under the same tag is removed in the same transaction that shows the
            // new one.
            final Fragment prev = fm.findFragmentByTag("HintInputTextDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // A fragment transaction committed after onSaveInstanceState throws, so in that state
            // the dialog is not shown at all.
            if (!fm.isStateSaved()) {
                ft.addToBackStack(null);
                sDialog.show(ft, "HintInputTextDialog");
            }
        }
    }

    public static AlertDialog showTrialDialog(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
        // Throws rather than returning null: callers may ask only in the business build for a
        // trial brand, and must also be ready for the second exception below.
        if (!PackageUtils.isBusinessVersion() || !getBrandSetting().isTrial()) {
            throw new RuntimeException("Not a trial");
        }

        AlertDialog dialog = null;
        long dateTime = ConsultationModeUnit.getTrialExpiredDate();
        // The expiry date is formatted in the device's locale, medium style, and used in both
        // messages.
        final String date = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(dateTime));
        final Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();
        // Past the expiry the dialog only offers contact and cannot be dismissed by back or
        // outside taps; before it, an informational dialog is offered instead.
        if (nowTime > dateTime) {
            dialog = new AlertDialog.Builder(activity)
                    .setNoTitle()
                    .setMessage(AppContext.get().getString(R.string.business_trial_expired, date))
                    .setPositiveButton(R.string.business_dialog_contact_us, (dialog1, which) -> {
                        // YMKNetworkAPI.getContactUsUrl() is evaluated at once on the click
                        // thread, because Single.just takes a ready value; the emitted value is
                        // not read, as the lambda opens the business contact URL of the cached
                        // domain response when present. The chain is composed with RxHangUpSingle
                        // watching the activity.
                        Single.just(YMKNetworkAPI.getContactUsUrl()).subscribeOn(Schedulers.io()).compose(RxHangUpSingle.create(ActivityChecker.watch(activity))).observeOn(AndroidSchedulers.mainThread()).subscribe(RxSchedulers2.wrap(domain -> {
                            DomainResponse domainResponse = YMKInitDomainHandler.getResponse();
                            if (domainResponse != null && domainResponse.getBusiness() != null
                                    && !TextUtils.isEmpty(domainResponse.getBusiness().contactUrl)) {
                                ActivityNavigator.openUrl(activity, domainResponse.getBusiness().contactUrl, false);
                            }
                        }));
                    })
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setOnDismissListener(onDismissListener)
                    .create();
        } else {
            // Before expiry the information dialog appears once: after the shown flag is set,
            // later calls throw until that flag is cleared.
            if (QuickLaunchPreferenceHelper.LaunchFlags.isTrialDialogShown()) {
                throw new RuntimeException("No need to show the dialog");
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.business_trial_title)
                    .setMessage(AppContext.get().getString(R.string.business_trial_info, date))
                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                    .setOnDismissListener(onDismissListener)
                    .create();

            // The flag is set on show, not on create, so a dialog built but never shown does not
            // count.
            dialog.setOnShowListener(dialogInterface -> {
                QuickLaunchPreferenceHelper.LaunchFlags.setTrialDialogShown();
            });
        }
        return dialog;
    }

    private static ConsultationConfig buildActivationConfig() {
        // Test server: non-blocking activation, updates on, test bed. Production: blocking
        // activation, updates off, production server. The preview flag (allowDownload) is off in
        // both, though Server.activate then sets preview mode again from the server.
        final boolean isNetwork = YMKNetworkAPI.isTestServer();
        return new ConsultationConfig.Builder()
                .setBlockingActivation(!isNetwork)
                .setAllowDownload(false)
                .setAllowUpdate(isNetwork)
                .setTestBed(isNetwork)
                .build();
    }

    public static Completable enterConsultationMode(Activity activity) {
        Log.d("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        // An empty brand ID takes the same path as a named one; requestBrandActivation still runs
        // with it.
        return enterConsultationModeWithBrand(activity, "");
    }

    public static Completable enterConsultationModeWithBrand(Activity activity, String brandId) {
        String code = brandId;
        Log.d("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        // Already in consultation mode: completes with no request, so a second call does not
        // activate another brand over the first.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            Log.d("Test_Log", "already in Consultation mode");
            //already activated!
            return Completable.complete();
        }
        Log.d("Test_Log", "start get supported country");
        // On success the stored flags are rewritten for the brand; every failure reaches the
        // caller as BrandActivationFailedException, a plain error being wrapped with the network
        // message as text. clearAndSetConsultationData runs on the main thread here, since
        // requestBrandActivation emits there.
        return ConsultationModeUnit.requestBrandActivation(
                activity, code, buildActivationConfig())
                .doOnSuccess(data -> {
                    Log.d("Test_Log", "finish request brand, start clearAndSetConsultationData");
                    clearAndSetConsultationData(data.key, data.timestamp);
                })
                .onErrorResumeNext(throwable -> {
                    return Single.error(
                            throwable instanceof BrandActivationFailedException
                                    ? throwable
                                    : new BrandActivationFailedException(throwable));
                })
                .ignoreElement();

    }

    private static void activateBrandDefault(
            Activity a,
            BaseFragmentActivity.Support support,
            String id) {

        // The error dialog's Retry uses this same default config, whatever config the failed
        // attempt had.
        activateBrandInternal(a, support, id, buildActivationConfig());
    }

    public static void activateBrandWithConfig(
            Activity a,
            BaseFragmentActivity.Support support,
            String id,
            ConsultationConfig config) {
        activateBrandInternal(a, support, id, config);
    }

    private static void activateBrandInternal(
            Activity a,
            BaseFragmentActivity.Support support,
            String id,
            ConsultationConfig config) {

        // The generic or empty ID skips the server: activateBrand runs at once with an expiry date
        // of 0.
        if (TextUtils.isEmpty(id) || "generic".equalsIgnoreCase(id)) {
            activateBrand(a, support, id, 0L);
            return;
        }

        // A fresh log for this activation attempt, then a busy session that doFinally closes
        // whether the request succeeds or fails.
        ConsultationLogger.reinitLogger();
        final BusySession session = support.openDefaultSession();
        // addDisposable ties the request to the support object; the work subscribes on the io
        // scheduler and both callbacks land on the main thread, where dialogs may open.
        support.addDisposable(requestBrandActivation(a, id, config)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe(
                        data -> {
                            activateBrand(a, support, data.key, data.timestamp);
                        },
                        (Throwable throwable) -> {
                            showErrorDialog(a, support, id, throwable);
                        }));
    }

    /**
     * Carries a message meant for the user: getErrorMessage returns it as it is, and
     * showErrorDialog offers no Retry button for this type.
     */
    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(String message) {
            super(message);
        }

        private BrandActivationFailedException(Throwable throwable) {
            // A wrapped cause gets the current network message as text: network_not_available with
            // no network, network_unstable otherwise.
            super(ConsultationModeUnit.getNetworkErrorMessage(), throwable);
        }
    }

    /**
     * Progress hooks for the downloaders: onActivated per finished item, onComplete at the end;
     * EMPTY ignores both.
     */
    public interface ActivationCallback {
        void onActivated();

        void onComplete();

        ActivationCallback EMPTY = new ActivationCallback() {
            @Override
            public void onActivated() {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Result of counting the downloads: index is the item total, used as the progress dialog's
     * maximum, and tasks the download jobs that have items; downloadCount and disposables hold the
     * same two values.
     */
    private static final class DownloadCount {
        private final int index;
        private final List<CompletableSource> tasks;

        private DownloadCount(int downloadCount, List<CompletableSource> disposables) {
            this.downloadCount = downloadCount;
            this.disposables = Objects.requireNonNull(disposables);
            this.index = downloadCount;
            this.tasks = Objects.requireNonNull(disposables);
        }
        private final int downloadCount;
        private final List<CompletableSource> disposables;
    }


    /**
     * Starts at 1 and logTimes moves it to 2; volatile, so a value set on one thread is seen by
     * the others.
     */
    private static volatile int sMigration = 1;

    public static void logTimes(long currentTime, long serverTime, long latestTime) {
        // Example: latest 200 with server time 150 and current time 180 leaves it as it was; a
        // server time of 200 or a current time of 201 sets 2. Nothing in logTimes sets it back to
        // 1.
        if (serverTime >= latestTime || currentTime > latestTime) {
            sMigration = 2;
        }
        log("Test_Log", "serverTime: (" + serverTime + "), sunsetTime: " + latestTime + "(" + latestTime + "), current time:" + currentTime);
        log("Test_Log", "sMigration: " + sMigration);
    }

    /**
     * Set by launchBrandActivation when its deep-link activation ends; while it is true,
     * launchBrandActivation makes no request.
     */
    private static boolean sDeepLinkReady;

    public static void setDeepLinkReady() {
        sDeepLinkReady = true;
    }

    public static boolean isDeepLinkReady() {
        return sDeepLinkReady;
    }


    /** On return to a screen: the preview label follows a trial that may have run out meanwhile. */
    public static void refresh(Activity activity) {
        updatePreviewVisibility(activity.getWindow().getDecorView());
    }

    public static void updatePreviewVisibility(View rootView) {
        // On the test server the label follows the stored preview flag; on any other server it
        // marks a trial that has run past its days.
        boolean previewMode = false;
        if (YMKNetworkAPI.isTestServer()) {
            previewMode = isPreviewMode();
        } else {
            previewMode = ConsultationModeUnit.isExpiration();
        }
        // The root must contain this view: the result of findViewById is used without a null
        // check.
        final View view = rootView.findViewById(R.id.consultation_mode_preview_text);
        int visibility = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && previewMode
                ? View.VISIBLE
                : View.GONE;
        view.setVisibility(visibility);
    }
    /**
     * Last device location found by fetchLocationOnce; openPromotionUrl adds it to promotion links
     * as lng and lat when it is set.
     */
    private static Location lastLocation = null;
    /**
     * True after checkBrandSettingUpdate finds a newer remote setting; DownloadFlow sets it back
     * to false when its flow ends, and isConsultationActive reports it.
     */
    private static boolean consultationActive = false;
    /**
     * Migration stage read by showMigrationDialog and showMigrationPrompt and compared with the
     * STATUS_ constants; it starts at STATUS_FULFILLING.
     */
    private static volatile int migrationState = 1;
    /**
     * Same pattern as dateFormat but never given a zone, so it formats in the device's default
     * time zone.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Same guard pattern as ConsultationSession, with the consultation session events: a start
     * time of 0 means no open session, so start and stop each send at most one event per session.
     */
    public static final class SessionTimer {

        public static void start() {
            long old = ConsultationSessionStartEvent.getStartTime();
            if (old == 0L) {
                ConsultationSessionStartEvent.setStartTime(System.currentTimeMillis());
                ConsultationSessionStartEvent.setStartNanoTime(System.nanoTime());
                (new ConsultationSessionStartEvent()).send();
            }
        }

        public static void stop() {
            long old = ConsultationSessionStartEvent.getStartTime();

            if (old > 0L) {
                (new ConsultationSessionEndEvent()).send();
                ConsultationSessionStartEvent.setStartTime(0L);
                ConsultationSessionStartEvent.setStartNanoTime(0L);
            }
        }
    }

    /**
     * Holder for a shadeFinderMapping object; the map starts empty.
     */
    @KeepFields
    public static final class ShadeFinderSetting {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderSetting() {}
    }

    /**
     * The activated brand ID and its expiry date in millis (0 when none), carried from
     * requestBrandActivation to activateBrand or clearAndSetConsultationData.
     */
    private static final class ActivateData {
        private final String key;
        private final long timestamp;

        private ActivateData(final String key, final long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    private static void activateBrand(final Activity activity,
                                      final BaseFragmentActivity.Support support,
                                      ActivateData data) throws Exception {
        activateBrand(activity, support, data.key, data.timestamp);
    }

    private static void showErrorDialog(final Activity activity,
                                        final BaseFragmentActivity.Support support,
                                        final String brandId,
                                        final Throwable throwable) throws Exception {
        // The launch flags are cleared before the dialog appears, so a failed activation leaves no
        // half-set brand state behind.
        QuickLaunchPreferenceHelper.LaunchFlags.clear();
        ConsultationDialog dialog = new ConsultationDialog(activity, getErrorMessage(throwable))
                .setOnExitListener((di, w) -> dismissDialog(di, w));

        // Retry is offered only for other failures, such as network errors, and it retries with
        // the default config.
        if (!(throwable instanceof BrandActivationFailedException)) {
            dialog.setOnRetryListener((di, w) -> onErrorRetry(activity, support, brandId, di, w));
        }

        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void onErrorRetry(Activity activity,
                                     BaseFragmentActivity.Support support,
                                     String brandId, DialogInterface di, int w) {
        activateBrandInternal(activity, support, brandId, buildActivationConfig());
    }

    public static void clearPreviewFlags() {
        QuickLaunchPreferenceHelper.LaunchFlags.clearPreviewFlag();
    }

    public static void clearDeeplinkFlags() {
        QuickLaunchPreferenceHelper.LaunchFlags.clearDeeplinkFlag();
    }

    public static boolean isDeeplinkFlagSet() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isDeeplinkFlagSet();
    }

    private static void selectLanguageAndRun(final Activity activity, Runnable runnable) {
        // With more than one language the user picks one from a dialog, the first entry
        // preselected.
        final List<String> languageList = getBrandSetting().getLanguages();
        if (!CollectionUtils.isEmpty(languageList) && languageList.size() > 1) {
            new AlertDialog.Builder(activity).singleChoiceItems(languageList, 0, null)
                    .setMessage(R.string.consultation_language_setting)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnItemSelectListener() {
                        @Override
                        public void onSelect(DialogInterface dialogInterface, int i, String s) {
                            // The pick is stored as both selected and content language only when
                            // the permission check passes, but runnable runs either way.
                            if (PermissionChecker.of(activity).pass()) {
                                QuickLaunchPreferenceHelper.LaunchFlags.setSelectedLanguage(s);
                                QuickLaunchPreferenceHelper.LaunchFlags.setContentLanguage(s);
                            }

                            // runnable runs only from the OK button, so a caller waiting on it,
                            // such as waitForLocaleUpdate, waits until that press.
                            runnable.run();
                        }
                    }).show();

            return;
        }

        // One language or none: the first, or an empty string, becomes both the selected and the
        // content language without asking.
        String language = "";
        if (!CollectionUtils.isEmpty(languageList)) {
            language = languageList.get(0);
        }

        log("Test_Log", "finish request brand, save selectedLanguage");

        QuickLaunchPreferenceHelper.LaunchFlags.setSelectedLanguage(language);
        QuickLaunchPreferenceHelper.LaunchFlags.setContentLanguage(language);

        log("Test_Log", "finish request brand, finish save selectedLanguage");

        runnable.run();
    }

    // Fetches the location once, giving up after ten seconds.
    public static Completable fetchLocationOnce() {
        // Outside consultation mode, or once a location is held, nothing is requested and the
        // Completable ends at once.
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return Completable.complete();
        }
        if (lastLocation != null) {
            return Completable.complete();
        }
        // A failure or the ten-second timeout completes quietly and leaves lastLocation null, so a
        // later call tries again.
        return Single.fromFuture(new LocationHelper(AppContext.get()).getLastLocation(), 10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(location -> setLastLocation(location))
                .ignoreElement()
                .onErrorComplete();
    }

    private static void setLastLocation(Location location) throws Exception {
        ConsultationModeUnit.lastLocation = location;
    }

    public static void openPromotionUrl(Activity activity, String url, boolean hideTopbar) {
        // Action URLs open an app screen directly; if that throws, the failure is logged and the
        // unsupported-deep-link dialog appears instead, and no web page opens.
        if (ActionUrlHelper.isActionUrl(url)) {
            try {
                ActionUrlHelper.startActivityByActionUrl(url, activity, new Intent());
                StatusManager.getInstance().setCurrentTag("promotionWebViewerActivity");
            } catch (Throwable throwable) {
                Log.e("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ConsultationLogger.logErrorWithThrowable("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                        (di, w) -> dismissUnsupportedDialog(di, w));
            }
            return;
        }

        // Other URLs gain a brandId query parameter, then lng and lat when a location has been
        // fetched, and open in WebViewerExActivity with the top bar shown or hidden as asked.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("brandId", getBrandSetting().getBrandId());

        if (lastLocation != null) {
            uriBuilder
                    .appendQueryParameter("lng", String.valueOf(lastLocation.getLongitude()))
                    .appendQueryParameter("lat", String.valueOf(lastLocation.getLatitude()));
        }

        Uri uri = uriBuilder.build();

        Intent launchIntent = new Intent(activity, WebViewerExActivity.class);
        launchIntent.putExtra("RedirectUrl", uri.toString());
        launchIntent.putExtra("HideTopBar", hideTopbar);
        activity.startActivity(launchIntent);
        StatusManager.getInstance().setCurrentTag("webViewerExActivity");
    }

    private static void dismissUnsupportedDialog(DialogInterface di, int w) {
        di.dismiss();
    }

    public static String getErrorMessage(Throwable throwable) {
        // A brand failure shows its own message; any other error shows the same text
        // getNetworkErrorMessage would give.
        if (throwable instanceof BrandActivationFailedException) {
            return throwable.getMessage();
        } else {
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                return AppContext.get().getString(R.string.network_not_available);
            }

            return AppContext.get().getString(R.string.network_unstable);
        }
    }

    public static void activateBrand(final Activity activity,
                                     final BaseFragmentActivity.Support support,
                                     final String brandId,
                                     final long expiredDate) {
        // The activity's state helper is switched off and this method does not switch it back on;
        // the close-app dialog that follows restarts the app.
        ActivityStateHelper.setEnabled(activity, false);
        // prepareConsultationData does its disk and network work on the io scheduler; only the
        // close-app dialog runs on the main thread.
        prepareConsultationData(brandId, expiredDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CompletableActions.of(() -> onBrandDataReady(activity, brandId)));
    }

    private static void onBrandDataReady(Activity activity, String brandId) throws Exception {
        showCloseAppDialog(activity, brandId);
    }

    public static String getNetworkErrorMessage() {
        // Same choice as getErrorMessage's fallback: no network gives network_not_available,
        // otherwise network_unstable.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return AppContext.get().getString(R.string.network_not_available);
        }

        return AppContext.get().getString(R.string.network_unstable);
    }

    public static void activateBrandThenRestart(final Activity activity,
                                                final String brandId,
                                                long expiredDate) {
        // Same preparation as activateBrand, but the app restarts straight after with no dialog
        // and without switching off the activity state helper.
        prepareConsultationData(brandId, expiredDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CompletableActions.of(() -> restartApp(activity, brandId)));
    }

    private static void restartApp(Activity activity, String brandId) throws Exception {
        restartWithBrandId(activity, brandId);
    }

    private static void clearAndSetConsultationData(String brandId, long expiredDate) {
        // Read before the clearAll calls below; the local names differ from the flags read:
        // allowOffline holds preview mode, allowDownload the activated flag, allowUpdate the cache
        // flag and brandIdCache the selected language.
        boolean allowOffline = isPreviewMode();
        boolean allowDownload = isActivated();
        boolean allowUpdate = isCacheEnabled();
        String brandIdCache = QuickLaunchPreferenceHelper.LaunchFlags.getSelectedLanguage();
        String country = CountrySettings.getCountryCode();
        boolean fromDeepLink = isFromDeepLink();

        // Both clearAll calls come first so that every value written below lands after them.
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clearAll();

        log("Test_Log", "clearAndSetConsultationData brand id" + brandId);

        // The generic or empty brand resets to a plain activated state with preview and updates
        // off and no language; a named brand gets the snapshot values back.
        if (TextUtils.isEmpty(brandId) || "generic".equalsIgnoreCase(brandId)) {
            setPreviewMode(false);
            clearBrandData();
            setActivated(true);
            setCacheEnabled(false);
            QuickLaunchPreferenceHelper.LaunchFlags.setSelectedLanguage("");
            QuickLaunchPreferenceHelper.LaunchFlags.setContentLanguage("");
            log("Test_Log", "clearAndSetConsultationData set preview mode to false");
        } else {
            setPreviewMode(allowOffline);
            setActivated(allowDownload);
            setCacheEnabled(allowUpdate);
            setFromDeepLink(fromDeepLink);
            // An empty saved language is not written back, so the value left by the clear stands.
            if (!TextUtils.isEmpty(brandIdCache)) {
                QuickLaunchPreferenceHelper.LaunchFlags.setSelectedLanguage(brandIdCache);
                QuickLaunchPreferenceHelper.LaunchFlags.setContentLanguage(brandIdCache);
            }
            log("Test_Log", "clearAndSetConsultationData set preview mode to " + allowUpdate + " is from deeplink " + allowOffline);
        }

        // Writes the in-memory configJson, so the brand settings must already have been saved by
        // saveBrandSettings, as checkBrandSettings does during activation.
        QuickLaunchPreferenceHelper.LaunchFlags.setBrandSetting(getConfigJson());
        QuickLaunchPreferenceHelper.LaunchFlags.setExpiredDate(expiredDate);
        // Blocking activation is set on here whatever the activation reply said earlier.
        QuickLaunchPreferenceHelper.LaunchFlags.setBlockingActivation(true);
        // A trial brand is valid for 30 days from now, that is 2,592,000,000 ms ahead; a non-trial
        // brand stores 0.
        QuickLaunchPreferenceHelper.LaunchFlags.setValidUntil(getBrandSetting().isTrial() ? System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30L) : 0L);
        // updatePreviewMode reads the flags restored above, so it must come after them.
        updatePreviewMode();
        CountrySettings.setCountry(country);

        log("Test_Log", "clearAndSetConsultationData start commit");

        // commit's result is only logged; a failed save does not stop the flow.
        if (!QuickLaunchPreferenceHelper.commit()) {
            log("ConsultationModeUnit", "Consultation brand setting save to preference failed!!");
        }

        log("Test_Log", "clearAndSetConsultationData finish commit");
    }

    private static Completable prepareConsultationData(final String brandId, long expiredDate) {
        // Waits for SKU downloads in progress, rewrites the stored flags and clears caches, and
        // only then refreshes the brand's resource pair, all on the io scheduler, so callers
        // observe on the main thread for any UI.
        return SkuManager2.getInstance().waitForDownloads()
                .andThen(Completable.fromRunnable(() -> applyConsultationData(brandId, expiredDate)))
                .andThen(refreshBrandCache())
                .subscribeOn(Schedulers.io());
    }

    private static void applyConsultationData(String brandId, long expiredDate) {
        clearAndSetConsultationData(brandId, expiredDate);
        CleanHelper.clearCaches();
    }

    public static void updatePreviewMode() {
        // True unless consultation mode is on, updates are enabled and the brand is not activated:
        // consultation, cache on and not activated gives false; any other mix gives true.
        QuickLaunchPreferenceHelper.setPreviewModeFlag(
            !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() || !isCacheEnabled() || isActivated());
    }

    private static void showCloseAppDialog(final Activity activity, final String brandId) {
        // The dialog cannot be cancelled, so the only way on is OK, which restarts the app on the
        // brand.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setNoTitle()
                .setMessage(R.string.brand_id_close_app)
                .setPositiveButton(R.string.dialog_Ok, (di, w) -> onCloseAppConfirmed(activity, brandId, di, w))
                .create();

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private static void onCloseAppConfirmed(final Activity activity, final String brandId,
                                            DialogInterface di, int w) {
        restartWithBrandId(activity, brandId);
    }

    private static void restartWithBrandId(Activity activity, String brandId) {
        // finishAllActivities and releaseAll run before this activity finishes; the restart reason
        // names the brand when there is one, "Restart with Brand ID: B1", and an empty or null ID
        // gives "Restart without Brand ID".
        BaseActivity.finishAllActivities();
        Globals.releaseAll();
        activity.finish();
        String reason = "Restart without Brand ID";
        if (brandId != null && !brandId.isEmpty()) {
            reason = String.format("Restart with Brand ID: %s", brandId);
        }
        RestartService.restart(activity.getApplicationContext(), reason);
    }

    public static boolean isConsultationActive() {
        return consultationActive;
    }

    private static Single<ActivateData> requestBrandActivation(Activity activity,
                                                               final String brandId,
                                                               ConsultationConfig connectionSetting) {
        // The current flags are captured now, when the Single is built, into a config that
        // restoreInternalData applies if activation fails: the activated flag goes to
        // blockingActivation, preview to allowDownload, cache to allowUpdate, and the test-server
        // state picks the server.
        final ConsultationConfig revertSetting = new ConsultationConfig.Builder()
                .setBlockingActivation(isActivated())
                .setAllowDownload(isPreviewMode())
                .setAllowUpdate(isCacheEnabled())
                .setTestBed(YMKNetworkAPI.isTestServer())
                .build();

        // defer puts applyConfig and the requests off until subscription. On success the
        // activation is marked done; then, on the main thread, the language choice must finish
        // before the result is emitted.
        return Single.defer(() -> activateWithNetworkCheck(connectionSetting, brandId))
                .doOnSuccess((i) -> markActivated(i))
                .doOnError((e) -> restoreInternalData(revertSetting, e))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((s) -> waitForLocaleUpdate(activity, s));
    }

    private static SingleSource<ActivateData> activateWithNetworkCheck(ConsultationConfig connectionSetting, String brandId) throws Exception {
        // The new flags and server are applied before any request is made.
        applyConfig(connectionSetting);

        // Blocking configs call the activation service first and pass its expiry date on; a
        // test-config bypass or a non-blocking config fetches only the brand settings, with 0 as
        // the expiry date.
        if (!TestConfigHelper.getInstance().isActivationBypassed() && connectionSetting.getBlockingActivation()) {
            return requestBrandActivationNetwork(brandId)
                    .flatMap((r) -> requestBrandWithResponse(brandId, r))
                    .map((date) -> createActivateDataFromLong(brandId, date));
        }

        log("Test_Log", "preprocess internal data before request brand setting");
        return requestBrandSetting(brandId, 0L)
                .map((date) -> createActivateData(brandId, date));
    }

    private static ActivateData createActivateData(String brandId, Long date) throws Exception {
        // Both builders carry the brand ID and the date that came through the chain unchanged.
        log("Test_Log", "finish request brand create ActivateData " + brandId);
        return new ActivateData(brandId, date);
    }

    private static SingleSource<Long> requestBrandWithResponse(String brandId, BrandActivationResponse response) throws Exception {
        return requestBrandSetting(brandId, response.getExpiredDate());
    }

    private static ActivateData createActivateDataFromLong(String brandId, Long date) throws Exception {
        log("Test_Log", "finish request brand create ActivateData " + brandId);
        return new ActivateData(brandId, date);
    }

    private static void markActivated(ActivateData data) throws Exception {
        // Marks in the launch flags that activation went through; this runs before the language
        // choice, so it is set even while the user is still choosing.
        QuickLaunchPreferenceHelper.LaunchFlags.setActivationDone();
    }

    private static void restoreInternalData(ConsultationConfig revertSetting,
                                            Throwable throwable) throws Exception {
        log("Test_Log", "restore internal data before request brand setting");
        applyConfig(revertSetting);
        log("Test_Log", "finish restore internal data before request brand setting");
    }

    private static SingleSource<ActivateData> waitForLocaleUpdate(Activity activity, ActivateData data) throws Exception {
        // A replay subject of size one keeps the value even if notifyLocaleReady runs before
        // firstOrError is subscribed, which happens when no language dialog is needed and the
        // runnable runs at once.
        final Subject<ActivateData> subject = ReplaySubject.createWithSize(1);
        log("Test_Log", "finish request brand, start update locale");
        selectLanguageAndRun(activity, () -> notifyLocaleReady(subject, data));
        return subject.firstOrError();
    }

    private static void notifyLocaleReady(Subject<ActivateData> subject,
                                          ActivateData data) {
        log("Test_Log", "finish request brand, notify update locale ready");
        // One value then completion, so firstOrError yields that value and ends.
        subject.onNext(data);
        subject.onComplete();
    }

    private static void applyConfig(ConsultationConfig connectionSetting) {
        // Order matters: Server.activate runs last and sets preview mode again from its own
        // server, so PRODUCTION ends with preview false and TEST_BED with preview true, whatever
        // allowDownload said.
        setPreviewMode(connectionSetting.getPreviewMode());
        setActivated(connectionSetting.getBlockingActivation());
        setCacheEnabled(connectionSetting.getCacheEnabled());
        connectionSetting.getServer().activate(connectionSetting.getBlockingActivation());
    }

    private static Single<Long> requestBrandSetting(final String brandId, long expiredDate) {
        log("Test_Log", "start request brand setting using id " + brandId);
        // Brand settings are requested on the io scheduler; checkBrandSettings saves them, and the
        // Single then emits the expiry date it was given, not a value from the reply.
        return RequestBuilderHelper.getBrandSettingsTaskBuilder(brandId)
                .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .map((h) -> checkBrandSettings(brandId, h))
                .map((h) -> returnExpiredDate(expiredDate, h));
    }

    private static BrandSettingsResponse checkBrandSettings(String brandId, BrandSettingsResponse h) throws Exception {
        log("Test_Log", "finish request brand setting using id " + brandId);

        // A reply with no brand settings fails activation with the server's not-found message, and
        // the in-memory settings stay as they were.
        if (!saveBrandSettings(h)) {
            log("Test_Log", "finish request brand setting but failed to set up json cache");
            throw new BrandActivationFailedException(BrandActivationResponse.getErrorMessage(YMKNetworkAPI.ResponseStatus.NOTFOUND, 0L, ""));
        }

        log("Test_Log", "finish request brand before save json cache " + brandId);
        // Written to preferences at once, so the settings are stored even before
        // clearAndSetConsultationData writes them again.
        QuickLaunchPreferenceHelper.LaunchFlags.setBrandSetting(getConfigJson());
        log("Test_Log", "finish request brand after save json cache " + brandId);

        return h;
    }

    private static Long returnExpiredDate(long expiredDate, BrandSettingsResponse h) throws Exception {
        log("Test_Log", "finish request brand return expiredDate " + expiredDate);
        return expiredDate;
    }

    private static Single<BrandActivationResponse> requestBrandActivationNetwork(final String brandId) {
        // The device ID and push token identify this device to the activation service.
        String deviceId = UMAUniqueID.getId(Globals.getInstance());
        String deviceToken = QuickLaunchPreferenceHelper.getDeviceToken();

        log("Test_Log", "start request brand activation from network");
        // ALWAYS_NETWORK makes the activation reply come from the server, not a cached copy.
        return handleActivationResponse(new NetworkRequests
                .BrandActivationRequest(brandId, deviceId, deviceToken).setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).execute());
    }

    private static void requestBrandActivationDelayed(final String brandId) {
        String deviceId = UMAUniqueID.getId(Globals.getInstance());
        String deviceToken = QuickLaunchPreferenceHelper.getDeviceToken();

        log("Test_Log", "start request brand activation delay one");
        // Sent without waiting and with the request's default cache strategy; the reply still
        // updates the flags through handleActivationResponse, and nothing here waits for its
        // result.
        handleActivationResponse(new NetworkRequests
                .BrandActivationRequest(brandId, deviceId, deviceToken).execute()).subscribe(RxSubscribers.ignoreResult());
    }

    private static Single<BrandActivationResponse> handleActivationResponse(Single<BrandActivationResponse> single) {
        return single.map(new Function<BrandActivationResponse, BrandActivationResponse>() {
            @Override
            public BrandActivationResponse apply(BrandActivationResponse response) throws Exception {
                log("Test_Log", "finish request brand activation, start check activation status");
                checkStatus(response);
                log("Test_Log", "finish request brand activation, start check activation error message");
                checkErrorMessage(response);
                log("Test_Log", "finish request brand activation success");

                return response;
            }

            private void checkStatus(BrandActivationResponse response) {
                // OK and EXPIRED store the expiry date and unblock; NOTFOUND, EXCEEDLIMITATION and
                // NOTALLOWED block; any other status fails with StatusErrorException. The flags
                // are written before checkErrorMessage runs, so they stay set even when that step
                // throws.
                switch (response.getStatus()) {
                    case OK:
                    case EXPIRED:
                        long date = response.getExpiredDate();
                        log("Test_Log", "setExpiredDate:" + date);
                        QuickLaunchPreferenceHelper.LaunchFlags.setExpiredDate(date);
                        log("Test_Log", "setBlockingActivation:false");
                        QuickLaunchPreferenceHelper.LaunchFlags.setBlockingActivation(false);
                        break;
                    case NOTFOUND:
                    case EXCEEDLIMITATION:
                    case NOTALLOWED:
                        log("Test_Log", "setBlockingActivation:true");
                        QuickLaunchPreferenceHelper.LaunchFlags.setBlockingActivation(true);
                        break;
                    default:
                        throw new YMKNetworkAPI.StatusErrorException();
                }
            }

            private void checkErrorMessage(BrandActivationResponse response) {
                // A non-empty message for the status, expiry and server text means failure, and it
                // becomes the user-facing text of BrandActivationFailedException.
                String message = BrandActivationResponse.getErrorMessage(response.getStatus(), response.getExpiredDate(), response.getMessage());
                if (!TextUtils.isEmpty(message)) {
                    throw new BrandActivationFailedException(message);
                }
            }
        }).map(response -> saveActivationSuccess(response));
    }

    private static BrandActivationResponse saveActivationSuccess(BrandActivationResponse response) throws Exception {
        // Reached only when neither check threw; the activated flag and its timestamp are set.
        setActivated(true);
        log("Test_Log", "finish request brand activation success, complete save activate data");
        return response;
    }

    public static Completable downloadSkuAndCustomerLogos(final Activity activity,
                                                     final DownloadProgressDialog downloading,
                                                     final boolean allowOffline) {
        // The third argument becomes DownloadFlow's needsUpdateCheck: true asks the server for a
        // newer setting before downloading, false goes straight to the cache check.
        return new DownloadFlow(activity, downloading, allowOffline).createDownloadFlow();
    }

    /** The brand's looks made ready: the metadata of the looks it lists is fetched (from the cache while fresh); a failure only logs. */
    public static Completable prepareLooks() {
        return Completable.defer(() -> {
            // The look list is read at subscription, so a setting saved after this call but before
            // subscribing is the one used.
            List<String> lookIds = getBrandSetting().getLookIds();
            return lookIds.isEmpty() ? Completable.complete() : new NetworkRequests.MakeupItemsRequest(lookIds).execute().ignoreElement()
                    .doOnError(e -> logError(TEST_LOG, "prepare looks failed", e)).onErrorComplete();
        });
    }

    /** The brand's customer logos: downloaded unless their paths are already stored. */
    public static Completable prepareLogos() {
        return Completable.defer(() -> CustomerLogoUnit.downloadCustomerLogos(ActivationCallback.EMPTY));
    }

    /** A watermark or co-branding logo path is stored but its file is gone, so the downloaders would skip it. */
    public static boolean isExtraDownloadNeeded() {
        return isFileMissing(LaunchFlags.getBrandWatermarkPath()) || isFileMissing(LaunchFlags.getCoBrandingLogoPath());
    }

    private static boolean isFileMissing(String path) {
        // An empty path means the file was never stored, which is not counted as missing.
        return !TextUtils.isEmpty(path) && !new File(path).exists();
    }

    /** Fetches again the brand watermark and co-branding logo whose stored files are gone. */
    public static Completable downloadConsultationExtras() {
        return Completable.defer(() -> {
            // Clearing the stored path is what makes each downloader fetch its file again;
            // mergeArray runs both at once and fails if either fails.
            if (isFileMissing(LaunchFlags.getBrandWatermarkPath())) {
                LaunchFlags.setBrandWatermarkPath("");
            }
            if (isFileMissing(LaunchFlags.getCoBrandingLogoPath())) {
                LaunchFlags.setCoBrandingLogoPath("");
            }
            return Completable.mergeArray(Completable.wrap(BrandWatermarkDownloader.downloadBrandWatermark(ActivationCallback.EMPTY)),
                    Completable.wrap(CoBrandingLogoDownloader.downloadCoBrandingLogo(ActivationCallback.EMPTY)));
        }).subscribeOn(Schedulers.io());
    }

    /** The contact dialog's text, shown when the domain reply holds no contact URL. */
    public static CharSequence getContactMessage() {
        return android.text.Html.fromHtml(AppContext.get().getString(R.string.business_dialog_contact_us));
    }

    private static Completable refreshNetworkCache() {
        // Forces a fresh default request past the cache; DownloadFlow runs it before comparing
        // brand settings.
        return new NetworkRequests.DefaultRequest().setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).execute().ignoreElement();
    }
    private static final String TEST_LOG = "Test_Log";
    /**
     * Raw JSON of the last brand-settings reply, written by saveBrandSettings and cleared by
     * clearBrandSettings; checkBrandSettings and clearAndSetConsultationData copy it into
     * preferences.
     */
    private static JSONObject configJson;
    /**
     * Parsed settings of that reply, the first entry being the active brand; read and written
     * under the class lock.
     */
    private static final List<BrandSetting> activationStates = new ArrayList<>();
    /**
     * Set through setReady; isConsultationReady needs it together with consultation mode, and
     * checkLocationPermission and resetConsultationState clear it.
     */
    private static boolean ready;

    private static final class ActivationKey {
        private final String key;
        private final long timestamp;

        private ActivationKey(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    /**
     * A look's button settings from freeJSON's lookHowto list; createDeleteFilesCompletable
     * collects their guids to delete those looks' files.
     */
    public static class LookPromotion {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookPromotion(final JSONObject lookButtonType) {
            this.guid = lookButtonType.optString("guid");
            this.lookButtonType = lookButtonType.optString("lookButtonType");
            this.lookButtonLink = lookButtonType.optString("lookButtonLink");
            this.promotionButtonThumbnail = lookButtonType.optString("promotionButtonThumbnail");
            this.promotionButtonLink = lookButtonType.optString("promotionButtonLink");
        }

        public String getGuid() {
            return this.guid;
        }

        public String getLookButtonType() {
            return this.lookButtonType;
        }

        public String getLookButtonLink() {
            return this.lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return this.promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return this.promotionButtonLink;
        }
    }

    private static final class TaskGroup {
        private final int id;
        private final List<CompletableSource> tasks;

        private TaskGroup(int id, List<CompletableSource> tasks) {
            this.id = id;
            this.tasks = Objects.requireNonNull(tasks);
        }
    }

    /**
     * Options with debug, forceUpdate, testBed and skipDownload flags, built like
     * ConsultationConfig; every flag is false unless its builder method sets it.
     */
    public static final class Options {
        private final boolean debug;
        private final boolean forceUpdate;
        private final boolean testBed;
        private final boolean skipDownload;

        private Options(Builder builder) {
            debug = builder.debug;
            forceUpdate = builder.forceUpdate;
            testBed = builder.testBed;
            skipDownload = builder.skipDownload;
        }

        private boolean isDebug() {
            return debug;
        }

        private boolean isForceUpdate() {
            return forceUpdate;
        }

        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isSkipDownload() {
            return skipDownload;
        }

        public static final class Builder {
            private boolean debug;
            private boolean forceUpdate;
            private boolean testBed;
            private boolean skipDownload;

            public Builder debug(boolean debug) {
                this.debug = debug;
                return this;
            }

            public Builder forceUpdate(boolean forceUpdate) {
                this.forceUpdate = forceUpdate;
                return this;
            }

            public Builder testBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder skipDownload(boolean skipDownload) {
                this.skipDownload = skipDownload;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    private static SingleSource<Boolean> checkLastDownloadStatus() {
        // Reads the stored status when subscribed, not when built; DownloadFlow takes false as an
        // invalid cache that needs downloading.
        return Single.fromCallable((Callable<Boolean>) ConsultationModeUnit::readLastDownloadStatus);
    }

    private static Boolean readLastDownloadStatus() throws Exception {
        ConsultationModeUnit.log(TEST_LOG, "start check last download status");
        return QuickLaunchPreferenceHelper.LaunchFlags.getLastDownloadStatus();
    }

    private static Single<Boolean> checkBrandSettingUpdate() {
        ConsultationModeUnit.log(TEST_LOG, "start check brand setting for update");

        // No stored brand ID fails at once, before any request is made.
        final String brandId = QuickLaunchPreferenceHelper.LaunchFlags.getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return Single.error(new RuntimeException("Brand Id is empty!"));
        }

        ConsultationModeUnit.log(TEST_LOG, "start getBrandSettingsTaskBuilder");

        return RequestBuilderHelper.getBrandSettingsTaskBuilder(brandId)
                .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .map(new Function<BrandSettingsResponse, Pair<Boolean, BrandSettingsResponse>>() {
                    @Override
                    public Pair<Boolean, BrandSettingsResponse> apply(BrandSettingsResponse response) {
                        ConsultationModeUnit.log(TEST_LOG, "finish getBrandSettingsTaskBuilder");
                        // A reply with no settings means no update; otherwise only its first
                        // setting is compared with the active one.
                        List<BrandSetting> settings = response.getBrandSettings();
                        if (CollectionUtils2.isEmpty(settings)) {
                            ConsultationModeUnit.log(TEST_LOG, "finish check brand setting update , need update false");
                            return Pair.create(false, response);
                        }
                        BrandSetting state = settings.get(0);
                        // true if the remote update time is newer than the one of getBrandSetting()
                        ConsultationModeUnit.consultationActive = isRemoteNewer(state.getUpdateTime());
                        ConsultationModeUnit.log(TEST_LOG, "finish check brand setting update , need update " + ConsultationModeUnit.consultationActive);
                        return Pair.create(ConsultationModeUnit.consultationActive, response);
                    }

                    private boolean isRemoteNewer(long remoteTimestamp) {
                        return remoteTimestamp > getBrandSetting().getUpdateTime();
                    }

                })
                .flatMap(pair -> applyBrandSettingUpdate(pair));
    }

    private static SingleSource applyBrandSettingUpdate(Pair pair) throws Exception {
        // With an update, the old brand's files are deleted before the new settings are saved;
        // createDeleteFilesCompletable reads the current setting's look guids when it is built
        // here, which is before the save.
        final boolean needUpdate = Objects.requireNonNull((Boolean) pair.first);
        final BrandSettingsResponse brandSettingsResponse = (BrandSettingsResponse) pair.second;
        if (needUpdate) {
            ConsultationModeUnit.log(TEST_LOG, " need update start delete old files");
            final Completable deleteCurrentCompletable = ConsultationModeUnit.createDeleteFilesCompletable();
            final Completable saveFileCompletable = Completable.fromRunnable((Runnable) () -> {
                saveBrandSettingsToPreference(brandSettingsResponse);
            });
            return deleteCurrentCompletable
                    .andThen(saveFileCompletable)
                    .toSingleDefault(true);
        } else {
            ConsultationModeUnit.log(TEST_LOG, "don't need update");
            return Single.just(false);
        }
    }

    private static void saveBrandSettingsToPreference(BrandSettingsResponse brandSettingsResponse) {
        ConsultationModeUnit.log(TEST_LOG, "after delete old files, start save brand setting to json");
        // A null reply skips the save; saveBrandSettings' return value is not checked here, so an
        // empty reply leaves configJson unchanged and writes it to preferences again.
        if (null != brandSettingsResponse) {
            ConsultationModeUnit.saveBrandSettings(brandSettingsResponse);
            QuickLaunchPreferenceHelper.LaunchFlags.setBrandSetting(getConfigJson());
        }
        ConsultationModeUnit.log(TEST_LOG, "finish save brand setting to json");
    }

    private static Completable createDeleteFilesCompletable() {
        // Look guids are collected now, from the setting active at this call, not at subscription.
        List<LookPromotion> lookPromotions = getBrandSetting().getLookPromotions();
        Collection<String> needDeleteIds = new ArrayList<>();
        for (LookPromotion promotion : lookPromotions) {
            needDeleteIds.add(promotion.getGuid());
        }
        ConsultationModeUnit.log(TEST_LOG, "create delete file completable");
        // merge subscribes to all eight at once and fails as soon as one fails; the last one
        // clears the JSON cache store and the makeup item tree.
        return Completable.merge(ImmutableList.of(
                CollageDownloader.deleteCollageSource(),
                WebPageDownloader.downloadAllWebPages(),
                ConsultationLookHowToUnit.deleteLooks(needDeleteIds),
                LauncherBannerUnit.deleteBanners(),
                PromotionPageDownloader.listDownloadedPages(),
                CustomerLogoUnit.deleteCustomerLogos(),
                ConsultationFilterDownloader.clearFilterCache(),
                createCacheClearCompletable()
        ));
    }

    private static Completable createCacheClearCompletable() {
        return Completable.fromRunnable((Runnable) () -> {
            clearCaches();
        });
    }

    private static void clearCaches() {
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getStore().invalidate();
        MakeupItemTreeManager.INSTANCE.clear();
    }

    public static boolean saveBrandSettings(BrandSettingsResponse response) {
        // An empty settings list is refused and leaves both configJson and the parsed list
        // unchanged.
        if (response.getBrandSettings().isEmpty()) {
            return false;
        }
        // The reply's JSON is kept so that it can be written to preferences and parsed again after
        // a restart.
        configJson = response.toJson();

        setActivationStates(response.getBrandSettings());
        return true;
    }

    private static void clearBrandSettings() {
        configJson = null;

        // Emptying the list makes the next getBrandSetting parse the stored preference JSON again,
        // since configJson is now null.
        setActivationStates(Collections.<BrandSetting>emptyList());
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static synchronized void setActivationStates(List<BrandSetting> states) {
        // Replaced in place under the class lock, the same lock getBrandSetting and
        // ensureActivationStates hold, so they never see a half-filled list.
        activationStates.clear();
        activationStates.addAll(states);
    }

    private static synchronized void ensureActivationStates() {
        // Only an empty list is refilled: in-memory JSON first, else the JSON stored in launch
        // flags; with neither the list stays empty and getBrandSetting returns the default. A
        // stored JSON that parses to no settings is parsed again on every call.
        if (activationStates.isEmpty()) {
            JSONObject configJson = getConfigJson();
            if (configJson == null) {
                configJson = QuickLaunchPreferenceHelper.LaunchFlags.getBrandSettingJson();
                if (configJson == null) {
                    return;
                }
            }
            setActivationStates(BrandSetting.parseBrandList(configJson));
        }
    }

    /** Tasks that need an activity (a dialog, a page), run on the next activity that resumes. */
    private static final java.util.Queue<Consumer<Activity>> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** The activated brand's id. */
    public static String getBrandId() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getBrandId();
    }

    /** The region of the active brand's store. */
    public static String getBrandRegion() {
        return getBrandSetting().getBrandRegion();
    }

    /** The brand offers the accessibility (spoken guidance) interface. */
    public static boolean isAccessibilityEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().enableAccessibilityUi;
    }

    /** Accessibility guidance is on: the brand offers it and a headset is plugged in. */
    public static boolean isAccessibilityMode() {
        return isAccessibilityEnabled() && HeadsetMonitorHelper.INSTANCE.isPlugged();
    }

    public static boolean isAlwaysShowBrandWall() {
        return getBrandSetting().alwaysShowBrandWall;
    }

    /** Where the brand setting came from (server, test bed...). */
    public static String getSource() {
        return getBrandSetting().getSource();
    }

    public static List<String> getLanguageList() {
        return getBrandSetting().getLanguages();
    }

    /** The brand's share page is on the device, so shares go through it. */
    public static boolean isSharePageEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(WebPageDownloader.getSharePageUrl());
    }

    public static boolean isLiveLooksEnabled() {
        return getBrandSetting().isLookEnabled();
    }

    /** Back to the launcher, closing the screens above it. */
    public static void returnHome(Activity activity) {
        // FLAG_ACTIVITY_CLEAR_TOP reuses a launcher already in the stack and closes the screens
        // above it; the current activity finishes as well.
        activity.startActivity(new Intent(activity, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
    }

    /** The counter's screen is set up in landscape. */
    public static boolean isLandscapeMode() {
        return getBrandSetting().isLandscape();
    }

    /** Before the counter changes store: the old store's downloaded content and caches go. */
    public static Completable prepareStoreChange() {
        return createDeleteFilesCompletable();
    }

    /** Forgets the loaded brand settings, so the next start reads them afresh. */
    public static void resetConsultationState() {
        clearBrandSettings();
        // ready goes false too, so isConsultationReady answers false until setReady(true) runs
        // again.
        setReady(false);
    }

    /** Restarts the app on the activated brand. */
    public static void restartConsultation(Activity activity) {
        // Uses the stored brand ID, which also names the brand in the restart reason.
        restartWithBrandId(activity, getBrandId());
    }

    /** The app runs as a brand's counter (consultation mode). */
    public static boolean isConsultationMode() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
    }

    public static boolean isInitialized() {
        return ready;
    }

    /** The brand's language and region. */
    public static java.util.Locale getLocale() {
        BrandSetting setting = getBrandSetting();
        // Built from the setting's language and region codes; the default setting gives empty
        // codes and so a locale with no language or country.
        return new java.util.Locale(setting.getLanguage(), setting.getRegionCode());
    }

    /** The brand could not be activated: the network message, with close and retry. */
    public static void showActivationErrorDialog(Activity activity, DialogInterface.OnClickListener onRetry) {
        // The network message, a close button, and the caller's listener as Retry.
        new ConsultationDialog(activity, getNetworkErrorMessage())
                .setOnExitListener(ConsultationModeUnit::dismissDialog)
                .setOnRetryListener(onRetry)
                .show();
    }

    /** Ends the counter's consultation session (leaving brand mode). */
    public static void stopBrandModeSession() {
        ConsultationSession.end();
    }

    public static boolean hasPendingTask() {
        return !pendingTasks.isEmpty();
    }

    public static void runPendingTask(Activity activity) {
        Consumer<Activity> task;
        // Tasks are polled one by one, oldest first, until the queue is empty, tasks queued while
        // draining included; a task that throws is logged and the rest still run.
        while ((task = pendingTasks.poll()) != null) {
            try {
                task.accept(activity);
            } catch (Exception e) {
                logError(TAG, "pending task", e);
            }
        }
    }

    public static synchronized BrandSetting getBrandSetting() {
        // The first call after a restart parses the stored JSON here, under the class lock;
        // without any settings the shared DEFAULT is returned, never null.
        ensureActivationStates();
        return (activationStates.isEmpty()) ? BrandSetting.DEFAULT : activationStates.get(0);
    }

    public static boolean isDefaultBrand(BrandSetting brand) {
        // Identity check against the shared default, which getBrandSetting returns when no
        // settings are loaded.
        return brand == BrandSetting.DEFAULT;
    }

    public static ListenableFuture<Uri> uploadFile(String localPath) {
        final SettableFuture<Uri> future = SettableFuture.create();

        final FileMetadata fileMetadata = new FileMetadata();
        // A null upload request means the file could not be prepared, so the future fails at once.
        final NetworkFile.UploadFile request = NetworkFile.prepareUpload(localPath, fileMetadata);
        if (request == null) {
            future.setException(new IllegalStateException("file is null"));
            return future;
        }

        // The brand's photoOnSrvDays choose the file type through getFileType; a null result or an
        // error code fails the future, and success completes it with the original URL.
        NetworkFile.uploadFile("", getBrandSetting().getFileType(), request).then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
            @Override
            public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult uploadResult) {
                if (uploadResult == null) {
                    future.setException(new IllegalStateException("result is null"));
                    return null;
                }
                Log.d("ConsultationModeUnit", "uploadFile#success, url:" + uploadResult.originalUrl);
                future.set(uploadResult.originalUrl);
                return uploadResult;
            }

            @Override
            public void onError(int error) {
                super.onError(error);
                Log.e("ConsultationModeUnit", "uploadFile#onError, code: " + error);
                future.setException(new IllegalStateException("has error code" + error));
            }
        });
        return future;
    }


    public static Single<Uri> uploadAsUri(File file) {
        // Uploads through FileRequest and turns the reply's URL text into a Uri.
        return new NetworkRequests.FileRequest(file)
                .build()
                .map(response -> parseUploadUrl(response));
    }

    private static Uri parseUploadUrl(UploadResponse response) throws Exception {
        return Uri.parse(response.getUrl());
    }

    public static ListenableFuture<Uri> queryAndDownloadPhotoQrCode(long resultId, Uri localUri) {

        final SettableFuture<Uri> future = SettableFuture.create();
        // The QR code service address comes from the network misc settings; without them the
        // future fails at once.
        if (NetworkTaskRunner.misc == null || NetworkTaskRunner.misc.qrCode == null) {
            future.setException(new IllegalStateException("misc or misc.qrCode is null"));
            return future;
        }

        // The local URI is appended to that address as its url query parameter.
        URI uri = URI.create(NetworkTaskRunner.misc.qrCode + "?url=" + localUri);
        YMKNetworkAPI.PhotoQrCodeRequest request = new YMKNetworkAPI.PhotoQrCodeRequest(resultId, "photo_qrcode", uri);
        new QrCodeTasks.PhotoQrCodeTask(request)
                .execute()
                .subscribe((Consumer<File>) file -> {
                    onQrCodeDownloaded(future, file);
                }, (Consumer<Throwable>) throwable -> {
                    onQrCodeDownloadFailed(future, throwable);
                });
        return future;
    }

    private static void onQrCodeDownloaded(SettableFuture<Uri> future, File file) throws Exception {
        Log.d("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#success, path: " + file.getPath());
        // The downloaded file's path is parsed as a Uri, so the result carries no scheme.
        future.set(Uri.parse(file.getPath()));
    }

    private static void onQrCodeDownloadFailed(SettableFuture<Uri> future, Throwable throwable) throws Exception {
        Log.e("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#onFailure", throwable);
        future.setException(throwable);
    }

    public static void setReady(boolean isReady) {
        ConsultationModeUnit.ready = isReady;
    }

    public static void endSessionTiming() {
        // Only when a consultation session is open: a pending no-face countdown is cancelled
        // first, then the session timer stops and sends its end event.
        if (SessionStart.getInitialId() > 0) {
            if (NoFaceIdleHelper.getInstance().isIdle()) {
                NoFaceIdleHelper.getInstance().stop();
            }
            SessionTimer.stop();
        }
    }

    public static boolean isSharePageReady() {
        // Ready needs both a share page URL in the setting and the downloaded page file on disk.
        return !TextUtils.isEmpty(ConsultationModeUnit.getBrandSetting().getSharePageUrl()) &&
                WebPageDownloader.getSharePageFile() != null &&
                WebPageDownloader.getSharePageFile().exists();
    }

    public static boolean isConsultationReady() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && ready;
    }

    public static void checkLocationPermission(final Activity activity) {
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }

        // Missing fine location marks the unit not ready and shows why; no permission request is
        // made here.
        if (!PermissionBuilder.hasPermissions(activity, Collections.singleton("android.permission.ACCESS_FINE_LOCATION"))) {
            setReady(false);
            new AlertDialog.Builder(activity)
                    .setNoTitle()
                    .setMessage(R.string.location_permission_fail)
                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                    .show();
        }
    }

    public static void startSessionTimerIfPhotoMakeup() {
        // Session timing runs only for the photo-makeup camera type in consultation mode; other
        // camera types leave the timer alone.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.start();
        }
    }

    public static void stopSessionTimerIfPhotoMakeup() {
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return;
        }

        if (EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.stop();
        }
    }

    public static void openDeepLink(final Activity activity) {
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() || !PermissionChecker.of(activity).pass()) {
            return;
        }

        // A landing URL that is an action or internal URL opens its screen, with the
        // unsupported-deep-link dialog on failure; any other landing URL leads to the home screen.
        if (getBrandSetting().isActionUrl()) {
            try {
                ActionUrlHelper.startActivityByActionUrl(getBrandSetting().getLandingUrl(), activity, new Intent());
            } catch (Throwable th) {
                Log.d("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", th);
                ConsultationLogger.logDebugWithError("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", th);
                ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dismissDialog(dialog, which));
            }
        } else {
            ActivityNavigator.navigateToHome((Context) activity);
        }
    }

    public static boolean openBrandUrl(final Activity activity) {
        // Returns false with no UI when not allowed; otherwise true, even when only the offline
        // dialog is shown.
        final boolean allowed = PermissionChecker.of(activity).pass() && isBrandUrlEnabled();
        if (!allowed) {
            return false;
        }

        if (YMKNetworkAPI.isNetworkAvailable()) {
            // The brand page gets umaId, this device's ID, and isActive, whether the app came from
            // a deep link, as query parameters, and opens without its top bar.
            openPromotionUrl(activity, Uri.parse(getBrandSetting().getBrandUrl())
                    .buildUpon()
                    .appendQueryParameter("umaId", UMAUniqueID.getId(AppContext.get()))
                    .appendQueryParameter("isActive", Boolean.toString(isFromDeepLink()))
                    .build()
                    .toString(), true);
            // Opened from the launcher, the launcher closes behind the brand page.
            if (activity instanceof LauncherActivity) {
                activity.finish();
            }
        } else {
            new AlertDialog.Builder(activity)
                    .setNoTitle()
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.more_retry, (dialog, which) -> retryOpenBrandUrl(activity, dialog, which))
                    .show();
        }

        return true;
    }

    private static void retryOpenBrandUrl(Activity activity, DialogInterface dialog, int which) {
        // Retry closes the dialog and runs the whole check again, so a device still offline gets
        // the dialog anew.
        dialog.dismiss();
        openBrandUrl(activity);
    }

    public static boolean isQrCodeReady() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && WebPageDownloader.hasQrCode();
    }

    public static boolean isDeepLinkAllowed() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().makeupCamDeepLink);
    }

    public static boolean isFilterCacheReady() {
        // Needs consultation mode, the store filter enabled by the top-level key or its custom
        // property, and a stored filter cache path.
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
                && getBrandSetting().isStoreFilterEnabled()
                && !TextUtils.isEmpty(ConsultationFilterDownloader.getFilterCachePath());
    }

    public static boolean isActivationExpired() {
        // A stored expiry of 0 or less means none; otherwise it has passed once the current time
        // is beyond it.
        return QuickLaunchPreferenceHelper.LaunchFlags.getTrialExpiredTime() > 0 &&
                System.currentTimeMillis() > QuickLaunchPreferenceHelper.LaunchFlags.getTrialExpiredTime();
    }

    public static boolean shouldResetActivation() {
        // Reset when the activation has expired or when the activated flag is off.
        return isActivationExpired() || !QuickLaunchPreferenceHelper.LaunchFlags.isActivated();
    }

    public static String getLaunchBrandId() {
        final String brandId = QuickLaunchPreferenceHelper.LaunchFlags.getBrandId();
        // Falls back to the default brand ID flag when no brand ID is stored.
        return (TextUtils.isEmpty(brandId)) ? QuickLaunchPreferenceHelper.LaunchFlags.getDefaultBrandId() : brandId;
    }

    public static void log(String tag, String message) {
        // Each message goes to logcat, the consultation log and the video consultation log.
        Log.d(tag, message);
        ConsultationLogger.logDebug(tag, message);
        VideoConsultationUtility.log(tag, message);
    }

    public static void log(String tag, String message, Throwable th) {
        Log.d(tag, message, th);
        ConsultationLogger.logDebugWithError(tag, message, th);
        // The throwable reaches the video log only as its toString, appended after a colon.
        VideoConsultationUtility.log(tag, message + ":" + th);
    }

    public static void logError(String tag, String message, Throwable th) {
        // Errors go to logcat and the consultation log only, not to the video log.
        Log.e(tag, message, th);
        ConsultationLogger.logErrorWithThrowable(tag, message, th);
    }

    public static Collection<String> getNormalizedSkuNames() {
        List<String> skuList = getBrandSetting().getItemGuids();
        Collection<String> normalizedNames = Lists.newArrayList();
        for (String skuName : skuList) {
            // Each guid is normalized, then encoded; with no guids the default feature key stands
            // alone in an immutable set.
            normalizedNames.add(StringEncoder.encode(StringNormalizer.normalize(skuName)));
        }

        if (CollectionUtils2.isEmpty(normalizedNames)) {
            return Collections.singleton(FeatureKeyProvider.getDefaultKey());
        }

        return normalizedNames;
    }

    public static String getPaletteName(BeautyMode beautyMode, SkuUnit.Palette skuPalette) {
        if (skuPalette != SkuUnit.Palette.NONE) {
            // Palette NONE gives an empty string without a lookup; any other palette gives its
            // product's name.
            return ProductInfoLoader.load(beautyMode, skuPalette.getId()).getProductName();
        }
        return "";
    }

    public static String getPatternName(SkuUnit.Pattern2 pattern) {
        final Map<String, String> patternNameMap = getBrandSetting().patternNames;

        // The name comes from the brand's patternName list; a pattern not listed gives an empty
        // string.
        if (!CollectionUtils2.isEmpty(patternNameMap) && patternNameMap.containsKey(pattern.getId())) {
            return patternNameMap.get(pattern.getId());
        }

        return "";
    }

    public static Single<String> uploadForAi(String path) {
        File file = new File(path);
        // A missing file gives an empty string at once, without a network request.
        if (!file.exists()) {
            Log.d("ConsultationModeUnit", "UploadForAI localPath file doesn't exist");
            return Single.just("");
        }

        return new NetworkRequests.FileUploadRequest(file)
                .build()
                .map(UploadResponse::getUrl);
    }

    public static Completable refreshBrandCache() {
        String brandId = ConsultationModeUnit.getBrandId();
        String countryCode = ConsultationModeUnit.getCountryCode();

        // Skipped without a brand ID, a country code or a network; a failing request also
        // completes quietly.
        if (TextUtils.isEmpty(brandId)
                || TextUtils.isEmpty(countryCode)
                || !YMKNetworkAPI.isNetworkAvailable()) {
            return Completable.complete();
        }

        return new NetworkRequests.ResourcePairIdRequest(
                brandId,
                countryCode)
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build().ignoreElement().onErrorComplete();
    }
    private static final String TAG = "ConsultationModeUnit";

    /**
     * Values of migrationState: STATUS_IDLE makes showMigrationPrompt show the brand-ID dialog,
     * the other two lead to download prompts.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_FULFILLING = 1;
    public static final int STATUS_FULFILLED = 2;
    /**
     * Read by BrandSetting's mode-dependent getters and set together with sMode by setCameraMode.
     */
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public static Completable launchBrandActivation(final Activity activity) {
        String brandId = ConsultationModeUnit.getDefaultBrandId();
        // Runs only for a stored brand ID, a launch from a deep link, and while the deep-link step
        // has not yet been marked ready.
        if ((!TextUtils.isEmpty((CharSequence)brandId)) && (ConsultationModeUnit.isFromDeepLink()) && (!ConsultationModeUnit.isDeepLinkReady())) {
            log("Test_Log", "activateBrandAtLaunch");
            // Brands not limited to hair colour wait for the activation reply; either way the
            // expired-consultation check then runs on the main thread, the deep-link step is
            // marked ready, and errors end quietly.
            if (ConsultationModeUnit.isNotHairColorOnly()) {
                return ConsultationModeUnit.requestBrandActivationNetwork(brandId).observeOn(AndroidSchedulers.mainThread()).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable Throwable) throws Exception {
                        onActivationError(activity, Throwable);
                    }
                }).doOnSuccess((Consumer<BrandActivationResponse>)new Consumer<BrandActivationResponse>() {
                    @Override
                    public void accept(BrandActivationResponse brandActivationResponse) throws Exception {
                        onActivationSuccess(activity, brandActivationResponse);
                    }
                }).observeOn(Schedulers.io()).doFinally((Action)new Action() {
                    @Override
                    public void run() throws Exception {
                        ConsultationModeUnit.setDeepLinkReady();
                    }
                }).ignoreElement().onErrorComplete();
            }
            // A hair-colour-only brand sends the request without waiting for it and marks the
            // deep-link step ready straight away.
            ConsultationModeUnit.requestBrandActivationDelayed(brandId);
            return Completable.fromAction((Action)new Action() {
                @Override
                public void run() throws Exception {
                    ConsultationModeUnit.setDeepLinkReady();
                }
            }).subscribeOn(Schedulers.io());
        }
        return Completable.complete();
    }

    private static void onActivationError(Activity activity, Throwable error) throws Exception {
        // Error and success lead to the same check of whether the consultation has expired.
        BaseFragmentActivity.Support.checkExpiredConsultation(activity);
    }

    private static void onActivationSuccess(Activity activity, BrandActivationResponse response) throws Exception {
        BaseFragmentActivity.Support.checkExpiredConsultation(activity);
    }

    public static Completable scheduleBrandUpdate() {
        // runBrandUpdate starts from the main thread; the settings request itself runs on the io
        // scheduler, and its outcome, errors included, is dropped.
        return Completable.fromRunnable((Runnable)new Runnable() {
            @Override
            public void run() {
                ConsultationModeUnit.runBrandUpdate();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private static void runBrandUpdate() {
        BrandSetting setting = getBrandSetting();
        // The brand's settings are checked against the server's; a newer one replaces them.
        checkBrandSettingUpdate().ignoreElement().onErrorComplete().subscribe();
    }

    //开启周期性任务（事件发送与设备状况检查）
    public static CompletableSource startPeriodicalTasks() {
        // Nothing runs until subscription; then the analytics API key change is signalled before
        // the periodic runners are registered. Each subscription registers two more runners.
        return Completable.fromAction((Action)new Action() {
            @Override
            public void run() throws Exception {
                ConsultationModeUnit.onEnterConsultationMode();
            }
        }).andThen(Completable.fromAction((Action)new Action() {
            @Override
            public void run() throws Exception {
                ConsultationModeUnit.registerPeriodicalTasks();
            }
        }));
    }

    private static void onEnterConsultationMode() throws Exception {
        Log.debug(TAG, "Api key changed because of enter CM");
        CLFlurryAgentHelper.onApiKeyChanged();
    }


    private static void registerPeriodicalTasks() throws Exception {
        Log.debug(TAG, "register PeriodicalEventSender");
        // Each runner is registered as activity lifecycle callbacks. The event flush interval is
        // the brand's flushDelayInterval in milliseconds; the device check interval comes from the
        // test config, in minutes.
        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicTaskRunner.Builder(
                        new PeriodicTaskRunner.NamedTask("PeriodicalEventSender", new Runnable() {
                            @Override
                            public void run() {
                                ConsultationModeUnit.flushEvents();
                            }
                        }), getBrandSetting().getEventFlushInterval(),
                        TimeUnit.MILLISECONDS).buildAndStart());
        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicTaskRunner.Builder(new PeriodicTaskRunner.NamedTask("PeriodicalDeviceStatusChecking",
                        new Runnable() {
                            @Override
                            public void run() {
                                StatusMonitor.checkDeviceStatus();
                            }
                        }), Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusCheckingInterval()).
                        intValue(), TimeUnit.MINUTES).buildAndStart());
    }

    private static void flushEvents() {
        Log.debug("PeriodicalEventSender", "UMA.flush");
        // The heartbeat FLUSH event is sent, then a 500 ms pause, then UMA.flush; an interrupted
        // sleep is only logged and the flush still happens. The pause blocks the runner's thread.
        new YMKHeartbeatEvent.Builder(YMKHeartbeatEvent.Operation.FLUSH).setSource(ConsultationModeUnit.getSource()).send();
        try {
            TimeUnit.MILLISECONDS.sleep(500L);
        } catch (Throwable e) {
            Log.e(TAG, "PeriodicalEventSender sleep before flush event error", e);
        }
        UMA.flush();
    }

    public static void showMigrationDialog(final Activity activity) {
        // Skipped when the package says to skip migration, and outside consultation mode.
        if (PackageUtils.shouldSkipMigration()) {
            return;
        }
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return;
        }
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                openDownloadPage(activity, dialogInterface, whichButton);
            }
        };
        switch (migrationState) {
            case STATUS_FULFILLING: {
                // The stage dialog is skipped once the app version differs from the marker stored
                // when it was last shown. Before any marker exists it shows and stores one, so it
                // keeps showing on each call until the version changes.
                if (isBrandIdentityChanged()) {
                    break;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.migration_dialog_title)
                        .setPositiveButton(R.string.common_download_now, clickListener)
                        .setNegativeButton(R.string.common_next_time, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                onDialogIgnored(dialogInterface, whichButton);
                            }
                        })
                        .setMessage(R.string.migration_dialog_message_during)
                        .setCancelable(false)
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Showing stores the current version marker that isBrandIdentityChanged
                        // compares against.
                        onDialogShow(dialogInterface);
                    }
                });
                dialog.show();
                break;
            }
            case STATUS_FULFILLED: {
                // The last stage has only a download button and cannot be cancelled.
                new AlertDialog.Builder(activity).setNoTitle()
                        .setPositiveButton(R.string.common_download_now, clickListener)
                        .setMessage(R.string.migration_dialog_message_after_launcher)
                        .setCancelable(false)
                        .show();
                break;
            }
        }
    }

    private static void openDownloadPage(Activity activity, DialogInterface dialogInterface, int whichButton) {
        // Passes fixed arguments to PackageUtils.open; the dialog and the button index are not
        // used.
        PackageUtils.open(activity, "xxxxxxxxxxxxxx", "", "");
    }

    private static void onDialogIgnored(DialogInterface dialogInterface, int whichButton) {
    }

    private static void onDialogShow(DialogInterface dialogInterface) {
        storeBrandIdentity();
    }

    public static void showMigrationPrompt(final Activity activity, BaseFragmentActivity.Support support) {
        if (PackageUtils.shouldSkipMigration()) {
            return;
        }
        switch (migrationState) {
            // At the idle stage the prompt is the brand-ID dialog itself; later stages show a
            // download prompt that, unlike showMigrationDialog's, can be cancelled.
            case STATUS_IDLE: {
                ConsultationModeUnit.showBrandIdDialog(activity, support);
                break;
            }
            case STATUS_FULFILLING:
            case STATUS_FULFILLED: {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.migration_dialog_title)
                        .setPositiveButton(R.string.common_download_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openDownloadPageFromPrompt(activity, dialogInterface, i);
                            }
                        })
                        .setMessage(R.string.migration_dialog_message_during)
                        .show();
                break;
            }
        }
    }

    private static void openDownloadPageFromPrompt(Activity activity, DialogInterface dialogInterface, int i) {
        PackageUtils.open(activity, "xxxxxxxxxxxxxx", "", "");
    }

    public static Single<String> generateBrandListPage() {
        // A logged-in account with a unique ID is needed; without one the Single fails before any
        // request.
        if (AccountManager.getAccount() == null || StringUtils.isNullOrEmpty(AccountManager.getAccount().uniqueId)) {
            return Single.error(new RuntimeException("BC account not logged in!"));
        }
        return new NetworkRequests.ResourceByIdRequest(AccountManager.getAccount().uniqueId).execute().map(new Function<BrandListResponse, String>() {
            @Override
            public String apply(BrandListResponse brandListResult) throws Exception {
                return writeBrandListPage(brandListResult);
            }

            private Uri buildBrandUri(String brandId, boolean production) {
                // The app-scheme consultation link for a brand, with BrandId, the Server name
                // (production or testbed), Activate=false and a required app version as query
                // parameters.
                return new Uri.Builder()
                        .scheme(AppContext.getContext().getString(R.string.appscheme))
                        .authority(AppContext.getContext().getString(R.string.host_consultation))
                        .appendQueryParameter("BrandId", brandId)
                        .appendQueryParameter("Server", production ? "production" : "testbed")
                        .appendQueryParameter("Activate", "false")
                        .appendQueryParameter("requiredAppVer", "5.46.0")
                        .build();
            }

            private void writeTableHeader(Writer writer) throws IOException {
                writer.append("<tr>\n");
                writer.append("<td style=\"width: 20%;\">\n");
                writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Brand Id</span></strong></span></h1>\n");
                writer.append("</td>\n");
                writer.append("<td style=\"width: 40%;\">\n");
                writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Description</span></strong></span></h1>\n");
                writer.append("</td>\n");
                writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Test Server</span></strong></span></h1>\n");
                writer.append("</td>\n");
                writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                writer.append("<h1><span style=\"font-size:36px;\"><strong><span style=\"color: #800000;\">Production</span></strong></span></h1>\n");
                writer.append("</td>\n");
                writer.append("</tr>\n");
            }

            private void writeBrandRow(Writer writer, BrandListResponse.BrandInfo brand) throws IOException {
                writer.append("<tr>\n");
                writer.append("<td style=\"width: 20%;\">\n");
                // IDs and descriptions are HTML-escaped; String.valueOf turns a null into the text
                // null.
                writer.append(String.format("<h1>%s</h1>", TextUtils.htmlEncode(String.valueOf(brand.brandId))));
                writer.append("</td>\n");
                writer.append("<td style=\"width: 40%;\">\n");
                writer.append(String.format("<h1>%s</h1>", TextUtils.htmlEncode(String.valueOf(brand.description))));
                writer.append("</td>\n");
                writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                if (brand.testbed) {
                    // The href is HTML-encoded because the URI's query separators "&" must appear
                    // as "&amp;" inside the attribute. A testbed link passes production=false, so
                    // it carries Server=testbed.
                    writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n", TextUtils.htmlEncode(buildBrandUri(brand.brandId, false).toString())));
                } else {
                    writer.append("<h1>N/A</h1>\n");
                }
                writer.append("</td>\n");
                writer.append("<td style=\"width: 20%; text-align: center;\">\n");
                if (brand.production) {
                    writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n", TextUtils.htmlEncode(buildBrandUri(brand.brandId, true).toString())));
                } else {
                    writer.append("<h1>N/A</h1>\n");
                }
                writer.append("</td>\n");
                writer.append("</tr>\n");
            }

            public String writeBrandListPage(BrandListResponse brandListResult) throws Exception {
                // No reply or no brands gives an empty string and writes no file.
                if (brandListResult == null || CollectionUtils2.isEmpty(brandListResult.getBrands())) {
                    return "";
                }
                // The page is rewritten from scratch each time in the cache directory, and the
                // method returns it as a file URI.
                File secretFile = new File(AppContext.getContext().getCacheDir().getPath() + File.separator + "cm_secret.html");
                if (secretFile.exists()) {
                    secretFile.delete();
                }
                secretFile.createNewFile();
                BufferedWriter bw = new BufferedWriter(new FileWriter(secretFile));
                bw.append("<!doctype html>\n");
                bw.append("<html>\n");
                bw.append("<head>");
                bw.append("<title></title>");
                bw.append("</head>");
                bw.append("<body>\n");
                bw.append("<table border=\"1\" style=\"border-collapse: collapse; width: 100%;\">\n");
                bw.append("<tbody>\n");
                List<BrandListResponse.BrandInfo> brands = brandListResult.getBrands();
                // The header row first, then one row per brand in the reply's order, each with a
                // link in every server column the brand is on and N/A elsewhere.
                writeTableHeader(bw);
                for (BrandListResponse.BrandInfo brand : brands) {
                    writeBrandRow(bw, brand);
                }
                bw.append("</tbody>\n");
                bw.append("</table>\n");
                bw.append("</body>\n");
                bw.append("</html>\n");
                bw.close();
                return "file://" + secretFile.getAbsolutePath();
            }
        });
    }

    public static boolean isBrandModeEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isBrandModeEnabled();
    }

    public static class AiRecommendHelper {
        /**
         * The recommendation the camera filters against; EMPTY until saveRecommendation or
         * setCurrent sets it, and never null.
         */
        private static RecommendResult cachedRecommendation = RecommendResult.EMPTY;
        /**
         * filterCategories keeps only categories whose beauty mode is one of these three.
         */
        public static final List<BeautyMode> RECOMMENDED_MODES = ImmutableList.of(
                BeautyMode.EYE_SHADOW,
                BeautyMode.LIP_STICK,
                BeautyMode.BLUSH
        );

        /**
         * SKU type XML names to live categories. Eye lash and mascara share the XML name eye_lash,
         * so retainRecommendedCategories settles them through categoryForSku instead.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> categoryByXmlName = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put(SkuTypeName.EYE_SHADOW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                .put(SkuTypeName.EYE_LINE.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_LINER)
                .put(SkuTypeName.LIPSTICK.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                .put(SkuTypeName.BLUSH.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.BLUSH)
                .put(SkuTypeName.EYE_CONTACT.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                .put(SkuTypeName.SKIN_TONER.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.FOUNDATION)
                .put(SkuTypeName.EYE_BROW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_BROW)
                .build();

        private static final Gson gson = new GsonBuilder().create();

        public static void retainRecommendedCategories(Collection<LiveCategoryCtrl.LiveCategory> categories, String data) {
            // No data leaves the categories untouched; with data, only categories some product
            // maps to survive.
            if (TextUtils.isEmpty(data)) {
                return;
            }

            List<AiRecommendResponse.Product> products = parseRecommendation(data).products;
            Collection<LiveCategoryCtrl.LiveCategory> availableCategories = EnumSet.<LiveCategoryCtrl.LiveCategory>noneOf(LiveCategoryCtrl.LiveCategory.class);
            for (AiRecommendResponse.Product product : products) {
                String baseSkuId = product.getSkuTypeName();
                String skuType = product.getSkuSubType();
                LiveCategoryCtrl.LiveCategory category;
                // Eyelash and mascara products are told apart by their sub type's display name,
                // case ignored; other products go by the type's XML name, and unmapped ones are
                // skipped.
                if (SkuTypeName.EYE_LASH.matchesDisplayName(skuType) || SkuTypeName.MASCARA.matchesDisplayName(skuType)) {
                    category = categoryForSku(skuType);
                } else {
                    category = categoryByXmlName.get(baseSkuId);
                }
                if (category != null) {
                    availableCategories.add(category);
                }
            }
            // retainAll keeps the caller's order: [EYE_SHADOW, BLUSH, LIP_COLOR] with lipstick and
            // blush products becomes [BLUSH, LIP_COLOR].
            categories.retainAll(availableCategories);
        }

        public static void filterCategories(List<LiveCategoryCtrl.LiveCategory> availableCategories) {
            // Uses the deduplicated products of the current recommendation; with none, every
            // category is removed from the list.
            List<AiRecommendResponse.Product> products = cachedRecommendation.getFilteredProducts();
            Collection<LiveCategoryCtrl.LiveCategory> recommendedCategories = EnumSet.<LiveCategoryCtrl.LiveCategory>noneOf(LiveCategoryCtrl.LiveCategory.class);
            for (AiRecommendResponse.Product product : products) {
                String baseSkuId = product.getSkuTypeName();
                LiveCategoryCtrl.LiveCategory category = categoryByXmlName.get(baseSkuId);
                BeautyMode mode = SkuTemplateUtils.getBeautyMode(baseSkuId);
                if (category != null && RECOMMENDED_MODES.contains(mode)) {
                    recommendedCategories.add(category);
                }
            }

            availableCategories.retainAll(recommendedCategories);
            // ALL goes first only when more than one category is recommended: recommended
            // {EYE_SHADOW, LIP_COLOR} turn [EYE_SHADOW, BLUSH, LIP_COLOR] into [ALL, EYE_SHADOW,
            // LIP_COLOR]. The count is taken from the recommendation, not from what remains in the
            // list.
            if (recommendedCategories.size() > 1) {
                availableCategories.add(0, LiveCategoryCtrl.LiveCategory.ALL);
            }
        }

        public static void saveRecommendation(String data) {
            if (TextUtils.isEmpty(data)) {
                return;
            }

            // The raw JSON is stored first; the parsed result becomes the current recommendation
            // only for brands with aiRecommend set.
            QuickLaunchPreferenceHelper.LaunchFlags.setRecommendation(data);
            RecommendationData result = parseRecommendation(data);
            if (ConsultationModeUnit.getBrandSetting().aiRecommendEnabled) {
                setCurrent(new RecommendResult(result.products, result.misc, result.photoURL));
            }

            List<AiRecommendResponse.Product> products = result.products;
            // All three white lists are emptied and rebuilt from the products, whether or not the
            // brand uses recommendations.
            SkuUnit.clearSkuWhiteList();
            SkuUnit.clearPaletteWhiteList();
            SkuUnit.clearPatternWhiteList();
            for (AiRecommendResponse.Product product : products) {
                String skuId = product.getSkuGuid();
                String skuType = product.getSkuItemGuid();
                String baseSkuId = product.getSkuTypeName();
                // Each product's SKU guid joins the SKU white list once; its item guid goes to the
                // palette or pattern list when both type and item are known.
                if (!TextUtils.isEmpty(skuId) && !SkuUnit.isSkuWhiteListed(skuId)) {
                    SkuUnit.addSkuToWhiteList(skuId);
                }
                if (!TextUtils.isEmpty(baseSkuId) && !TextUtils.isEmpty(skuType)) {
                    syncSkuState(baseSkuId, skuType);
                }
            }
        }

        public static boolean isRecommendationEnabled() {
            // Enabled by any stored recommendation while in consultation mode.
            return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getRecommendation());
        }
        @JsonModel
        private static class RecommendationData {
            private final String photoURL;
            private final List<AiRecommendResponse.Product> products;
            private final AiRecommendResponse.Misc misc;

            private RecommendationData() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new AiRecommendResponse.Misc();
            }
        }

        /**
         * Without a stored result nothing touches the session and io.reactivex.Completable.complete() is returned
         * at once. Otherwise the JSON is read now and applied later inside the Runnable, on the
         * scheduler from io.reactivex.schedulers.Schedulers.io().
         */
        public static Completable prepareRecommendations(final CameraSessionManager session) {
            // Read from QuickLaunchPreferenceHelper.Prefs' AI recommend result, not from the
            // LaunchFlags value that saveRecommendation stores.
            final String recommendJson = QuickLaunchPreferenceHelper.Prefs.getAiRecommendResult();
            if (TextUtils.isEmpty(recommendJson)) {
                return Completable.complete();
            }
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    final List<AiRecommendResponse.Product> list = parseRecommendation(recommendJson).products;
                    final Collection<String> seenFeatures = new ArrayList<>();
                    for (final AiRecommendResponse.Product product : list) {
                        product.getSkuGuid();
                        final String kuItemGUID = product.getSkuItemGuid();
                        final String kuTypeName = product.getSkuTypeName();
                        // Products lacking a type or item guid are skipped, and only the first
                        // product of each type is applied: of two lipstick products, the second is
                        // passed over.
                        if (TextUtils.isEmpty(kuTypeName) || TextUtils.isEmpty(kuItemGUID) || seenFeatures.contains(kuTypeName)) {
                            continue;
                        }
                        seenFeatures.add(kuTypeName);
                        final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(kuTypeName);
                        // Palette and pattern guids come from the type and item guid, empty when
                        // none; a missing half is filled from the database below.
                        String paletteId = SkuTemplateUtils.getPaletteGuid(kuTypeName, kuItemGUID, "");
                        String patternId = SkuTemplateUtils.getPatternGuid(kuTypeName, kuItemGUID, "");
                        // With a palette, a missing pattern becomes the palette's first stored
                        // pattern or PatternData.NONE; with only a pattern, the palette comes from
                        // the pattern. With neither, the session gets no palette or pattern.
                        if (!TextUtils.isEmpty(paletteId)) {
                            session.setPaletteGuid(beautyMode, paletteId);
                            if (TextUtils.isEmpty(patternId)) {
                                patternId = findPatternId(paletteId);
                            }
                            session.setPatternGuid(beautyMode, patternId);
                        } else if (!TextUtils.isEmpty(patternId)) {
                            session.setPatternGuid(beautyMode, patternId);
                            if (TextUtils.isEmpty(paletteId)) {
                                paletteId = findPaletteId(patternId);
                            }
                            session.setPaletteGuid(beautyMode, paletteId);
                        }

                        Log.d("AiRecommendHelper", "paletteId: " + paletteId);
                        Log.d("AiRecommendHelper", "patternId: " + patternId);

                        // Intensities for the pattern and palette are applied to the palette's
                        // colours from position 0 before the colours are set.
                        List<Integer> tapPositions = PanelDataCenter.getIntensities(patternId, paletteId);
                        List<YMKPrimitiveData.DetectedColor> looks = loadLooks(paletteId);
                        TemplateConsts.ColorIntensity.apply(looks, tapPositions, 0);
                        session.setColors(beautyMode, looks);

                        // Lipstick gets its style and eye shadow a rebuilt effect request as
                        // source; other features set no source.
                        if (BeautyMode.LIP_STICK.getFeatureType().toString().equalsIgnoreCase(kuTypeName)) {
                            session.setSource(beautyMode, PanelDataCenter.getLipstickStyle(paletteId));
                        } else if (BeautyMode.EYE_SHADOW.getFeatureType().toString().equalsIgnoreCase(kuTypeName)) {
                            session.setSource(beautyMode,
                                    EyeShadowPanel2.buildEyeShadowRequest(patternId, paletteId, looks, Collections.emptyList()));
                        }
                        // Default intensity, the SKU for the edit center, then apply: the session
                        // is applied once per product used.
                        session.setIntensity(beautyMode, CameraSessionManager.getDefaultIntensity(beautyMode));

                        //Set latest sku
                        EditCenterFactory.putSku(beautyMode, SkuManager2.getSkuDownloadCompletable().getSkuMetadata(beautyMode.getFeatureType().toString(), kuItemGUID, SkuUnit.getWhiteListSkuIds()));
                        session.apply();
                    }
                }

                // Returns the first pattern stored for the palette, or the guid of
                // PatternData.NONE when the palette has none.
                private String findPatternId(final String paletteId) {
                    List<String> patternIds = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), paletteId, (YMKPrimitiveData.SourceType) null);
                    Log.d("AiRecommendHelper", "getPatternByPalette paletteId: " + paletteId + " has patternIds: " + !CollectionUtils2.isEmpty(patternIds));
                    return !CollectionUtils2.isEmpty(patternIds) ? patternIds.get(0) : YMKPrimitiveData.PatternData.NONE.getGuid();
                }

                // Returns the first palette stored for the pattern, or the guid of
                // ColorPrimitive.NONE when there is none.
                private String findPaletteId(final String patternId) {
                    List<String> paletteIds = YmkDatabase.YmkColorQuery.getPaletteGuidsByPattern(AppContextHolder.getReadableDatabase(), patternId, null);
                    Log.d("AiRecommendHelper", "getPaletteByPattern patternId: " + patternId + " has paletteIds: " + !CollectionUtils2.isEmpty(paletteIds));
                    return !CollectionUtils2.isEmpty(paletteIds) ? paletteIds.get(0) : YMKPrimitiveData.ColorPrimitive.NONE.getGuid();
                }

                private List<YMKPrimitiveData.DetectedColor> loadLooks(final String paletteId) {
                    List<YMKPrimitiveData.DetectedColor> looks = PanelDataCenter.getColors(PanelDataCenter.getPalette(paletteId));
                    return CollectionUtils2.isEmpty(looks) ? Collections.<YMKPrimitiveData.DetectedColor>emptyList() : looks;
                }
            }).subscribeOn(Schedulers.io());
        }

        public static void sendTryoutEvents(final CameraSessionManager session) {
            // Each supported mode with an effect applied sends one tryout event, built and sent on
            // the event scheduler rather than on the caller's thread.
            for (final BeautyMode beautyMode : ApplyEffectCtrl.SUPPORTED_MODES) {
                if (session.isEffectApplied(beautyMode)) {
                    Single.fromCallable(new Callable<YMKTryoutEvent>() {
                                @Override
                                public YMKTryoutEvent call() throws Exception {
                                    return buildTryoutEvent(beautyMode);
                                }
                            })
                            .subscribeOn(CLFlurryAgentHelper.EVENT_SCHEDULER)
                            .subscribe(RxSchedulers2.emptySubscriber());
                }
            }
        }

        private static YMKTryoutEvent buildTryoutEvent(final BeautyMode beautyMode) throws Exception {
            final YMKFeatures.EventFeature eventFeature = beautyMode.getEventFeature();
            final YMKTryoutEvent event = new YMKTryoutEvent(eventFeature, YMKTryoutEvent.Page.LIVE_CAM);
            final DataEditCenter.DataEditRecord editRecord = getEditLook(beautyMode);
            // Modes without an edit record send the event without its filled info.
            if (editRecord != null) {
                YMKApplyBaseEvent.fillEventInfo(eventFeature, editRecord, event);
            }
            // Both tryout flags are reset to false before each send.
            YMKTryoutEvent.setFlags(false, false);
            event.prepare().send();
            return event;
        }

        private static DataEditCenter.DataEditRecord getEditLook(final BeautyMode beautyMode) {
            // Each mode with a makeup data factory maps to its current edit record; other modes
            // give null.
            switch (beautyMode) {
                case EYE_SHADOW:
                    return MakeupDataFactory.createEyeShadowData();
                case EYE_LINES:
                    return MakeupDataFactory.createEyeLinesData();
                case EYE_LASHES:
                    return MakeupDataFactory.createEyeLashesData();
                case BLUSH:
                    return MakeupDataFactory.createBlushData();
                case LIP_STICK:
                    return MakeupDataFactory.createLipstickData();
                case EYE_BROW:
                    return MakeupDataFactory.createEyeBrowData();
                case EYE_CONTACT:
                    return MakeupDataFactory.createEyeContactData();
                case SKIN_TONER:
                    return MakeupDataFactory.createSkinTonerData();
                case HAIR_DYE:
                    return MakeupDataFactory.createHairDyeData();
                default:
                    return null;
            }
        }

        private static LiveCategoryCtrl.LiveCategory categoryForSku(String kuTypeName) {
            // An eyelash product gives EYELASHES when the brand has eyelash SKUs, else MASCARA
            // when it has mascara SKUs; any other product gives MASCARA when mascara SKUs exist,
            // and EYELASHES otherwise. A Mascara product from a brand with eyelash SKUs only gives
            // EYELASHES.
            final boolean skuEyeLash = SkuTypeName.EYE_LASH.matchesDisplayName(kuTypeName);
            final boolean hasEyeLashes = !SkuManager2.getInstance().getSkus(BeautyMode.EYE_LASHES.getFeatureType().toString(), new ItemSubType[]{ItemSubType.EYELASHES}).isEmpty();
            final boolean hasMascara = !SkuManager2.getInstance().getSkus(BeautyMode.EYE_LASHES.getFeatureType().toString(), new ItemSubType[]{ItemSubType.MASCARA}).isEmpty();

            if (skuEyeLash && hasEyeLashes) {
                return LiveCategoryCtrl.LiveCategory.EYELASHES;
            } else if (skuEyeLash && hasMascara) {
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            } else if (hasMascara) {
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            } else {
                return LiveCategoryCtrl.LiveCategory.EYELASHES;
            } //fallback
        }

        private static void syncSkuState(String kuTypeName, String kuItemGUID) {
            final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(kuTypeName);
            // Palette-based modes white-list the item as a palette, the others as a pattern; an
            // item already listed is not added twice.
            if (SkuTemplateUtils.isPaletteBased(beautyMode)) {
                if (!SkuUnit.isPaletteWhiteListed(kuItemGUID)) {
                    SkuUnit.addPaletteWhiteListItem(kuItemGUID);
                }
            } else {
                if (!SkuUnit.isPatternWhiteListed(kuItemGUID)) {
                    SkuUnit.addPatternWhiteListItem(kuItemGUID);
                }
            }
        }

        private static AiRecommendHelper.RecommendationData parseRecommendation(String json) {
            // Gson returns null for empty input, so a fresh default stands in; malformed JSON
            // throws from Gson and is not caught here.
            final AiRecommendHelper.RecommendationData data = gson.fromJson(json, new TypeToken<AiRecommendHelper.RecommendationData>() {
            }.getType());
            return data == null ? new AiRecommendHelper.RecommendationData() : data;
        }

        public static RecommendResult getCurrent() {
            return cachedRecommendation;
        }

        public static void setCurrent(final RecommendResult result) {
            // null is stored as EMPTY, which keeps getCurrent from ever returning null.
            if (result == null) {
                cachedRecommendation = RecommendResult.EMPTY;
            } else {
                cachedRecommendation = result;
            }
        }

        public static void resetCurrent() {
            cachedRecommendation = RecommendResult.EMPTY;
        }

        /**
         * XML name and display name of each SKU type. Pairs share an XML name (EYE_LASH and
         * MASCARA, EYE_BROW and EYE_BROW_3D), so only the display name, compared
         * case-insensitively, tells them apart.
         */
        private enum SkuTypeName {
            BLUSH("blush", "Blush"),
            EARRINGS("earrings", "Earrings"),
            EYE_BROW("eye_brow", "Eyebrows"),
            EYE_CONTACT("eye_contact", "Eye Color"),
            EYE_LASH("eye_lash", "Eyelashes"),
            EYE_LINE("eye_line", "Eye Liner"),
            EYE_SHADOW("eye_shadow", "Eye Shadow"),
            EYE_WEAR("eye_wear", "Eyewear"),
            FACE_CONTOUR("face_contour_pattern", "Face Contour"),
            HAIR_BAND("hair_band", "Headband"),
            HAIR_DYE("hair_dye", "Hair Color"),
            LIPSTICK("lipstick", "Lip Color"),
            MASCARA("eye_lash", "Mascara"),
            NECKLACE("necklace", "Necklace"),
            SKIN_TONER("skin_toner", "Foundation"),
            WIG("wig", "Hair Style"),
            EYE_LID("eye_lid", "EyeLid"),
            FACE_ART( "face_art", "FaceArt"),
            MUSTACHE("mustache", "Mustache"),
            EYE_BROW_3D("eye_brow", "Eyebrows 3D");

            private final String skuTypeXMLName;
            private final String skuType;

            SkuTypeName(final String xmlName, final String typeName) {
                skuTypeXMLName = xmlName;
                skuType = typeName;
            }

            boolean matchesDisplayName(final String typeName) {
                return skuType.equalsIgnoreCase(typeName);
            }
        }

        public static class RecommendResult {
            public static RecommendResult EMPTY = new RecommendResult(
                    Collections.<AiRecommendResponse.Product>emptyList(),
                    new AiRecommendResponse.Misc(),
                    "");
            private final List<String> seenGuids = new ArrayList<>();
            private final List<AiRecommendResponse.Product> products;
            private final AiRecommendResponse.Misc misc;
            private final String photoUrl;

            private RecommendResult(List<AiRecommendResponse.Product> products,
                                    AiRecommendResponse.Misc misc,
                                    String photoUrl) {
                // Nulls and empty lists are replaced with empty values, so the getters never
                // return null.
                this.products = CollectionUtils2.isEmpty(products) ? Collections.<AiRecommendResponse.Product>emptyList() : products;
                this.misc = misc == null ? new AiRecommendResponse.Misc() : misc;
                this.photoUrl = photoUrl == null ? "" : photoUrl;
            }

            /**
             * Built anew on each call: item guids are deduplicated per beauty mode across products
             * in order, a product left with no new guid is dropped, and kept products are copied
             * with only their new guids. Lipstick A [g1, g2] then lipstick B [g2, g3] give A [g1,
             * g2] and B [g3].
             */
            public List<AiRecommendResponse.Product> getFilteredProducts() {
                if (CollectionUtils2.isEmpty(products)) return Collections.emptyList();
                final List<AiRecommendResponse.Product> filteredResult = new ArrayList<>();
                final Map<BeautyMode, List<String>> seen = new EnumMap<>(BeautyMode.class);

                for (final AiRecommendResponse.Product product : products) {
                    // Products that are null, have no item guids or have no type name are skipped.
                    if (product == null) continue;
                    if (CollectionUtils2.isEmpty(product.getItemGuids())) continue;
                    if (TextUtils.isEmpty(product.getSkuTypeName())) continue;
                    final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(product.getSkuTypeName());
                    List<String> fGuids = seen.get(beautyMode);
                    if (fGuids == null) {
                        fGuids = new ArrayList<>();
                    }
                    final List<String> reusableGuids = new ArrayList<>();
                    for (final String guid : product.getItemGuids()) {
                        if (fGuids.contains(guid)) {
                            continue;
                        }
                        fGuids.add(guid);
                        reusableGuids.add(guid);
                    }

                    if (!reusableGuids.isEmpty()) {
                        // The seen list is stored only when something new was added; a product
                        // whose guids were all seen leaves the map as it was.
                        seen.put(beautyMode, fGuids);
                        filteredResult.add(new AiRecommendResponse.Product(
                                product.getId(),
                                product.getSkuTypeName(),
                                product.getName(),
                                product.getBrandName(),
                                product.getThumbnailUrl(),
                                product.getColorName(),
                                product.getColorCode(),
                                product.getSkuGuid(),
                                product.getSkuItemGuid(),
                                product.getShadeGuid(),
                                reusableGuids,
                                product.getExtra()
                        ));
                    }
                }
                return filteredResult;
            }

            public AiRecommendResponse.Misc getMisc() {
                return misc;
            }

            public String getPhotoUrl() {
                return photoUrl;
            }

            public List<String> getSeenGuids() {
                return seenGuids;
            }
        }
    }
    /**
     * Holder for extraInfo's shadeFinderMapping; the map starts empty.
     */
    @KeepForGson
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            this.shadeFinderMapping = Collections.emptyMap();
        }
    }

    private static boolean deepLinkReady = false;

    /**
     * Type, guid list and id-system ID filled from JSON; the same shape serves as an entry of
     * CaptureConfig's patternList.
     */
    @KeepName
    public static final class BrandInfo {
        private final String type;
        private final List<String> guidList;
        private final String idSystemId;

        public BrandInfo() {
            this.type = "";
            this.guidList = Collections.emptyList();
            this.idSystemId = "";
        }

        /** The id under which the brand's id-system data (its product ids) is queried. */
        public String getIdSystemId() {
            return idSystemId;
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }


    /**
     * Session listener that reports where a session begins: on start it looks up the last
     * location, if reporting is enabled and both location permissions are held, and sends
     * YMKSessionBegin; on update it records whether the current store is outside China.
     */
    public static class SessionLocationReporter implements SessionListener {
        private LocationHelper locationProvider;

        @Override
        public void onSessionStarted(String launchSource, String launchId) {
            requestLocation();
        }

        @Override
        public void onSessionUpdated(String launchSource, String launchId) {
            ConsultationModeUnit.setOutsideChina(!StoreProvider.CURRENT.isChina());
        }

        private void requestLocation() {

            if (!canReport()) {
                return;
            }

            // A new location helper per session start; the field keeps only the latest one.
            locationProvider = new LocationHelper(AppContext.get());
            // The lookup gets 10 seconds. The value callback and the error callback both send a
            // YMKSessionBegin.
            Single
                    .fromFuture(locationProvider.getLastLocation(), 10L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .subscribe((Consumer<Location>) location -> onLocationReceived(location), (Consumer<Throwable>) error -> onLocationError(error));
        }

        private void onLocationError(Throwable error) throws Exception {
            // Any lookup failure, not only a timeout, is reported with the REQUEST_TIMEOUT reason.
            reportSession(null);
        }

        private void onLocationReceived(Location location) throws Exception {
            reportSession(location);
        }

        private boolean canReport() {
            // Reporting needs the preference switch on and both location permissions.
            return QuickLaunchPreferenceHelper.Prefs.isLocationReportEnabled() && hasLocationPermission();
        }

        private void reportSession(Location location) {
            if (location != null) {
                new YMKSessionBegin(location).send();
            } else {
                new YMKSessionBegin(YMKSessionBegin.FailReason.REQUEST_TIMEOUT).send();
            }
            Log.d("ConsultationModeUnit", "SessionEventHelper sendEventIfPass " + (location != null ? location.toString() : "location is null"));
        }

        static boolean hasLocationPermission() {
            // Before Android 6.0 permissions are granted at install, so the check passes; from 6.0
            // both fine and coarse location must be granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (final String locPermission : ImmutableList.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (Globals.getInstance().checkSelfPermission(locPermission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    private static volatile int state = 1;
    private static final HintInputTextDialog brandIdDialog = sDialog;

    @Keep
    public static final class GuidGroup {
        private final String type;
        private final List<String> guidList;

        public GuidGroup() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }

    /**
     * One itemSetList entry of freeJSON; a missing guid reads as an empty string.
     */
    private static final class ItemGuid {
        private final String guid;

        private ItemGuid(JSONObject jsonObject) {
            this.guid = jsonObject.optString("guid");
        }

        public String getGuid() {
            return this.guid;
        }
    }

    /**
     * Opens the brand's idle return link.
     */
    private static class IdleReturnHandler implements IdleReturnTimer.Listener {
        /**
         * Matches the bare makeup-cam action link, optionally followed by "/" or "/?":
         * action_makeupcam/ matches, action_makeupcam/look does not.
         */
        private static final Pattern MAKEUPCAM_DEEP_LINK = Pattern.compile("^ymk://action_makeupcam(?:(/\\??))?$");
        final BrandSetting brandSetting;

        IdleReturnHandler(BrandSetting brandSetting) {
            this.brandSetting = brandSetting;
        }

        @Override
        public void onIdleReturn(Activity activity) {
            // Already at the target screen: nothing happens and the idle timer is left as it was.
            if (!canOpenTarget(activity)) {
                return;
            }

            boolean finishCurrentAfterActivityLaunched = false;

            // The timer is switched off while leaving; only the blocked path below switches it
            // back on.
            IdleReturnTimer.setEnabled(activity, false);

            String idleReturnLink = brandSetting.idleReturnLink;
            String targetLink = idleReturnLink;
            // From the camera, the try-looks link is replaced by the camera's own looks link.
            if (idleReturnLink.contains("ymk://action_trymakeupcamlooks")) {
                if (activity instanceof CameraActivity) {
                    targetLink = "ymk://action_makeupcam/look";
                }
            }
            // The link is normalized before it becomes the VIEW intent's data.
            Intent intent = new Intent(Intent.ACTION_VIEW, ActionUrlHelper.normalizeUri(Uri.parse(targetLink)));

            if (targetLink.contains("ymk://launcher")) {
                // Launcher targets open on the ADD tab.
                intent.putExtra("TabPage", MainActivity.TabPage.ADD);
            }

            if (targetLink.contains("ymk://action_trymakeupcamlooks")
                    || targetLink.contains("ymk://action_makeupcam/look")) {
                requestLooksCategory();
            }

            if (activity instanceof CameraActivity) {
                // From the camera, the current screen also finishes when the target swaps camera
                // kind: a plain makeup-cam link from the hair camera, or a hair-cam link from
                // another camera.
                if (MAKEUPCAM_DEEP_LINK.matcher(idleReturnLink).matches() &&
                        CameraCtrl.isHairCam(activity.getIntent())) {
                    finishCurrentAfterActivityLaunched = true;
                }

                if (idleReturnLink.contains("ymk://action/haircam") &&
                        !CameraCtrl.isHairCam(activity.getIntent())) {
                    finishCurrentAfterActivityLaunched = true;
                }
            }

            // A promotion-only brand on its promotion page does not leave for the launcher: the
            // page is told, and the idle timer is switched on again and restarted.
            if (!isLaunchAllowed(activity, targetLink)) {
                leavePromotionPage(activity);

                IdleReturnTimer.setEnabled(activity, true);
                IdleReturnTimer.restart(activity);
                return;
            }

            if (activity instanceof EditViewActivity) {
                onLeaveEditView();
            }

            resetViewEngine();

            // NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task, dropping the
            // screens behind it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Shade-finder data is reset before the target starts.
            if (isShadeFinderMode() ) {
                ShadeFinderUtils.resetShadeData();
            }

            activity.startActivity(intent);

            if (finishCurrentAfterActivityLaunched) {
                activity.finish();
            }
        }

        /** The camera opens on its last category tab, so the looks tab is stored as the last one. */
        private static void requestLooksCategory() {
            PreferenceHelper.setLastLiveCategory(LiveCategoryCtrl.LiveCategory.LOOKS);
        }

        private boolean canOpenTarget(Activity activity) {
            // Returns false when already there: the launcher on its consultation tab, the camera
            // on its looks category, a non-hair camera for the makeup-cam link, a hair camera for
            // the hair-cam link; any other link can always open.
            String targetLink = brandSetting.idleReturnLink;
            if (targetLink.contains("ymk://launcher")) {
                return !(activity instanceof LauncherActivity) ||
                        !((LauncherActivity) activity).isOnConsultationTab();
            } else if (targetLink.contains("ymk://action_makeupcam/look")
                    || targetLink.contains("ymk://action_trymakeupcamlooks")) {
                return !(activity instanceof CameraActivity) ||
                        !((CameraActivity) activity).isLooksCategory();
            } else if (MAKEUPCAM_DEEP_LINK.matcher(targetLink).matches()) {
                return !(activity instanceof CameraActivity) ||
                        CameraCtrl.isHairCam(activity.getIntent());
            } else if (targetLink.contains("ymk://action/haircam")) {
                return !(activity instanceof CameraActivity) ||
                        !CameraCtrl.isHairCam(activity.getIntent());
            }

            return true;
        }

        /** The edit view's photo session ends: the status session and the page's launch flags are cleared. */
        private static void onLeaveEditView() {
            StatusManager.getInstance().clearSession();
            EditViewActivity.launchingExternalApp = false;
            EditViewActivity.launchedExternalPage = false;
            EditViewActivity.isSkuActionLaunched = false;
        }

        private static void resetViewEngine() {
            ViewEngine.getInstance().release(-10);
            ViewEngine.getInstance().release(-11);
        }

        private static boolean isLaunchAllowed(Activity activity, String targetLink) {
            // Blocked only when all three hold: the current screen is the promotion viewer, the
            // brand is promotion-only, and the target is the launcher.
            return !(activity instanceof PromotionWebViewerActivity) ||
                    !getBrandSetting().isPromotionOnly() ||
                    !targetLink.contains("ymk://launcher");
        }

        private static void leavePromotionPage(Activity activity) {
            if (activity instanceof PromotionWebViewerActivity) {
                ((PromotionWebViewerActivity) activity).onIdleReturnBlocked();
            }
        }
    }

    /**
     * One brand's settings, parsed from an entry of the reply's brandList array. Top-level keys,
     * customProperties, the compare block, freeJSON, extraInfo and the brand keys are read in that
     * order, so a custom property overrides an earlier top-level key of the same meaning. Getters
     * that test cameraMode answer from the shade-finder UI config in SHADE_FINDER mode.
     */
    public static class BrandSetting {
        /**
         * Category names used in hideLiveCamCategoryItems, showLiveCamCategoryItems and the
         * shade-finder lists; a name missing from the map is ignored. The key here is eyelashes,
         * while EYE_LASH_MAP uses eye_lash.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> LIVE_CATEGORY_MAP = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_shadow", LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                .put("eyelashes", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .put("mascara", LiveCategoryCtrl.LiveCategory.MASCARA)
                .put("eye_line", LiveCategoryCtrl.LiveCategory.EYE_LINER)
                .put("look", LiveCategoryCtrl.LiveCategory.LOOKS)
                .put("lipstick", LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                .put("blush", LiveCategoryCtrl.LiveCategory.BLUSH)
                .put("eye_contact", LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                .put("skin_toner", LiveCategoryCtrl.LiveCategory.FOUNDATION)
                .put("eye_brow", LiveCategoryCtrl.LiveCategory.EYE_BROW)
                .put("contour", LiveCategoryCtrl.LiveCategory.CONTOUR)
                .put("highlight", LiveCategoryCtrl.LiveCategory.HIGHLIGHT)
                .put("hair_dye", LiveCategoryCtrl.LiveCategory.HAIR_COLOR)
                .build();

        /**
         * Names in the shareTo array, matched exactly and case-sensitively; unknown names are
         * dropped.
         */
        private static final Map<String, ShareActionProvider.ShareActionType> SHARE_TYPE_MAP = ImmutableMap.<String, ShareActionProvider.ShareActionType>builder()
                .put("BeautyCircle", ShareActionProvider.ShareActionType.BEAUTY_CIRCLE)
                .put("Facebook", ShareActionProvider.ShareActionType.FACEBOOK)
                .put("Whatsapp", ShareActionProvider.ShareActionType.WHATS_APP)
                .put("Instagram", ShareActionProvider.ShareActionType.INSTAGRAM)
                .put("Instagram stories", ShareActionProvider.ShareActionType.INSTAGRAM_STORIES)
                .put("Email", ShareActionProvider.ShareActionType.EMAIL)
                .put("WeChat", ShareActionProvider.ShareActionType.WECHAT)
                .put("WeChat moments", ShareActionProvider.ShareActionType.WECHAT_MOMENT)
                .put("Line", ShareActionProvider.ShareActionType.LINE)
                .put("U", ShareActionProvider.ShareActionType.U)
                .put("Twitter", ShareActionProvider.ShareActionType.TWITTER)
                .put("Message", ShareActionProvider.ShareActionType.MESSAGES)
                .put("Weibo", ShareActionProvider.ShareActionType.WEIBO)
                .build();

        /**
         * eye_lash in hideLiveCamCategoryItems puts EYELASHES on the optional list that
         * getOptionalCategories returns.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> EYE_LASH_MAP = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();

        static final int DEFAULT_CAMERA_TYPE = 0;
        private static final ModeUiConfig DEFAULT_UI_CONFIG = new ModeUiConfig();
        private int cameraType;
        /**
         * Kept when the brand JSON has no trialDays key; isExpiration turns it into millis.
         */
        private int trialDays = 30;
        private boolean capEnabled = true;
        private List<String> brandList = Collections.emptyList();
        private String sharePageUrl = "";
        private String language = "";
        private String regionCode = "";
        private String source = "";
        private String defaultBrandId = "";
        private boolean showBrandWall;
        private BrandInfo brandInfo = new BrandInfo();

        /** The brand's own camera, and trial, capture and brand-list keys; the defaults stand when a key is absent. */
        private void parseBrandKeys(JSONObject json) {
            cameraType = json.optInt("cameraType", DEFAULT_CAMERA_TYPE);
            trialDays = json.optInt("trialDays", trialDays);
            capEnabled = json.optBoolean("capEnabled", true);
            // A missing brandIdList makes parseMakeupItemGuids fail on the null array and return
            // an empty list with a logged error, so brand mode stays off.
            brandList = parseMakeupItemGuids(json.optJSONArray("brandIdList"));
            sharePageUrl = json.optString("sharePageURL");
            language = json.optString("language");
            regionCode = json.optString("regionCode");
            source = json.optString("source");
            defaultBrandId = json.optString("defaultBrandId");
            showBrandWall = json.optBoolean("showBrandWall");
            String info = json.optString("brandInfo");
            // brandInfo is replaced only when the key holds a non-empty string.
            brandInfo = TextUtils.isEmpty(info) ? brandInfo : JsonParser.INSTANCE.fromJson(info, BrandInfo.class);
        }

        public int getCameraType() {
            return cameraType;
        }

        public int getTrialDays() {
            return trialDays;
        }

        public boolean isCapEnabled() {
            return capEnabled;
        }

        public List<String> getBrandList() {
            return brandList;
        }

        /** Brand mode: the store's setting lists the brands it carries. */
        public boolean isBrandModeEnabled() {
            return !brandList.isEmpty();
        }

        /** Held by a brand setting; nothing reads it. */
        private static final class ExtraSetting {
        }

        /** See ExtraSetting. */
        private static final class DustProofConfig {
        }

        private static final BrandSetting EMPTY = new BrandSetting();

        private static final StatusMonitor DEFAULT_STATUS_MONITOR = new StatusMonitor();

        /**
         * Every hidden-category list starts with these four, and the live category list is built
         * from that hidden list.
         */
        private static final List<LiveCategoryCtrl.LiveCategory> DEFAULT_BLACKLIST = ImmutableList.of(
                LiveCategoryCtrl.LiveCategory.EYE_BROW,
                LiveCategoryCtrl.LiveCategory.CONTOUR,
                LiveCategoryCtrl.LiveCategory.HIGHLIGHT,
                LiveCategoryCtrl.LiveCategory.HAIR_COLOR);

        private int count;
        private int level;
        private int width;
        private int height;
        private boolean showComparison;
        private boolean hasRescue;
        private String title;
        private boolean enableMyLooks;
        private boolean rememberRecentLook;
        private int index;
        private boolean showPrintSync;
        private boolean allowPadding;
        private boolean retainShade;
        private boolean showShadeChart;
        private String faceMode = "Portrait";
        private Rect faceRect = new Rect();
        private String lookGuid = "";
        private String onlineLookGuid = "";
        private boolean enabled = true;
        private int selectedIndex = 0;
        private int offsetX = -1000;
        private int offsetY = -1000;
        private String label = "";
        private String caption = "";
        private String description = "";
        private List<String> lookGuids = Collections.emptyList();
        private List<ItemInfo> itemInfos = Collections.emptyList();
        private List<ItemGuid> itemGuids = Collections.emptyList();
        private ExtraSetting extraSetting = new ExtraSetting();
        private int intensity = 70;
        private List<String> guidList = new ArrayList<>();
        private List<String> productGuids = Collections.emptyList();
        private int maxCount = 2;
        private String locale = "";
        private List<String> categoryNames = Collections.emptyList();
        private ShadeFinderConfig shadeFinderConfig = new ShadeFinderConfig();
        private StatusMonitor statusMonitor = DEFAULT_STATUS_MONITOR;
        private String extra = "";
        private List<LookPromotion> lookPromotions = new ArrayList<>();
        private Map<String, String> stringProperties = Collections.emptyMap();
        private List<Long> timestamps = Collections.emptyList();
        private List<String> makeupItemGuids = Collections.emptyList();
        private List<String> languages = Collections.emptyList();
        private DustProofConfig extraDustProofConfig = new DustProofConfig();
        private CompareMode compareModeConfig = new CompareMode();
        /**
         * Filled while hideLiveCamCategoryItems is parsed; getOptionalCategories returns it.
         */
        private final List<LiveCategoryCtrl.LiveCategory> liveCategoryBlacklist = new ArrayList<>();

        private final String brandId;
        private final String url;
        private final boolean detailPage;
        private final boolean showPerfect;
        private final boolean showECLink;
        private final boolean luxury;
        private final String makeupCamDeepLink;
        private final boolean enablePrintFunction;
        private final int idleSeconds;
        private final String idleReturnLink;
        private final boolean qrcode;
        private final List<CustomerEntry> customerList;
        private final String waterMark;
        private final boolean skipEditRoom;
        private final boolean enterCollagePage;
        private final boolean shareToEnabled;
        private final List<ShareActionProvider.ShareActionType> shareTo;
        private final String version;
        private final String mailSubject;
        private final String mailContent;
        private final boolean hideLiveCamCategory;
        private final List<LiveCategoryCtrl.LiveCategory> hiddenLiveCategories;
        private final String shopInfoUrl;
        private final String webpageUrl;
        private final boolean showColorNumber;
        private final String captureButtonDeepLink;
        private final boolean uiWebPage;
        private final String uiWebPageZipUrl;
        private final String coBrandingLogoUrl;
        private final String sharedCollageResult;
        private final long lastModified;
        private final boolean detailButtonInMakeupCam;
        private final List<String> extraGuids;
        private boolean hasPendingSync;
        private boolean hasTryout;
        private boolean isSynced;
        private final long flushDelayInterval;
        private final String webPageForGetPhotoUrl;
        private final String s3Region;
        private final String aiUserUploadUrl;
        private boolean visible;
        private boolean testing;

        /**
         * The default setting: empty strings, false flags and empty lists. Fields not set here,
         * such as the brand name and the landing, promotion and try-look URLs, stay null; the
         * TextUtils.isEmpty checks of their callers take null as empty.
         */
        private BrandSetting() {
            brandId = "";
            url = "";
            detailPage = false;
            showPerfect = false;
            showECLink = false;
            luxury = false;
            makeupCamDeepLink = "";
            enablePrintFunction = false;
            idleSeconds = 0;
            idleReturnLink = "";
            qrcode = false;
            customerList = Collections.emptyList();
            waterMark = "";
            skipEditRoom = false;
            enterCollagePage = false;
            shareToEnabled = false;
            shareTo = Collections.emptyList();
            version = "";
            mailSubject = "";
            mailContent = "";
            hideLiveCamCategory = false;
            hiddenLiveCategories = Collections.emptyList();
            liveCategories = Collections.emptyList();
            shopInfoUrl = "";
            webpageUrl = "";
            showColorNumber = false;
            captureButtonDeepLink = "";
            uiWebPage = false;
            uiWebPageZipUrl = "";
            coBrandingLogoUrl = "";
            sharedCollageResult = "";
            lastModified = 0;
            detailButtonInMakeupCam = false;
            extraGuids = Collections.emptyList();
            hasPendingSync = false;
            hasTryout = false;
            isSynced = false;
            flushDelayInterval = 0;
            webPageForGetPhotoUrl = "";
            s3Region = "";
            aiUserUploadUrl = "";
            makeupItemGuids = Collections.emptyList();
            extraDustProofConfig = new DustProofConfig();
            compareModeConfig = new CompareMode();
            visible = false;
        }

        private BrandSetting(JSONObject brandSetting) {
            brandId = brandSetting.optString("brandId");
            // Languages come first from allowLangs, with empty entries dropped.
            languages = parseAllowLangs(brandSetting);
            // Keys named as the fields of the brand setting model.
            brandName = brandSetting.optString("brandName");
            landingUrl = brandSetting.optString("landingURL");
            secondaryUrl = brandSetting.optString("secondaryURL");
            brandDescription = brandSetting.optString("brandDescription");
            promotionUrl = brandSetting.optString("promotionURL");
            tryLookUrl = brandSetting.optString("tryLookURL");
            lookEnabled = brandSetting.optBoolean("lookEnabled");
            lookTryEnabled = brandSetting.optBoolean("lookTryEnabled");
            collageEnabled = brandSetting.optBoolean("collageEnabled");
            lookAlikeFeatureEnabled = brandSetting.optBoolean("lookAlikeFeatureEnabled");
            qrCodeEnabled = brandSetting.optBoolean("qrCodeEnabled");
            virtualTryonEnabled = brandSetting.optBoolean("virtualTryonEnabled");
            promotionEnabled = brandSetting.optBoolean("promotionEnabled");
            // These four can be overridden later by the customProperties entries
            // isEnableStoreFilter, isEnableAccessibilityUI, isAlwaysShowBrandWall and
            // isUseCamera2API.
            storeFilterEnabled = brandSetting.optBoolean("storeFilterEnabled");
            enableAccessibilityUi = brandSetting.optBoolean("enableAccessibilityUi");
            alwaysShowBrandWall = brandSetting.optBoolean("alwaysShowBrandWall");
            useCamera2Api = brandSetting.optBoolean("useCamera2Api");
            trialMode = brandSetting.optBoolean("trialMode");
            brandStyle = brandSetting.optInt("brandStyle");
            url = brandSetting.optString("url");
            detailPage = brandSetting.optBoolean("detailPage");
            showPerfect = brandSetting.optBoolean("showPerfect");
            showECLink = brandSetting.optBoolean("showECLink");
            luxury = brandSetting.optBoolean("luxury");
            makeupCamDeepLink = brandSetting.optString("makeupCamDeepLink");
            enablePrintFunction = brandSetting.optBoolean("enablePrintFunction");
            idleSeconds = brandSetting.optInt("idleSeconds");
            idleReturnLink = brandSetting.optString("idleReturnLink");
            qrcode = brandSetting.optBoolean("qrcode");
            // A missing customerList gives an empty list.
            customerList = parseCustomerList(brandSetting);
            waterMark = brandSetting.optString("waterMark");
            skipEditRoom = brandSetting.optBoolean("skipEditRoom");
            enterCollagePage = brandSetting.optBoolean("enterCollagePage");

            JSONArray shareTo = brandSetting.optJSONArray("shareTo");
            // With shareTo absent or empty, sharing is off (isSharingEnabled false) while
            // getShareTargets holds every mapped type.
            shareToEnabled = hasShareTo(shareTo);
            this.shareTo = parseShareTo(shareTo);

            version = brandSetting.optString("version");
            mailSubject = brandSetting.optString("mailSubject");
            mailContent = brandSetting.optString("mailContent");
            hideLiveCamCategory = brandSetting.optBoolean("hideLiveCamCategory");
            // Parsing the hidden categories also fills the optional list as a side effect.
            hiddenLiveCategories = parseHideLiveCamCategoryItems(brandSetting);
            // The live camera's list starts as the hidden ones; showLiveCamCategoryItems (a custom property, read below) takes names off it.
            liveCategories = new ArrayList<>(hiddenLiveCategories);
            shopInfoUrl = brandSetting.optString("shopInfoURL");
            webpageUrl = brandSetting.optString("webpageURL");
            showColorNumber = brandSetting.optBoolean("showColorNumber");
            captureButtonDeepLink = brandSetting.optString("captureButtonDeepLink");
            uiWebPage = brandSetting.optBoolean("uiWebPage");
            uiWebPageZipUrl = brandSetting.optString("uiWebPageZipURL");
            coBrandingLogoUrl = brandSetting.optString("coBrandingLogoURL");
            sharedCollageResult = brandSetting.optString("sharedCollageResult");
            // lastModified is the update stamp checkBrandSettingUpdate compares with the server's.
            lastModified = brandSetting.optLong("lastModified");
            detailButtonInMakeupCam = brandSetting.optBoolean("detailButtonInMakeupCam", false);
            extraGuids = parseMakeupItemGuids(brandSetting.optJSONArray("extraGUIDs"));
            testing = brandSetting.optBoolean("testing", false);
            // Milliseconds between periodic event flushes; 0 when the key is absent.
            flushDelayInterval = brandSetting.optLong("flushDelayInterval");
            webPageForGetPhotoUrl = brandSetting.optString("webPageForGetPhotoURL");
            s3Region = brandSetting.optString("s3Region");
            aiUserUploadUrl = brandSetting.optString("aiUserUploadURL");
            makeupItemGuids = parseMakeupItemGuids(brandSetting.optJSONArray("makeupItemGUIDs"));

            // Custom properties must come after liveCategories is set, because
            // showLiveCamCategoryItems removes names from that list.
            parseCustomProperties(brandSetting);
            // Compare-mode properties are parsed in a second pass over the same customProperties
            // array.
            compareModeConfig = CompareMode.parseCustomProperties(brandSetting);

            // A missing freeJSON object leaves every field it would fill at its default.
            parseFreeJson(brandSetting);

            parseExtraInfo(brandSetting);
            parseBrandKeys(brandSetting);
        }

        private static List<CustomerEntry> parseCustomerList(JSONObject extra) {
            List<CustomerEntry> customerList = new ArrayList<>();
            try {
                // A missing key throws JSONException, caught below, which leaves the list empty;
                // each entry gives a customer ID and an image URL.
                JSONArray customers = extra.getJSONArray("customerList");
                for (int i = 0; i < customers.length(); i++) {
                    JSONObject item = (JSONObject) customers.get(i);
                    final CustomerEntry entry = new CustomerEntry.Builder()
                            .setCustomerId(item.optLong("customerId"))
                            .setImageUrl(item.optString("imgURL"))
                            .build();
                    customerList.add(entry);
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseCustomerList exception", e);
            }
            return customerList;
        }

        private static boolean hasShareTo(JSONArray jsonArray) {
            if(jsonArray == null) {
                return false;
            }

            return jsonArray.length() > 0;
        }

        private static List<ShareActionProvider.ShareActionType> parseShareTo(JSONArray jsonArray) {
            List<ShareActionProvider.ShareActionType> shareTo = new ArrayList<>();
            try {
                // Example: ["Email", "Fax"] gives [EMAIL]; a list of unknown names only gives an
                // empty list, unlike an empty array, which gives every type.
                final int length = jsonArray != null ? jsonArray.length() : 0;
                for(int i=0; i<length; i++) {
                    String string = jsonArray.getString(i);
                    ShareActionProvider.ShareActionType shareActionType = SHARE_TYPE_MAP.get(string);
                    if(shareActionType != null) {
                        shareTo.add(shareActionType);
                    }
                }

                // If 'shareTo' list is empty, all the supported types are allowed.
                if(length == 0) {
                    shareTo.addAll(SHARE_TYPE_MAP.values());
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseShareTo exception", e);
            }
            return shareTo;
        }

        private List<LiveCategoryCtrl.LiveCategory> parseHideLiveCamCategoryItems(JSONObject json) {
            JSONArray jsonArray = json.optJSONArray("hideLiveCamCategoryItems");
            // Starts from the four defaults. Example: ["eye_lash", "blush"] adds BLUSH here and
            // EYELASHES to the optional list only, since eye_lash is not a key of
            // LIVE_CATEGORY_MAP.
            List<LiveCategoryCtrl.LiveCategory> hiddenItems = new ArrayList<>(DEFAULT_BLACKLIST);
            try {
                final int length = jsonArray != null ? jsonArray.length() : 0;
                for(int i=0; i<length; i++) {
                    String string = jsonArray.getString(i);
                    if (!TextUtils.isEmpty(string)) {
                        LiveCategoryCtrl.LiveCategory category = EYE_LASH_MAP.get(string);
                        if (category != null) {
                            liveCategoryBlacklist.add(category);
                        }
                    }

                    LiveCategoryCtrl.LiveCategory liveCategory = LIVE_CATEGORY_MAP.get(string);
                    if(liveCategory != null) {
                        hiddenItems.add(liveCategory);
                    }
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseHideLiveCamCategoryItems exception", e);
            }
            return hiddenItems;
        }

        private static List<String> parseMakeupItemGuids(JSONArray jsonArray) {
            List<String> makeupGuids = new ArrayList<>();
            try {
                // A null array throws on length(), and the catch returns what was gathered: an
                // empty list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    makeupGuids.add(jsonArray.optString(i));
                }
            } catch (Throwable e) {
                Log.e("ConsultationModeUnit", "parseMakeupItemGUIDs exception", e);
            }
            return makeupGuids;
        }

        private void parseCustomProperties(JSONObject brandSetting) {
            JSONArray properties = brandSetting.optJSONArray("customProperties");
            final int size = properties != null ? properties.length() : 0;

            try {
                // Each entry is an object with name and value; a non-object entry stops the loop
                // with the earlier entries already applied.
                for (int index = 0; index < size; index++) {
                    JSONObject property = properties.getJSONObject(index);
                    parseSetting(property);
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseCustomProperties exception", e);
            }
        }
        private static final Map<String, LiveCategoryCtrl.LiveCategory> CATEGORY_ALIASES =
                ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                        .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES).build();

        /**
         * Returned by getBrandSetting when no settings are loaded; isDefaultBrand tells it apart
         * by identity.
         */
        private static final BrandSetting DEFAULT = new BrandSetting();

        /**
         * Shared shade-finder UI config used when freeJSON has no shadeFinder block.
         */
        private static final ModeUiConfig DEFAULT_MONITOR = new ModeUiConfig();

        /**
         * Seconds before a face-less session stops; NoFaceIdleHelper reads it through
         * getToleranceTime.
         */
        private int toleranceTime;

        /**
         * Days a photo stays on the server; getFileType maps it to a file type.
         */
        private int photoOnSrvDays;

        private int printWidth;

        private int printHeight;

        private boolean disableFlipCamBtn;

        private boolean hideBeautifySetting;

        private String virtualTryonFilterUrl;

        private boolean enableColorChips;

        private boolean hideSkinAge;

        private int watermarkAfterDays;

        private boolean hairColorCamShowIcon;

        private boolean trialBrandId;

        private boolean enableFacialRecognition;

        private boolean aiRecommendEnabled;

        private String sharedCollageResultOrientation = "Portrait";

        private Rect printBorderArea = new Rect();

        private String parameterOfECLink = "";

        private String purQRwithStoreInfoURL = "";

        private boolean beautifySkinSmooth = true;

        private int beautifyCameraTimer = 0;

        /**
         * Stays -1000 unless a beautifySettingFaceReShape property gives a number; the same holds
         * for the eye enlarger below.
         */
        private int beautifyFaceReShape = -1000;

        private int beautifyEyeEnlarger = -1000;

        private String ymkOrientation = "";

        private String chooseGuideWebpageUrl = "";

        private String itemPurchaseRedirect = "";

        private List<String> collagesList = Collections.emptyList();

        private List<ItemInfo> itemList16x9 = Collections.emptyList();

        private List<ItemGuid> itemSetList = Collections.emptyList();

        private AiRecommendHelper aiRecommend = new AiRecommendHelper();

        private int beautifySkinSmootherIntensity = 70;

        private List<String> productNameTwoRow = new ArrayList<>();

        private List<String> removeAutoApplyByCategory = Collections.emptyList();

        private int brandWallStyle = 2;

        private String uiModeForEyebrowMakeupCam = "";

        private List<String> enableKissTryCategoryItems = Collections.emptyList();

        private ShadeFinderConfig extraInfo = new ShadeFinderConfig();

        private ModeUiConfig shadeFinder = BrandSetting.DEFAULT_MONITOR;

        private String expiredPageUrl = "";

        private List<LookPromotion> lookHowto = new ArrayList<>();

        private Map<String, String> patternNames = Collections.emptyMap();

        private List<Long> brandWallCmsIds = Collections.emptyList();

        private ConsultationPurchaseLauncher customCameraBtn = new ConsultationPurchaseLauncher();

        private String brandName;

        private String landingUrl;

        private boolean lookEnabled;

        private boolean lookTryEnabled;

        private boolean collageEnabled;

        private boolean lookAlikeFeatureEnabled;

        private String secondaryUrl;

        private boolean qrCodeEnabled;

        private int brandStyle;

        private String brandDescription;

        private boolean virtualTryonEnabled;

        private String promotionUrl;

        private boolean promotionEnabled;

        private List<LiveCategoryCtrl.LiveCategory> liveCategories;

        private boolean storeFilterEnabled;

        private boolean enableAccessibilityUi;

        private boolean alwaysShowBrandWall;

        private boolean useCamera2Api;

        private void parseSetting(final JSONObject value) {
            // Each custom property is an object with a name and a value; unknown or empty names
            // are ignored, and a later property of the same name replaces an earlier one.
            String name = value.optString("name");
            if (!TextUtils.isEmpty(name)) {

                switch (name) {
                    case "toleranceTime":
                        this.toleranceTime = value.optInt("value");
                        return;
                    case "sharedCollageResultOrientation":
                        // Falls back to Portrait only when the value key is missing.
                        this.sharedCollageResultOrientation = value.optString("value", "Portrait");
                        return;
                    case "printBorderArea":
                        this.printBorderArea = parseBorderArea(value.optString("value"));
                        return;
                    case "photoOnSrvDays":
                        this.photoOnSrvDays = value.optInt("value");
                        return;
                    case "parameterOfECLink":
                        this.parameterOfECLink = value.optString("value");
                        return;
                    case "isDisableFlipCamBtn":
                        this.disableFlipCamBtn = value.optBoolean("value");
                        return;
                    case "purQRwithStoreInfoURL":
                        this.purQRwithStoreInfoURL = value.optString("value");
                        return;
                    case "printSize":
                        this.parsePrintSize(value.optString("value"));
                        return;
                    case "isHideBeautifySetting":
                        this.hideBeautifySetting = value.optBoolean("value");
                        return;
                    case "beautifySettingCameraTimer":
                        this.beautifyCameraTimer = parseCameraTimer(value.optString("value"));
                        return;
                    case "beautifySettingIsEnableSkinSmooth":
                        this.beautifySkinSmooth = value.optBoolean("value");
                        return;
                    case "beautifySettingFaceReShape":
                        // A missing value gives -1000 again rather than 0.
                        this.beautifyFaceReShape = value.optInt("value", -1000);
                        return;
                    case "beautifySettingEyeEnlarger":
                        this.beautifyEyeEnlarger = value.optInt("value", -1000);
                        return;
                    case "ymkOrientation":
                        this.ymkOrientation = value.optString("value");
                        return;
                    case "testIdAfterDaysShowWatermark":
                        this.watermarkAfterDays = value.optInt("value");
                        return;
                    case "beautifySettingSkinSmootherIntensity":
                        // A missing value gives 0 here, not the field's starting value of 70.
                        this.beautifySkinSmootherIntensity = value.optInt("value");
                        return;
                    case "hairColorCamIsShowIcon":
                        this.hairColorCamShowIcon = value.optBoolean("value");
                        return;
                    case "isEnableColorChips":
                        this.enableColorChips = value.optBoolean("value");
                        return;
                    case "expiredPageURL":
                        this.expiredPageUrl = value.optString("value");
                        return;
                    case "isEnableStoreFilter":
                        this.storeFilterEnabled = value.optBoolean("value");
                        return;
                    case "enableProductNameTwoRow":
                        // Split on commas with no trimming: "a, b" gives "a" and " b"; the list is
                        // fixed-size.
                        this.productNameTwoRow = Arrays.asList(value.optString("value").split(","));
                        return;
                    case "isEnableAccessibilityUI":
                        this.enableAccessibilityUi = value.optBoolean("value");
                        return;
                    case "isAlwaysShowBrandWall":
                        this.alwaysShowBrandWall = value.optBoolean("value");
                        return;
                    case "removeAutoApplyByCategory":
                        this.removeAutoApplyByCategory = Arrays.asList(value.optString("value").split(","));
                        return;
                    case "brandWallStyle":
                        // A missing value keeps style 2.
                        this.brandWallStyle = value.optInt("value", 2);
                        return;
                    case "uiModeForEyebrowMakeupCam":
                        this.uiModeForEyebrowMakeupCam = value.optString("value");
                        return;
                    case "enableKissTryCategoryItems":
                        this.enableKissTryCategoryItems = Arrays.asList(value.optString("value").split(","));
                        return;
                    case "isTrialBrandID":
                        this.trialBrandId = value.optBoolean("value");
                        return;
                    case "showLiveCamCategoryItems":

                        try {
                            // Example: hidden list [EYE_BROW, CONTOUR, HIGHLIGHT, HAIR_COLOR] with
                            // value "hair_dye,blush" leaves [EYE_BROW, CONTOUR, HIGHLIGHT]; blush
                            // was not on it, so nothing else changes. An empty value splits to one
                            // empty name, which maps to nothing.
                            List<String> categoryNames = Arrays.asList(value.optString("value").split(","));

                            if (CollectionUtils2.isEmpty(categoryNames)) {
                                return;
                            }

                            for (int index = 0; index < categoryNames.size(); ++index) {

                                String categoryName = categoryNames.get(index);
                                LiveCategoryCtrl.LiveCategory category = BrandSetting.LIVE_CATEGORY_MAP
                                        .get(categoryName);
                                if (category != null) {
                                    this.liveCategories.remove(category);
                                }
                            }
                            return;
                        } catch (Throwable e) {
                            Log.error("ConsultationModeUnit", "" + e);
                            return;
                        }

                    case "isEnableFacialRecognition":
                        this.enableFacialRecognition = value.optBoolean("value");
                        return;
                    case "virtualTryonFilterURL":
                        this.virtualTryonFilterUrl = value.optString("value");
                        return;
                    case "isUseCamera2API":
                        this.useCamera2Api = value.optBoolean("value");
                        return;
                    default:
                        return;
                }
            }
        }

        private void parsePrintSize(final String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            // "4x6" and "4X6" give width 4 and height 6; any other number of parts leaves both
            // unchanged.
            String[] printSize = value.split("[xX]");
            if (printSize.length == 2) {
                this.printWidth = NumberUtils.parseInt(printSize[0].trim());
                this.printHeight = NumberUtils.parseInt(printSize[1].trim());
            }
        }

        private static int parseCameraTimer(final String value) {

            if (!TextUtils.isEmpty(value) && !"off".equalsIgnoreCase(value)) {
                // Non-digits are dropped: "10 s" gives 10, kept only when the camera offers that
                // timer; "off", empty or unsupported values give 0.
                int parsedValue = NumberUtils.parseIntOrDefault(value.replaceAll("\\D+", ""), 0);

                return !CameraCtrl.TIMER_OPTIONS.contains(parsedValue) ? 0 : parsedValue;

            }

            return 0;

        }

        // The value lists the border as "top,bottom,right,left".
        private static Rect parseBorderArea(final String value) {

            if (TextUtils.isEmpty(value)) {
                return new Rect();
            } else {

                // Missing parts stay 0, and parts beyond the fourth are ignored.
                Integer[] integers = new Integer[4];

                Arrays.fill(integers, 0);
                List<String> borderArea = Arrays.asList(value.split(","));
                int limit;
                if (borderArea.size() > 4) {
                    limit = 4;
                } else {
                    limit = borderArea.size();
                }

                for (int index = 0; index < limit; ++index) {
                    integers[index] = NumberUtils.parseInt(borderArea.get(index).trim());
                }

                // Rect takes left, top, right, bottom, so "10,20,30,40" gives top 10, bottom 20,
                // right 30 and left 40, that is Rect(40, 10, 30, 20).
                return new Rect(integers[3], integers[0], integers[2], integers[1]);

            }

        }

        private void parseFreeJson(final JSONObject value) {
            try {
                // Without freeJSON this throws and every field below keeps its default; the nested
                // parsers catch their own failures.
                JSONObject cameraJson = value.getJSONObject("freeJSON");
                this.lookHowto = parseLookHowto(cameraJson);
                this.chooseGuideWebpageUrl = cameraJson.optString("chooseGuideWebpageURL");
                this.itemPurchaseRedirect = cameraJson.optString("itemPurchaseRedirect");
                this.collagesList = parseCollages(cameraJson);
                this.itemList16x9 = parseItemList(cameraJson);
                this.itemSetList = parseItemSets(cameraJson);
                String aiRecommendJson = cameraJson.optString("aiRecommend");
                // Any non-empty aiRecommend string turns recommendations on.
                this.aiRecommendEnabled = !TextUtils.isEmpty(aiRecommendJson);
                this.aiRecommend = !this.aiRecommendEnabled ? new AiRecommendHelper() :

                        JsonParser.INSTANCE.fromJson(aiRecommendJson, AiRecommendHelper.class);


                this.patternNames = parsePatternNames(cameraJson);
                this.parseSkinCare(cameraJson);
                this.parseBrandWall(cameraJson);
                String customCameraJson = cameraJson.optString("customCameraBtn");

                this.customCameraBtn = TextUtils.isEmpty(customCameraJson) ? new ConsultationPurchaseLauncher() :

                        JsonParser.INSTANCE.fromJson(customCameraJson, ConsultationPurchaseLauncher.class);


                String shadeFinderJson = cameraJson.optString("shadeFinder");

                // Without a shadeFinder block the shared default config is used.
                this.shadeFinder = TextUtils.isEmpty(shadeFinderJson) ? DEFAULT_MONITOR :

                        JsonParser.INSTANCE.fromJson(shadeFinderJson, ModeUiConfig.class);


            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseFreeJson exception", e);
            }
        }

        private void parseExtraInfo(final JSONObject value) {
            String extraInfoJson = value.optString("extraInfo");

            this.extraInfo = TextUtils.isEmpty(extraInfoJson) ? new ShadeFinderConfig() :

                    JsonParser.INSTANCE.fromJson(extraInfoJson, ShadeFinderConfig.class);

        }

        private void parseBrandWall(final JSONObject value) {
            try {
                List<Long> brandWallCmsIds = new ArrayList<>();
                JSONObject brandWall = value.optJSONObject("brandWall");
                // A missing brandWall or cmsIdList throws on the null, and the catch keeps the
                // empty default list.
                JSONArray cmsIdList = brandWall.optJSONArray("cmsIdList");

                for (int index = 0; index < cmsIdList.length(); ++index) {
                    brandWallCmsIds.add(cmsIdList.optLong(index));
                }

                this.brandWallCmsIds = brandWallCmsIds;
            } catch (Throwable e) {
                Log.e("ConsultationModeUnit", "parseBrandWall exception", e);
            }

        }

        private void parseSkinCare(final JSONObject value) {
            try {
                // Without skinCare, hideSkinAge stays false.
                JSONObject skinCare = value.getJSONObject("skinCare");
                this.hideSkinAge = skinCare.optBoolean("isHideSkinAge");
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseSkinCare exception", e);
            }

        }

        private static List<String> parseCollages(final JSONObject result) {
            List<String> collages = new ArrayList<>();
            JSONArray value = result.optJSONArray("collagesList");

            if (value != null) {

                for (int index = 0; index < value.length(); ++index) {
                    String collage = value.optString(index);

                    // Empty collage guids are skipped.
                    if (!TextUtils.isEmpty(collage)) {
                        collages.add(collage);
                    }
                }

            }

            return collages;

        }

        private static List<ItemGuid> parseItemSets(final JSONObject result) {

            JSONArray itemGuidList = result.optJSONArray("itemSetList");

            if (itemGuidList == null) {
                return Collections.emptyList();
            } else {
                List<ItemGuid> itemGuids = new ArrayList<>();

                try {

                    // Any failing entry discards the whole list, not just that entry.
                    for (int index = 0; index < itemGuidList.length(); ++index) {
                        itemGuids.add(new ItemGuid(itemGuidList.getJSONObject(index)));
                    }

                    return itemGuids;
                } catch (Throwable e) {
                    return Collections.emptyList();
                }

            }

        }

        private static List<ItemInfo> parseItemList(final JSONObject result) {

            JSONArray itemInfo = result.optJSONArray("itemList_16x9");

            if (itemInfo == null) {
                return Collections.emptyList();
            } else {
                List<ItemInfo> itemInfos = new ArrayList<>();

                try {

                    for (int index = 0; index < itemInfo.length(); ++index) {
                        itemInfos.add(new ItemInfo(itemInfo.getJSONObject(index)));
                    }

                    return itemInfos;
                } catch (Throwable e) {
                    return Collections.emptyList();
                }

            }

        }

        private static Map<String, String> parsePatternNames(final JSONObject value) {
            JSONArray label = value.optJSONArray("patternName");

            Map<String, String> patternNames = new HashMap<>();

            if (label != null) {

                for (int labelIndex = 0; labelIndex < label.length(); ++labelIndex) {

                    JSONObject patternName = label.optJSONObject(labelIndex);

                    if (patternName != null) {
                        String guid = patternName.optString("guid");
                        String name = patternName.optString("name");

                        // Entries missing a guid or a name are skipped; a guid listed twice keeps
                        // the later name.
                        if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(name)) {
                            patternNames.put(guid, name);
                        }

                    }

                }

            }

            return patternNames;

        }

        private static List<LookPromotion> parseLookHowto(final JSONObject value) {
            List<LookPromotion> lookHowto = new ArrayList<>();

            try {
                JSONArray lookHowToArray = value.getJSONArray("lookHowto");

                for (int index = 0; index < lookHowToArray.length(); ++index) {
                    // Each entry must be an object; the guid gathered here later drives deletion
                    // of the look's files.
                    JSONObject item = (JSONObject) lookHowToArray.get(index);
                    lookHowto.add(new LookPromotion(item));
                }

            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseLookHowTo exception", e);
            }

            return lookHowto;
        }

        private static List<String> parseAllowLangs(final JSONObject result) {
            List<String> langs = new ArrayList<>();
            JSONArray allowLangs = result.optJSONArray("allowLangs");

            if (allowLangs != null) {

                for (int index = 0; index < allowLangs.length(); ++index) {

                    String allowLang = allowLangs.optString(index);

                    if (!TextUtils.isEmpty(allowLang)) {
                        langs.add(allowLang);
                    }
                }

            }

            return langs;

        }

        public static List<BrandSetting> parseBrandList(final JSONObject value) {

            List<BrandSetting> brandSettings = new ArrayList<>();

            if (value == null) {
                return brandSettings;
            } else {

                try {
                    // Entries are parsed in order and a failure stops there: with three entries
                    // and the second failing, only the first is returned. The first entry becomes
                    // the active brand.
                    JSONArray brandList = value.getJSONArray("brandList");

                    for (int index = 0; index < brandList.length(); ++index) {

                        JSONObject brand = (JSONObject) brandList.get(index);
                        brandSettings.add(new BrandSetting(brand));

                    }

                } catch (Throwable e) {
                    Log.e("ConsultationModeUnit", "parseBrandSetting exception", e);
                }

                return brandSettings;

            }

        }

        public String getBrandId() {
            return this.brandId;
        }

        /** The languages the brand allows ("allowLangs"). */
        public List<String> getLanguages() {
            return this.languages;
        }

        public String getWatermarkUrl() {
            return this.waterMark;
        }

        public String getCoBrandingLogoUrl() {
            return this.coBrandingLogoUrl;
        }

        public List<CustomerEntry> getCustomerEntries() {
            return this.customerList;
        }

        /** The S3 region the AI uploads go to ("s3Region"). */
        public String getRegion() {
            return s3Region;
        }

        /** Categories shown only when the brand has SKUs for them ("eye_lash" in hideLiveCamCategoryItems). */
        public List<LiveCategoryCtrl.LiveCategory> getOptionalCategories() {
            return liveCategoryBlacklist;
        }

        /** The brand's looks (makeup item guids). */
        public List<String> getLookIds() {
            return this.makeupItemGuids;
        }

        public List<LiveCategoryCtrl.LiveCategory> getHiddenCategories() {
            return this.hiddenLiveCategories;
        }

        public String getExpiredBrandUrl() {
            return this.expiredPageUrl;
        }

        public String getVirtualTryonUrl() {
            return this.virtualTryonFilterUrl;
        }

        public String getBrandUrl() {
            return this.url;
        }

        public int getNoFaceIdleSeconds() {
            return this.idleSeconds;
        }

        public long getEventFlushInterval() {
            return this.flushDelayInterval;
        }

        public long getUpdateTime() {
            return this.lastModified;
        }

        public boolean isSharingEnabled() {
            return this.shareToEnabled;
        }

        public boolean isShoppingEnabled() {
            return this.showECLink;
        }

        public String getLookLink() {
            return this.tryLookUrl;
        }

        public String getPromotionLink() {
            return this.promotionUrl;
        }

        public boolean isTrial() {
            return this.trialMode;
        }

        public List<LookPromotion> getLookPromotions() {
            return this.lookHowto;
        }

        public String getBrandRegion() {
            return this.storeRegion;
        }

        public String getBrandName() {
            return this.brandName;
        }

        public String getLandingUrl() {
            return this.landingUrl;
        }

        public boolean hasLandingUrl() {
            return !TextUtils.isEmpty(this.landingUrl);
        }

        public boolean isActionUrl() {
            return ActionUrlHelper.isActionUrl(getLandingUrl()) || ActionUrlHelper.isInternalUrl(getLandingUrl());
        }

        public boolean isLookEnabled() {
            return this.lookEnabled;
        }

        public boolean isLookTryEnabled() {
            return this.lookTryEnabled;
        }

        public boolean isCollageEnabled() {
            return this.collageEnabled;
        }

        public String getSecondaryUrl() {
            return this.secondaryUrl;
        }

        public boolean isQrCodeEnabled() {
            return this.qrCodeEnabled;
        }

        public boolean isVirtualTryonEnabled() {
            return this.virtualTryonEnabled;
        }

        public List<CustomerEntry> getSkuEntries() {
            return this.customerList;
        }

        public String getPromotionUrl() {
            return this.promotionUrl;
        }

        public boolean isSkipEditRoom() {
            // Getters of this form answer from the shade-finder UI config while cameraMode is
            // SHADE_FINDER and from the brand's own field otherwise, so one caller can see both
            // values as setCameraMode switches.
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.skipEditRoom;
            }
            return this.skipEditRoom;
        }

        public boolean isPromotionEnabled() {
            return this.promotionEnabled;
        }

        public boolean isExpiredBrandEnabled() {
            return !TextUtils.isEmpty(this.expiredPageUrl);
        }

        public List<ShareActionProvider.ShareActionType> getShareTargets() {
            return this.shareTo;
        }

        public String getStoreUrl() {
            return this.shopInfoUrl;
        }

        public String getCustomUrl() {
            return this.webpageUrl;
        }

        public boolean isHideLiveCamCategory() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.hideLiveCamCategory;
            }
            return this.hideLiveCamCategory;
        }

        public boolean isAiRecommendEnabled() {
            return aiRecommendEnabled;
        }

        /** The camera's result opens the collage page ("enterCollagePage"). */
        public boolean isCollageMode() {
            return enterCollagePage;
        }

        /** The camera's result opens the product detail page ("detailPage"). */
        public boolean isDetailMode() {
            return detailPage;
        }

        public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                // In shade-finder mode a new list is built on each call: the four defaults plus
                // the config's hidden names.
                return this.shadeFinder.buildLiveCategories();
            }
            return this.liveCategories;
        }

        public List<LiveCategoryCtrl.LiveCategory> getCollageCategories() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                // Shade-finder mode gives only the config's listed names, without the four
                // defaults.
                return this.shadeFinder.buildHiddenLiveCategories();
            }
            return this.hiddenLiveCategories;
        }

        public String getSharePageUrl() {
            return this.sharePageUrl;
        }

        public String getLanguage() {
            return this.language;
        }

        public String getSource() {
            return this.source;
        }

        public String getDefaultBrandId() {
            return this.defaultBrandId;
        }

        public boolean isShowBrandWall() {
            return this.showBrandWall;
        }

        public String getRegionCode() {
            return this.regionCode;
        }

        public int getToleranceTime() {
            // Shade-finder mode uses the config's toleranceTime; NoFaceIdleHelper reads this value
            // only once.
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.toleranceTime;
            }
            return this.toleranceTime;
        }

        public Rect getPrintBorderArea() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                // The shade-finder string is parsed on each call, in the same
                // top,bottom,right,left order.
                return parseBorderArea(this.shadeFinder.printBorderArea);
            }
            return this.printBorderArea;
        }

        public int getPhotoOnSrvDays() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.getPhotoOnSrvDays();
            }
            return this.photoOnSrvDays;
        }

        public NetworkFile.FileType getFileType() {
            // Only 1, 3, 7 and 30 days have their own file types; any other value, 0 included,
            // gives Share. A photoOnSrvDays of 14 gives Share.
            int photoOnSrvDays = getPhotoOnSrvDays();

            NetworkFile.FileType type;

            switch (photoOnSrvDays) {

                case 1:
                    type = NetworkFile.FileType.TTL1;
                    return type;

                case 3:
                    type = NetworkFile.FileType.TTL3;
                    return type;

                case 7:
                    type = NetworkFile.FileType.TTL7;
                    return type;

                case 30:
                    type = NetworkFile.FileType.TTL30;
                    return type;
            }

            type = NetworkFile.FileType.Share;

            return type;

        }

        public String getEcLinkWithStore() {
            // Case-insensitive, so "{storeid}" matches too, and every occurrence
            // is replaced. The region is used as a replacement string, so a '$' or backslash in it
            // is read as a group reference or escape.
            Pattern pattern = Pattern.compile("\\{storeID\\}", Pattern.CASE_INSENSITIVE);
            // Example: "s={storeID}&t={STOREID}" with region R1 gives "s=R1&t=R1".
            Matcher matcher = pattern.matcher(this.parameterOfECLink);
            String region = ConsultationModeUnit.getBrandRegion();
            return matcher.replaceAll(region);
        }

        /** The subject of the e-mail that shares a result. */
        public String getMailSubject() {
            return this.mailSubject;
        }

        /** The body of the e-mail that shares a result. */
        public String getMailContent() {
            return this.mailContent;
        }

        /** The page behind the QR code with which a customer gets the photo. */
        public String getQrCodeUrl() {
            return this.webPageForGetPhotoUrl;
        }

        /** The collages the store's setting lists ("collagesList"). */
        public List<String> getStoreCollageGuids() {
            return this.collagesList;
        }

        public String getStoreInfoUrl() {
            return this.purQRwithStoreInfoURL;
        }

        public int getPrintWidth() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.getPrintWidth();
            }
            return this.printWidth;
        }

        public int getPrintHeight() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.getPrintHeight();
            }
            return this.printHeight;
        }

        public boolean hasPrintSize() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.getPrintWidth() > 0 && this.shadeFinder.getPrintHeight() > 0;
            }
            // A print size counts only when both sides are positive.
            return this.printWidth > 0 && this.printHeight > 0;
        }

        public boolean isDisableFlipCamBtn() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.isDisableFlipCamBtn;
            }
            return this.disableFlipCamBtn;
        }

        public boolean isHideBeautifySetting() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.isHideBeautifySetting;
            }
            return this.hideBeautifySetting;
        }

        public boolean isBeautifySkinSmooth() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.beautifySettingIsEnableSkinSmooth;
            }
            return this.beautifySkinSmooth;
        }

        public int getBeautifyCameraTimer() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                // The shade-finder timer text is checked against the camera's timer options on
                // each call.
                return this.shadeFinder.getCameraTimerSeconds();
            }
            return this.beautifyCameraTimer;
        }

        public int getBeautifyFaceReShape() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.beautifySettingFaceReShape;
            }
            return this.beautifyFaceReShape;
        }

        public int getBeautifyEyeEnlarger() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.beautifySettingEyeEnlarger;
            }
            return this.beautifyEyeEnlarger;
        }

        public List<LookPromotion> getLookHowto() {
            return this.lookHowto;
        }

        public int getBeautifySkinSmootherIntensity() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.beautifySettingSkinSmootherIntensity;
            }
            return this.beautifySkinSmootherIntensity;
        }

        public boolean isStoreFilterEnabled() {
            return this.storeFilterEnabled;
        }

        public List<String> getTwoRowProductNames() {
            return this.productNameTwoRow;
        }
        private int retryLimit;
        private int maxDownloads;
        private boolean shareEnabled;
        private boolean coBrandingEnabled;
        private String customTag;
        private boolean landscapeMode;
        private boolean compareModeHidden;
        private int retryCount;
        private boolean photoOnlyAllowed;
        private boolean trialOnly;
        private boolean downloadAllowed;
        private boolean updateAllowed;
        private String orientation = "Portrait";
        private String storeRegion = "";
        private String storeCountry = "";
        private boolean showDefaultBanner = true;
        private int productCount = 0;
        private int maxVersion = -1000;
        private int minVersion = -1000;
        private String orientationName = "";
        private String webBaseUrl = "";
        private String storeName = "";
        private List<String> staticIds = Collections.emptyList();
        private List<ItemInfo> collageItems = Collections.emptyList();
        private CaptureConfig captureConfig = new CaptureConfig();
        private int qualityPercent = 70;
        private List<String> pendingIds = new ArrayList<>();
        private List<String> excludedCategories = Collections.emptyList();
        private int previewLimit = 2;
        private String modeName = "";
        private List<String> previewCategories = Collections.emptyList();
        private ModeUiConfig uiConfig = BrandSetting.DEFAULT_UI_CONFIG;
        private String promoText = "";
        private Map<String, String> featureFlags = Collections.emptyMap();
        private List<String> filterGuids = Collections.emptyList();
        private TextButton textButton = new TextButton();
        private CompareMode compareMode = new CompareMode();
        private String brandPath;
        private boolean trialMode;
        private List<SkuItem> skuItems;
        private boolean hidden;
        private List<ShareActionProvider.ShareActionType> shareTypes;
        private String tryLookUrl;
        private String enabledFeatures;
        private long trialExpiry;
        private boolean promotionOnly;
        private List<String> categoryOrder;
        private boolean promotionRequired;
        private boolean visibleInMenu;
        private boolean customStore;
        private boolean cacheEnabled;
        private boolean photoMode;

        public boolean isVisibleInMenu() {
            return visibleInMenu;
        }

        public boolean isCustomStore() {
            return customStore;
        }

        public List<String> getExcludedCategories() {
            return excludedCategories;
        }

        public List<String> getCompareCategories() {
            return compareMode.categories;
        }

        public List<String> getPreviewCategories() {
            return previewCategories;
        }

        public boolean isTrialOnly() {
            return trialOnly;
        }

        public int getPreviewLimit() {
            return previewLimit;
        }

        public boolean isAdvancedMode() {
            // Only the exact, case-sensitive name Advanced counts.
            return !TextUtils.isEmpty(modeName) && "Advanced".equals(modeName);
        }

        public boolean isLandscape() {
            // Only the exact name Landscape counts; an empty name means portrait.
            return !TextUtils.isEmpty(orientationName) && "Landscape".equals(orientationName);
        }

        public int getRetryCount() {
            return retryCount;
        }

        public boolean isPhotoMode() {
            return photoMode;
        }

        public int getOrientationFlag() {
            // 1 for landscape, 0 otherwise.
            return isLandscape() ? 1 : 0;
        }

        public String getStoreName() {
            return storeName;
        }

        public long getTrialExpiry() {
            return trialExpiry;
        }

        public List<String> getAllIds() {
            // Static IDs first, then collage guids, in an immutable list.
            return ImmutableList.<String>builder()
                    .addAll(getStaticIds())
                    .addAll(getCollageGuids())
                    .build();
        }

        public List<String> getStaticIds() {
            return staticIds;
        }

        public List<String> getCollageGuids() {
            // Only items whose type is exactly Collages give their guid.
            final List<String> guids = new ArrayList<>();
            for (final ItemInfo item : collageItems) {
                if (item.isCollage()) {
                    guids.add(item.guid);
                }
            }
            return guids;
        }

        public List<Long> getTimestamps() {
            return Collections.unmodifiableList(this.timestamps);
        }

        public void openWebViewer(Activity owner) {
            // Needs both the base URL and the brand path; otherwise nothing opens.
            if (TextUtils.isEmpty(this.webBaseUrl) || TextUtils.isEmpty(this.brandPath)) {
                return;
            }
            // Joins base, brand path, region and account ID with slashes: base B, path p, region R
            // and account 42 give B/p/R/42.
            @SuppressWarnings("StringBufferReplaceableByString")
            final String url = new StringBuilder()
                    .append(this.webBaseUrl)
                    .append("/")
                    .append(this.brandPath)
                    .append("/")
                    .append(ConsultationModeUnit.getBrandRegion())
                    .append("/")
                    .append(AccountManager.getAccountId())
                    .toString();
            final Intent intent = new Intent(owner, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", url);
            intent.putExtra("HideTopBar", true);
            owner.startActivity(intent);
            StatusManager.getInstance().setCurrentTag("webViewerExActivity");
        }

        public String getTryLookUrl() {
            return tryLookUrl;
        }

        public String getCustomTag() {
            return customTag;
        }

        public boolean isPhotoOnlyAllowed() {
            // An empty feature string allows everything; otherwise a feature is allowed when its
            // name occurs in the string. With "photoOnly,ProductDetail", photo-only and product
            // detail are allowed and co-branding is not. Shade-finder mode reads the same names
            // from the UI config's sharedCollageResult.
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(uiConfig.sharedCollageResult) || uiConfig.sharedCollageResult.contains("photoOnly");
                default:
                    return TextUtils.isEmpty(enabledFeatures) || enabledFeatures.contains("photoOnly");
            }
        }

        public boolean isCoBrandingAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(uiConfig.sharedCollageResult) || uiConfig.sharedCollageResult.contains("CoBrandingLogo");
                default:
                    return TextUtils.isEmpty(enabledFeatures) || enabledFeatures.contains("CoBrandingLogo");
            }
        }

        public boolean isProductDetailAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(uiConfig.sharedCollageResult) || uiConfig.sharedCollageResult.contains("ProductDetail");
                default:
                    return TextUtils.isEmpty(enabledFeatures) || enabledFeatures.contains("ProductDetail");
            }
        }

        public boolean isPortraitMode() {
            return "Portrait".equalsIgnoreCase(orientation);
        }

        public boolean isPromotionOnly() {
            return promotionOnly;
        }

        public List<String> getCategoryOrder() {
            return categoryOrder;
        }

        public boolean isCompareModeEnabled() {
            // Compare settings come from the shade-finder UI config in that mode and from the
            // customProperties compare block otherwise.
            switch (cameraMode) {
                case SHADE_FINDER:
                    return uiConfig.isEnableCompareMode;
                default:
                    return compareMode.enabled;
            }
        }

        public boolean isCompareLocationUp() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return CompareMode.UP.equals(uiConfig.compareModeLocation);
                default:
                    return compareMode.isLocationUp();
            }
        }

        public String getCompareText() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return uiConfig.compareModeText;
                default:
                    return compareMode.getText();
            }
        }

        public String getPromoText() {
            return promoText;
        }

        public Map<String, String> getFeatureFlags() {
            return featureFlags;
        }

        public List<String> getFilterGuids() {
            return Collections.unmodifiableList(filterGuids);
        }

        public TextButton getTextButton() {
            return textButton;
        }

        public boolean isDownloadAllowed() {
            return downloadAllowed;
        }

        public boolean isUpdateAllowed() {
            return updateAllowed;
        }

        public CaptureConfig getCaptureConfig() {
            return captureConfig;
        }

        /** The store category a pattern list's type names (CategoryType's name, case ignored); null for none. */
        private static CategoryType toCategoryType(String type) {
            for (CategoryType category
                    : CategoryType.values()) {
                if (category.name().equalsIgnoreCase(type)) {
                    return category;
                }
            }
            return null;
        }

        public List<TemplateUtils.DownloadComponent> buildDownloadComponents() {
            final List<TemplateUtils.DownloadComponent> components = new ArrayList<>();

            // One component per non-empty guid of each pattern list entry, typed as an id-system
            // download; a type naming no CategoryType gives a null category.
            for (BrandInfo brandInfo : getCaptureConfig().getPatternList()) {
                for (String guid : brandInfo.getGuidList()) {
                    if (!TextUtils.isEmpty(guid)) {
                        components.add(new TemplateUtils.DownloadComponent(
                                guid,
                                TemplateUtils.DownloadComponent.Type.ID_SYSTEM,
                                toCategoryType(brandInfo.getType()),
                                YMKPrimitiveData.SourceType.DOWNLOAD));
                    }
                }
            }

            return components;
        }

        public List<String> getItemGuids() {
            final List<String> guids = new ArrayList<>();
            for (final ItemGuid itemGuid : itemGuids) {
                guids.add(itemGuid.getGuid());
            }
            return guids;
        }

        public ModeUiConfig getUiConfig() {
            return uiConfig;
        }

        public boolean isCacheEnabled() {
            return cacheEnabled;
        }

        public long getTimeoutMillis() {
            // 300,000 ms, that is five minutes.
            return 300000L;
        }
    }
    private static final HintInputTextDialog hintInputTextDialog = sDialog;

    private static final class KeyedValue {
        private final String key;
        private final long value;

        private KeyedValue(String key, long value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Compare settings from customProperties; invalid area or location values fall back to right
     * and down.
     */
    public static final class CompareMode {
        public static String LEFT = "left";
        public static String RIGHT = "right";
        public static String DEFAULT_AREA = RIGHT;

        public static String UP = "up";
        public static String DOWN = "down";
        public static String DEFAULT_LOCATION = DOWN;

        private boolean enabled;
        private String effectArea = DEFAULT_AREA;
        private String text = "";
        private String location = DEFAULT_LOCATION;
        private List<String> categories = Collections.emptyList();

        private CompareMode() {
        }

        String getText() {
            return text;
        }

        boolean isLocationUp() {
            return UP.equals(location);
        }

        static CompareMode parseCustomProperties(JSONObject jsonObject) {
            final CompareMode modeFeature = new CompareMode();
            try {
                final JSONArray jsonArray = jsonObject.optJSONArray("customProperties");
                final int len = jsonArray != null ? jsonArray.length() : 0;
                // Unknown names are skipped; a later entry of the same name overrides an earlier
                // one.
                for (int i = 0; i < len; ++i) {
                    final JSONObject first = jsonArray.getJSONObject(i);
                    final String name = first.optString("name");

                    if (!TextUtils.isEmpty(name)) {
                        switch (name) {
                            case "isEnableCompareMode":
                                modeFeature.enabled = first.optBoolean("value");
                                break;

                            case "turnOnComparedModeCategory":
                                modeFeature.categories = Arrays.asList(first.optString("value").split(","));
                                break;

                            case "compareMode_EffectArea":
                                modeFeature.effectArea = first.optString("value");
                                // Example: an area of center becomes right; only left and right
                                // are kept as given, and likewise only up and down for the
                                // location.
                                if (!LEFT.equals(modeFeature.effectArea) &&
                                        !RIGHT.equals(modeFeature.effectArea)) {
                                    modeFeature.effectArea = DEFAULT_AREA;
                                }
                                break;

                            case "compareMode_Location":
                                modeFeature.location = first.optString("value");
                                if (!UP.equals(modeFeature.location) &&
                                        !DOWN.equals(modeFeature.location)) {
                                    modeFeature.location = DEFAULT_LOCATION;
                                }
                                break;

                            case "compareMode_Text":
                                modeFeature.text = first.optString("value");
                                if (TextUtils.isEmpty(modeFeature.text)) {
                                    modeFeature.text = "";
                                }
                                break;
                        }
                    }
                }
            } catch (JSONException ex) {
                Log.e("ConsultationModeUnit", "parseCustomProperties exception", ex);
            }

            return modeFeature;
        }
    }

    /**
     * Shade-finder UI config parsed from freeJSON's shadeFinder block. The no-argument constructor
     * gives DEFAULT_MONITOR's values, which differ from the brand's own defaults: skin smoothing
     * false and smoother intensity 0, against true and 70.
     */
    @GsonModel
    public static final class ModeUiConfig {
        public final boolean isEnableSurveyForm;
        public final String enableSurveyForm;
        public final boolean isEnableDetectSkinToneInLiveCam;
        public final boolean isDisableCaptureBtnWOMakeupEffect;
        public final String captureBtnStyle;
        private final List<LocalizedText> captureBtnText;
        public final boolean isDisableFlipCamBtn;
        public final boolean isHideBeautifySetting;
        private final String beautifySettingCameraTimer;
        public final boolean beautifySettingIsEnableSkinSmooth;
        public final int beautifySettingFaceReShape;
        public final int beautifySettingEyeEnlarger;
        public final int beautifySettingSkinSmootherIntensity;
        public final boolean hideLiveCamCategory;
        private final List<String> hideLiveCamCategoryItems;
        public final boolean isHideEffectPanelBtn;
        public final boolean isRemoveCategoryName;
        public final boolean skipEditRoom;
        public final int toleranceTime;
        public final boolean isEnableCompareMode;
        @SerializedName("compareMode_EffectArea")
        public final String compareModeEffectArea;
        public final boolean isEnableCompareModeDefault;
        @SerializedName("compareMode_Location")
        public final String compareModeLocation;
        @SerializedName("compareMode_Text")
        public final String compareModeText;
        public final boolean isHideFlashLightBtn;
        public final String sharedCollageResult;
        public final String getPhotoTitle;
        public final String getPhotoBody;
        private final List<Object> getPhotoEmail;
        private final String printSize;
        public final String printBorderArea;
        private final String photoOnSrvDays;
        private final List<Object> customApplyLook;

        public ModeUiConfig() {
            this.isEnableSurveyForm = false;
            this.enableSurveyForm = "";
            this.isEnableDetectSkinToneInLiveCam = false;
            this.isDisableCaptureBtnWOMakeupEffect = false;
            this.captureBtnStyle = "";
            this.captureBtnText = Collections.emptyList();
            this.isDisableFlipCamBtn = false;
            this.isHideBeautifySetting = false;
            this.beautifySettingCameraTimer = "";
            this.beautifySettingIsEnableSkinSmooth = false;
            this.beautifySettingFaceReShape = 0;
            this.beautifySettingEyeEnlarger = 0;
            this.beautifySettingSkinSmootherIntensity = 0;
            this.hideLiveCamCategory = false;
            this.hideLiveCamCategoryItems = Collections.emptyList();
            this.isHideEffectPanelBtn = false;
            this.isRemoveCategoryName = false;
            this.skipEditRoom = false;
            this.toleranceTime = 0;
            this.isEnableCompareMode = false;
            this.compareModeEffectArea = CompareMode.DEFAULT_AREA;
            this.isEnableCompareModeDefault = false;
            this.compareModeLocation = CompareMode.DEFAULT_LOCATION;
            this.compareModeText = "";
            this.isHideFlashLightBtn = false;
            this.sharedCollageResult = "";
            this.getPhotoTitle = "";
            this.getPhotoBody = "";
            this.getPhotoEmail = Collections.emptyList();
            this.printSize = "";
            this.printBorderArea = "";
            this.photoOnSrvDays = "0";
            this.customApplyLook = Collections.emptyList();
        }

        public int getPhotoOnSrvDays() {
            try {
                // "7" gives 7; text that is not a plain number, such as "7d", gives 0.
                return Integer.parseInt(photoOnSrvDays);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        public int getPrintWidth() {
            if (TextUtils.isEmpty(printSize)) {
                return 0;
            }
            // "4x6" gives width 4 and height 6; anything that does not split into two parts gives
            // 0 for both.
            final String[] widthByHeight = printSize.split("[xX]");
            if (widthByHeight.length != 2) {
                return 0;
            }
            return NumberUtils.toInt(widthByHeight[0].trim());
        }

        public int getPrintHeight() {
            if (TextUtils.isEmpty(printSize)) {
                return 0;
            }
            final String[] widthByHeight = printSize.split("[xX]");
            if (widthByHeight.length != 2) {
                return 0;
            }
            return NumberUtils.toInt(widthByHeight[1].trim());
        }

        // Only timer values the camera supports are accepted; anything else means no timer.
        private int getCameraTimerSeconds() {
            if (TextUtils.isEmpty(this.beautifySettingCameraTimer) ||
                    "off".equalsIgnoreCase(this.beautifySettingCameraTimer)) {
                return 0;
            }

            // Example: "5 sec" becomes 5, which is kept only when the camera offers it.
            final String timerText = this.beautifySettingCameraTimer.replaceAll("\\D+", "");
            final int second = NumberUtils.toIntOrDefault(timerText, 0);
            return CameraCtrl.TIMER_OPTIONS.contains(second) ? second : 0;
        }

        private List<LiveCategoryCtrl.LiveCategory> buildLiveCategories() {
            // Starts from a copy of BrandSetting.DEFAULT_BLACKLIST and appends each listed
            // name found in LIVE_CATEGORIES_BY_NAME. Empty or unknown names are skipped, a name
            // listed twice is added twice, and nothing is removed.
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>(
                    BrandSetting.DEFAULT_BLACKLIST);
            final int len = CollectionUtils2.isEmpty(hideLiveCamCategoryItems)
                    ? 0
                    : hideLiveCamCategoryItems.size();
            for (int i = 0; i < len; ++i) {
                final String guid = hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(guid)) {
                    final LiveCategoryCtrl.LiveCategory liveCategory
                            = (LiveCategoryCtrl.LiveCategory) BrandSetting.LIVE_CATEGORY_MAP.get(guid);
                    if (liveCategory != null) {
                        categories.add(liveCategory);
                    }
                }
            }

            return categories;
        }

        private List<LiveCategoryCtrl.LiveCategory> buildHiddenLiveCategories() {
            // Only the listed names, with no defaults: ["blush", "x"] gives [BLUSH], while
            // buildLiveCategories gives the four defaults followed by BLUSH.
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>();
            final int len = CollectionUtils2.isEmpty(hideLiveCamCategoryItems)
                    ? 0
                    : hideLiveCamCategoryItems.size();
            for (int i = 0; i < len; ++i) {
                final String guid = hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(guid)) {
                    final LiveCategoryCtrl.LiveCategory liveCategory
                            = BrandSetting.LIVE_CATEGORY_MAP.get(guid);
                    if (liveCategory != null) {
                        categories.add(liveCategory);
                    }
                }
            }

            return categories;
        }
    }

    /**
     * Capture button style and texts, plus the pattern list that buildDownloadComponents turns
     * into downloads.
     */
    @GsonModel
    public static final class CaptureConfig {
        private final String captureBtnStyle;
        private final List<LocalizedText> captureBtnText;
        private final List<BrandInfo> patternList;

        public CaptureConfig() {
            this.patternList = Collections.emptyList();
            this.captureBtnStyle = "";
            this.captureBtnText = Collections.emptyList();
        }

        public List<BrandInfo> getPatternList() {
            return Collections.unmodifiableList(patternList);
        }

        public boolean isTextCaptureButton() {
            // A text button needs the style text and a non-empty text, where getCaptureButtonText
            // falls back to a string resource.
            return "text".equals(captureBtnStyle) &&
                    !TextUtils.isEmpty(getCaptureButtonText());
        }

        public String getCaptureButtonText() {
            final String languageTag = FeatureKeyProvider.getLanguageTag();
            if (!CollectionUtils2.isEmpty(captureBtnText)) {
                // Only the language part is compared: a tag of fr-CA picks the fr entry; entries
                // with empty text are passed over.
                final Locale locale = LocaleUtils.toLocale(languageTag);
                for (final LocalizedText one : captureBtnText) {
                    if (one != null &&
                            TextUtils.equals(locale.getLanguage(), one.lang) &&
                            !TextUtils.isEmpty(one.text)) {
                        return one.text;
                    }
                }
            }

            return ColorUtils.getString(R.string.ai_recommend_see_product_details);
        }
    }

    @GsonModel
    public static final class TextButton {
        private static final TextStyle EMPTY = new TextStyle();
        /**
         * Starts as the shared EMPTY style; hasText reports false while that instance is still in
         * place.
         */
        private final TextStyle textBtn = EMPTY;

        private TextButton() {
        }

        public boolean hasText() {
            // hasText also needs a text for the current language.
            return textBtn != null && textBtn != EMPTY && !TextUtils.isEmpty(getText());
        }

        public int getTextColor() {
            // Colour strings go through Color.parseColor; an empty or malformed one gives
            // transparent.
            return parseColorOrDefault(this.textBtn.textColor, Color.TRANSPARENT);
        }

        public int getBgColor() {
            return parseColorOrDefault(this.textBtn.bgColor, Color.TRANSPARENT);
        }

        public String getText() {
            final String languageTag = FeatureKeyProvider.getLanguageTag();
            return this.textBtn.localizedText(languageTag);
        }

        private int parseColorOrDefault(String color, int defaultColor) {
            try {
                return Color.parseColor(color);
            } catch (Throwable ex) {
                return defaultColor;
            }
        }

        @GsonModel
        static final class TextEntry {
            private final String lang;
            private final String text;

            private TextEntry() {
                this.lang = "";
                this.text = "";
            }
        }

        @GsonModel
        static final class TextStyle {
            private final List<TextEntry> textList;
            private final String bgColor;
            private final String textColor;

            private TextStyle() {
                this.textList = Collections.emptyList();
                this.bgColor = "";
                this.textColor = "";
            }

            private String localizedText(String languageTag) {
                if (!CollectionUtils2.isEmpty(this.textList)) {
                    final Locale locale = LocaleUtils.toLocale(languageTag);
                    for (final TextEntry one : this.textList) {
                        if (one != null &&
                                TextUtils.equals(locale.getLanguage(), one.lang)) {
                            return one.text;
                        }
                    }
                }

                return "";
            }
        }
    }

    /**
     * Server choice for activation: each activate sets preview mode from its own isTestServer
     * (PRODUCTION false, TEST_BED true, NONE whatever YMKNetworkAPI reports), then the base method
     * sets the activated flag and starts domain init.
     */
    public enum Server {
        PRODUCTION("production") {
            @Override
            public ListenableFuture<String> activate(boolean enableConsultation) {
                setPreviewMode(isTestServer());
                boolean enablePreview = true;

                return super.activate(enableConsultation);
            }

            @Override
            public boolean isTestServer() {
                return false;
            }

            @Override
            public boolean isDebugNetwork() {
                return false;
            }
        }, TEST_BED("testbed") {
            @Override
            public ListenableFuture<String> activate(boolean enableConsultation) {
                setPreviewMode(isTestServer());

                return super.activate(enableConsultation);
            }

            @Override
            public boolean isTestServer() {
                return true;
            }

            @Override
            public boolean isDebugNetwork() {
                return true;
            }
        }, NONE("") {
            @Override
            public ListenableFuture<String> activate(boolean enableConsultation) {
                // NONE keeps the base isTestServer, so preview mode follows
                // YMKNetworkAPI.isTestServer().
                setPreviewMode(isTestServer());

                return super.activate(enableConsultation);
            }
        };
        final String name;

        Server(String name) {
            this.name = name;
        }

        public static Server fromName(String name) {
            // Exact name match; an unknown name gives NONE.
            for (Server server : values()) {
                if (server.name.equals(name)) {
                    return server;
                }
            }
            return NONE;
        }

        public ListenableFuture<String> activate(boolean enableConsultation) {
            // Returns the domain-init future; applyConfig does not wait on it.
            log("Test_Log", "set up server to " + this.name + " activate is " + enableConsultation);
            setActivated(enableConsultation);
            return YMKNetworkAPI.initDomain();
        }

        public boolean isTestServer() {
            return YMKNetworkAPI.isTestServer();
        }

        public boolean isDebugNetwork() {
            return YMKNetworkAPI.isTestServer();
        }

        /** A named server (production or test bed) may update the brand content; an unknown name may not. */
        public boolean isAllowUpdate() {
            return this != NONE;
        }
    }

    private static final class DownloadFlow {
        /**
         * From the caller's third argument: true checks the server for a newer setting before
         * deciding whether to download.
         */
        private final boolean needsUpdateCheck;
        private final SkuDownloader primaryTask = new SkuDownloader();
        private final ConsultationLookUnit secondaryTask = new ConsultationLookUnit();
        /**
         * Counts finished items for the dialog: each onActivated adds one and posts the new count
         * to the UI thread.
         */
        private final ActivationCallback progressListener = new ActivationCallback() {
            private int completed;

            @Override
            public void onActivated() {
                ++completed;

                runOnUi(this::reportProgress);
            }

            private void reportProgress() {
                progressDialog.setProgress(completed);
            }

            @Override
            public void onComplete() {
            }
        };
        private final DownloadProgressDialog progressDialog;
        private final Activity activity;

        private DownloadFlow(Activity activity, DownloadProgressDialog progressDialog,
                            boolean needsUpdateCheck) {
            this.activity = Objects.requireNonNull(activity);
            this.progressDialog = Objects.requireNonNull(progressDialog);
            this.needsUpdateCheck = needsUpdateCheck;
        }

        /**
         * Flow: consultation check, brand store setting for SKUs, optional update check, then
         * either a local SKU prefetch or counting and downloading. Success marks the download
         * finished, the end always clears consultationActive, and everything starts on the io
         * scheduler.
         */
        private Completable createDownloadFlow() {
            return Observable.fromCallable((Callable<Boolean>) DownloadFlow::isConsultationEnabled)
                    .flatMapCompletable(new Function<Boolean, CompletableSource>() {
                        @Override
                        public CompletableSource apply(Boolean isConsultationUser) {
                            // Outside consultation mode the flow completes without downloading
                            // anything.
                            if (!isConsultationUser) {
                                log("Test_Log", "consultation didn't enable abort downloadSkuAndCustomerLogos");
                                return Completable.complete();
                            }
                            log("Test_Log", "need check update before download " + needsUpdateCheck);
                            String brandId = getDefaultBrandId(), brandRegion = getBrandRegion();
                            // The SKU manager gets the brand's store setting only when both ID and
                            // region are known.
                            if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(brandRegion)) {
                                SkuManager2.getInstance().setBrandStoreSetting(SkuHelper.getBrandStoreSetting(brandId,
                                        brandRegion));
                            }
                            if (needsUpdateCheck) {
                                return checkBrandSettingThenDownload();
                            }
                            return downloadOrSkip(false);
                        }

                        private CompletableSource checkBrandSettingThenDownload() {
                            return checkBrandSetting().flatMapCompletable(this::onSettingChecked);
                        }

                        private CompletableSource onSettingChecked(Boolean needsUpdate) throws Exception {
                            log("Test_Log", "finish check setting, sku and collage for update, " + "start download sku and others");
                            return downloadOrSkip(needsUpdate);
                        }

                        private CompletableSource downloadOrSkip(boolean needsUpdate) {
                            boolean skuCacheReady = LaunchFlags.isSkuCacheReady();
                            // Nothing new and a ready SKU cache means only the local prefetch; any
                            // other case marks an update started and downloads.
                            if (!needsUpdate && skuCacheReady) {
                                log("Test_Log", "no need to download, begin init sku local cache");
                                return SkuDownloader.prefetchSkus();
                            }
                            LaunchFlags.markUpdateStarted();
                            log("Test_Log", "start get download counts");
                            return createCountObservable();
                        }

                    }, true)
                    .doOnComplete(DownloadFlow::markDownloadFinished)
                    .doFinally(DownloadFlow::resetDownloading)
                    .subscribeOn(Schedulers.io());
        }

        private static Boolean isConsultationEnabled() throws Exception {
            log("Test_Log", "downloadSkuAndCustomerLogos check consultation enabled");
            return LaunchFlags.isConsultationMode();
        }

        private static void markDownloadFinished() throws Exception {
            log("Test_Log", "download complete, set finish");
            // The complete mark is set on every successful run, the finished flag only once.
            LaunchFlags.markDownloadComplete();
            if (!LaunchFlags.isDownloadFinished()) {
                LaunchFlags.markDownloadFinished();
            }
        }

        private static void resetDownloading() throws Exception {
            consultationActive = false;
        }

        private CompletableSource createCountObservable() {
            // Counts from every source are zipped, the total becomes the dialog maximum on the
            // main thread, and downloads go on on the io scheduler.
            return Single.zip(createCountSources(), countMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(this::updateProgressTotal)
                    .observeOn(Schedulers.io())
                    .flatMapCompletable(this::downloadByCount);
        }

        private DownloadCount updateProgressTotal(DownloadCount count) throws Exception {
            log("Test_Log", "set total counts to progress dialog");
            // index holds the item total, so the dialog's maximum equals the number of items to
            // download.
            progressDialog.setMax(count.index);
            return count;
        }

        private CompletableSource downloadByCount(DownloadCount count) throws Exception {
            // defer builds the concatenation only when this stage is reached.
            return Completable.defer((Callable<CompletableSource>) () -> downloadCompletable(count));
        }

        private CompletableSource downloadCompletable(DownloadCount count) throws Exception {
            // concat runs the kept tasks one after another in list order; an error stops the rest.
            return Completable.concat(count.tasks).doOnComplete(DownloadFlow.this::onDownloadComplete);
        }

        private void onDownloadComplete() throws Exception {
            log("Test_Log", "complete download completable");
            progressListener.onComplete();
        }

        private Single<Boolean> checkBrandSetting() {
            // Offline, the update check is skipped and taken as no change; an error in the refresh
            // or the check also counts as no change.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                log("Test_Log", "no network, skip brand setting checking");
                return Single.just(false);
            }
            return ConsultationModeUnit.refreshNetworkCache().andThen(ConsultationModeUnit
                    .checkBrandSettingUpdate())
                    .onErrorReturn(DownloadFlow::fallbackFalse)
                    .flatMap(((Function<Boolean, SingleSource<? extends Boolean>>) this::handleBrandChanged));
        }

        private static Boolean fallbackFalse(Throwable ignored) throws Exception {
            return false;
        }

        private SingleSource handleBrandChanged(Boolean brandChanged) throws Exception {
            log("Test_Log", "finish check brand setting for update");
            // A changed setting already had its files replaced by checkBrandSettingUpdate;
            // otherwise a collage or SKU update, or a last download that did not succeed, deletes
            // the files and asks for a download.
            if (brandChanged) {
                LaunchFlags.markUpdateStarted();
                return Single.just(true);
            } else {
                log("Test_Log", "setting didn't change, start check collage and sku");
                return Single.zip(CollageDownloader.hasCollageUpdate(), primaryTask.isSkuUpdateNeeded(), ConsultationModeUnit
                        .checkLastDownloadStatus(), (collageUpdateNeeded, skuUpdateNeeded, cacheValid) -> {
                    log("Test_Log", "finish check sku and collage update status");
                    return collageUpdateNeeded || skuUpdateNeeded || !cacheValid;
                }).flatMap((Function<Boolean, SingleSource<Boolean>>) needUpdate -> {
                    log("Test_Log", "finish check setting, sku and collage for update");

                    if (needUpdate) {
                        log("Test_Log", "need update sku ot collages, delete old files");
                        // The old files are deleted before the download starts.
                        return ConsultationModeUnit.createDeleteFilesCompletable().andThen(Single.just(true));
                    } else {
                        return Single.just(needUpdate);
                    }
                });
            }
        }

        private Function<Object[], DownloadCount> countMapper() {
            // Counts arrive in the order of createCountSources and are paired by position with
            // createDownloadTasks, so both lists must keep the same order. Counts 3, 0, 2 and then
            // zeros give a total of 5 and keep the first and third tasks.
            return counts -> {
                List<CompletableSource> tasks = createDownloadTasks();
                List<CompletableSource> nonEmptyTasks = new ArrayList<>();
                int countSum = 0;

                int i = 0;
                for (Object object : counts) {
                    int count = (Integer) object;
                    countSum += count;
                    if (count > 0) {
                        nonEmptyTasks.add(tasks.get(i));
                    }
                    ++i;
                }
                log("Test_Log", "finish get download counts, total " + countSum);
                return new DownloadCount(countSum, nonEmptyTasks);
            };
        }

        private List<Single<Integer>> createCountSources() {
            // Eleven count sources, one for each download task below and in the same order.
            return ImmutableList.of(primaryTask.countSkuDownloads(), CustomerLogoUnit.countCustomerLogos(),
                    BrandWatermarkDownloader.getWatermarkCount(), WebPageDownloader.countWebPageDownloads(),
                    CollageDownloader.getCollageCount(), ConsultationLookHowToUnit.countHowToDownloads(),
                    LauncherBannerUnit.countBanners(), CoBrandingLogoDownloader.getLogoCount(),
                    PromotionPageDownloader.downloadCount(), ConsultationFilterDownloader.getFilterCount(),
                    secondaryTask.countLookDownloads());
        }

        private List<CompletableSource> createDownloadTasks() {
            return ImmutableList.of(primaryTask.downloadSkus(activity, progressListener), CustomerLogoUnit
                            .downloadCustomerLogos(progressListener),
                    BrandWatermarkDownloader.downloadBrandWatermark(progressListener),
                    WebPageDownloader.downloadWebPages(progressListener),
                    CollageDownloader.downloadCollagePage(progressListener),
                    ConsultationLookHowToUnit.downloadHowTos(progressListener),
                    LauncherBannerUnit.downloadBanners(progressListener),
                    CoBrandingLogoDownloader.downloadCoBrandingLogo(progressListener),
                    PromotionPageDownloader.downloadPromotionPage(progressListener),
                    ConsultationFilterDownloader.downloadBrandStoreFilters(progressListener),
                    secondaryTask.downloadLooks(activity, progressListener));
        }

        private void runOnUi(Runnable runnable) {
            // Progress updates are dropped when the activity no longer passes the permission
            // check.
            if (PermissionChecker.forActivity(activity).pass()) {
                activity.runOnUiThread(runnable);
            }
        }
    }
}
