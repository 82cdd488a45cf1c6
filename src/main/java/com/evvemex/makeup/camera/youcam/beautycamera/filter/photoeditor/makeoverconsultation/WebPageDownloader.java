/*
 * Downloads the brand's web pages into fixed folders under consultation_web_page and turns their
 * saved index files into file URLs. Each page pairs a WebPageTask with a CachedWebPage. The task
 * downloads its URL unless a saved copy is present, finds index.html in the result and records its
 * absolute path. The CachedWebPage keeps that path in a launch-flag preference and the files in
 * its folder. Stores are rebuilt on each call and hold nothing themselves, so a page counts as
 * present only while its saved path exists on disk.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.google.common.collect.ImmutableList;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public final class WebPageDownloader {

    /**
     * Builds one task per non-empty brand URL and runs them all at once. With delayErrors set, a
     * failed page does not cancel the others, and the error surfaces after all finish.
     * callback.onActivated fires once per page that is downloaded or found on disk.
     */
    static Completable downloadWebPages(final ConsultationModeUnit.ActivationCallback callback) {
        ConsultationModeUnit.log("Test_Log", "start download web page");

        // getBrandSetting is read here, when the Completable is built, not when it is subscribed.
        return Observable.just(ConsultationModeUnit.getBrandSetting())
                .concatMapIterable(new Function<ConsultationModeUnit.BrandSetting, Iterable<WebPageTask>>() {
                    @Override
                    public Iterable<WebPageTask> apply(ConsultationModeUnit.BrandSetting setting) throws Exception {
                        ConsultationModeUnit.log("Test_Log", "start create web page downloader from setting");
                        return WebPageDownloader.createPageTasks(setting);
                    }
                })
                .flatMapCompletable(new Function<WebPageTask, CompletableSource>() {
                    @Override
                    public CompletableSource apply(WebPageTask newPageTask) throws Exception {
                        return newPageTask.downloadPage()
                                .ignoreElement()
                                .doOnComplete(callback::onActivated);
                    }
                }, true)
                .doOnError((Consumer<Throwable>) throwable -> {
                    ConsultationModeUnit.log("Test_Log", "download web page failed", throwable);
                }).doFinally(() -> {
                    ConsultationModeUnit.log("Test_Log", "download web page finish");
                });
    }

    /**
     * Here code is the download address, and IBON_PAGE is the key the Single emits once the index
     * path is saved. No other method here downloads this page.
     */
    public static Single<String> downloadIbonPage(String code) {
        return new WebPageTask("IBON_PAGE", code, ibonStore())
                .downloadPage();
    }

    /**
     * Counted at call time from the QR, share and expired-brand URLs; the virtual try-on URL is
     * not counted. Example: QR and share set with expired-brand empty gives 2.
     */
    static Single<Integer> countWebPageDownloads() {
        ConsultationModeUnit.log("Test_Log", "Start create web page download count single");
        final ConsultationModeUnit.BrandSetting brandSetting = ConsultationModeUnit.getBrandSetting();
        int webPageCount = 0;
        if (!TextUtils.isEmpty(brandSetting.getQrCodeUrl())) {
            webPageCount++;
        }
        if (!TextUtils.isEmpty(brandSetting.getSharePageUrl())) {
            webPageCount++;
        }
        if (!TextUtils.isEmpty(brandSetting.getExpiredBrandUrl())) {
            webPageCount++;
        }
        ConsultationModeUnit.log("Test_Log", "Finish create web page download count single");
        return Single.just(webPageCount);
    }

    /**
     * Runs clearPage on the QR, share, ibon and expired-brand stores together on the io scheduler,
     * deleting each saved path and folder. The virtual try-on store is left as it is.
     */
    static Completable downloadAllWebPages() {
        return Completable.merge(ImmutableList.of(
                qrCodeStore().clearPage(),
                shareStore().clearPage(),
                ibonStore().clearPage(),
                expiredBrandStore().clearPage()))
                .subscribeOn(Schedulers.io());
    }

    public static File getQrCodeFile() {
        return qrCodeStore().getPageFile();
    }

    /**
     * Returns the empty string rather than null when no QR page is on disk.
     */
    public static String getQrCodePath() {
        File qrCodeFile = qrCodeStore().getPageFile();
        return qrCodeFile != null ? qrCodeFile.getAbsolutePath() : "";
    }

    /**
     * True only while the saved QR path points at an existing file.
     */
    static boolean hasQrCode() {
        return getQrCodeFile() != null;
    }

    public static File getSharePageFile() {
        return shareStore().getPageFile();
    }

    public static File getIbonPageFile() {
        return ibonStore().getPageFile();
    }

    public static File getExpiredBrandPageFile() {
        return expiredBrandStore().getPageFile();
    }

    public static File getVirtualTryonPageFile() {
        return virtualTryonStore().getPageFile();
    }

    public static String getIbonPageUrl() {
        File ibonPage = getIbonPageFile();
        return ibonPage == null ? "" : "file://" + ibonPage + "?locale=" + Value.getLanguage();
    }

    public static String getSharePageUrl() {
        File sharePage = getSharePageFile();
        // Same form as the ibon URL, with the launch-flag language, plus &android=1. Empty when no
        // share page is on disk.
        return sharePage == null ? "" : "file://" + sharePage +
                "?locale=" + QuickLaunchPreferenceHelper.LaunchFlags.getLanguage() + "&android=1";
    }

    public static String getExpiredBrandPageUrl() {
        File expiredBrandPage = getExpiredBrandPageFile();
        return expiredBrandPage == null ? "" : "file://" + expiredBrandPage +
                "?locale=" + QuickLaunchPreferenceHelper.LaunchFlags.getLanguage();
    }

    public static String getVirtualTryonPageUrl() {
        File virtualTryonPage = getVirtualTryonPageFile();
        // No query string is added for the virtual try-on page.
        return virtualTryonPage == null ? "" : "file://" + virtualTryonPage;
    }

    /**
     * Tasks follow the order QR, share, expired brand, virtual try-on. A null or empty URL adds no
     * task.
     */
    private static Iterable<WebPageTask> createPageTasks(ConsultationModeUnit.BrandSetting setting) {
        Collection<WebPageTask> webPageTaskList = new ArrayList<>();
        String qrCodeUrl = setting.getQrCodeUrl();
        if (!TextUtils.isEmpty(qrCodeUrl)) {
            webPageTaskList.add(new WebPageTask("QR_CODE_PAGE", qrCodeUrl, qrCodeStore()));
        }

        String shareUrl = setting.getSharePageUrl();
        if (!TextUtils.isEmpty(shareUrl)) {
            webPageTaskList.add(new WebPageTask("SHARE_PAGE", shareUrl, shareStore()));
        }

        String expiredBrandUrl = setting.getExpiredBrandUrl();
        if (!TextUtils.isEmpty(expiredBrandUrl)) {
            webPageTaskList.add(new WebPageTask("EXPIRED_BRAND_PAGE", expiredBrandUrl, expiredBrandStore()));
        }

        String virtualTryonUrl = setting.getVirtualTryonUrl();
        if (!TextUtils.isEmpty(virtualTryonUrl)) {
            webPageTaskList.add(new WebPageTask("VIRTUAL_TRYON_FILTER_PAGE", virtualTryonUrl, virtualTryonStore()));
        }
        return webPageTaskList;
    }

    /**
     * Each store pairs a fixed folder with the getter, setter and clearer of one launch-flag
     * preference slot. The store factories differ only in those two.
     */
    private static WebPageStore qrCodeStore() {
        return new CachedWebPage(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/QR_CODE_PAGE"),
                new PagePreference() {
                    @Override
                    public String getSavedUrl() {
                        return QuickLaunchPreferenceHelper.LaunchFlags.getQrCodeUrl();
                    }

                    @Override
                    public void saveUrl(String pageUri) {
                        QuickLaunchPreferenceHelper.LaunchFlags.setQrCodeUrl(pageUri);
                    }

                    @Override
                    public void clearSavedUrl() {
                        QuickLaunchPreferenceHelper.LaunchFlags.clearQrCodeUrl();
                    }
                });
    }

    /**
     * Share page: folder SHARE_PAGE and the share page preference slot.
     */
    private static WebPageStore shareStore() {
        return new CachedWebPage(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/SHARE_PAGE"),
                new PagePreference() {
                    @Override
                    public String getSavedUrl() {
                        return QuickLaunchPreferenceHelper.LaunchFlags.getSharePageUrl();
                    }

                    @Override
                    public void saveUrl(String pageUri) {
                        QuickLaunchPreferenceHelper.LaunchFlags.setSharePageUrl(pageUri);
                    }

                    @Override
                    public void clearSavedUrl() {
                        QuickLaunchPreferenceHelper.LaunchFlags.clearSharePageUrl();
                    }
                });
    }

    /**
     * Ibon page: folder IBON_PAGE and the ibon page preference slot.
     */
    private static WebPageStore ibonStore() {
        return new CachedWebPage(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/IBON_PAGE"),
                new PagePreference() {
                    @Override
                    public String getSavedUrl() {
                        return QuickLaunchPreferenceHelper.LaunchFlags.getIbonPageUrl();
                    }

                    @Override
                    public void saveUrl(String pageUri) {
                        QuickLaunchPreferenceHelper.LaunchFlags.setIbonPageUrl(pageUri);
                    }

                    @Override
                    public void clearSavedUrl() {
                        QuickLaunchPreferenceHelper.LaunchFlags.clearIbonPageUrl();
                    }
                });
    }

    /**
     * Expired-brand page: folder EXPIRED_BRAND_PAGE and its own preference slot.
     */
    private static WebPageStore expiredBrandStore() {
        return new CachedWebPage(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/EXPIRED_BRAND_PAGE"),
                new PagePreference() {
                    @Override
                    public String getSavedUrl() {
                        return QuickLaunchPreferenceHelper.LaunchFlags.getExpiredBrandPageUrl();
                    }

                    @Override
                    public void saveUrl(String pageUri) {
                        QuickLaunchPreferenceHelper.LaunchFlags.setExpiredBrandPageUrl(pageUri);
                    }

                    @Override
                    public void clearSavedUrl() {
                        QuickLaunchPreferenceHelper.LaunchFlags.clearExpiredBrandPageUrl();
                    }
                });
    }

    /**
     * Virtual try-on page: folder VIRTUAL_TRYON_FILTER_PAGE and its own preference slot.
     */
    private static WebPageStore virtualTryonStore() {
        return new CachedWebPage(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_web_page/VIRTUAL_TRYON_FILTER_PAGE"),
                new PagePreference() {
                    @Override
                    public String getSavedUrl() {
                        return QuickLaunchPreferenceHelper.LaunchFlags.getVirtualTryonPageUrl();
                    }

                    @Override
                    public void saveUrl(String pageUri) {
                        QuickLaunchPreferenceHelper.LaunchFlags.setVirtualTryonPageUrl(pageUri);
                    }

                    @Override
                    public void clearSavedUrl() {
                        QuickLaunchPreferenceHelper.LaunchFlags.clearVirtualTryonPageUrl();
                    }
                });
    }

    /**
     * Persists one page's saved index path. The implementations here map it onto launch-flag
     * preferences.
     */
    interface PagePreference {

        String getSavedUrl();

        void saveUrl(String pageUri);

        void clearSavedUrl();
    }

    /**
     * Where a page's files live and how its saved index path is read, written and cleared.
     */
    interface WebPageStore {

        File getDirectory();

        void setPagePath(String pagePath);

        File getPageFile();

        Completable clearPage();
    }

    /**
     * Holds no state beyond the folder and preference it is given, and both must be non-null.
     */
    final static class CachedWebPage implements WebPageStore {

        private final File directory;
        private final PagePreference preference;

        CachedWebPage(File directory, PagePreference preference) {
            this.directory = Objects.requireNonNull(directory);
            this.preference = Objects.requireNonNull(preference);
        }

        @Override
        public File getDirectory() {
            return directory;
        }

        @Override
        public File getPageFile() {
            // The saved value is taken as a file path and checked on disk each time. A deleted
            // folder therefore makes this null even while the preference still holds a path.
            File savedPageFile = new File(preference.getSavedUrl());
            return savedPageFile.exists() ? savedPageFile : null;
        }

        @Override
        public void setPagePath(String path) {
            // Only records the path; nothing is written to disk.
            preference.saveUrl(path);
        }

        @Override
        public Completable clearPage() {
            // Deferred until subscribed. The preference is cleared before the folder is deleted,
            // and an exception from either fails the Completable.
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    preference.clearSavedUrl();
                    FileUtils2.delete(directory);
                }
            });
        }
    }

    /**
     * pageKey is only the value emitted on success; the folder and preference come from store.
     */
    final static class WebPageTask {

        private final String pageKey;
        private final String url;
        private final WebPageStore store;

        WebPageTask(String pageKey, String url, WebPageStore store) {
            this.pageKey = Objects.requireNonNull(pageKey);
            this.url = Objects.requireNonNull(url);
            this.store = Objects.requireNonNull(store);
        }

        /**
         * Reuses the folder when it and the saved index both exist, otherwise downloads. Either
         * way, it searches the resulting path for index.html, saves that path and emits pageKey.
         */
        Single<String> downloadPage() {
            return Single.just(store.getDirectory())
                    .flatMap(new Function<File, SingleSource<String>>() {
                        @Override
                        public SingleSource<String> apply(File directory) throws Exception {
                            File savedPageFile = store.getPageFile();
                            // On reuse the folder path, not the saved file, is returned, so the
                            // index search and the save run again over the existing copy.
                            if (directory.exists() && savedPageFile != null && savedPageFile.exists()) {
                                return Single.just(directory.getPath()); //if file exist
                            } else {
                                return downloadFile(directory);
                            }
                        }

                        private SingleSource<String> downloadFile(File directory) throws IOException {
                            // URI.create throws IllegalArgumentException for a malformed address,
                            // which fails the Single before any request is made.
                            final URI uri = URI.create(url);
                            // The path reported by the completion event becomes the root of the
                            // following index search.
                            return new FileDownloadRequest()
                                    .setUri(uri)
                                    .setFolder(DownloadFolderHelper.getFolderForUri(uri))
                                    .setFile(directory)
                                    .setTaskManager(NetworkTaskManagerProvider.getTaskManager())
                                    .execute()
                                    .map(new Function<DownloadCompleteEvent, String>() {
                                        @Override
                                        public String apply(DownloadCompleteEvent event) throws Exception {
                                            return event.getFile().getPath();
                                        }
                                    });
                        }
                    })
                    .map(new Function<String, String>() {
                        @Override
                        public String apply(String pagePath) throws Exception {
                            // A missing index.html fails the Single with FileNotFoundException and
                            // leaves the saved path as it was.
                            File indexFile = findIndexFile(new File(pagePath), "index.html");
                            if (indexFile == null) {
                                throw new FileNotFoundException("index html is missing");
                            } else {
                                store.setPagePath(indexFile.getAbsolutePath());
                                return pageKey;
                            }
                        }

                        // Depth-first search. In each folder, entries named index.html in any case
                        // are tried first; only when there are none are all entries searched. The
                        // first hit wins, and a plain file matches its name in any case.
                        private File findIndexFile(File dir, String fileName) {
                            if (dir.isDirectory()) {
                                File[] indexFileList = dir.listFiles((file, name) -> matchesName(fileName, file, name));
                                // Example: a folder holding css and site/index.html has no direct
                                // match, so all entries are searched and the index under site is
                                // found by recursion.
                                if (indexFileList == null || indexFileList.length <= 0) {
                                    indexFileList = dir.listFiles(); //create file list
                                }
                                for (File indexFile : indexFileList) {
                                    File file = findIndexFile(indexFile, fileName); //compare file name and find index
                                    if (file != null) {
                                        return file;
                                    }
                                }
                                // No entry held a match, so the caller moves on to its next entry.
                                return null;
                            } else {
                                if (dir.getName().equalsIgnoreCase(fileName)) {
                                    return dir;
                                } else {
                                    return null;
                                }
                            }
                        }

                        private boolean matchesName(String fileName, File file, String name) {
                            return name.equalsIgnoreCase(fileName);
                        }
                    });
        }

    }
}
