/*
 * Holds static helpers for a live makeup consultation flow. Small holders carry JSON or Gson data
 * and a builder-made config. AiRecommendHelper applies a stored recommendation JSON to a
 * CameraSessionManager on the io scheduler, sends one tryout event per applied mode, and keeps the
 * current RecommendResult in shared static state that is never null. SessionTimer sends session
 * start and end events, gated by SessionStart.getInitialId(), and NoFaceIdleHelper's delayed
 * runnable calls SessionTimer.stop() when its timeout elapses. SessionLocationReporter reacts to
 * session callbacks by fetching a location, when allowed, and sending YMKSessionBegin with either
 * the location or a failure reason.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import com.torletro.uma.countly.session.SessionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSessionBegin;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NetworkResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyeShadowPanel2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.EditCenterFactory;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepForGson;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.heartbeat.location.LocationFetcher;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class ConsultationModeUnit {

    /**
     * Volatile, so a write made on one thread is visible to reads on any other thread; the value
     * starts at 1.
     */
    private static volatile int migrationState = 1;

    private static boolean deepLinkReady = false;

    /**
     * A single shared instance that prints a four-digit year, month and day separated by slashes,
     * followed by a 24-hour time with seconds.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Reads two fields from a JSONObject; optString gives "" for a missing key, so neither field
     * is null after construction.
     */
    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        private ItemInfo(final JSONObject jsonObject) {
            guid = jsonObject.optString("guid");
            itemType = jsonObject.optString("itemType");
        }

        /**
         * Case-sensitive exact match, so "collages" or "Collage" does not count.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }
    /**
     * Mapped by Gson. The no-arg constructor sets an empty map, so JSON without this key leaves an
     * empty map rather than null.
     */
    @KeepForGson
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            shadeFinderMapping = Collections.emptyMap();
        }
    }
    /**
     * Gson-mapped pair whose fields default to "" when the JSON omits them.
     */
    @KeepForGson
    public static final class LocalizedText {
        private final String lang;
        private final String text;

        private LocalizedText() {
            lang = "";
            text = "";
        }
    }

    /**
     * Gson-mapped brand entry that defaults to an empty type and an empty guid list.
     */
    @KeepForGson
    public static final class BrandInfo {
        private final String type;
        private final List<String> guidList;

        public BrandInfo() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        /**
         * Returns a read-only view, so callers cannot change the list through it.
         */
        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }


    /**
     * Built from a JSONObject; each missing key becomes "" through optString, so the getters never
     * return null.
     */
    public static class LookPromotion {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookPromotion(final JSONObject jsonObject) {
            guid = jsonObject.optString("guid");
            lookButtonType = jsonObject.optString("lookButtonType");
            lookButtonLink = jsonObject.optString("lookButtonLink");
            promotionButtonThumbnail = jsonObject.optString("promotionButtonThumbnail");
            promotionButtonLink = jsonObject.optString("promotionButtonLink");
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

    /**
     * Pairs an index with its task list; requireNonNull makes construction fail with
     * NullPointerException when the list is null.
     */
    private static final class DownloadCount {
        private final int index;
        private final List<CompletableSource> tasks;

        private DownloadCount(final int index, final List<CompletableSource> tasks) {
            this.index = index;
            this.tasks = Objects.requireNonNull(tasks);
        }
    }

    /**
     * Immutable config made only through Builder.build4. The value from setAllowDownload is what
     * getPreviewMode returns, setAllowUpdate feeds getCacheEnabled, setBlockingActivation feeds
     * getBlockingActivation, and setTestBed picks the server.
     */
    public static final class ConsultationConfig {

        private final boolean allowDownload;

        private final boolean allowUpdate;

        private final boolean testBed;

        private final boolean forceEnable;

        /**
         * Copies the builder's booleans, so later changes to the builder do not affect a config
         * that is already built.
         */
        private ConsultationConfig(final Builder builder) {
            allowDownload = builder.allowOffline;
            allowUpdate = builder.cacheEnabled;
            testBed = builder.testBed;
            forceEnable = builder.offline;
        }

        private boolean getPreviewMode() {
            return allowDownload;
        }

        private boolean getCacheEnabled() {
            return allowUpdate;
        }

        /**
         * For example, setTestBed(true) gives Server.TEST_BED; when the flag is left unset it is
         * false and the result is Server.PRODUCTION.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getBlockingActivation() {
            return forceEnable;
        }

        public static final class Builder {
            private boolean allowOffline;
            private boolean cacheEnabled;
            private boolean testBed;
            private boolean offline;

            public Builder setAllowDownload(final boolean allow) {
                allowOffline = allow;
                return this;
            }

            public Builder setAllowUpdate(final boolean update) {
                cacheEnabled = update;
                return this;
            }

            public Builder setTestBed(final boolean bed) {
                testBed = bed;
                return this;
            }

            public Builder setBlockingActivation(boolean blocking) {
                offline = blocking;
                return this;
            }

            /**
             * Each call makes a new config; any setter that was never called leaves its flag at
             * Java's default of false.
             */
            public ConsultationConfig build4() {
                return new ConsultationConfig(this);
            }
        }
    }

    /**
     * Immutable pair of a key and a long timestamp.
     */
    private static final class ActivateData {
        private final String key;
        private final long timestamp;

        private ActivateData(final String key, final long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    /**
     * Turns a stored AI recommendation into session state and analytics events, and holds the
     * current RecommendResult for other screens.
     */
    public static class AiRecommendHelper {
        /**
         * Never null: it starts as EMPTY, setCurrent maps null to EMPTY, and resetCurrent restores
         * EMPTY.
         */
        private static RecommendResult cachedRecommendation = RecommendResult.EMPTY;
        /**
         * Fixed order of three modes; ImmutableList throws if anyone tries to modify it.
         */
        public static final List<BeautyMode> RECOMMENDED_MODES = ImmutableList.of(
                BeautyMode.EYE_SHADOW,
                BeautyMode.LIP_STICK,
                BeautyMode.BLUSH
        );

        /**
         * Default Gson configuration, used only by parseRecommendation.
         */
        private static final Gson gson = new GsonBuilder().create();

        /**
         * Without a stored result nothing touches the session and io.reactivex.Completable.complete() is returned
         * at once. Otherwise the JSON is read now and applied later inside the Runnable, on the
         * scheduler from io.reactivex.schedulers.Schedulers.io().
         */
        public static io.reactivex.Completable prepareRecommendations(final CameraSessionManager session) {
            final String recommendJson = QuickLaunchPreferenceHelper.Prefs.getAiRecommendResult();
            if (TextUtils.isEmpty(recommendJson)) {
                return io.reactivex.Completable.complete();
            }
            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    // Products are handled in list order. Only the first usable product of each
                    // SKU type is applied; seenFeatures skips later products of the same type.
                    final List<NetworkResponse.Product> list = parseRecommendation(recommendJson).products;
                    // Example: products lipstick A, lipstick B and blush C apply A and C. B is
                    // skipped because "lipstick" is already in seenFeatures, and the match is
                    // case-sensitive.
                    final Collection<String> seenFeatures = new ArrayList<>();
                    for (final NetworkResponse.Product product : list) {
                        product.getSkuGuid();
                        final String kuItemGUID = product.getSkuItemGuid();
                        final String kuTypeName = product.getSkuType();
                        // A product without a type or item guid is skipped and does not mark its
                        // type as seen, so a later product of that type can still be applied.
                        if (TextUtils.isEmpty(kuTypeName) || TextUtils.isEmpty(kuItemGUID) || seenFeatures.contains(kuTypeName)) {
                            continue;
                        }
                        seenFeatures.add(kuTypeName);
                        final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(kuTypeName);
                        // Both lookups default to "", which lets the emptiness checks below tell
                        // which guid the SKU item provides.
                        String paletteId = SkuTemplateUtils.getPaletteGuid(kuTypeName, kuItemGUID, "");
                        String patternId = SkuTemplateUtils.getPatternGuid(kuTypeName, kuItemGUID, "");
                        // The palette takes priority. When it is found, the pattern is filled from
                        // the database if it is missing. If neither guid is found, the session
                        // gets no guids, but the color, intensity and commit steps below still run
                        // with the empty ids.
                        if (!TextUtils.isEmpty(paletteId)) {
                            session.setPaletteGuid(beautyMode, paletteId);
                            if (TextUtils.isEmpty(patternId)) {
                                patternId = findPatternId(paletteId);
                            }
                            session.setPatternGuid(beautyMode, patternId);
                        } else if (!TextUtils.isEmpty(patternId)) {
                            session.setPatternGuid(beautyMode, patternId);
                            // Always true here, because this branch runs only when the palette
                            // lookup came back empty.
                            if (TextUtils.isEmpty(paletteId)) {
                                paletteId = findPaletteId(patternId);
                            }
                            session.setPaletteGuid(beautyMode, paletteId);
                        }

                        Log.d("AiRecommendHelper", "paletteId: " + paletteId);
                        Log.d("AiRecommendHelper", "patternId: " + patternId);

                        // The intensities for this pattern and palette are merged into the
                        // palette's colors before the colors are handed to the session.
                        List<Integer> tapPositions = PanelDataCenter.getIntensities(patternId, paletteId);
                        List<YMKPrimitiveData.DetectedColor> looks = loadLooks(paletteId);
                        TemplateConsts.ColorHelper.applyIntensities(looks, tapPositions, 0);
                        session.setColors(beautyMode, looks);

                        // Type-specific extras. A lipstick gets a color profile built from an
                        // EffectSetting, an eye shadow gets effect info built with an empty fourth
                        // argument, and every other type gets neither. The comparisons ignore case
                        // against each mode's feature type string.
                        if (BeautyMode.LIP_STICK.getFeatureType().toString().equalsIgnoreCase(kuTypeName)) {
                            final ApplyEffectCtrl.EffectSetting effectSetting = new ApplyEffectCtrl.EffectSetting.Builder()
                                    .setBeautyMode(beautyMode)
                                    .setPaletteGuid(paletteId)
                                    .setPatternGuid(patternId)
                                    .build();
                            session.setLipColorInfo(beautyMode, PanelDataCenter.getColorProfile(effectSetting));
                        } else if (BeautyMode.EYE_SHADOW.getFeatureType().toString().equalsIgnoreCase(kuTypeName)) {
                            session.setEyeShadowInfo(beautyMode,
                                    EyeShadowPanel2.buildEffectInfo(patternId, paletteId, looks, Collections.emptyList()));
                        }
                        PanelDataCenter.applyDefaultIntensity(beautyMode, patternId);

                        //Set latest sku
                        EditCenterFactory.setSku(beautyMode, SkuManager2.getInstance().getSku(beautyMode.getFeatureType().toString(), kuItemGUID, SkuUnit.getSkuFilter()));
                        // Called last for each mode, after every setter for that mode has run.
                        session.commit(beautyMode);
                    }
                }

                // Returns the first pattern stored for the palette, or the guid of
                // PatternData.DEFAULT when the palette has none.
                private String findPatternId(final String paletteId) {
                    List<String> patternIds = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), paletteId, (YMKPrimitiveData.SourceType) null);
                    Log.d("AiRecommendHelper", "getPatternByPalette paletteId: " + paletteId + " has patternIds: " + !CollectionUtils2.isEmpty(patternIds));
                    return !CollectionUtils2.isEmpty(patternIds) ? patternIds.get(0) : YMKPrimitiveData.PatternData.DEFAULT.getGuid();
                }

                // Returns the first palette stored for the pattern, or the guid of
                // ColorPrimitive.DEFAULT when there is none.
                private String findPaletteId(final String patternId) {
                    List<String> paletteIds = YmkDatabase.YmkColorQuery.getPaletteGuidsByPattern(AppContextHolder.getReadableDatabase(), patternId, null);
                    Log.d("AiRecommendHelper", "getPaletteByPattern patternId: " + patternId + " has paletteIds: " + !CollectionUtils2.isEmpty(paletteIds));
                    return !CollectionUtils2.isEmpty(paletteIds) ? paletteIds.get(0) : YMKPrimitiveData.ColorPrimitive.DEFAULT.getGuid();
                }

                // When CollectionUtils2.isEmpty reports the palette's colors empty, a fresh empty
                // list is returned instead, so applyIntensities and setColors receive that list.
                private List<YMKPrimitiveData.DetectedColor> loadLooks(final String paletteId) {
                    List<YMKPrimitiveData.DetectedColor> looks = PanelDataCenter.toDetectedColors(PanelDataCenter.getPaletteColors(paletteId));
                    return CollectionUtils2.isEmpty(looks) ? Collections.<YMKPrimitiveData.DetectedColor>emptyList() : looks;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * For every supported mode that the session reports as applied, starts its own Single. One
         * failing event does not stop the others, and the loop does not wait for any of them.
         */
        public static void sendTryoutEvents(final CameraSessionManager session) {
            for (final BeautyMode beautyMode : ApplyEffectCtrl.SUPPORTED_MODES) {
                if (session.isApplied(beautyMode)) {
                    // Single.fromCallable defers buildTryoutEvent until the Single runs.
                    // CLFlurryAgentHelper.EVENT_SCHEDULER is passed to .b and an empty subscriber
                    // to .a.
                    Single.fromCallable(new Callable<YMKTryoutEvent>() {
                                @Override
                                public YMKTryoutEvent call() throws Exception {
                                    return buildTryoutEvent(beautyMode);
                                }
                            })
                            .b(CLFlurryAgentHelper.EVENT_SCHEDULER)
                            .a(RxSchedulers2.emptySubscriber());
                }
            }
        }

        /**
         * Builds a live-camera tryout event for the mode's event feature and adds details from the
         * edit record when one exists. It then resets the static flags and prepares and sends the
         * event; any exception goes to the Single rather than the caller.
         */
        private static YMKTryoutEvent buildTryoutEvent(final BeautyMode beautyMode) throws Exception {
            final YMKFeatures.EventFeature eventFeature = beautyMode.getEventFeature();
            final YMKTryoutEvent event = new YMKTryoutEvent(eventFeature, YMKTryoutEvent.Page.LIVE_CAM);
            final DataEditCenter.DataEditRecord editRecord = getEditLook(beautyMode);
            if (editRecord != null) {
                YMKApplyBaseEvent.fillEventInfo(eventFeature, editRecord, event);
            }
            YMKTryoutEvent.setFlags(false, false);
            event.prepare().send();
            return event;
        }

        /**
         * Maps nine modes to their edit-center records; SKIN_TONER uses the foundation record. Any
         * other mode returns null, so its event is sent without edit details.
         */
        private static DataEditCenter.DataEditRecord getEditLook(final BeautyMode beautyMode) {
            switch (beautyMode) {
                case EYE_SHADOW:
                    return EditCenterFactory.getEyeShadow();
                case EYE_LINES:
                    return EditCenterFactory.getEyeLiner();
                case EYE_LASHES:
                    return EditCenterFactory.getEyelashes();
                case BLUSH:
                    return EditCenterFactory.getBlush();
                case LIP_STICK:
                    return EditCenterFactory.getLipstick();
                case EYE_BROW:
                    return EditCenterFactory.getEyebrow();
                case EYE_CONTACT:
                    return EditCenterFactory.getEyeContact();
                case SKIN_TONER:
                    return EditCenterFactory.getFoundation();
                case HAIR_DYE:
                    return EditCenterFactory.getHairDye();
                default:
                    return null;
            }
        }

        /**
         * Picks the lash category. Example: type "Eyelashes" with eyelash SKUs present gives
         * EYELASHES. Type "Mascara" does not match EYE_LASH, so mascara SKUs give MASCARA. When
         * neither sub-type has SKUs, the result is EYELASHES. Both SKU queries run on every call,
         * whatever the type.
         */
        private static LiveCategoryCtrl.LiveCategory categoryForSku(String kuTypeName) {
            final boolean skuEyeLash = SkuTypeName.EYE_LASH.matches2(kuTypeName);
            final boolean hasEyeLashes = !SkuManager2.getInstance().getSkusBySubType(BeautyMode.EYE_LASHES.getFeatureType().toString(), new ItemSubType[]{ItemSubType.EYELASHES}).isEmpty();
            final boolean hasMascara = !SkuManager2.getInstance().getSkusBySubType(BeautyMode.EYE_LASHES.getFeatureType().toString(), new ItemSubType[]{ItemSubType.MASCARA}).isEmpty();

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

        /**
         * Registers the item guid in the palette set or the pattern set, depending on the mode.
         * The contains check keeps repeated calls from adding the same guid twice.
         */
        private static void syncSkuState(String kuTypeName, String kuItemGUID) {
            final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(kuTypeName);
            if (SkuTemplateUtils.isPaletteBased(beautyMode)) {
                if (!SkuUnit.containsPaletteItem(kuItemGUID)) {
                    SkuUnit.addPaletteItem(kuItemGUID);
                }
            } else {
                if (!SkuUnit.containsPatternItem(kuItemGUID)) {
                    SkuUnit.addPatternItem(kuItemGUID);
                }
            }
        }

        /**
         * Gson returns null for empty input, which becomes a default object with no products.
         * Malformed JSON throws from fromJson and ends the prepareRecommendations Completable with
         * an error.
         */
        private static AiRecommendHelper.RecommendationData parseRecommendation(String json) {
            final AiRecommendHelper.RecommendationData data = gson.fromJson(json, new TypeToken<AiRecommendHelper.RecommendationData>() {
            }.getType());
            return data == null ? new AiRecommendHelper.RecommendationData() : data;
        }

        public static RecommendResult getCurrent() {
            return cachedRecommendation;
        }

        public static void setCurrent(final RecommendResult result) {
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
         * Gson target whose constructor defaults keep any field the JSON omits from being null.
         */
        @KeepForGson
        private static class RecommendationData {
            private final String photoURL;
            private final List<NetworkResponse.Product> products;
            private final NetworkResponse.Misc misc;

            private RecommendationData() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new NetworkResponse.Misc();
            }
        }

        /**
         * Each constant pairs an XML name with a display type. XML names repeat: EYE_LASH and
         * MASCARA share "eye_lash", and EYE_BROW and EYE_BROW_3D share "eye_brow". Display types
         * are distinct, and matches2 compares only those.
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

            /**
             * Ignores case, so "eyelashes" and "EYELASHES" both match EYE_LASH.
             */
            boolean matches2(final String typeName) {
                return skuType.equalsIgnoreCase(typeName);
            }
        }

        /**
         * Immutable view of one recommendation response. The constructor replaces empty or null
         * products, a null misc and a null photo URL with empty defaults.
         */
        public static class RecommendResult {
            public static RecommendResult EMPTY = new RecommendResult(
                    Collections.<NetworkResponse.Product>emptyList(),
                    new NetworkResponse.Misc(),
                    "");
            /**
             * Starts empty; getSeenGuids returns this same list, so changes made by a caller show
             * up in later calls.
             */
            private final List<String> seenGuids = new ArrayList<>();
            private final List<NetworkResponse.Product> products;
            private final NetworkResponse.Misc misc;
            private final String photoUrl;

            private RecommendResult(List<NetworkResponse.Product> products,
                                    NetworkResponse.Misc misc,
                                    String photoUrl) {
                this.products = CollectionUtils2.isEmpty(products) ? Collections.<NetworkResponse.Product>emptyList() : products;
                this.misc = misc == null ? new NetworkResponse.Misc() : misc;
                this.photoUrl = photoUrl == null ? "" : photoUrl;
            }

            /**
             * Removes repeated item guids per beauty mode across all products. Example: lipstick
             * products with [a,b], [b,c] and [a] give [a,b] and [c], and the third product is
             * dropped. Guids are tracked per mode, so a blush [a] would still be kept. Each call
             * builds a new list and leaves products unchanged.
             */
            public List<NetworkResponse.Product> getFilteredProducts() {
                if (CollectionUtils2.isEmpty(products)) return Collections.emptyList();
                final List<NetworkResponse.Product> filteredResult = new ArrayList<>();
                final Map<BeautyMode, List<String>> seen = new EnumMap<>(BeautyMode.class);

                for (final NetworkResponse.Product product : products) {
                    // Products that are null, have no item guids or have no type are dropped
                    // before any mode lookup.
                    if (product == null) continue;
                    if (CollectionUtils2.isEmpty(product.getItemGuids())) continue;
                    if (TextUtils.isEmpty(product.getSkuType())) continue;
                    final BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(product.getSkuType());
                    List<String> fGuids = seen.get(beautyMode);
                    if (fGuids == null) {
                        fGuids = new ArrayList<>();
                    }
                    final List<String> reusableGuids = new ArrayList<>();
                    for (final String guid : product.getItemGuids()) {
                        // Also drops a guid that repeats inside the same product's list, because
                        // the first occurrence was already added to fGuids.
                        if (fGuids.contains(guid)) {
                            continue;
                        }
                        fGuids.add(guid);
                        reusableGuids.add(guid);
                    }

                    // A new list is stored only when the product added something. When nothing was
                    // added, the list was not changed, so skipping the put loses nothing.
                    if (!reusableGuids.isEmpty()) {
                        seen.put(beautyMode, fGuids);
                        // Copies every field of the original product, replacing only its item
                        // guids with the ones not seen before.
                        filteredResult.add(new NetworkResponse.Product(
                                product.getId(),
                                product.getSkuType(),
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

            public NetworkResponse.Misc getMisc() {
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
     * start acts only when SessionStart.getInitialId() is 0, and stop acts only when it is
     * positive. Calling either one twice in a row sends its event at most once, unless the id
     * changes in between.
     */
    public static final class SessionTimer {

        public static void start() {
            if (SessionStart.getInitialId() == 0L) {
                // Stores both the wall-clock start time and the monotonic nanoTime value before
                // the start event is sent.
                SessionStart.setSessionStartMillis(System.currentTimeMillis());
                SessionStart.setSessionStartNanos(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            if (SessionStart.getInitialId() > 0L) {
                new SessionEnd().send();
                // Clears both timestamps only after SessionEnd has been sent.
                SessionStart.setSessionStartMillis(0L);
                SessionStart.setSessionStartNanos(0L);
            }
        }
    }


    /**
     * Lazily created singleton that runs an idle countdown. start marks the helper idle and
     * schedules idleRunnable after timeoutSeconds. When it fires, the session timer is stopped and
     * idle is cleared; stop cancels the pending run. For example, a 30-second setting gives a
     * 30000 ms delay.
     */
    public static class NoFaceIdleHelper {
        private boolean idle;
        //zero means unlimited.
        private final int timeoutSeconds;
        private final Runnable idleRunnable;

        private NoFaceIdleHelper() {
            // Read once, when the singleton is first created; later config changes are not picked
            // up.
            timeoutSeconds = ConsultationModeUnit.getConfig().getIdleTimeoutSeconds();
            // A single Runnable instance is kept so removeCallbacks in stop can find the exact
            // object that postDelayed queued.
            idleRunnable = () -> onIdleTimeout();
        }

        private void onIdleTimeout() {
            SessionTimer.stop();
            idle = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        public boolean isEnabled() {
            // Returns false when the timeout is 0 or while a countdown is already running.
            return timeoutSeconds != 0 && !isIdle();
        }

        public void start() {
            new ToastUtils.Builder().setMessage("NoFaceIdleHelper.start()").setShortDuration().build().show();
            // Cancels any earlier pending run first, so only one timeout is ever queued for this
            // helper.
            stop();
            idle = true;
            Globals.postDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        public void stop() {
            idle = false;
            Globals.removeCallbacks(idleRunnable);
        }

        /**
         * Holder idiom: INSTANCE is built on the first getInstance call, and the JVM's class
         * initialization makes that creation thread-safe.
         */
        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }


    /**
     * Session listener. A session start triggers a one-time location fetch and a YMKSessionBegin
     * event; a session update recalculates the outside-China flag from the current store.
     */
    public static class SessionLocationReporter implements SessionListener {
        private LocationFetcher locationProvider;

        @Override
        public void onSessionStarted(String launchSource, String launchId) {
            requestLocation();
        }

        @Override
        public void onSessionUpdated(String launchSource, String launchId) {
            ConsultationModeUnit.setOutsideChina(!StoreProvider.CURRENT.isChina());
        }

        private void requestLocation() {

            // Without the preference enabled and both location permissions granted, no fetch runs
            // and no YMKSessionBegin is sent.
            if (!canReport()) {
                return;
            }

            // Each request creates a new fetcher and replaces the one kept from the previous
            // session start.
            locationProvider = new LocationFetcher(AppContext.get());
            // The fetch is passed to Single.a along with 10 seconds. The value callback and the error
            // callback both send a YMKSessionBegin.
            Single
                    .a(locationProvider.fetch(), 10L, TimeUnit.SECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .a((io.reactivex.functions.Consumer<Location>) location -> onLocationReceived(location), (io.reactivex.functions.Consumer<Throwable>) error -> onLocationError(error));
        }

        /**
         * Every error, including a timeout, is reported as a null location.
         */
        private void onLocationError(Throwable error) throws Exception {
            reportSession(null);
        }

        private void onLocationReceived(Location location) throws Exception {
            reportSession(location);
        }

        /**
         * The preference is checked first; the permission checks run only when the preference is
         * enabled.
         */
        private boolean canReport() {
            return QuickLaunchPreferenceHelper.Prefs.isLocationReportEnabled() && hasLocationPermission();
        }

        /**
         * A null location produces the REQUEST_TIMEOUT failure reason, whatever the actual error
         * was.
         */
        private void reportSession(Location location) {
            if (location != null) {
                new YMKSessionBegin(location).send();
            } else {
                new YMKSessionBegin(YMKSessionBegin.FailReason.REQUEST_TIMEOUT).send();
            }
            Log.d("ConsultationModeUnit", "SessionEventHelper sendEventIfPass " + (location != null ? location.toString() : "location is null"));
        }

        /**
         * From API 23 on, both fine and coarse location must be granted at runtime, and the first
         * one missing returns false. Below API 23 there are no runtime permissions, so the method
         * returns true.
         */
        static boolean hasLocationPermission() {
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
}
