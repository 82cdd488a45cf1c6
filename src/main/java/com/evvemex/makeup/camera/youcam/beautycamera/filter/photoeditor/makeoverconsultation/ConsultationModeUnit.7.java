/*
 * Builds per-brand consultation settings from server JSON and answers setting queries during a
 * consultation session. BrandSetting.parseBrandList turns each entry of a "brandList" array into a
 * BrandSetting. parseSetting reads name/value pairs and parseFreeJson reads a nested freeJSON
 * block. Many getters consult the static cameraMode and return the shade-finder StatusMonitor's
 * value instead of the brand's own while the mode is SHADE_FINDER. SessionTimer opens and closes a
 * session using the start time stored on ConsultationSessionStartEvent. NoFaceIdleHelper is a
 * singleton that posts a delayed main-thread task which ends that session once the brand's
 * tolerance time has passed.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.graphics.Rect;
import android.text.TextUtils;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.ConsultationSessionEndEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.ConsultationSessionStartEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.CustomerEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.HintInputTextDialog;
import com.google.common.collect.ImmutableMap;
import com.pf.common.annotation.JsonModel;
import com.pf.common.json.JsonParser;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.ToastUtils;
import io.reactivex.CompletableSource;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeUnit {
    private static volatile int migrationState = 1;

    /**
     * Shared formatter with a four-digit year, month, day and 24-hour time fields, built with the
     * default locale and time zone.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Static mode read by many BrandSetting getters; switching it to SHADE_FINDER changes what
     * those getters return for every BrandSetting instance at once.
     */
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    private static HintInputTextDialog brandIdDialog;

    /**
     * Uses the start time stored on ConsultationSessionStartEvent as the session-open flag: zero
     * means no session is running.
     */
    public static final class SessionTimer {

        /**
         * Acts only when no session is open, so repeated calls send a single start event per
         * session; the wall-clock and nano start times are stored before the event is sent.
         */
        public static void start() {
            long old = ConsultationSessionStartEvent.getStartTime();
            if (old == 0L) {
                ConsultationSessionStartEvent.setStartTime(System.currentTimeMillis());
                ConsultationSessionStartEvent.setStartNanoTime(System.nanoTime());
                (new ConsultationSessionStartEvent()).send();
            }
        }

        /**
         * Acts only while a start time is set, so calling it twice sends one end event. The end
         * event is sent before both times are reset to zero, and the reset lets the next start()
         * open a new session.
         */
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
     * Lazily created singleton; the timeout is read once at construction, so later changes to the
     * brand setting or camera mode do not alter it.
     */
    public static class NoFaceIdleHelper {
        private NoFaceIdleHelper() {
            // Seconds, taken from whichever brand setting is current when getInstance first runs;
            // getToleranceTime itself depends on cameraMode at that moment.
            this.timeoutSeconds = ConsultationModeUnit.getBrandSetting().getToleranceTime();
            // One Runnable instance is kept for the helper's lifetime so the same reference can be
            // posted by start() and removed by stop().
            this.idleRunnable = () -> NoFaceIdleHelper.this.onIdleTimeout();
        }

        private final Runnable idleRunnable;
        /**
         * Set by start(); cleared by stop() and by the timeout firing.
         */
        private boolean idle;
        private final int timeoutSeconds;

        /**
         * Runs on the main thread when the countdown expires: it ends the session and clears idle,
         * so isEnabled can report true again.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            this.idle = false;
        }

        /**
         * Holder idiom: the JVM initializes this class, and so creates the single instance, on the
         * first getInstance call.
         */
        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }

        public static ConsultationModeUnit.NoFaceIdleHelper getInstance() {
            return ConsultationModeUnit.NoFaceIdleHelper.InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return this.idle;
        }

        /**
         * False when the timeout is 0, which turns the feature off, or while a countdown is
         * pending. Example: timeout 30 and not idle gives true; right after start() it gives
         * false.
         */
        public boolean isEnabled() {
            int timeoutSeconds = this.timeoutSeconds;
            return timeoutSeconds != 0 && !this.isIdle();
        }

        /**
         * Calls stop() first so that any earlier pending callback is removed and only one
         * countdown is ever queued. The delay is the timeout converted to milliseconds, e.g. 30
         * becomes 30000 ms. start() does not check isEnabled, so with a timeout of 0 the task is
         * posted with no delay.
         */
        public void start() {
            (new ToastUtils.Builder()).setMessage("NoFaceIdleHelper.start()").setDebugOnly().setShortDuration().show();
            this.stop();
            this.idle = true;
            Globals.postToMainThreadDelayed(this.idleRunnable, TimeUnit.SECONDS.toMillis(this.timeoutSeconds));
        }

        /**
         * Cancels the pending countdown without ending the session.
         */
        public void stop() {
            this.idle = false;
            Globals.removeMainThreadCallback(this.idleRunnable);
        }

    }

    /**
     * One entry of the itemList_16x9 array; org.json's optString yields "" for missing keys.
     */
    private static final class ItemInfo {
        private final String guid;

        private final String itemType;

        private ItemInfo(final JSONObject guid) {
            this.guid = guid.optString("guid");
            this.itemType = guid.optString("itemType");
        }

        /**
         * Exact, case-sensitive comparison, so "collages" does not count as a collage.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", this.itemType);
        }
    }

    /**
     * JSON model read from the extraInfo string; the mapping defaults to an immutable empty map.
     */
    @JsonModel
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            this.shadeFinderMapping = Collections.emptyMap();
        }
    }

    /**
     * Keeps only the guid of one itemSetList entry.
     */
    private static final class ItemGuid {

        private final String guid;

        private ItemGuid(JSONObject value) {
            this.guid = value.optString("guid");
        }

        public String getGuid() {
            return this.guid;
        }
    }

    /**
     * One lookHowto entry from freeJSON; any missing key becomes "".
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

    /**
     * Pairs an index with its download tasks; requireNonNull rejects a null list when the object
     * is built.
     */
    private static final class DownloadCount {
        private final int index;
        private final List<CompletableSource> tasks;

        private DownloadCount(int index, List<CompletableSource> tasks) {
            this.index = index;

            this.tasks = Objects.requireNonNull(tasks);
        }
    }

    /**
     * EMPTY is a no-op implementation for callers that need no notification.
     */
    public interface ActivationCallback {
        ActivationCallback EMPTY = new ActivationCallback() {
            @Override
            public void onActivated() {
            }

            @Override
            public void onComplete() {
            }
        };

        void onActivated();

        void onComplete();
    }

    /**
     * Non-final fields keep their initial values as defaults until parseSetting, parseFreeJson or
     * parseExtraInfo overwrite them.
     */
    public static class BrandSetting {
        /**
         * Maps the token "eye_lash" to EYELASHES.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> CATEGORY_ALIASES =
                ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                        .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES).build();

        private static final BrandSetting DEFAULT = new BrandSetting();

        /**
         * Shared monitor assigned whenever freeJSON has no shadeFinder string, so all such brands
         * point at the same object.
         */
        private static final StatusMonitor DEFAULT_MONITOR = new StatusMonitor();

        /**
         * Seconds; NoFaceIdleHelper treats 0 as disabled.
         */
        private int toleranceTime;

        /**
         * Converted into a file lifetime by getFileType.
         */
        private int photoOnSrvDays;

        /**
         * Set together with printHeight only from a two-part printSize value; 0 means no print
         * size (see hasPrintSize).
         */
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

        /**
         * Also used as the fallback when a sharedCollageResultOrientation entry has no value.
         */
        private String sharedCollageResultOrientation = "Portrait";

        private Rect printBorderArea = new Rect();

        /**
         * Template whose {storeID} placeholders are replaced in getEcLinkWithStore.
         */
        private String parameterOfECLink = "";

        private String purQRwithStoreInfoURL = "";

        private boolean beautifySkinSmooth = true;

        private int beautifyCameraTimer = 0;

        /**
         * The same -1000 is the optInt fallback in parseSetting, so an entry without a value keeps
         * this default.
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

        /**
         * parseSetting reads this with optInt and no fallback, so an entry without a usable value
         * sets 0, not 70.
         */
        private int beautifySkinSmootherIntensity = 70;

        /**
         * Starts as a mutable list, but parsing replaces it with a fixed-size Arrays.asList list.
         */
        private List<String> productNameTwoRow = new ArrayList<>();

        private List<String> removeAutoApplyByCategory = Collections.emptyList();

        /**
         * The same 2 is the fallback when a brandWallStyle entry has no usable value.
         */
        private int brandWallStyle = 2;

        private String uiModeForEyebrowMakeupCam = "";

        private List<String> enableKissTryCategoryItems = Collections.emptyList();

        private ShadeFinderConfig extraInfo = new ShadeFinderConfig();

        /**
         * Replaced in parseFreeJson only when freeJSON carries a shadeFinder string.
         */
        private StatusMonitor shadeFinder = BrandSetting.DEFAULT_MONITOR;

        private String expiredPageUrl = "";

        private List<LookPromotion> lookHowto = new ArrayList<>();

        private Map<String, String> patternNames = Collections.emptyMap();

        private List<Long> brandWallCmsIds = Collections.emptyList();

        private ConsultationPurchaseLauncher customCameraBtn = new ConsultationPurchaseLauncher();

        private final String brandName;

        private final String landingUrl;

        private final boolean lookEnabled;

        private final boolean lookTryEnabled;

        private final boolean collageEnabled;

        private final boolean lookAlikeFeatureEnabled;

        private final String secondaryUrl;

        private final boolean qrCodeEnabled;

        private final int brandStyle;

        private final String brandDescription;

        private final boolean virtualTryonEnabled;

        private final String promotionUrl;

        private final boolean skipEditRoom;

        private final boolean promotionEnabled;

        /**
         * parseSetting removes entries from this list, so it has to support removal.
         */
        private final List<LiveCategoryCtrl.LiveCategory> liveCategories;

        private boolean storeFilterEnabled;

        private boolean enableAccessibilityUi;

        private boolean alwaysShowBrandWall;

        private boolean useCamera2Api;

        /**
         * Each entry is an object with "name" and "value"; one call sets at most one field, and
         * empty or unknown names are ignored. A later entry with the same name overwrites an
         * earlier one. Example: {"name":"toleranceTime","value":30} sets toleranceTime to 30.
         */
        private void parseSetting(final JSONObject value) {
            String name = value.optString("name");
            if (!TextUtils.isEmpty(name)) {

                switch (name) {
                    case "toleranceTime":
                        // optInt yields 0 for a missing or non-numeric value, which turns the idle
                        // timeout off.
                        this.toleranceTime = value.optInt("value");
                        return;
                    case "sharedCollageResultOrientation":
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
                        // Splits on commas without trimming: "a,b" gives ["a","b"], and an empty
                        // value gives one empty string.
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
                    // Category names listed in this entry are removed from liveCategories; any
                    // exception is logged and the entry is ignored.
                    case "showLiveCamCategoryItems":

                        try {
                            List<String> categoryNames = Arrays.asList(value.optString("value").split(","));

                            if (CollectionUtils2.isEmpty(categoryNames)) {
                                return;
                            }

                            for (int index = 0; index < categoryNames.size(); ++index) {

                                String categoryName = categoryNames.get(index);
                                // Exact lookup on the untrimmed token, so "LIP, EYE" leaves " EYE"
                                // unmatched and that category stays.
                                LiveCategoryCtrl.LiveCategory category = ConsultationModeUnit.LIVE_CATEGORY_BY_NAME
                                        .get(categoryName);
                                if (category != null) {
                                    // remove(Object) drops only the first occurrence of the
                                    // category.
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

        /**
         * Splits on x or X and trims each part, e.g. "1200x1800" gives 1200 by 1800 and " 4 X 6 "
         * gives 4 by 6. Any value that does not split into exactly two parts leaves both earlier
         * values in place.
         */
        private void parsePrintSize(final String value) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            String[] printSize = value.split("[xX]");
            if (printSize.length == 2) {
                this.printWidth = NumberUtils.parseInt(printSize[0].trim());
                this.printHeight = NumberUtils.parseInt(printSize[1].trim());
            }
        }

        /**
         * Empty input and "off" in any case give 0. Otherwise every non-digit is stripped, so "3s"
         * becomes 3 and "1-2" becomes 12. A number that is not in CameraCtrl.TIMER_OPTIONS is
         * replaced by 0.
         */
        private static int parseCameraTimer(final String value) {

            if (!TextUtils.isEmpty(value) && !"off".equalsIgnoreCase(value)) {
                int parsedValue = NumberUtils.parseIntOrDefault(value.replaceAll("\\D+", ""), 0);

                return !CameraCtrl.TIMER_OPTIONS.contains(parsedValue) ? 0 : parsedValue;

            }

            return 0;

        }

        // The value lists the border as "top,bottom,right,left".
        private static Rect parseBorderArea(final String value) {

            // An empty value yields a Rect with all four edges at 0.
            if (TextUtils.isEmpty(value)) {
                return new Rect();
            } else {

                // All four slots start at 0, so a value with fewer than four parts leaves the
                // trailing edges at 0.
                Integer[] integers = new Integer[4];

                Arrays.fill(integers, 0);
                List<String> borderArea = Arrays.asList(value.split(","));
                int limit;
                // Parts beyond the fourth are ignored.
                if (borderArea.size() > 4) {
                    limit = 4;
                } else {
                    limit = borderArea.size();
                }

                for (int index = 0; index < limit; ++index) {
                    integers[index] = NumberUtils.parseInt(borderArea.get(index).trim());
                }

                // Reorders the values into Rect(left, top, right, bottom). Example: "10,20,30,40"
                // gives left 40, top 10, right 30, bottom 20.
                return new Rect(integers[3], integers[0], integers[2], integers[1]);

            }

        }

        /**
         * freeJSON is required: if it is missing, getJSONObject throws, the exception is logged
         * and no field changes. The helper methods called here catch their own errors, so one bad
         * section does not stop the rest.
         */
        private void parseFreeJson(final JSONObject value) {
            try {
                JSONObject cameraJson = value.getJSONObject("freeJSON");
                this.lookHowto = parseLookHowto(cameraJson);
                this.chooseGuideWebpageUrl = cameraJson.optString("chooseGuideWebpageURL");
                this.itemPurchaseRedirect = cameraJson.optString("itemPurchaseRedirect");
                this.collagesList = parseCollages(cameraJson);
                this.itemList16x9 = parseItemList(cameraJson);
                this.itemSetList = parseItemSets(cameraJson);
                String aiRecommendJson = cameraJson.optString("aiRecommend");
                // optString returns a nested object as its JSON text, which is then parsed again
                // by JsonParser. An absent key turns the feature off and resets the helper to a
                // fresh default.
                this.aiRecommendEnabled = !TextUtils.isEmpty(aiRecommendJson);
                this.aiRecommend = !this.aiRecommendEnabled ? new AiRecommendHelper() :

                        JsonParser.INSTANCE.fromJson(aiRecommendJson, AiRecommendHelper.class);


                this.patternNames = parsePatternNames(cameraJson);
                this.parseSkinCare(cameraJson);
                this.parseBrandWall(cameraJson);
                String customCameraJson = cameraJson.optString("customCameraBtn");

                // An empty string resets the launcher to a new default instead of keeping an
                // earlier parsed one.
                this.customCameraBtn = TextUtils.isEmpty(customCameraJson) ? new ConsultationPurchaseLauncher() :

                        JsonParser.INSTANCE.fromJson(customCameraJson, ConsultationPurchaseLauncher.class);


                String shadeFinderJson = cameraJson.optString("shadeFinder");

                // An empty string falls back to the shared default monitor, so getters in
                // shade-finder mode then read its values.
                this.shadeFinder = TextUtils.isEmpty(shadeFinderJson) ? DEFAULT_MONITOR :

                        JsonParser.INSTANCE.fromJson(shadeFinderJson, StatusMonitor.class);


            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseFreeJson exception", e);
            }
        }

        /**
         * Reads extraInfo from the object it is given, not from freeJSON; an absent key resets the
         * field to an empty config.
         */
        private void parseExtraInfo(final JSONObject value) {
            String extraInfoJson = value.optString("extraInfo");

            this.extraInfo = TextUtils.isEmpty(extraInfoJson) ? new ShadeFinderConfig() :

                    JsonParser.INSTANCE.fromJson(extraInfoJson, ShadeFinderConfig.class);

        }

        /**
         * optLong yields 0 for non-numeric ids. If brandWall or cmsIdList is absent, the resulting
         * exception is caught and logged, and brandWallCmsIds keeps its earlier value.
         */
        private void parseBrandWall(final JSONObject value) {
            try {
                List<Long> brandWallCmsIds = new ArrayList<>();
                JSONObject brandWall = value.optJSONObject("brandWall");
                JSONArray cmsIdList = brandWall.optJSONArray("cmsIdList");

                for (int index = 0; index < cmsIdList.length(); ++index) {
                    brandWallCmsIds.add(cmsIdList.optLong(index));
                }

                // Assigned only after the loop completes, so a partial list is never stored.
                this.brandWallCmsIds = brandWallCmsIds;
            } catch (Throwable e) {
                Log.e("ConsultationModeUnit", "parseBrandWall exception", e);
            }

        }

        /**
         * When skinCare is missing, the exception is logged and hideSkinAge keeps its earlier
         * value.
         */
        private void parseSkinCare(final JSONObject value) {
            try {
                JSONObject skinCare = value.getJSONObject("skinCare");
                this.hideSkinAge = skinCare.optBoolean("isHideSkinAge");
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseSkinCare exception", e);
            }

        }

        /**
         * Skips empty strings; a missing array yields an empty mutable list.
         */
        private static List<String> parseCollages(final JSONObject result) {
            List<String> collages = new ArrayList<>();
            JSONArray value = result.optJSONArray("collagesList");

            if (value != null) {

                for (int index = 0; index < value.length(); ++index) {
                    String collage = value.optString(index);

                    if (!TextUtils.isEmpty(collage)) {
                        collages.add(collage);
                    }
                }

            }

            return collages;

        }

        /**
         * All or nothing: if any entry is not an object, getJSONObject throws and the whole result
         * becomes an empty list.
         */
        private static List<ItemGuid> parseItemSets(final JSONObject result) {

            JSONArray itemGuidList = result.optJSONArray("itemSetList");

            if (itemGuidList == null) {
                return Collections.emptyList();
            } else {
                List<ItemGuid> itemGuids = new ArrayList<>();

                try {

                    for (int index = 0; index < itemGuidList.length(); ++index) {
                        itemGuids.add(new ItemGuid(itemGuidList.getJSONObject(index)));
                    }

                    return itemGuids;
                } catch (Throwable e) {
                    return Collections.emptyList();
                }

            }

        }

        /**
         * Same all-or-nothing rule as parseItemSets: one bad entry empties the whole list.
         */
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

        /**
         * Builds a guid-to-name map, skipping entries that lack either field; for a repeated guid
         * the later entry wins.
         */
        private static Map<String, String> parsePatternNames(final JSONObject value) {
            JSONArray label = value.optJSONArray("patternName");

            Map<String, String> patternNames = new HashMap<>();

            if (label != null) {

                for (int labelIndex = 0; labelIndex < label.length(); ++labelIndex) {

                    JSONObject patternName = label.optJSONObject(labelIndex);

                    if (patternName != null) {
                        String guid = patternName.optString("guid");
                        String name = patternName.optString("name");

                        if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(name)) {
                            patternNames.put(guid, name);
                        }

                    }

                }

            }

            return patternNames;

        }

        /**
         * A missing lookHowto array is logged and yields an empty list.
         */
        private static List<LookPromotion> parseLookHowto(final JSONObject value) {
            List<LookPromotion> lookHowto = new ArrayList<>();

            try {
                JSONArray lookHowToArray = value.getJSONArray("lookHowto");

                for (int index = 0; index < lookHowToArray.length(); ++index) {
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

        /**
         * A null input yields an empty list. Any failure stops the loop but keeps the brands
         * already parsed: with three entries where the second fails, only the first is returned.
         */
        public static List<BrandSetting> parseBrandList(final JSONObject value) {

            List<BrandSetting> brandSettings = new ArrayList<>();

            if (value == null) {
                return brandSettings;
            } else {

                try {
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

        public String getBrandName() {
            return this.brandName;
        }

        public String getLandingUrl() {
            return this.landingUrl;
        }

        /**
         * False for both null and "".
         */
        public boolean hasLandingUrl() {
            return !TextUtils.isEmpty(this.landingUrl);
        }

        /**
         * True if the landing URL counts as either an action URL or an internal URL.
         */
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
            return this.skuEntries;
        }

        public String getPromotionUrl() {
            return this.promotionUrl;
        }

        /**
         * Like the other mode-aware getters, it reads the shade-finder monitor while cameraMode is
         * SHADE_FINDER and the brand's own field otherwise.
         */
        public boolean isSkipEditRoom() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.skipEditRoom;
            }
            return this.skipEditRoom;
        }

        public boolean isPromotionEnabled() {
            return this.promotionEnabled;
        }

        public boolean isExpiredBrandEnabled() {
            return this.expiredBrandEnabled;
        }

        public List<ShareActionProvider.ShareActionType> getShareTargets() {
            return this.shareTargets;
        }

        public String getStoreUrl() {
            return this.storeUrl;
        }

        public String getCustomUrl() {
            return this.customUrl;
        }

        public boolean isHideLiveCamCategory() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.hideLiveCamCategory;
            }
            return this.hideLiveCamCategory;
        }

        /**
         * In shade-finder mode the list comes from the monitor, so removals made by parseSetting
         * do not apply there.
         */
        public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.getLiveCategories();
            }
            return this.liveCategories;
        }

        public List<LiveCategoryCtrl.LiveCategory> getCollageCategories() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.getCollageCategories();
            }
            return this.collageCategories;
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

        /**
         * NoFaceIdleHelper reads this once, when its single instance is created.
         */
        public int getToleranceTime() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.toleranceTime;
            }
            return this.toleranceTime;
        }

        /**
         * In shade-finder mode the monitor's string is parsed again on every call, giving a new
         * Rect each time. Otherwise the stored Rect itself is returned, so changes a caller makes
         * to it persist.
         */
        public Rect getPrintBorderArea() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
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

        /**
         * Only 1, 3, 7 and 30 days map to a TTL type; any other value, including the default 0 or
         * 14, gives Share.
         */
        public NetworkFile.FileType getFileType() {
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

        /**
         * Flag 2 is Pattern.CASE_INSENSITIVE, so {storeid} also matches, and every occurrence is
         * replaced. Example: "?store={storeID}" with region "A1" gives "?store=A1".
         */
        public String getEcLinkWithStore() {
            Pattern pattern = Pattern.compile("\\{storeID\\}", 2);
            Matcher matcher = pattern.matcher(this.parameterOfECLink);
            String region = ConsultationModeUnit.getBrandRegion();
            return matcher.replaceAll(region);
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

        /**
         * Both dimensions must be positive; a parsed "0x6" counts as no print size.
         */
        public boolean hasPrintSize() {
            if (ConsultationModeUnit.cameraMode == CameraMode.SHADE_FINDER) {
                return this.shadeFinder.getPrintWidth() > 0 && this.shadeFinder.getPrintHeight() > 0;
            }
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
                return this.shadeFinder.getBeautifyCameraTimer();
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

        /**
         * Returns the parsed list itself; it is empty when freeJSON had no lookHowto array.
         */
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

        /**
         * Returns the stored list directly; after parsing it is fixed-size, so adding to or
         * removing from it throws.
         */
        public List<String> getTwoRowProductNames() {
            return this.productNameTwoRow;
        }
    }
}
