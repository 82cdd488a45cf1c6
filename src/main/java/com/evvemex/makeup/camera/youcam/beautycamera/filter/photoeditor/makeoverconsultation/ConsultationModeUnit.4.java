/*
 * Runs the app's consultation mode. It activates a brand after a deep-link launch, starts periodic
 * event flushing and device checks, shows migration dialogs, writes an HTML page listing the
 * logged-in account's brands, and narrows makeup categories to an AI recommendation. Several entry
 * points return RxJava Completable, CompletableSource or Single values, so nothing runs until a
 * caller subscribes, and each method picks the main thread or the io scheduler for its own work.
 * Static state shared across calls is the migration status, the camera mode and the helper's
 * cached recommendation. Brand settings, launch-flag preferences and SKU whitelists are read and
 * written through outside helpers.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.uma.UMA;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHeartbeatEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AiRecommendResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PeriodicTaskRunner;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.CacheRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.TaskRunner;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

/**
 * Every member is static, so the class is used as a holder of static entry points and nested types
 * and is never instantiated in the shown code.
 */
public class ConsultationModeUnit {
    private static final String TAG = "ConsultationModeUnit";

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_FULFILLING = 1;
    public static final int STATUS_FULFILLED = 2;

    /**
     * Compared against the STATUS_ constants by both migration dialogs. It starts at 1, which is
     * STATUS_FULFILLING. It is volatile so a value written on one thread is seen by the UI thread
     * that shows the dialogs.
     */
    private static volatile int migrationState = 1;
    /**
     * Pattern gives year/month/day followed by 24-hour time with seconds, using the default locale
     * and time zone.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    //静态内部类：进入与退出计时器
    public static final class SessionTimer {
        /**
         * Sends a start event only while SessionStart's initial id reads zero. Before sending, it
         * records the wall-clock time in milliseconds and the monotonic nanoTime, so a later
         * duration can use either clock.
         */
        public static void start() {
            if (SessionStart.getInitialId() == 0L) {
                SessionStart.setSessionStartMillis(System.currentTimeMillis());
                SessionStart.setSessionStartNanos(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            // Mirror of start. It acts only while the initial id is positive, sends the end event
            // before zeroing both stored start times, and does nothing if no session was started.
            if (SessionStart.getInitialId() > 0L) {
                new SessionEnd().send();
                SessionStart.setSessionStartMillis(0L);
                SessionStart.setSessionStartNanos(0L);
            }
        }
    }

    /**
     * Does work only when there is a non-empty default brand id, the launch came from a deep link,
     * and the deep link is not yet marked ready. Otherwise it returns an already-completed
     * Completable.
     */
    public static Completable launchBrandActivation(final Activity activity) {
        String brandId = ConsultationModeUnit.getDefaultBrandId();
        if ((!TextUtils.isEmpty((CharSequence)brandId)) && (ConsultationModeUnit.isFromDeepLink()) && (!ConsultationModeUnit.isDeepLinkReady())) {
            testLog("Test_Log", "activateBrandAtLaunch");
            // In this branch, activation goes over the network. The error and success consumers
            // run on the main thread and both lead to the expired-consultation check. The action
            // that marks the deep link ready is placed after a switch to the io scheduler.
            if (ConsultationModeUnit.isNotHairColorOnly()) {
                return ConsultationModeUnit.requestBrandActivationNetwork(brandId).observeOn(AndroidSchedulers.mainThread()).d(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable Throwable) throws Exception {
                        onActivationError(activity, Throwable);
                    }
                }).c((Consumer<BrandActivationResponse>)new Consumer<BrandActivationResponse>() {
                    @Override
                    public void accept(BrandActivationResponse brandActivationResponse) throws Exception {
                        onActivationSuccess(activity, brandActivationResponse);
                    }
                }).observeOn(Schedulers.io()).b((Action)new Action() {
                    @Override
                    public void run() throws Exception {
                        ConsultationModeUnit.setDeepLinkReady();
                    }
                }).e().f();
            }
            // In the other branch, activation is handed to the delayed request, and the returned
            // Completable only marks the deep link ready on io. The mark is set only when a caller
            // subscribes.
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

    /**
     * The error itself is not inspected. A failed activation triggers the same
     * expired-consultation check as a successful one.
     */
    private static void onActivationError(Activity activity, Throwable error) throws Exception {
        BaseFragmentActivity.Support.checkExpiredConsultation(activity);
    }

    /**
     * Same call as the error path, so the check runs whatever the activation outcome.
     */
    private static void onActivationSuccess(Activity activity, BrandActivationResponse response) throws Exception {
        BaseFragmentActivity.Support.checkExpiredConsultation(activity);
    }

    /**
     * Subscribes on the main thread, so the brand-setting lookup and the task submission in
     * runBrandUpdate start from the UI thread.
     */
    public static Completable scheduleBrandUpdate() {
        return Completable.fromRunnable((Runnable)new Runnable() {
            @Override
            public void run() {
                ConsultationModeUnit.runBrandUpdate();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private static void runBrandUpdate() {
        // The current brand setting supplies both the task input and the callback, so the callback
        // receives the same setting object the task started from.
        BrandSetting setting = getBrandSetting();
        TaskRunner.run(new TaskRunner.Task.Builder().setInput(setting.taskInput).setCallback(new BrandSettingCallback(setting)).build());
    }

    //开启周期性任务（事件发送与设备状况检查）
    public static CompletableSource startPeriodicalTasks() {
        // Wraps onEnterConsultationMode and registerPeriodicalTasks in separate Completables
        // joined by the chained call. The api-key change is therefore coded ahead of the periodic
        // senders that would report events.
        return Completable.fromAction((Action)new Action() {
            @Override
            public void run() throws Exception {
                ConsultationModeUnit.onEnterConsultationMode();
            }
        }).b(Completable.fromAction((Action)new Action() {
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
        // Each runner is registered as activity lifecycle callbacks. The flush period comes from
        // the brand setting and is read as milliseconds.
        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicTaskRunner.Builder(
                        new PeriodicTaskRunner.NamedTask("PeriodicalEventSender", new Runnable() {
                            @Override
                            public void run() {
                                ConsultationModeUnit.flushEvents();
                            }
                        }), getBrandSetting().getEventFlushInterval(),
                        TimeUnit.MILLISECONDS).buildAndStart());
        // The device-status period comes from the test config and is read as minutes, unlike the
        // flush runner's milliseconds. For example, a configured value of 5 runs the check every
        // five minutes.
        Globals.getInstance().registerActivityLifecycleCallbacks(
                new PeriodicTaskRunner.Builder(new PeriodicTaskRunner.NamedTask("PeriodicalDeviceStatusChecking",
                        new Runnable() {
                            @Override
                            public void run() {
                                StatusMonitor.checkDeviceStatus();
                            }
                        }), Integer.valueOf(TestConfigHelper.getInstance().getDeviceStatusCheckInterval()).
                        intValue(), TimeUnit.MINUTES).buildAndStart());
    }

    private static void flushEvents() {
        Log.debug("PeriodicalEventSender", "UMA.flush");
        // The heartbeat is built and sent before the flush below, so it is part of what that flush
        // delivers.
        new YMKHeartbeatEvent.Builder(YMKHeartbeatEvent.Operation.FLUSH).setSource(ConsultationModeUnit.getSource()).send();
        try {
            // Blocks the calling thread for 500 ms between sending the heartbeat and flushing. If
            // the sleep throws, the error is logged and the flush still runs.
            TimeUnit.MILLISECONDS.sleep(500L);
        } catch (Throwable e) {
            Log.e(TAG, "PeriodicalEventSender sleep before flush event error", e);
        }
        UMA.flush();
    }

    public static void showMigrationDialog(final Activity activity) {
        // Returns early, showing no dialog, when package rules say to skip migration or the app
        // was not launched in consultation mode.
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
        // STATUS_IDLE has no case, so in the idle state this method shows nothing.
        switch (migrationState) {
            case STATUS_FULFILLING: {
                // A changed brand identity suppresses the dialog. When the dialog does appear, its
                // show listener stores the current identity.
                if (isBrandIdentityChanged()) {
                    break;
                }
                // Not cancelable, so the user must choose Download now or Next time to close it.
                // The positive button opens the download page through the shared listener.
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
                        onDialogShow(dialogInterface);
                    }
                });
                dialog.show();
                break;
            }
            case STATUS_FULFILLED: {
                // After migration is fulfilled, only the download button is offered and the dialog
                // cannot be cancelled, so no next-time path exists.
                new AlertDialog.Builder(activity).noTitle()
                        .setPositiveButton(R.string.common_download_now, clickListener)
                        .setMessage(R.string.migration_dialog_message_after_launcher)
                        .setCancelable(false)
                        .show();
                break;
            }
        }
    }

    private static void openDownloadPage(Activity activity, DialogInterface dialogInterface, int whichButton) {
        PackageUtils.open(activity, "xxxxxxxxxxxxxx", "", "");
    }

    private static void onDialogIgnored(DialogInterface dialogInterface, int whichButton) {
    }

    private static void onDialogShow(DialogInterface dialogInterface) {
        // The identity is stored when the dialog becomes visible rather than on a button press.
        // Whichever button is chosen, the stored identity is current.
        storeBrandIdentity();
    }

    /**
     * Unlike showMigrationDialog, this does not check the consultation-mode launch flag, and it
     * has a case for the idle state.
     */
    public static void showMigrationPrompt(final Activity activity, BaseFragmentActivity.Support support) {
        if (PackageUtils.shouldSkipMigration()) {
            return;
        }
        switch (migrationState) {
            case STATUS_IDLE: {
                ConsultationModeUnit.showBrandIdDialog(activity, support);
                break;
            }
            // Fulfilling and fulfilled share one case. The dialog sets no cancelable flag and has
            // only a download button.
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

    /**
     * Fails fast with a Single error when there is no account or its unique id is null or empty.
     * Otherwise it fetches the brand list for that id and maps it to a file URI string.
     */
    public static Single<String> generateBrandListPage() {
        if (AccountManager.getAccount() == null || StringUtils.isNullOrEmpty(AccountManager.getAccount().uniqueId)) {
            return Single.error(new RuntimeException("BC account not logged in!"));
        }
        return new CacheRequests.ResourceByIdRequest(AccountManager.getAccount().uniqueId).fetch().e(new Function<BrandListResponse, String>() {
            @Override
            public String apply(BrandListResponse brandListResult) throws Exception {
                return writeBrandListPage(brandListResult);
            }

            // Builds a deep link from the app's scheme and consultation host string resources. For
            // example, brandId 42 with production true gives query
            // BrandId=42&Server=production&Activate=false&requiredAppVer=5.46.0, and production
            // false gives Server=testbed.
            private Uri buildBrandUri(String brandId, boolean production) {
                return new Uri.Builder()
                        .scheme(AppContext.getContext().getString(R.string.appscheme))
                        .authority(AppContext.getContext().getString(R.string.host_consultation))
                        .appendQueryParameter("BrandId", brandId)
                        .appendQueryParameter("Server", production ? "production" : "testbed")
                        .appendQueryParameter("Activate", "false")
                        .appendQueryParameter("requiredAppVer", "5.46.0")
                        .build();
            }

            // Writes one header row of four columns sized 20%, 40%, 20% and 20%, which sum to the
            // full table width. Each writeBrandRow call repeats those widths.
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

            private void writeBrandRow(Writer writer, BrandListResponse.Brand brand) throws IOException {
                writer.append("<tr>\n");
                writer.append("<td style=\"width: 20%;\">\n");
                // String.valueOf turns a null id or description into the text "null" instead of
                // throwing. HTML-encoding keeps characters such as < or & in brand data from
                // breaking the table.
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
                // The production column follows the same rule as the test column. It shows a link
                // only when the brand's production flag is set, otherwise N/A.
                if (brand.production) {
                    writer.append(String.format("<h1><a href=\"%s\">Enter</a></h1>\n", TextUtils.htmlEncode(buildBrandUri(brand.brandId, true).toString())));
                } else {
                    writer.append("<h1>N/A</h1>\n");
                }
                writer.append("</td>\n");
                writer.append("</tr>\n");
            }

            public String writeBrandListPage(BrandListResponse brandListResult) throws Exception {
                // A null response or an empty brand list returns an empty string rather than a
                // file URI. Callers get no page in that case.
                if (brandListResult == null || CollectionUtils2.isEmpty(brandListResult.getBrands())) {
                    return "";
                }
                File secretFile = new File(AppContext.getContext().getCacheDir().getPath() + File.separator + "cm_secret.html");
                // Deleting and recreating the file means each call starts from an empty file, so
                // rows from an earlier list cannot remain.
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
                List<BrandListResponse.Brand> brands = brandListResult.getBrands();
                writeTableHeader(bw);
                for (BrandListResponse.Brand brand : brands) {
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
        // True only when the app was launched in consultation mode and the current brand setting
        // also enables brand mode. Either flag alone is not enough.
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isBrandModeEnabled();
    }

    ///////////////////////内部类////////////////////////////////////////////////////////////////////

    public static final class ConsultationConfig {
        /**
         * Each builder setter stores into a builder field whose name differs from the setter's.
         * setAllowDownload feeds allowDownload, which getPreviewMode returns. setAllowUpdate feeds
         * allowUpdate, which getCacheEnabled returns. setBlockingActivation feeds forceEnable,
         * which getBlockingActivation returns.
         */
        private final boolean allowDownload;
        private final boolean allowUpdate;
        private final boolean testBed;
        private final boolean forceEnable;

        public static final class Builder {
            private boolean allowOffline;
            private boolean cacheEnabled;
            private boolean testBed;
            private boolean offline;

            public Builder setAllowDownload(boolean allowDownload) {
                this.allowOffline = allowDownload;
                return this;
            }

            public Builder setAllowUpdate(boolean allowUpdate) {
                this.cacheEnabled = allowUpdate;
                return this;
            }

            public Builder setTestBed(boolean isTestBed) {
                this.testBed = isTestBed;
                return this;
            }

            public Builder setBlockingActivation(boolean blockingActivation) {
                this.offline = blockingActivation;
                return this;
            }

            /**
             * Any setter left uncalled leaves its flag false. A builder with no setters therefore
             * yields the production server and all other getters false.
             */
            public ConsultationConfig build4() {
                return new ConsultationConfig(this);
            }
        }

        private ConsultationConfig(Builder builder) {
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

        private Server getServer() {
            // The test-bed flag picks the server. True selects TEST_BED and false selects
            // PRODUCTION.
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getBlockingActivation() {
            return forceEnable;
        }
    }

    public static class AiRecommendHelper {
        /**
         * Starts as the EMPTY result, so filterCategories works on that result until setCurrent is
         * reached from saveRecommendation.
         */
        private static RecommendResult cachedRecommendation = RecommendResult.EMPTY;

        /**
         * Only these three beauty modes can make a category count as recommended in
         * filterCategories.
         */
        public static final List<BeautyMode> RECOMMENDED_MODES = ImmutableList.of(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH);

        /**
         * Maps SKU type XML names to live categories. Some names differ between the two sides,
         * such as SKIN_TONER to FOUNDATION and LIPSTICK to LIP_COLOR. Guava's builder throws at
         * class initialisation if two entries share a key.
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

        /**
         * Leaves the collection untouched for empty data. Otherwise it keeps only categories that
         * at least one parsed product maps to, so data that parses to no products empties the
         * collection.
         */
        public static void retainRecommendedCategories(Collection<LiveCategoryCtrl.LiveCategory> categories, String data) {
            if (TextUtils.isEmpty(data)) {
                return;
            }

            List<AiRecommendResponse.Product> products = parseRecommendation(data).products;
            Collection<LiveCategoryCtrl.LiveCategory> availableCategories = EnumSet.<LiveCategoryCtrl.LiveCategory>noneOf(LiveCategoryCtrl.LiveCategory.class);
            for (AiRecommendResponse.Product product : products) {
                String baseSkuId = product.getSkuTypeName();
                String skuType = product.getSkuSubType();
                LiveCategoryCtrl.LiveCategory category;
                // Eye lash and mascara are resolved from the product's subtype through
                // categoryForSku instead of the XML-name map. Every other product is looked up by
                // its type name.
                if (SkuTypeName.EYE_LASH.matches2(skuType) || SkuTypeName.MASCARA.matches2(skuType)) {
                    category = categoryForSku(skuType);
                } else {
                    category = categoryByXmlName.get(baseSkuId);
                }
                // Products whose type maps to no category are skipped instead of adding null. The
                // EnumSet holds each category once however many products share it.
                if (category != null) {
                    availableCategories.add(category);
                }
            }
            categories.retainAll(availableCategories);
        }

        /**
         * Narrows the caller's list in place, so the list must be mutable. The work uses the
         * cached recommendation rather than new data, and eye lash and mascara get no special
         * handling here.
         */
        public static void filterCategories(List<LiveCategoryCtrl.LiveCategory> availableCategories) {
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
            // The ALL entry depends on how many categories were recommended, not on how many
            // remain in the list. For example, recommended {EYE_SHADOW, LIP_COLOR} with list
            // [LIP_COLOR, BLUSH, EYE_SHADOW] becomes [ALL, LIP_COLOR, EYE_SHADOW].
            if (recommendedCategories.size() > 1) {
                availableCategories.add(0, LiveCategoryCtrl.LiveCategory.ALL);
            }
        }

        public static void saveRecommendation(String data) {
            if (TextUtils.isEmpty(data)) {
                return;
            }

            // The raw string is stored before parsing, which is what isRecommendationEnabled later
            // reads. The cached result is replaced only when the brand setting enables
            // recommendations.
            QuickLaunchPreferenceHelper.LaunchFlags.setRecommendation(data);
            RecommendationData result = parseRecommendation(data);
            if (ConsultationModeUnit.getBrandSetting().recommendationEnabled) {
                setCurrent(new RecommendResult(result.products, result.misc, result.photoURL));
            }

            List<AiRecommendResponse.Product> products = result.products;
            // All three whitelists are cleared on each save. The loop below adds back only SKU
            // guids, so the result reflects just this recommendation.
            SkuUnit.clearSkuWhiteList();
            SkuUnit.clearPaletteWhiteList();
            SkuUnit.clearPatternWhiteList();
            for (AiRecommendResponse.Product product : products) {
                String skuId = product.getSkuGuid();
                String skuType = product.getSkuItemGuid();
                String baseSkuId = product.getSkuTypeName();
                // Products with an empty SKU guid are skipped, and the whitelist check keeps a
                // guid repeated across products from being added twice.
                if (!TextUtils.isEmpty(skuId) && !SkuUnit.isSkuWhiteListed(skuId)) {
                    SkuUnit.addSkuToWhiteList(skuId);
                }
                // syncSkuState runs only when both the type name and the item guid are non-empty.
                if (!TextUtils.isEmpty(baseSkuId) && !TextUtils.isEmpty(skuType)) {
                    syncSkuState(baseSkuId, skuType);
                }
            }
        }

        public static boolean isRecommendationEnabled() {
            // True only in consultation mode with a non-empty stored recommendation. A
            // saveRecommendation call with non-empty data sets the stored part.
            return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getRecommendation());
        }
        /**
         * Parsed form of the recommendation payload, holding the photo URL, the product list and
         * the misc block.
         */
        @JsonModel
        private static class RecommendationData {
            private final String photoURL;
            private final List<AiRecommendResponse.Product> products;
            private final AiRecommendResponse.Misc misc;

            /**
             * When an instance is made through this constructor, any field the payload leaves out
             * keeps a non-null default: an empty URL, an empty product list or a fresh Misc.
             */
            private RecommendationData() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new AiRecommendResponse.Misc();
            }
        }
    }
    /**
     * JSON model holding a shade-finder mapping. The private constructor sets it to an empty map,
     * so an instance made through it never holds a null mapping.
     */
    @JsonModel
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {
        }
    }

    public static class LookPromotion {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * optString returns an empty string for a missing key, so a JSON object without some
         * fields still gives non-null getter values. The constructor is package-private.
         */
        LookPromotion(JSONObject json) {
            guid = json.optString("guid");
            lookButtonType = json.optString("lookButtonType");
            lookButtonLink = json.optString("lookButtonLink");
            promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            promotionButtonLink = json.optString("promotionButtonLink");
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
     * Immutable pairing of a key with a long timestamp, both fixed at construction.
     */
    private static final class ActivateData {
        private final String key;
        private final long timestamp;

        private ActivateData(String k, long t) {
            key = k;
            timestamp = t;
        }
    }

    private static final class DownloadCount {
        private final int index;
        private final List<CompletableSource> tasks;

        /**
         * requireNonNull makes construction with a null task list throw NullPointerException. The
         * list reference is stored as given, alongside its index.
         */
        private DownloadCount(int i, List<CompletableSource> taskList) {
            this.index = i;
            this.tasks = Objects.<List<CompletableSource>>requireNonNull(taskList);
        }
    }
}
