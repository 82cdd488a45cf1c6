/*
 * Wipes app state at several depths. resetAppData clears preferences and then calls clearCaches,
 * which drops the SKU static caches and the download folder and resets the database.
 * clearUserCaches and clearAllCaches run while holding the SkuManager2 instance's monitor. They
 * cancel network tasks and empty the makeup, SKU and ItemSource caches, the per-category film rows
 * and the related preferences, timing each step in its own TraceLogger section. clearAllAsync
 * cancels network tasks asynchronously and then deletes the shared preference files, the database,
 * the download folder and the app's cache and files directories, while clearApplicationUserData
 * hands the whole wipe to the system.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmCategoryDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupMetadataRepository;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.NetworkCache;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.ExtraPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.CacheProviders;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.io.File;
import java.util.Collection;
import java.util.Objects;

public final class CleanHelper {

    /**
     * Preferences are cleared synchronously before the caches. The extra preference clear is
     * handed to FutureBinder.bind and not awaited here.
     */
    public static void resetAppData() {
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clearAll();
        clearCaches();

        FutureBinder.bind(ExtraPreferenceHelper.clearAll());
        CacheProviders.clearAll();
    }

    /**
     * Removes the SKU static caches and the whole download folder and resets the database, but
     * leaves preferences in place; resetAppData calls this after clearing preferences.
     */
    public static void clearCaches() {
        SkuManager2.getInstance();
        SkuManager2.cleanUpStaticCaches();
        deleteDownloadFolder();
        AppContextHolder.resetDatabase();
    }

    /**
     * Deletes the download folder and everything in it; a missing path or a plain file at that
     * path is left alone, so a repeat call does nothing.
     */
    private static void deleteDownloadFolder() {
        File defaultDownloadFolder = new File(DownloadFolderHelper.getDownloadFolder());
        if (defaultDownloadFolder.exists() && defaultDownloadFolder.isDirectory()) {
            FileUtils2.deleteRecursively(defaultDownloadFolder);
        }
    }

    /**
     * Cancels all network tasks and clears the makeup, SKU, video consultation and network caches.
     */
    static void clearUserCaches() {
        // Locks on the SkuManager2 singleton; clearAllCaches already holds this monitor when it
        // calls here, and Java monitors are reentrant, so the nested lock does not block.
        synchronized (SkuManager2.getInstance()) {
            // Each step sits in its own TraceLogger section, closed right after, so a trace times
            // the steps separately; the labels are the strings given here and do not always match
            // the method called.
            TraceLogger.TraceSection _clear = TraceLogger.begin("CleanHelper", "NetworkManager.getInstance().cancelAllTask");
            // Network tasks are cancelled first, before any database rows or SKU data below are
            // removed.
            NetworkManager.getInstance().cancelAllTask();
            _clear.close();
            _clear = TraceLogger.begin("CleanHelper", "MakeupItemDAO.deleteAll");
            MakeupMetadataRepository.clear(AppContextHolder.getWritableDatabase());
            _clear.close();
            _clear = TraceLogger.begin("CleanHelper", "SkuManager.getInstance().cancelAllDownloads");
            SkuManager2.getInstance().cleanUpDynamicCaches();
            _clear.close();
            _clear = TraceLogger.begin("CleanHelper", "SkuManager.getInstance().clearAll");
            SkuManager2.getInstance().clearAll();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "clearVideoConsultationProducts");
            VideoConsultationUtility.clearVideoConsultationProducts();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "NetworkCache.clearAll");
            NetworkCache.clearAll();
            _clear.close();
        }
    }

    /**
     * Does nothing below API 19, where ActivityManager.clearApplicationUserData does not exist;
     * requireNonNull throws if the activity service is unavailable.
     */
    public static void clearApplicationUserData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager) Objects.requireNonNull(Globals.getInstance().getSystemService(Context.ACTIVITY_SERVICE))).clearApplicationUserData();
        }
    }

    /**
     * Clears the SKU data and all caches, and removes the category related preferences.
     */
    public static void clearAllCaches() {
        // Holds the SkuManager2 monitor for the whole sequence, including the nested
        // clearUserCaches call, so other code locking the same object cannot run between the
        // steps.
        synchronized (SkuManager2.getInstance()) {
            // _all spans the full sequence and is closed last, while _clear is reused for each
            // single step.
            TraceLogger.TraceSection _all = TraceLogger.begin("CleanHelper", "cleanSkuAndAllCaches");
            clearUserCaches();

            TraceLogger.TraceSection _clear = TraceLogger.begin("CleanHelper", "MakeupItemTreeManager.INSTANCE.cleanCache");
            MakeupItemTreeManager.INSTANCE.cleanCache();
            _clear.close();
            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_LIST.clearCache");
            ItemSource.AD_UNIT_LIST.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.AD_UNIT_CONTENT.clearCache");
            ItemSource.AD_UNIT_CONTENT.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.NATIVE_AD.clearCache");
            ItemSource.NATIVE_AD.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.YCS_TILE.clearCache");
            ItemSource.YCS_TILE.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.YMK_LAUNCHER_LIVE_BANNER");
            ItemSource.YMK_LAUNCHER_LIVE_BANNER.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE");
            ItemSource.INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION");
            ItemSource.INPLACE_MAKEUP_COLLECTION.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.INPLACE_MAKEUP_COLLECTION_METADATA");
            ItemSource.INPLACE_MAKEUP_COLLECTION_METADATA.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION");
            ItemSource.TOP_N_MAKEUP_COLLECTION.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.TOP_N_MAKEUP_COLLECTION_METADATA");
            ItemSource.TOP_N_MAKEUP_COLLECTION_METADATA.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "CollageTemplateRequest.deleteDownloadContent");
            CollageTemplateRequest.deleteDownloadContent();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "PeriodicCacheUtils.BC_POST.clearCache");
            ItemSource.BC_POST.clear();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "TutorialHelper.clearMap");
            TutorialHelper.clearMap();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "MakeupStoreShoppingHelper.clearMap");
            MakeupStoreShoppingHelper.clearMap();
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "CategoryMetadataDAO.getAll");
            // Categories are read before their rows go, because each id is needed to remove its
            // preferences and film rows; the category table is cleared only after the loop. With
            // three categories the loop removes three last-modified keys, three total counts and
            // three sets of film rows.
            Collection<FilmCategory> categories = FilmCategoryDao.getAll(AppContextHolder.getReadableDatabase());
            _clear.close();
            for (FilmCategory category : categories) {
                _clear = TraceLogger.begin("CleanHelper", "CategoryMetadata=" + category.getCategoryId());
                _clear.close();

                _clear = TraceLogger.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
                // The last-modified preference takes the id as a string, while the total count
                // takes it unchanged.
                PreferenceHelper.removeBeautyCategoryLastModified(String.valueOf(category.getCategoryId()));
                _clear.close();

                _clear = TraceLogger.begin("CleanHelper", "PreferenceHelper.removeBeautyFilmTotalCount");
                PreferenceHelper.removeBeautyFilmTotalCount(category.getCategoryId());
                _clear.close();

                _clear = TraceLogger.begin("CleanHelper", "BeautyFilmMetadataDAO.deleteAll");
                FilmDao.clear(AppContextHolder.getWritableDatabase(), category.getCategoryId());
                _clear.close();
            }

            _clear = TraceLogger.begin("CleanHelper", "PreferenceHelper.removeBeautyCategoryLastModified");
            // Removes the last-modified entry kept under the aggregate key, which no single
            // category id covers.
            PreferenceHelper.removeBeautyCategoryLastModified("KEY_BEAUTY_CATEGORY_ALL");
            _clear.close();

            _clear = TraceLogger.begin("CleanHelper", "CategoryMetadataDAO.deleteAll");
            FilmCategoryDao.clear(AppContextHolder.getWritableDatabase());
            _clear.close();

            // resetAppData also clears these providers.
            CacheProviders.clearAll();

            _clear = TraceLogger.begin("CleanHelper", "PreferenceHelper.removeIbonHtmlPackUrl");
            PreferenceHelper.removeIbonHtmlPackUrl();
            _clear.close();
            _all.close();
        }
    }

    /**
     * The clearing task runs only after the cancellation Completable completes; nothing happens
     * until a subscriber subscribes, and an error from the cancellation skips the clearing.
     */
    public static Completable clearAllAsync() {
        return NetworkManager.getInstance().cancelAllTaskAsync().andThen(createClearAllTask());
    }

    /**
     * fromRunnable defers the work until subscription; the runnable removes the shared_prefs
     * directory, resets the database, deletes the download folder and then the internal and
     * external cache and files directories.
     */
    private static CompletableSource createClearAllTask() {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // Clear all shared prefs:
                clearSharedPrefsDir();

                AppContextHolder.resetDatabase();

                // Remove download folder:
                deleteDownloadFolder();

                com.bumptech.glide.Glide.with(Globals.getInstance()).asGif();

                // Remove various folders:
                FileUtils2.deleteRecursively(new File(Globals.getCacheDirPath()));
                FileUtils2.deleteRecursively(new File(Globals.getFilesDirPath()));
                FileUtils2.deleteRecursively(new File(Globals.getExternalCacheDirPath()));
                FileUtils2.deleteRecursively(new File(Globals.getExternalFilesDirPath()));
            }
        });
    }

    /**
     * Returns without deleting anything when the data directory cannot be found or shared_prefs
     * does not exist yet.
     */
    private static void clearSharedPrefsDir() {
        // Get dir of shared preferences
        File sharedPrefsDir = getSharedPrefsDir(Globals.getInstance());
        if (sharedPrefsDir == null || !sharedPrefsDir.exists()) {
            return;
        }

        // Remove all
        FileUtils2.deleteRecursively(sharedPrefsDir);
    }

    /**
     * Builds the path from the package's dataDir plus shared_prefs; logs and returns null when the
     * package manager cannot find this app's own package name.
     */
    private static File getSharedPrefsDir(Context context) {
        PackageManager pm = context.getPackageManager();
        String dataDir;
        try {
            dataDir = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("CleanHelper", e);
            return null;
        }
        return new File(dataDir + "/shared_prefs");
    }
}
