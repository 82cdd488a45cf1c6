/*
 * Models the settings of a consultation camera mode: brand settings, Gson-mapped UI settings,
 * compare-mode settings parsed from a JSON name/value array, and capture and text-button options.
 * It also sends analytics session start and end events. BrandSetting is the hub. Most of its
 * getters return plain fields. Its feature and compare getters read either the ModeUiConfig or
 * their own fields, depending on the shared static cameraMode. CaptureConfig pattern lists become
 * template download requests, and TextButton and CaptureConfig match localized text against the
 * current language tag. Constructors and field initializers use empty lists and strings as
 * defaults instead of null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.WebViewerExActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.HintInputTextDialog;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.CompletableSource;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeUnit {
    /**
     * No locale or time zone is passed, so the pattern is applied with the device defaults.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static volatile int migrationState = 1;
    /**
     * Decides where BrandSetting's feature and compare getters read from: SHADE_FINDER reads
     * uiConfig, and any other mode reads BrandSetting's own enabledFeatures and compareMode.
     */
    private static CameraMode cameraMode = CameraMode.DEFAULT;
    private static final HintInputTextDialog hintInputTextDialog;

    /**
     * start sends a SessionStart event only while SessionStart.getInitialId() is 0, and stop sends
     * SessionEnd only while it is positive; a negative id makes both calls do nothing.
     */
    public static final class SessionTimer {
        public static void start() {
            if (SessionStart.getInitialId() == 0L) {
                // A wall-clock time and a monotonic time are both stored before the start event is
                // sent.
                SessionStart.setSessionStartMillis(System.currentTimeMillis());
                SessionStart.setSessionStartNanos(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            if (SessionStart.getInitialId() > 0L) {
                new SessionEnd().send();
                // The stored start times are cleared to 0 only after the end event has been sent.
                SessionStart.setSessionStartMillis(0L);
                SessionStart.setSessionStartNanos(0L);
            }
        }
    }

    /**
     * Pairs an index with its list of completable tasks; a null list is rejected in the
     * constructor with NullPointerException.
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
     * Immutable flag set made through Builder. Builder stores each flag under a different field
     * name: setAllowDownload to allowOffline to allowDownload, setAllowUpdate to cacheEnabled to
     * allowUpdate, and setBlockingActivation to offline to forceEnable; testBed carries straight
     * through.
     */
    public static final class ConsultationConfig {
        private final boolean allowDownload;
        private final boolean allowUpdate;
        private final boolean testBed;
        private final boolean forceEnable;

        private ConsultationConfig(Builder builder) {
            this.allowDownload = builder.allowOffline;
            this.allowUpdate = builder.cacheEnabled;
            this.testBed = builder.testBed;
            this.forceEnable = builder.offline;
        }

        /**
         * Returns the value given to Builder.setAllowDownload.
         */
        private boolean getPreviewMode() {
            return allowDownload;
        }

        /**
         * Returns the value given to Builder.setAllowUpdate.
         */
        private boolean getCacheEnabled() {
            return allowUpdate;
        }

        /**
         * TEST_BED only when setTestBed(true) was called; a Builder left at its defaults gives
         * PRODUCTION.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        /**
         * Returns the value given to Builder.setBlockingActivation.
         */
        private boolean getBlockingActivation() {
            return forceEnable;
        }

        /**
         * All four flags start false, so build() with no setter calls gives a production config
         * with every flag off.
         */
        public static final class Builder {
            private boolean testBed;
            private boolean cacheEnabled;
            private boolean allowOffline;
            private boolean offline;

            public Builder setAllowDownload(final boolean allowDownload) {
                this.allowOffline = allowDownload;
                return this;
            }

            public Builder setAllowUpdate(final boolean allowUpdate) {
                this.cacheEnabled = allowUpdate;
                return this;
            }

            public Builder setTestBed(final boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder setBlockingActivation(final boolean offline) {
                this.offline = offline;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    private static final class KeyedValue {
        private final String key;
        private final long value;

        private KeyedValue(String key, long value) {
            this.key = key;
            this.value = value;
        }
    }

    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        /**
         * optString turns a missing key into an empty string, so neither field ends up null.
         */
        private ItemInfo(JSONObject jsonObject) {
            this.guid = jsonObject.optString("guid");
            this.itemType = jsonObject.optString("itemType");
        }

        /**
         * Only the exact, case-sensitive itemType "Collages" counts; "collages" does not.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    private static final class ItemGuid {
        private final String guid;

        private ItemGuid(JSONObject jsonObject) {
            this.guid = jsonObject.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }

    /**
     * Per-brand consultation settings. Field initializers give empty lists and strings and fixed
     * numeric defaults, so getters return usable values for anything not filled in.
     */
    public static class BrandSetting {
        private static final BrandSetting DEFAULT = new BrandSetting();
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
        /**
         * isPortraitMode reads this field, while isLandscape reads orientationName, so the two
         * answers come from different fields.
         */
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
        private List<ItemGuid> itemGuids = Collections.emptyList();
        private CaptureConfig captureConfig = new CaptureConfig();
        private int qualityPercent = 70;
        private List<String> pendingIds = new ArrayList<>();
        private List<String> excludedCategories = Collections.emptyList();
        private int previewLimit = 2;
        private String modeName = "";
        private List<String> previewCategories = Collections.emptyList();
        private ShadeFinderConfig shadeFinderConfig = new ShadeFinderConfig();
        /**
         * The SHADE_FINDER branches of the feature and compare getters dereference this without a
         * null check, so it has to stay non-null.
         */
        private ModeUiConfig uiConfig = BrandSetting.DEFAULT_UI_CONFIG;
        private String promoText = "";
        private List<LookPromotion> lookPromotions = new ArrayList<>();
        private Map<String, String> featureFlags = Collections.emptyMap();
        private List<Long> timestamps = Collections.emptyList();
        private List<String> filterGuids = Collections.emptyList();
        private TextButton textButton = new TextButton();
        /**
         * The non-SHADE_FINDER compare getters dereference this without a null check.
         */
        private CompareMode compareMode = new CompareMode();
        private final String brandPath;
        private final String brandName;
        private final boolean trialMode;
        private final List<SkuItem> skuItems;
        private final boolean hidden;
        private final List<ShareActionProvider.ShareActionType> shareTypes;
        private final String landingUrl;
        private final String tryLookUrl;
        /**
         * The feature getters match substrings against this text, and an empty value allows every
         * feature.
         */
        private final String enabledFeatures;
        private final long trialExpiry;
        private final boolean promotionOnly;
        private final List<String> categoryOrder;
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

        /**
         * Exact, case-sensitive match, so "advanced", an empty value or null all give false.
         */
        public boolean isAdvancedMode() {
            return !TextUtils.isEmpty(modeName) && "Advanced".equals(modeName);
        }

        /**
         * Exact, case-sensitive match against orientationName; empty or null gives false.
         */
        public boolean isLandscape() {
            return !TextUtils.isEmpty(orientationName) && "Landscape".equals(orientationName);
        }

        public int getRetryCount() {
            return retryCount;
        }

        public boolean isPhotoMode() {
            return photoMode;
        }

        /**
         * Landscape maps to 1, and anything else, including an empty orientationName, maps to 0.
         */
        public int getOrientationFlag() {
            return isLandscape() ? 1 : 0;
        }

        public String getStoreName() {
            return storeName;
        }

        public long getTrialExpiry() {
            return trialExpiry;
        }

        /**
         * Builds a new immutable list with the static ids first and then the collage guids.
         * ImmutableList rejects null elements, so a null entry in staticIds throws
         * NullPointerException here.
         */
        public List<String> getAllIds() {
            return ImmutableList.<String>builder()
                    .addAll(getStaticIds())
                    .addAll(getCollageGuids())
                    .build();
        }

        public List<String> getStaticIds() {
            return staticIds;
        }

        /**
         * Keeps only items whose itemType is "Collages", in input order. For example, items
         * Collages:a, Looks:b, Collages:c give [a, c]. Each call returns a fresh mutable list.
         */
        public List<String> getCollageGuids() {
            final List<String> guids = new ArrayList<>();
            for (final ItemInfo item : collageItems) {
                if (item.isCollage()) {
                    guids.add(item.guid);
                }
            }
            return guids;
        }

        /**
         * Returns a read-only view rather than a copy, so later changes to the underlying list
         * show through.
         */
        public List<Long> getTimestamps() {
            return Collections.unmodifiableList(this.timestamps);
        }

        public void openWebViewer(Activity owner) {
            // Does nothing unless both webBaseUrl and brandPath are non-empty; the region and
            // account id are not checked.
            if (TextUtils.isEmpty(this.webBaseUrl) || TextUtils.isEmpty(this.brandPath)) {
                return;
            }
            // Joins four segments with slashes: base "B", path "p", region "r" and account "7"
            // give "B/p/r/7".
            @SuppressWarnings("StringBufferReplaceableByString")
            final String url = new StringBuilder()
                    .append(this.webBaseUrl)
                    .append("/")
                    .append(this.brandPath)
                    .append("/")
                    .append(ConsultationModeUnit.getBrandRegion())
                    .append("/")
                    .append(ConsultationModeUnit.getAccountId())
                    .toString();
            // The viewer gets the built URL as the "RedirectUrl" extra, with its top bar hidden.
            final Intent intent = new Intent(owner, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", url);
            intent.putExtra("HideTopBar", true);
            owner.startActivity(intent);
            // Records the viewer's activity name in the shared status manager once the launch has
            // been requested.
            StatusManager.getInstance().setActivityName("webViewerExActivity");
        }

        public String getLandingUrl() {
            return landingUrl;
        }

        public String getTryLookUrl() {
            return tryLookUrl;
        }

        public String getCustomTag() {
            return customTag;
        }

        /**
         * The feature list is sharedCollageResult in SHADE_FINDER mode and enabledFeatures
         * otherwise. An empty list allows the feature; otherwise the check is a case-sensitive
         * substring test. For example, "photoOnly,ProductDetail" allows photo-only and product
         * detail but not co-branding.
         */
        public boolean isPhotoOnlyAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(uiConfig.sharedCollageResult) || uiConfig.sharedCollageResult.contains("photoOnly");
                default:
                    return TextUtils.isEmpty(enabledFeatures) || enabledFeatures.contains("photoOnly");
            }
        }

        /**
         * Same rule as isPhotoOnlyAllowed, looking for the substring "CoBrandingLogo".
         */
        public boolean isCoBrandingAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(uiConfig.sharedCollageResult) || uiConfig.sharedCollageResult.contains("CoBrandingLogo");
                default:
                    return TextUtils.isEmpty(enabledFeatures) || enabledFeatures.contains("CoBrandingLogo");
            }
        }

        /**
         * Same rule as isPhotoOnlyAllowed, looking for the substring "ProductDetail".
         */
        public boolean isProductDetailAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(uiConfig.sharedCollageResult) || uiConfig.sharedCollageResult.contains("ProductDetail");
                default:
                    return TextUtils.isEmpty(enabledFeatures) || enabledFeatures.contains("ProductDetail");
            }
        }

        public boolean isPortraitMode() {
            // Case-insensitive, so "portrait" also counts; a null orientation gives false.
            return "Portrait".equalsIgnoreCase(orientation);
        }

        public boolean isPromotionOnly() {
            return promotionOnly;
        }

        public List<String> getCategoryOrder() {
            return categoryOrder;
        }

        /**
         * SHADE_FINDER takes isEnableCompareMode from the UI config, and every other mode takes
         * the CompareMode's enabled flag.
         */
        public boolean isCompareModeEnabled() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return uiConfig.isEnableCompareMode;
                default:
                    return compareMode.enabled;
            }
        }

        /**
         * Both branches compare against "up" case-sensitively: SHADE_FINDER uses the UI config's
         * raw location string, and the other modes use CompareMode.isLocationUp.
         */
        public boolean isCompareLocationUp() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return CompareMode.UP.equals(uiConfig.compareModeLocation);
                default:
                    return compareMode.isLocationUp();
            }
        }

        /**
         * SHADE_FINDER returns compareModeText from the UI config, and the other modes return the
         * CompareMode's text.
         */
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
            // Read-only view of the list, not a copy.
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

        /**
         * Flattens every pattern's guid list into download components, in pattern order and then
         * guid order, skipping null or empty guids. Each component gets the ID_SYSTEM id type, the
         * pattern's type mapped by TemplateConsts.toCategoryType, and the DOWNLOAD source. For
         * example, patterns with guids [a, ""] and [b] give components a and b.
         */
        public List<TemplateUtils.DownloadComponent> buildDownloadComponents() {
            final List<TemplateUtils.DownloadComponent> components = new ArrayList<>();

            for (BrandInfo brandInfo : getCaptureConfig().getPatternList()) {
                for (String guid : brandInfo.getGuidList()) {
                    if (!TextUtils.isEmpty(guid)) {
                        components.add(new TemplateUtils.DownloadComponent(
                                guid,
                                TemplateUtils.DownloadComponent.Type.ID_SYSTEM,
                                TemplateConsts.toCategoryType(brandInfo.getType()),
                                YMKPrimitiveData.SourceType.DOWNLOAD));
                    }
                }
            }

            return components;
        }

        /**
         * Copies each guid in order into a new mutable list; unlike buildDownloadComponents, empty
         * guids are kept.
         */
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

        /**
         * A fixed 300000 ms, which is five minutes, whatever the settings hold.
         */
        public long getTimeoutMillis() {
            return 300000L;
        }
    }

    /**
     * Compare-mode settings for modes other than SHADE_FINDER. The constants are public, static
     * and not final, and parsing and ModeUiConfig's defaults read them, so reassigning one changes
     * what is accepted.
     */
    public static final class CompareMode {
        public static String LEFT = "left";
        public static String RIGHT = "right";
        /**
         * The defaults are the right area and the down location.
         */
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

        /**
         * Starts from the defaults and overrides fields from the "customProperties" array of
         * name/value objects. Unknown or empty names are ignored, and when a name repeats, the
         * later entry wins.
         */
        static CompareMode parseCustomProperties(JSONObject jsonObject) {
            final CompareMode modeFeature = new CompareMode();
            try {
                final JSONArray jsonArray = jsonObject.optJSONArray("customProperties");
                // A missing or non-array customProperties gives length 0, so the defaults come
                // back unchanged.
                final int len = jsonArray != null ? jsonArray.length() : 0;
                for (int i = 0; i < len; ++i) {
                    // getJSONObject throws when an element is not an object; the catch below then
                    // returns whatever was parsed before that element.
                    final JSONObject first = jsonArray.getJSONObject(i);
                    final String name = first.optString("name");

                    if (!TextUtils.isEmpty(name)) {
                        switch (name) {
                            case "isEnableCompareMode":
                                // A missing value becomes false.
                                modeFeature.enabled = first.optBoolean("value");
                                break;

                            case "turnOnComparedModeCategory":
                                // Splits on commas without trimming, so "Lips, Eyes" gives
                                // ["Lips", " Eyes"] and an empty value gives a one-element list
                                // holding "". The list is fixed-size.
                                modeFeature.categories = Arrays.asList(first.optString("value").split(","));
                                break;

                            case "compareMode_EffectArea":
                                modeFeature.effectArea = first.optString("value");
                                // Anything other than exactly "left" or "right" falls back to
                                // right; for example, "Left" becomes right.
                                if (!LEFT.equals(modeFeature.effectArea) &&
                                        !RIGHT.equals(modeFeature.effectArea)) {
                                    modeFeature.effectArea = DEFAULT_AREA;
                                }
                                break;

                            case "compareMode_Location":
                                modeFeature.location = first.optString("value");
                                // Anything other than exactly "up" or "down" falls back to down;
                                // for example, "UP" becomes down.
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
                // A bad element is logged and parsing stops, keeping the settings read up to that
                // point.
                Log.e("ConsultationModeUnit", "parseCustomProperties exception", ex);
            }

            return modeFeature;
        }
    }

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
        /**
         * The feature list text that BrandSetting's SHADE_FINDER feature getters search; an empty
         * value allows every feature.
         */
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

        /**
         * Non-numeric text such as "7d" throws NumberFormatException and gives 0; a null value
         * throws the same exception and also gives 0.
         */
        public int getPhotoOnSrvDays() {
            try {
                return Integer.parseInt(photoOnSrvDays);
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        /**
         * Splits a "WxH" text on x or X and takes the first part, so "4 x 6" gives 4. Anything
         * that does not split into exactly two parts gives 0: "4x6x2" has three parts, "A4" has
         * one, and "4x" drops its trailing empty part and has one.
         */
        public int getPrintWidth() {
            if (TextUtils.isEmpty(printSize)) {
                return 0;
            }
            final String[] widthByHeight = printSize.split("[xX]");
            if (widthByHeight.length != 2) {
                return 0;
            }
            return NumberUtils.toInt(widthByHeight[0].trim());
        }

        /**
         * Same parsing as getPrintWidth, taking the second part, so "4X6" gives 6.
         */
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
            // Empty text or "off" in any letter case means no timer.
            if (TextUtils.isEmpty(this.beautifySettingCameraTimer) ||
                    "off".equalsIgnoreCase(this.beautifySettingCameraTimer)) {
                return 0;
            }

            // Strips every non-digit, so "3s" and "3 sec" both become 3, while "1.5s" becomes 15.
            // Text with no digits becomes empty and defaults to 0.
            final String timerText = this.beautifySettingCameraTimer.replaceAll("\\D+", "");
            final int second = NumberUtils.toIntOrDefault(timerText, 0);
            return CameraCtrl.SUPPORTED_TIMER_SECONDS.contains(second) ? second : 0;
        }

        /**
         * Starts from a copy of the default live categories and appends the category mapped from
         * each non-empty name in hideLiveCamCategoryItems. Unknown names are skipped, and a name
         * mapping to a category already present adds it again.
         */
        private List<LiveCategoryCtrl.LiveCategory> buildLiveCategories() {
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>(
                    BrandSetting.DEFAULT_LIVE_CATEGORIES);
            // A null or empty list gives a length of 0, so only the defaults are returned.
            final int len = CollectionUtils2.isEmpty(hideLiveCamCategoryItems)
                    ? 0
                    : hideLiveCamCategoryItems.size();
            for (int i = 0; i < len; ++i) {
                final String guid = hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(guid)) {
                    final LiveCategoryCtrl.LiveCategory liveCategory
                            = (LiveCategoryCtrl.LiveCategory) BrandSetting.LIVE_CATEGORIES_BY_NAME.get(guid);
                    if (liveCategory != null) {
                        categories.add(liveCategory);
                    }
                }
            }

            return categories;
        }

        /**
         * Same scan as buildLiveCategories, but it starts from an empty list and looks names up in
         * the hidden-category map, so only recognized names produce entries.
         */
        private List<LiveCategoryCtrl.LiveCategory> buildHiddenLiveCategories() {
            final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>();
            final int len = CollectionUtils2.isEmpty(hideLiveCamCategoryItems)
                    ? 0
                    : hideLiveCamCategoryItems.size();
            for (int i = 0; i < len; ++i) {
                final String guid = hideLiveCamCategoryItems.get(i);
                if (!TextUtils.isEmpty(guid)) {
                    final LiveCategoryCtrl.LiveCategory liveCategory
                            = BrandSetting.HIDDEN_LIVE_CATEGORIES_BY_NAME.get(guid);
                    if (liveCategory != null) {
                        categories.add(liveCategory);
                    }
                }
            }

            return categories;
        }
    }

    /**
     * A language code and its text; the constructor's empty values are kept for keys the JSON
     * omits.
     */
    @GsonModel
    public static final class LocalizedText {
        private final String lang;
        private final String text;

        private LocalizedText() {
            this.lang = "";
            this.text = "";
        }
    }

    /**
     * One capture pattern: a category type string and the guids under it, which
     * buildDownloadComponents turns into download components.
     */
    @GsonModel
    public static final class BrandInfo {
        private final String type;
        private final List<String> guidList;

        public BrandInfo() {
            this.type = "";
            this.guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }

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

        /**
         * True only when the style is exactly "text" and a label resolves. Because
         * getCaptureButtonText falls back to a string resource, the label check fails only if that
         * resource is empty.
         */
        public boolean isTextCaptureButton() {
            return "text".equals(captureBtnStyle) &&
                    !TextUtils.isEmpty(getCaptureButtonText());
        }

        /**
         * Compares the language code of the Locale that LocaleUtils builds from the current tag
         * with each entry's lang. The first non-null entry with that language and non-empty text
         * wins; otherwise the bundled string resource is returned.
         */
        public String getCaptureButtonText() {
            final String languageTag = FeatureKeyProvider.getLanguageTag();
            if (!CollectionUtils2.isEmpty(captureBtnText)) {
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
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            this.shadeFinderMapping = Collections.emptyMap();
        }
    }

    /**
     * A localized text button with colors. When the JSON supplies no style, textBtn stays the
     * shared EMPTY instance, which hasText detects by identity.
     */
    @GsonModel
    public static final class TextButton {
        private static final TextStyle EMPTY = new TextStyle();
        private final TextStyle textBtn = EMPTY;

        private TextButton() {
        }

        public boolean hasText() {
            // Needs a non-null style that is not EMPTY and whose text for the current language is
            // non-empty.
            return textBtn != null && textBtn != EMPTY && !TextUtils.isEmpty(getText());
        }

        public int getTextColor() {
            return parseColorOrDefault(this.textBtn.textColor, Color.TRANSPARENT);
        }

        public int getBgColor() {
            return parseColorOrDefault(this.textBtn.bgColor, Color.TRANSPARENT);
        }

        public String getText() {
            final String languageTag = FeatureKeyProvider.getLanguageTag();
            return this.textBtn.localizedText(languageTag);
        }

        /**
         * Catches Throwable, so null, an empty string or a malformed value such as "#12" all give
         * the default; Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and some color names.
         */
        private int parseColorOrDefault(String str, int defaultColor) {
            try {
                return Color.parseColor(str);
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

            /**
             * Returns the text of the first non-null entry whose lang equals the language code,
             * even when that text is empty, unlike CaptureConfig. No list or no match gives "".
             */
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
}
