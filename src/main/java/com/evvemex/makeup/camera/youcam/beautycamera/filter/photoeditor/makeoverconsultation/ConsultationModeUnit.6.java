/*
 * Supplies the in-store consultation mode's shared pieces: it pairs session start and end
 * analytics events, runs a brand-timed idle countdown that ends the session, and reacts to idle
 * returns by relaunching the brand's configured deep link. Brand configuration comes in as a JSON
 * object that BrandSetting turns into many fields; missing keys fall back to empty strings, false,
 * zero or empty lists. The idle-return handler reads that setting's link, the current Activity's
 * type and the camera intent to decide whether to launch, rewrite the link, or finish the current
 * screen. Process-wide static state includes a volatile state flag, a shared date format and a
 * held dialog.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.CustomerEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.PromotionWebViewerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.HintInputTextDialog;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.pf.common.annotation.Keep;
import com.pf.common.utility.DebugLog;
import com.pf.common.utility.IdleReturnTimer;
import com.pf.common.utility.Log;

import io.reactivex.CompletableSource;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeUnit {

    /**
     * Volatile so a write on one thread is seen by reads on others without locking; it starts at
     * 1.
     */
    private static volatile int state = 1;
    /**
     * Shared formatter for year/month/day followed by 24-hour time with seconds, using the default
     * locale and time zone.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static HintInputTextDialog brandIdDialog;

    /**
     * Both methods use SessionStart.getInitialId() to tell whether a session is open: start()
     * sends a SessionStart only while it is 0, and stop() sends a SessionEnd only while it is
     * positive.
     */
    public static final class SessionTimer {
        public static void start() {
            if (SessionStart.getInitialId() == 0) {
                // Both the wall-clock and the monotonic start times are stored before the event is
                // sent.
                SessionStart.setSessionStartMillis(System.currentTimeMillis());
                SessionStart.setSessionStartNanos(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            // SessionStart sent then send SessionEnd
            if (SessionStart.getInitialId() > 0) {
                new SessionEnd().send();
                // The stored start times are reset to 0 only after SessionEnd has been sent.
                SessionStart.setSessionStartMillis(0);
                SessionStart.setSessionStartNanos(0);
            }
        }
    }

    /**
     * Process-wide countdown that, once started, ends the analytics session after the brand's
     * idleSeconds unless stop() or another start() cancels it first; running tracks whether a
     * countdown is pending.
     */
    public static class NoFaceIdleHelper {
        private boolean running;
        /**
         * Read once, when the singleton is first created, so later brand changes do not alter the
         * countdown length for this process.
         */
        private final int idleSeconds = getBrandSetting().getIdleSeconds();
        private final Runnable idleRunnable;

        private NoFaceIdleHelper() {
            // One Runnable instance is kept so stop() can remove exactly the callback that start()
            // posted.
            idleRunnable = () -> onIdle();
        }

        private void onIdle() {
            SessionTimer.stop();
            // Cleared after the session stops, so canStart() allows a fresh countdown afterwards.
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return Holder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean canStart() {
            // A brand with idleSeconds of 0 (also the value in the default BrandSetting) never
            // starts a countdown, and a pending countdown blocks a second one.
            return idleSeconds != 0 && !isRunning();
        }

        public void start() {
            // Logs each start with a stack trace, which shows which caller began the countdown.
            new DebugLog.Builder().message("NoFaceIdleHelper.start()").withStackTrace().build().print();
            // Cancelling first means a repeated start() restarts the countdown instead of queuing
            // a second idle callback.
            stop();
            running = true;
            // Seconds become milliseconds for the delayed post, e.g. idleSeconds 30 schedules
            // onIdle 30000 ms later.
            Globals.postDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        public void stop() {
            running = false;
            // Removing the callback makes a pending countdown never fire; calling this with
            // nothing pending just clears the flag.
            Globals.removeCallbacks(idleRunnable);
        }

        /**
         * Holder idiom: the instance is built lazily on the first getInstance() call, with class
         * loading making that creation happen once.
         */
        private static final class Holder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        private ItemInfo(JSONObject itemInfo) {
            // optString yields "" for a missing key, so an entry without itemType is never treated
            // as a collage.
            guid = itemInfo.optString("guid");
            itemType = itemInfo.optString("itemType");
        }

        private boolean isCollage() {
            // Exact, case-sensitive match: "Collages" matches, "collages" or "Collage" does not.
            return TextUtils.equals("Collages", itemType);
        }
    }

    @Keep
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {}
    }

    @Keep
    public static final class LocalizedText {
        private final String lang;
        private final String text;

        private LocalizedText() {
            lang = "";
            text = "";
        }
    }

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
            // Returns an unmodifiable view, so callers cannot change the group's list through it.
            return Collections.unmodifiableList(guidList);
        }
    }

    private static final class ItemGuid {
        private final String guid;

        private ItemGuid(JSONObject itemInfo) {
            guid = itemInfo.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }

    public static class LookPromotion {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * Each field uses optString, so an absent key becomes "" rather than throwing.
         */
        LookPromotion(JSONObject lookPromotion) {
            this.guid = lookPromotion.optString("guid");
            this.lookButtonType = lookPromotion.optString("lookButtonType");
            this.lookButtonLink = lookPromotion.optString("lookButtonLink");
            this.promotionButtonThumbnail = lookPromotion.optString("promotionButtonThumbnail");
            this.promotionButtonLink = lookPromotion.optString("promotionButtonLink");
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

    private static final class DownloadCount {
        private final int downloadCount;
        private final List<CompletableSource> disposables;

        private DownloadCount(int downloadCount, List<CompletableSource> disposables) {
            this.downloadCount = downloadCount;
            // A null list fails immediately with NullPointerException instead of later on first
            // use.
            this.disposables = Objects.requireNonNull(disposables);
        }
    }

    /**
     * Immutable set of consultation flags produced by its Builder; every flag left unset is false.
     */
    public static final class ConsultationConfig {

        private final boolean confirmDownload;
        private final boolean allowUpdate;
        private final boolean testBed;             /* False means production. */
        private final boolean blockingActivation;

        private ConsultationConfig(Builder builder) {
            confirmDownload = builder.confirmDownload;
            allowUpdate = builder.allowUpdate;
            testBed = builder.testBed;
            blockingActivation = builder.blockingActivation;
        }

        private boolean getConfirmDownload() {
            return confirmDownload;
        }

        private boolean getAllowUpdate() {
            return allowUpdate;
        }

        private Server getServer() {
            // true selects TEST_BED and false selects PRODUCTION, so an unset flag points at
            // production.
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getBlockingActivation() {
            return blockingActivation;
        }

        /**
         * Fields start false; build() copies the current values, so later setter calls do not
         * change a config already built.
         */
        public static final class Builder {
            private boolean confirmDownload;
            private boolean allowUpdate;
            private boolean testBed;
            private boolean blockingActivation;

            public Builder setConfirmDownload(boolean confirm) {
                this.confirmDownload = confirm;
                return this;
            }

            public Builder setAllowUpdate(boolean allow) {
                this.allowUpdate = allow;
                return this;
            }

            public Builder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder setBlockingActivation(boolean blocking) {
                this.blockingActivation = blocking;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    public interface ActivationCallback {
        /**
         * No-op callback for callers that need neither notification.
         */
        ActivationCallback EMPTY = new ActivationCallback() {
            @Override
            public void onActivated() {}

            @Override
            public void onComplete() {}
        };

        void onActivated();

        void onComplete();
    }

    private static final class ActivateData {
        private final String key;
        private final long timestamp;

        private ActivateData(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    /**
     * Opens the brand's idle return link.
     */
    private static class IdleReturnHandler implements IdleReturnTimer.Listener {
        private static final Pattern MAKEUPCAM_DEEP_LINK = Pattern.compile("^ymk://action_makeupcam(?:(/\\??))?$");
        /**
         * The link is read from this setting on every idle return, so the handler follows whatever
         * setting it was built with.
         */
        final BrandSetting brandSetting;

        IdleReturnHandler(BrandSetting brandSetting) {
            this.brandSetting = brandSetting;
        }

        @Override
        public void onIdleReturn(Activity activity) {
            // When the current screen already shows the target, nothing happens and the idle timer
            // is left as it is.
            if (!canOpenTarget(activity)) {
                return;
            }

            boolean finishCurrentAfterActivityLaunched = false;

            // Disabled before any launch work so the timer cannot fire again mid-transition; only
            // the blocked path below turns it back on.
            IdleReturnTimer.setEnabled(activity, false);

            String idleReturnLink = brandSetting.idleReturnLink;
            // The configured link stays in idleReturnLink for the hair-cam checks, while
            // targetLink may be rewritten for launching.
            String targetLink = idleReturnLink;
            if (idleReturnLink.contains("ymk://action_trymakeupcamlooks")) {
                if (activity instanceof CameraActivity) {
                    targetLink = "ymk://action_makeupcam/look";
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, ActionUrlHelper.normalizeUri(Uri.parse(targetLink)));

            if (targetLink.contains("ymk://launcher")) {
                // Launcher targets open on the ADD tab page.
                intent.putExtra("TabPage", MainActivity.TabPage.ADD);
            }

            if (targetLink.contains("ymk://action_trymakeupcamlooks")
                    || targetLink.contains("ymk://action_makeupcam/look")) {
                // Either looks link, before or after the rewrite, requests the looks category
                // before the launch.
                requestLooksCategory();
            }

            // Switching between hair cam and makeup cam marks the current camera screen to finish:
            // a bare makeup-cam link while the intent is hair cam, or a hair-cam link while it is
            // not.
            if (activity instanceof CameraActivity) {
                if (MAKEUPCAM_DEEP_LINK.matcher(idleReturnLink).matches() &&
                        CameraCtrl.isHairCam(activity.getIntent())) {
                    finishCurrentAfterActivityLaunched = true;
                }

                if (idleReturnLink.contains("ymk://action/haircam") &&
                        !CameraCtrl.isHairCam(activity.getIntent())) {
                    finishCurrentAfterActivityLaunched = true;
                }
            }

            // Blocked only when all three hold: the promotion web page is showing, the brand says
            // to stay on it, and the target is the launcher.
            if (!isLaunchAllowed(activity, targetLink)) {
                // On the blocked path the page is told, and the timer is re-enabled and restarted
                // so the next idle period is counted from now.
                leavePromotionPage(activity);

                IdleReturnTimer.setEnabled(activity, true);
                IdleReturnTimer.restart(activity);
                return;
            }

            if (activity instanceof EditViewActivity) {
                // Editor-specific teardown runs only when leaving EditViewActivity, and only once
                // the launch is allowed.
                onLeaveEditView();
            }

            resetViewEngine();

            // NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task, replacing
            // the current back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (isShadeFinderMode() ) {
                ShadeFinderUtils.resetShadeData();
            }

            activity.startActivity(intent);

            if (finishCurrentAfterActivityLaunched) {
                // Finishing happens after startActivity, so the new screen is already requested
                // when the camera screen closes.
                activity.finish();
            }
        }

        /**
         * Returns false only when the current screen already shows the configured link's
         * destination: the launcher on its consultation tab, the camera in its looks category, the
         * camera outside hair cam for the bare makeup-cam link, or the camera in hair cam for a
         * hair-cam link. Checks run in that order on the unrewritten link, and any other link
         * returns true.
         */
        private boolean canOpenTarget(Activity activity) {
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

        private static void resetViewEngine() {
            // Runs just before the new task is launched and never on the blocked path.
            ViewEngine.getInstance().release(-10);
            ViewEngine.getInstance().release(-11);
        }

        private static boolean isLaunchAllowed(Activity activity, String targetLink) {
            // Any activity other than the promotion page is always allowed; on that page a launch
            // is refused only if the brand wants to stay and the link is a launcher link.
            return !(activity instanceof PromotionWebViewerActivity) ||
                    !getBrandSetting().shouldStayOnPromotionPage() ||
                    !targetLink.contains("ymk://launcher");
        }

        private static void leavePromotionPage(Activity activity) {
            if (activity instanceof PromotionWebViewerActivity) {
                ((PromotionWebViewerActivity) activity).onIdleReturnBlocked();
            }
        }
    }

    /**
     * Brand configuration for consultation mode: EMPTY supplies defaults, while the JSON
     * constructor reads each key with opt* calls so absent keys give "", false or 0. List fields
     * are filled by parse helpers that log a JSONException and keep whatever they collected before
     * it.
     */
    public static class BrandSetting {
        /**
         * Maps the names allowed in hideLiveCamCategoryItems to camera categories; keys are exact
         * and case-sensitive, and some names differ from the category, e.g. "skin_toner" maps to
         * FOUNDATION and "eye_line" to EYE_LINER.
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
         * Maps shareTo names to share types; ImmutableMap keeps insertion order, so when all types
         * are allowed they appear in this order.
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
         * Only "eye_lash" is looked up here, and a hit goes into liveCategoryBlacklist rather than
         * the hidden categories list.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> EYE_LASH_MAP = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();

        /**
         * Shared all-defaults instance built with the no-argument constructor.
         */
        private static final BrandSetting EMPTY = new BrandSetting();

        private static final StatusMonitor DEFAULT_STATUS_MONITOR = new StatusMonitor();

        /**
         * Every JSON-built setting starts its hidden categories with these four, even when the
         * JSON has no hideLiveCamCategoryItems array.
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
        /**
         * Every BrandSetting starts out pointing at the same shared StatusMonitor instance.
         */
        private StatusMonitor statusMonitor = DEFAULT_STATUS_MONITOR;
        private String extra = "";
        private List<LookPromotion> lookPromotions = new ArrayList<>();
        private Map<String, String> stringProperties = Collections.emptyMap();
        private List<Long> timestamps = Collections.emptyList();
        private List<String> makeupItemGuids = Collections.emptyList();
        private DustProofConfig extraDustProofConfig = new DustProofConfig();
        private CompareModeConfig compareModeConfig = new CompareModeConfig();
        /**
         * Field initializers run before the constructor body, so this list already exists when
         * parseHideLiveCamCategoryItems adds to it during construction.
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
         * Fields not assigned here keep their declaration initializers, and testing stays false.
         * Unlike the JSON path, hiddenLiveCategories is empty here rather than holding
         * DEFAULT_BLACKLIST.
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
            compareModeConfig = new CompareModeConfig();
            visible = false;
        }

        /**
         * A missing key never throws here: optString gives "", optBoolean false, optInt and
         * optLong 0. For example, without "idleSeconds" the value is 0 and
         * NoFaceIdleHelper.canStart() returns false.
         */
        private BrandSetting(JSONObject brandSetting) {
            brandId = brandSetting.optString("brandId");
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
            customerList = parseCustomerList(brandSetting);
            waterMark = brandSetting.optString("waterMark");
            skipEditRoom = brandSetting.optBoolean("skipEditRoom");
            enterCollagePage = brandSetting.optBoolean("enterCollagePage");

            // The array is read once and passed to both helpers, so the enabled flag and the
            // parsed list come from the same value.
            JSONArray shareTo = brandSetting.optJSONArray("shareTo");
            shareToEnabled = hasShareTo(shareTo);
            this.shareTo = parseShareTo(shareTo);

            version = brandSetting.optString("version");
            mailSubject = brandSetting.optString("mailSubject");
            mailContent = brandSetting.optString("mailContent");
            hideLiveCamCategory = brandSetting.optBoolean("hideLiveCamCategory");
            // This is an instance call because it also fills liveCategoryBlacklist from "eye_lash"
            // entries while building the returned list.
            hiddenLiveCategories = parseHideLiveCamCategoryItems(brandSetting);
            // The URL keys are spelled with uppercase "URL", e.g. "shopInfoURL" and
            // "uiWebPageZipURL"; other casings read as "".
            shopInfoUrl = brandSetting.optString("shopInfoURL");
            webpageUrl = brandSetting.optString("webpageURL");
            showColorNumber = brandSetting.optBoolean("showColorNumber");
            captureButtonDeepLink = brandSetting.optString("captureButtonDeepLink");
            uiWebPage = brandSetting.optBoolean("uiWebPage");
            uiWebPageZipUrl = brandSetting.optString("uiWebPageZipURL");
            coBrandingLogoUrl = brandSetting.optString("coBrandingLogoURL");
            sharedCollageResult = brandSetting.optString("sharedCollageResult");
            lastModified = brandSetting.optLong("lastModified");
            detailButtonInMakeupCam = brandSetting.optBoolean("detailButtonInMakeupCam", false);
            extraGuids = parseExtraGuids(brandSetting);
            testing = brandSetting.optBoolean("testing", false);
            flushDelayInterval = brandSetting.optLong("flushDelayInterval");
            webPageForGetPhotoUrl = brandSetting.optString("webPageForGetPhotoURL");
            s3Region = brandSetting.optString("s3Region");
            aiUserUploadUrl = brandSetting.optString("aiUserUploadURL");
            // optJSONArray returns null when the key is absent; the helper then logs and returns
            // an empty list.
            makeupItemGuids = parseMakeupItemGuids(brandSetting.optJSONArray("makeupItemGUIDs"));

            parseCustomProperties(brandSetting);
            // Replaces the declaration-time CompareModeConfig with one parsed from the same JSON
            // object.
            compareModeConfig = CompareModeConfig.parse(brandSetting);

            parseAdditionalSettings(brandSetting);

            parseFeatureSettings(brandSetting);
        }

        /**
         * getJSONArray throws when "customerList" is missing or not an array, which is caught and
         * yields an empty list. A failure partway keeps the entries already added, and a missing
         * customerId reads as 0.
         */
        private static List<CustomerEntry> parseCustomerList(JSONObject extra) {
            List<CustomerEntry> customerList = new ArrayList<>();
            try {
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
            // A missing array counts as not enabled.
            if(jsonArray == null) {
                return false;
            }

            return jsonArray.length() > 0;
        }

        /**
         * Unknown names are dropped and duplicates kept. Examples: ["Facebook","Snap"] gives
         * [FACEBOOK]; a missing or empty array gives all 13 types; ["Snap"] gives an empty list,
         * even though hasShareTo reports true for it.
         */
        private static List<ShareActionProvider.ShareActionType> parseShareTo(JSONArray jsonArray) {
            List<ShareActionProvider.ShareActionType> shareTo = new ArrayList<>();
            try {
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
                    // Only an array of length zero, or none at all, takes this branch, so a
                    // non-empty array made only of unknown names still ends up empty.
                    shareTo.addAll(SHARE_TYPE_MAP.values());
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseShareTo exception", e);
            }
            return shareTo;
        }

        /**
         * Duplicates are kept. For example, ["contour","eyelashes","eye_lash","x"] returns the
         * four defaults plus CONTOUR and EYELASHES, and adds EYELASHES to liveCategoryBlacklist
         * only for the "eye_lash" entry.
         */
        private List<LiveCategoryCtrl.LiveCategory> parseHideLiveCamCategoryItems(JSONObject json) {
            JSONArray jsonArray = json.optJSONArray("hideLiveCamCategoryItems");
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

                    // Each name is looked up in this map independently of the eye_lash check
                    // above, so a name could in principle feed both lists.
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

        /**
         * optString turns non-string elements into their string form. A null array makes length()
         * throw, and the Throwable catch turns that into a logged empty list.
         */
        private static List<String> parseMakeupItemGuids(JSONArray jsonArray) {
            List<String> makeupGuids = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    makeupGuids.add(jsonArray.optString(i));
                }
            } catch (Throwable e) {
                Log.e("ConsultationModeUnit", "parseMakeupItemGUIDs exception", e);
            }
            return makeupGuids;
        }

        /**
         * A missing array gives size 0, so nothing is parsed. A non-object element makes
         * getJSONObject throw, which ends the loop after the properties before it have already
         * been applied.
         */
        private void parseCustomProperties(JSONObject brandSetting) {
            JSONArray properties = brandSetting.optJSONArray("customProperties");
            final int size = properties != null ? properties.length() : 0;

            try {
                for (int index = 0; index < size; index++) {
                    JSONObject property = properties.getJSONObject(index);
                    parseCustomProperty(property);
                }
            } catch (JSONException e) {
                Log.e("ConsultationModeUnit", "parseCustomProperties exception", e);
            }
        }

    }

}
