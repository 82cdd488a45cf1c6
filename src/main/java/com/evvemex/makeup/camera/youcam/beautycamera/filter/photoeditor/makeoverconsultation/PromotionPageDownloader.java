/*
 * Resolves the brand's promotion page and keeps a downloaded copy on disk. The brand setting's
 * promotion URL, turned into an action URL, is the key of a collection-id request whose reply
 * names the page URI. WebPageDownloader.WebPageTask then fetches that URI, or reuses a saved copy,
 * into a folder under consultation_promotion_page named by the key, and records the index path in
 * a launch-flag preference keyed by the same string. Each store is rebuilt from that key on every
 * call, so the folder and the preference are the only shared state.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.PromotionPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.CollectionIdRequest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class PromotionPageDownloader {

    /**
     * Completes at once, with no request and no callback, when the brand has no promotion URL.
     * Otherwise callback.onActivated runs only after the page is stored.
     */
    static Completable downloadPromotionPage(final ConsultationModeUnit.ActivationCallback callback) {
        String promotionPageUrl = ConsultationModeUnit.getBrandSetting().getPromotionUrl();
        if (ActionUrlHelper.hasUrl(promotionPageUrl)) {
            ConsultationModeUnit.log("Test_Log", "start download promotion page");
            // Failures are logged and still passed on to the subscriber. The doFinally log runs on
            // completion, error or disposal.
            return downloadPageAndRun(ActionUrlHelper.getActionUrl(promotionPageUrl), callback)
                    .doOnError((Consumer<Throwable>) throwable -> {
                        ConsultationModeUnit.log("Test_Log", "download promotion page failed", throwable);
                    }).doFinally(() -> {
                        ConsultationModeUnit.log("Test_Log", "download promotion page finish");
                    });
        } else {
            ConsultationModeUnit.log("Test_Log", "download promotion page complete with empty result");
            return Completable.complete();
        }
    }

    /**
     * Uses the EMPTY callback, so nothing is notified. pageUrl serves as request key, folder name
     * and preference key at once.
     */
    public static Completable downloadPage(String pageUrl) {
        return downloadPageAndRun(pageUrl, ConsultationModeUnit.ActivationCallback.EMPTY);
    }

    /**
     * fetchPagePath turns the key into a page URI first, and only then is the WebPageTask built.
     * ignoreElement drops the key the task emits, so callers see completion only.
     */
    private static Completable downloadPageAndRun(final String pageUrl, final ConsultationModeUnit.ActivationCallback callback) {
        return fetchPagePath(pageUrl)
                .flatMapCompletable(new Function<String, CompletableSource>() {
                    @Override
                    public CompletableSource apply(String pageUri) throws Exception {
                        // The page URL becomes the task key and the fetched URI the download
                        // address, while the store is derived from the page URL.
                        return new WebPageDownloader.WebPageTask(pageUrl, pageUri, createPageStore(pageUrl))
                                .downloadPage()
                                .ignoreElement()
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        // Skipped when the download or the index search fails,
                                        // since doOnComplete fires only on success.
                                        callback.onActivated();
                                    }
                                });
                    }
                });
    }

    /**
     * Null when no saved path for this URL points at an existing file.
     */
    public static File getPageFile(String pageUrl) {
        return createPageStore(pageUrl).getPageFile();
    }

    /**
     * Deletes every saved promotion page: each folder name under consultation_promotion_page is
     * read back as a page key and its store is cleared.
     */
    static Completable listDownloadedPages() {
        return Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                File dir = new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page");
                if (dir.exists()) {
                    // File.list returns null on an I/O error. Null and empty both give an empty
                    // list, and merging no Completables completes at once.
                    String[] carouselNames = dir.list();
                    if (carouselNames != null && carouselNames.length > 0) {
                        return Lists.newArrayList(carouselNames);
                    }
                }
                return Collections.emptyList();
            }
        }).flatMapCompletable(new Function<List<String>, CompletableSource>() {
            @Override
            public CompletableSource apply(List<String> savedPages) throws Exception {
                List<Completable> uselessPages = Lists.newArrayList();
                for (String page : savedPages) {
                    // Rebuilding the store from the folder name gives the same folder and the
                    // preference keyed by that name, so both are cleared together.
                    uselessPages.add(createPageStore(page)
                            .clearPage());
                }
                // merge subscribes to all clears together on the io scheduler and fails as soon as
                // any clear fails.
                return Completable.merge(uselessPages)
                        .subscribeOn(Schedulers.io());
            }
        });
    }

    /**
     * The brand setting is read on subscription, not here. A promotion URL yields 1 and none
     * yields 0, the same test downloadPromotionPage uses.
     */
    static Single<Integer> downloadCount() {
        ConsultationModeUnit.log("Test_Log", "start create promotion page download count single");
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                ConsultationModeUnit.log("Test_Log", "promotion page download count single begin");
                String promotionPageUrl = ConsultationModeUnit.getBrandSetting().getPromotionUrl();
                if (ActionUrlHelper.hasUrl(promotionPageUrl)) {
                    ConsultationModeUnit.log("Test_Log", "promotion page download count single return 1");
                    return 1;
                } else {
                    ConsultationModeUnit.log("Test_Log", "promotion page download count single return 0");
                    return 0;
                }
            }
        });
    }

    /**
     * Maps the reply to the value of the item stored under the same key, which is the URI to
     * download.
     */
    private static Single<String> fetchPagePath(final String pageKey) {
        return fetchPageStatus(pageKey)
                .map(new Function<PromotionPageResponse.Pages, String>() {
                    @Override
                    public String apply(PromotionPageResponse.Pages entry) throws Exception {
                        return entry.getItem(pageKey).value;
                    }
                });
    }

    /**
     * One request per key. The reply is delivered on the io scheduler, so the following map and
     * download run there rather than on the caller's thread.
     */
    public static Single<PromotionPageResponse.Pages> fetchPageStatus(final String pageKey) {
        return new CollectionIdRequest(ImmutableList.of(pageKey))
                .execute()
                .observeOn(Schedulers.io());
    }

    /**
     * Example: key abc gives folder <download folder>/consultation_promotion_page/abc, with
     * preference entries read, written and cleared under abc.
     */
    private static WebPageDownloader.WebPageStore createPageStore(final String pageUrl) {
        return new WebPageDownloader.CachedWebPage(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/" + pageUrl),
                new WebPageDownloader.PagePreference() {
            @Override
            public String getSavedUrl() {
                return QuickLaunchPreferenceHelper.LaunchFlags.getPageUrl(pageUrl);
            }

            @Override
            public void saveUrl(String pageUri) {
                QuickLaunchPreferenceHelper.LaunchFlags.setPageUrl(pageUrl, pageUri);
            }

            @Override
            public void clearSavedUrl() {
                QuickLaunchPreferenceHelper.LaunchFlags.clearPageUrl(pageUrl);
            }
        });
    }

}
