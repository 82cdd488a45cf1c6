/*
 * Downloads a set of SKUs through SkuManager2, shows progress in an optional dialog, then
 * downloads the series logos of the SKUs that succeeded and completes one future per downloader.
 * Subclasses change only where results come from: batches of 30 for a sku list, one high-priority
 * resumable request for the console, or language-tagged metadata at low priority. All of them feed
 * subscribeDownload, which counts results on the main thread and fails the whole download if any
 * SKU fails. Sku list and console modes keep static active flags and configs in step with saved
 * preferences, and each activate resets a previous mode before applying the new one.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skulist.SkuListStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.CustomerLogoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.DownloadProgressDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.PhotoChooser;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

public class SkuDownloader {
    /**
     * Download ignoreStatus - true when console mode or sku list mode is on.
     * See {@link QuickLaunchPreferenceHelper#isConsoleMode()} and {@link QuickLaunchPreferenceHelper#isSkuListMode()}
     * */
    private static boolean ignoreStatus = false;
    /**
     * Holds the ids whose download did not succeed. They are added just before
     * DownloadFailedException is thrown, so the set is filled by the time resultFuture fails.
     */
    private final Set<String> failedSkuIds = Sets.newHashSet();
    protected final Activity activity;
    /**
     * This is a set, so duplicate input ids collapse: the list [a, a, b] gives two ids, a progress
     * maximum of 2 and an expected success count of 2.
     */
    protected Set<String> skuIds = Sets.newHashSet();
    private DownloadProgressDialog progressDialog; // create progressDialog only when shown
    /**
     * Completed by subscribeDownload's subscriber, with null on success or with the error
     * otherwise; every download override returns this same instance.
     */
    protected final SettableFuture<Void> resultFuture = SettableFuture.create();
    /**
     * Counts every result received so far, failures included, and is touched only on the main
     * thread.
     */
    private int completedCount;

    private SkuDownloader(Activity activity) {
        // Starts with no ids; LanguageSkuDownloader fills skuIds later from its metadata.
        this(activity, Collections.emptyList());
    }

    private SkuDownloader(Activity activity, List<String> skuList) {
        this.activity = activity;
        skuIds.addAll(skuList);
    }

    protected void showProgressDialog() {
        progressDialog = new DownloadProgressDialog(activity, false, R.layout.business_download_progress_dialog);
        // The maximum is fixed at the current number of distinct ids, so skuIds must already be
        // filled when this runs.
        progressDialog.setMax(skuIds.size());
        progressDialog.show();
    }

    /**
     * Download skus
     * @param showDialogManually see {@link SkuDownloader#download(boolean, ConsultationModeUnit.ActivationCallback)}
     * @return a future that completes when the skus and their logos are downloaded
     */
    public ListenableFuture<Void> download(boolean showDialogManually) {
        return download(showDialogManually, ConsultationModeUnit.ActivationCallback.EMPTY);
    }

    /**
     * Download skus
     * @param showDialogManually show progress dialog manually
     * @return a future that completes when the skus and their logos are downloaded
     */
    public ListenableFuture<Void> download(boolean showDialogManually, final ConsultationModeUnit.ActivationCallback callback) {
        // Without a dialog, the progress updates in subscribeDownload are skipped. The returned
        // future completes later, asynchronously.
        if (showDialogManually) {
            showProgressDialog();
        }
        subscribeDownload(SkuManager2.getInstance().downloadSkus(skuIds), callback);
        return resultFuture;
    }

    void subscribeDownload(Observable<SkuResult<String>> download,
                                  final ConsultationModeUnit.ActivationCallback callback) {
        // Moving to the main thread keeps the callback, completedCount and the dialog on the UI
        // thread.
        download.observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<SkuResult<String>>() {
                    @Override public void accept(SkuResult<String> result) throws Exception {
                        // Called once for each result, success or failure, before progress is
                        // updated.
                        callback.onActivated();
                        ++completedCount;
                        if (progressDialog != null) {
                            progressDialog.setProgress(completedCount);
                        }
                    }
                })
                .toList()
                .map(new Function<List<SkuResult<String>>, Collection<String>>() {
                    @Override public Collection<String> apply(List<SkuResult<String>> results) throws Exception {
                        final Collection<String> result = new ArrayList<>();
                        for (SkuResult<String> r : results) {
                            if (r.isSuccess()) {
                                result.add(r.getValue());
                            } else {
                                Log.d("SkuDownloader", "download sku failed", r.getError());
                                ConsultationLogger.logDebugWithError("SkuDownloader", "download sku failed", r.getError());
                            }
                        }
                        // All results are gathered before this check, and a single missing success
                        // fails everything. Example: 5 ids with 4 successes gives 4 != 5, so the
                        // one missing id goes into failedSkuIds, and the thrown exception skips
                        // the logo step and reaches the error consumer.
                        if (result.size() != skuIds.size()) {
                            failedSkuIds.addAll(Collections2.filter(skuIds, new Predicate<String>() {
                                @Override
                                public boolean apply(String skuGuid) {
                                    return !result.contains(skuGuid);
                                }
                            }));
                            throw new YMKNetworkAPI.DownloadFailedException();
                        }

                        return result;
                    }
                })
                .flatMap(new Function<Collection<String>, SingleSource<Collection<String>>>() {
                    @Override public SingleSource<Collection<String>> apply(final Collection<String> skuGuids) throws Exception {
                        ConsultationLogger.logDebug("SkuDownloader", "download sku success");
                        final Collection<SkuMetadata> metadata = new ArrayList<>();
                        for (String skuGuid : skuGuids) {
                            // Metadata is looked up only for the ids that succeeded, with the
                            // whitelist flag taken from SkuUnit.
                            metadata.add(SkuManager2.getSkuDownloadCompletable().getSkuMetadata(skuGuid, SkuUnit.isSkuWhiteListed(skuGuid)));
                        }

                        // The logo source is chosen by consultation mode at the moment the SKUs
                        // finish, not when download was called.
                        final Completable downloadLogoFuture = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ?
                                CustomerLogoUnit.downloadSkuSeriesLogos(metadata) :
                                ProductItemInfoUnit.downloadSkuSeriesLogos(metadata);

                        // doOnComplete and doOnError only log. A logo failure still ends the chain
                        // with that error and fails resultFuture.
                        return downloadLogoFuture
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        Log.d("SkuDownloader", "finished download sku series logo");
                                        ConsultationLogger.logDebug("SkuDownloader", "finished download sku series logo");
                                    }
                                })
                                .doOnError(new Consumer<Throwable>() {
                                    @Override public void accept(Throwable throwable) throws Exception {
                                        ConsultationLogger.logDebugWithError("SkuDownloader", "failed download sku series logo", throwable);
                                    }
                                })
                                .andThen(
                                        Single.fromCallable(new Callable<Collection<String>>() {
                                            @Override
                                            public Collection<String> call() throws Exception {
                                                return skuGuids; // ignore downloadLogoFuture's result
                                            }
                                        })
                                );
                    }
                })
                .doFinally(new Action() {
                    @Override public void run() throws Exception {
                        // doFinally runs after the subscriber below has handled success or error,
                        // so resultFuture is already set when onComplete is called; it also runs
                        // on disposal.
                        callback.onComplete();
                        // The dialog is dismissed only while it is showing and PermissionChecker
                        // passes for the activity; otherwise it stays open.
                        if (progressDialog != null && progressDialog.isShowing() && PermissionChecker.check(activity).pass()) {
                            progressDialog.dismiss();
                        }
                    }
                })
                .subscribe(new Consumer<Collection<String>>() {
                    @Override public void accept(Collection<String> results) throws Exception {
                        ConsultationLogger.logDebug("SkuDownloader", "download sku and logo finish");
                        // The collected guids are not passed on; success is signalled with null.
                        resultFuture.set(null);
                    }
                }, new Consumer<Throwable>() {
                    @Override public void accept(Throwable throwable) throws Exception {
                        ConsultationLogger.logDebugWithError("SkuDownloader", "download sku and logo failed", throwable);
                        resultFuture.setException(throwable);
                    }
                });
    }

    public static class SkuListDownloader extends SkuDownloader {
        /**
         * Static, so one sku list mode spans all instances; volatile because activate sets it on
         * an io thread.
         */
        private static volatile boolean active;
        private static DownloadConfig currentConfig = DownloadConfig.defaultConfig;

        public SkuListDownloader(Activity activity, Collection<String> skuIds) {
            // ImmutableList.copyOf rejects null elements, so every id must be non-null.
            super(activity, ImmutableList.copyOf(skuIds));
        }

        @Override
        public ListenableFuture<Void> download(boolean showDialogManually, final ConsultationModeUnit.ActivationCallback callback) {
            if (showDialogManually) {
                showProgressDialog();
            }
            // download in batches of 30 skus
            subscribeDownload(Observable.fromIterable(Lists.partition(ImmutableList.copyOf(skuIds), 30))
                    .concatMap(new Function<List<String>, ObservableSource<SkuResult<String>>>() {
                        @Override
                        public ObservableSource<SkuResult<String>> apply(List<String> skus) throws Exception {
                            // Each batch asks for high priority and a resumable download.
                            return SkuManager2.getInstance().downloadSkus(skus, new com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.DownloadConfig.DownloadConfigBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH)
                                    .setResumable(true)
                                    .build());
                        }
                    }), callback);

            return resultFuture;
        }

        public static Completable activate(DownloadConfig config) {
            // Nothing is applied until the Completable is subscribed; applyConfig then runs on an
            // io thread.
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    applyConfig(config);
                }
            }).subscribeOn(Schedulers.io());
        }

        private static void applyConfig(DownloadConfig config) {
            // Resetting first deletes the previous list's stored entry and clears caches before
            // the new id is saved.
            resetIfActive();

            QuickLaunchPreferenceHelper.setSkuListMode(true);
            QuickLaunchPreferenceHelper.setSkuListId(config.accountId);
            active = true;
            currentConfig = config;

            FutureBinder.bind(YMKNetworkAPI.reloadSettings());
            CleanHelper.clearUserCaches();
        }

        public static boolean isActive() {
            return active;
        }

        public static void resetIfActive() {
            // This keys on the saved preference, not on active, so a mode left saved by an earlier
            // run is cleared too, even though active starts false.
            if (QuickLaunchPreferenceHelper.isSkuListMode()) {
                // The id is read before it is blanked below. An empty id means there is no stored
                // list to delete.
                final String skuListId = QuickLaunchPreferenceHelper.getSkuListId();
                if (!TextUtils.isEmpty(skuListId)) {
                    // requireNonNull throws NullPointerException when no readable database is
                    // returned.
                    SkuListStore.delete(Objects.requireNonNull(AppContextHolder.getReadableDatabase()), skuListId);
                }

                CleanHelper.clearUserCaches();

                currentConfig = DownloadConfig.defaultConfig;
                active = false;
                QuickLaunchPreferenceHelper.setSkuListId("");
                QuickLaunchPreferenceHelper.setSkuListMode(false);
            }
        }

        public static DownloadConfig getCurrentConfig() {
            return currentConfig;
        }

        /**
         * Sku list download configuration
         *
         * @see ConsoleSkuDownloader.ConsoleConfig
         */
        public static class DownloadConfig {
            /**
             * All three strings are empty, which matches the state after a reset.
             */
            final static DownloadConfig defaultConfig = new DownloadConfigBuilder().build();
            public final String brandId;
            public final String brandName;
            public final String accountId;

            public DownloadConfig(DownloadConfigBuilder builder) {
                this.brandId = builder.brandId;
                this.brandName = builder.brandName;
                this.accountId = builder.accountId;
            }

            public static class DownloadConfigBuilder {
                /**
                 * Unset fields stay empty strings rather than null.
                 */
                String brandId = "";
                String brandName = "";
                String accountId =  "";

                public DownloadConfigBuilder setBrandId(String id) {
                    this.brandId = id;
                    return this;
                }

                public DownloadConfigBuilder setBrandName(String name) {
                    this.brandName = name;
                    return this;
                }

                public DownloadConfigBuilder setAccountId(String id) {
                    this.accountId = id;
                    return this;
                }

                public DownloadConfig build() {
                    return new DownloadConfig(this);
                }
            }
        }
    }

    public static final class ConsoleSkuDownloader extends SkuDownloader {
        /**
         * Static and volatile for the same reason as SkuListDownloader.active: activate writes it
         * on an io thread.
         */
        private static volatile boolean active;
        private static ConsoleConfig currentConfig = ConsoleConfig.defaultConfig;

        public ConsoleSkuDownloader(Activity activity, List<String> skuIds) {
            // The ids are copied into the inherited set, so duplicates collapse.
            super(activity, skuIds);
        }

        @Override
        public ListenableFuture<Void> download(boolean showDialogManually, final ConsultationModeUnit.ActivationCallback callback) {
            if (showDialogManually) {
                showProgressDialog();
            }
            // All ids go in one high-priority resumable request, unlike the 30-id batches of
            // SkuListDownloader.
            subscribeDownload(SkuManager2.getInstance().downloadSkus(skuIds, new com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.DownloadConfig.DownloadConfigBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .setResumable(true)
                    .build()), callback);

            return resultFuture;
        }

        /**
         * Lazy in the same way as SkuListDownloader.activate: the config is applied on an io
         * thread only once subscribed.
         */
        public static Completable activate(ConsoleConfig config) {
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    applyConfig(config);
                }
            }).subscribeOn(Schedulers.io());
        }

        private static void applyConfig(ConsoleConfig config) {
            // A console mode already saved is cleared first, palettes included, before the new
            // config is stored.
            resetIfActive();

            QuickLaunchPreferenceHelper.setConsoleMode(true);
            // Console mode turns the language picker back on, and resetIfActive skips it again.
            QuickLaunchPreferenceHelper.setSkipLanguagePicker(false);
            active = true;
            currentConfig = config;

            FutureBinder.bind(YMKNetworkAPI.reloadSettings());
            CleanHelper.clearUserCaches();
            PhotoChooser.reset();
        }

        public static boolean isActive() {
            return active;
        }

        public static void resetIfActive() {
            // This keys on the saved preference, so a console mode left by an earlier run is
            // cleared even when active is false.
            if (QuickLaunchPreferenceHelper.isConsoleMode()) {
                active = false;
                currentConfig = ConsoleConfig.defaultConfig;
                QuickLaunchPreferenceHelper.setConsoleMode(false);
                QuickLaunchPreferenceHelper.setSkipLanguagePicker(true);
                // Stored and edited colour palettes are cleared only when leaving console mode.
                ColorPaletteStore.getInstance().clear();
                ColorPaletteEditor.getInstance().clear();
                CleanHelper.clearUserCaches();
                PhotoChooser.reset();
            }
        }

        public static ColorPickerUnit.ConsoleEnv getEnv() {
            // The getters read currentConfig. Before activate or after a reset they return
            // defaultConfig's values: NONE, empty lists, an empty account id and false flags.
            return currentConfig.env;
        }

        public static List<String> getSkuIds() {
            return currentConfig.skuIds;
        }

        public static List<String> getExtraSkuIds() {
            return currentConfig.extraSkuIds;
        }

        public static String getAccountId() {
            return currentConfig.accountId;
        }

        public static boolean isForceRefresh() {
            return currentConfig.forceRefresh;
        }

        /** The guids of the console's SKU sets (empty: single SKUs only). */
        public static List<String> getSkuSetIds() {
            return currentConfig.skuSetIds;
        }

        /** Whether the console lists a vendor's SKU sets only, without its single SKUs. */
        public static boolean isSkuSetOnly() {
            return currentConfig.skuSetOnly;
        }

        /** Whether the console's colour picker uses the new UI (adjust and upload buttons). */
        public static boolean isNewUiEnabled() {
            return currentConfig.newUi;
        }

        public static boolean hasAccountId() {
            // False for the default empty id.
            return !TextUtils.isEmpty(currentConfig.accountId);
        }

        /**
         * Console download configuration
         *
         * @see SkuListDownloader.DownloadConfig
         */
        public static class ConsoleConfig {
            /**
             * Built from the builder defaults: NONE env, empty lists and account id, and every
             * flag false.
             */
            final static ConsoleConfig defaultConfig = new ConsoleConfigBuilder().build();

            final ColorPickerUnit.ConsoleEnv env;

            /** Sku guid list */
            final List<String> skuIds;

            /** Console account id */
            final String accountId;

            final boolean forceRefresh;

            final List<String> extraSkuIds;

            final List<String> skuSetIds;
            final boolean skuSetOnly;
            final boolean newUi;

            public ConsoleConfig(ConsoleConfigBuilder builder) {
                this.env = builder.env;
                // The lists are copied, so later changes to the caller's lists do not reach the
                // config. ImmutableList.copyOf throws on a null list or a null element.
                this.skuIds = ImmutableList.copyOf(builder.skuIds);
                this.accountId = builder.accountId;
                this.forceRefresh = builder.forceRefresh;
                // An empty extra list is stored as the shared empty list instead of a copy.
                if (!CollectionUtils2.isEmpty(builder.extraSkuIds)) {
                    this.extraSkuIds = ImmutableList.copyOf(builder.extraSkuIds);
                } else {
                    this.extraSkuIds =  Collections.emptyList();
                }
                this.skuSetIds = ImmutableList.copyOf(builder.skuSetIds);
                this.skuSetOnly = builder.skuSetOnly;
                this.newUi = builder.newUi;
            }

            public static class ConsoleConfigBuilder {
                ColorPickerUnit.ConsoleEnv env = ColorPickerUnit.ConsoleEnv.NONE;
                List<String> skuIds = Collections.emptyList();
                String accountId = "";
                boolean forceRefresh;
                List<String> extraSkuIds = Collections.emptyList();
                List<String> skuSetIds = Collections.emptyList();
                boolean skuSetOnly;
                boolean newUi;

                public ConsoleConfigBuilder setEnv(ColorPickerUnit.ConsoleEnv env) {
                    this.env = env;
                    return this;
                }

                public ConsoleConfigBuilder setSkuIds(List<String> skuIds) {
                    // The list is stored as given; the copy is made in ConsoleConfig's
                    // constructor.
                    this.skuIds = skuIds;
                    return this;
                }

                public ConsoleConfigBuilder setAccountId(String id) {
                    this.accountId = id;
                    return this;
                }

                public ConsoleConfigBuilder setForceRefresh(boolean forceRefresh) {
                    this.forceRefresh = forceRefresh;
                    return this;
                }

                public ConsoleConfigBuilder setExtraSkuIds(List<String> sukIds) {
                    this.extraSkuIds = sukIds;
                    return this;
                }

                public ConsoleConfigBuilder setSkuSetIds(List<String> skuSetIds) {
                    this.skuSetIds = skuSetIds;
                    return this;
                }

                public ConsoleConfigBuilder setSkuSetOnly(boolean skuSetOnly) {
                    this.skuSetOnly = skuSetOnly;
                    return this;
                }

                public ConsoleConfigBuilder setNewUi(boolean newUi) {
                    this.newUi = newUi;
                    return this;
                }

                public ConsoleConfig build() {
                    return new ConsoleConfig(this);
                }
            }
        }
    }

    public static int getErrorResId(Throwable error) {
        return getErrorResId(error, 0);
    }

    public static int getErrorResId(Throwable throwable, int defaultError) {
        // The checks run in order. An error that is none of the three template exceptions takes
        // the default branch.
        if (throwable instanceof YMKNetworkAPI.TemplateNotFoundException) {
            return R.string.common_error_item_does_not_exist;
        } else if (throwable instanceof YMKNetworkAPI.TemplateNotSupportException) {
            return R.string.Message_Dialog_update_app_to_try;
        } else if (throwable instanceof YMKNetworkAPI.TemplateOutOfDateException) {
            return R.string.Message_Dialog_link_out_of_date;
        } else {
            // Zero means no default was given. With any other error, getErrorResId(e) returns
            // network_not_available, while getErrorResId(e, id) returns id.
            return defaultError == 0 ? R.string.network_not_available : defaultError;
        }
    }

    public static class LanguageSkuDownloader extends SkuDownloader {
        private final String language;
        private final Collection<SkuMetadata> skus;

        public LanguageSkuDownloader(Activity activity, String language, Collection<SkuMetadata> skus) {
            // Ids start empty and are filled from the metadata in download.
            super(activity);
            this.language = language;
            this.skus = skus;
        }

        @Override
        public ListenableFuture<Void> download(boolean showDialogManually, final ConsultationModeUnit.ActivationCallback callback) {
            // The trace is closed in doFinally, after the metadata step succeeds or fails.
            final TraceLogger.TraceSection trace = TraceLogger.begin("SkuDownloader", "downloadSku with language " + language);
            ConsultationLogger.logDebug("SkuDownloader", "downloadSku with language " + language);
            Single.just(skus)
                    .map(new Function<Collection<SkuMetadata>, Collection<SkuMetadata>>() {
                        @Override
                        public Collection<SkuMetadata> apply(Collection<SkuMetadata> skus) throws Exception {
                            // skuIds must be filled before subscribeDownload, which compares the
                            // success count against its size. This map runs on the subscribing
                            // thread, before the switch to the main thread.
                            skuIds.addAll(Collections2.transform(skus, SkuMetadata::getGuid));
                            return skus;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally((Action) trace::close)
                    .subscribe(new Consumer<Collection<SkuMetadata>>() {
                        @Override
                        public void accept(Collection<SkuMetadata> skuMetadatas) throws Exception {
                            // download
                            final boolean ignoreStatus =
                                    QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() &&
                                            YMKNetworkAPI.isTestServer() &&
                                            !ConsultationModeUnit.isFromDeepLink();
                            // The local ignoreStatus above shadows the static field. It is true
                            // only in consultation mode on a test server when not opened from a
                            // deep link, and it becomes forceRefresh below.
                            ConsultationLogger.logDebug("SkuDownloader", "start download sku, ignoreStatus=" + ignoreStatus +
                                    ", consultation enable=" + QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() +
                                    ", isTestServer=" + YMKNetworkAPI.isTestServer() +
                                    ", isActivate=" + ConsultationModeUnit.isFromDeepLink());
                            // Low priority, with the language as task id.
                            com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.DownloadConfig config = new com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.DownloadConfig.DownloadConfigBuilder()
                                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                                    .setForceRefresh(ignoreStatus)
                                    .setTaskId(language)
                                    .build();
                            // No progress dialog is created on this path, so progress updates in
                            // subscribeDownload are skipped.
                            subscribeDownload(SkuManager2.getInstance().downloadSkus(skuMetadatas, config, true), callback);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            // Only errors raised before subscribeDownload land here; later errors
                            // reach resultFuture through subscribeDownload.
                            resultFuture.setException(e);
                        }
                    });

            return resultFuture;
        }
    }

    public static void updateIgnoreStatus() {
        // Cached in a static field, so isIgnoreStatus returns the value from the last call here,
        // not the current preferences.
        SkuDownloader.ignoreStatus =
                QuickLaunchPreferenceHelper.isConsoleMode() ||
                QuickLaunchPreferenceHelper.isSkuListMode();
    }

    public static boolean isIgnoreStatus() {
        return SkuDownloader.ignoreStatus;
    }

    /** At start: drops a sku list or console preview mode left saved by the last run. */
    public static void leavePreviewMode() {
        // Both resets run before ignoreStatus is recomputed, so it ends false once both modes are
        // off.
        SkuListDownloader.resetIfActive();
        ConsoleSkuDownloader.resetIfActive();
        updateIgnoreStatus();
    }
}
