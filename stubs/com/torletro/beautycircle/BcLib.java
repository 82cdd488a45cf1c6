package com.torletro.beautycircle;

import com.torletro.beautycircle.controller.activity.LiveAudienceActivity;
import com.torletro.beautycircle.controller.activity.PostActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torletro.beautycircle.controller.fragment.DiscoverFragment;
import com.torletro.beautycircle.controller.fragment.ExpandablePage;
import com.torletro.beautycircle.utility.AccountManagerUtils;
import com.torletro.beautycircle.utility.PostInitCallbacks;


/**
 * Stands in for outside code: the community SDK's entry point. It holds the SDK's settings, the
 * classes of its tab pages and the cloud album backup.
 */
public final class BcLib {
    /** The community server choices of the debug selector; the first is the default. */
    private static final String[] SERVERS = {"Production", "Demo"};

    private static volatile BcLib instance;
    private static volatile Context context;
    private static Class<? extends Activity> mainPageClass;
    private static Class<? extends PostActivity> postPageClass;
    private static Class<? extends LiveAudienceActivity> livePageClass;
    private static Class<? extends Activity> callHistoryPageClass;
    private static int[] featureIds = new int[0];

    private BcLib() {
    }

    public static BcLib getInstance() {
        if (instance == null) {
            synchronized (BcLib.class) {
                if (instance == null) {
                    instance = new BcLib();
                    PostInitCallbacks.onPostInit();
                }
            }
        }
        return instance;
    }

    /** The application context, taken from the running application. */
    public static Context getContext() {
        if (context == null) {
            Application app = android.app.ActivityThread.currentApplication();
            context = app != null ? app.getApplicationContext() : null;
        }
        return context;
    }

    public static String getVersion() {
        return "1.0";
    }

    public static boolean isDebugMode() {
        return BcPreferences.get().getBoolean("DebugMode", false);
    }

    public static boolean isLoggedIn() {
        return AccountManagerUtils.getUserData(getContext(), AccountManagerUtils.KEY_ACCOUNT_TOKEN) != null;
    }

    public static void setFeatureIds(int[] ids) {
        featureIds = ids.clone();
    }

    public static void setMainPageClass(Class<? extends Activity> cls) {
        mainPageClass = cls;
    }

    public static Class<? extends Activity> getMainPageClass() {
        return mainPageClass;
    }

    /** The app's own post page (a PostActivity), which post links and post calls open; null for the SDK's. */
    public static void setPostPageClass(Class<? extends PostActivity> cls) {
        postPageClass = cls;
    }

    public static Class<? extends Activity> getPostPageClass() {
        return postPageClass != null ? postPageClass : PostActivity.class;
    }

    /** The app's own live show page (a LiveAudienceActivity), which live links and live calls open; null for the SDK's. */
    public static void setLivePageClass(Class<? extends LiveAudienceActivity> cls) {
        livePageClass = cls;
    }

    public static Class<? extends Activity> getLivePageClass() {
        return livePageClass != null ? livePageClass : LiveAudienceActivity.class;
    }

    /** The app's call history page with one adviser, which the advisors list opens. */
    public static void setCallHistoryPageClass(Class<? extends Activity> cls) {
        callHistoryPageClass = cls;
    }

    public static Class<? extends Activity> getCallHistoryPageClass() {
        return callHistoryPageClass;
    }

    public static Class<? extends ExpandablePage> getDiscoverPageClass() {
        return DiscoverFragment.class;
    }

    public static Class<? extends ExpandablePage> getSearchPageClass() {
        return ExpandablePage.SearchPage.class;
    }

    public static Class<? extends ExpandablePage> getShopPageClass() {
        return ExpandablePage.ShopPage.class;
    }

    public static Class<? extends ExpandablePage> getNotificationsPageClass() {
        return ExpandablePage.NotificationsPage.class;
    }

    public static Class<? extends ExpandablePage> getMePageClass() {
        return ExpandablePage.MePage.class;
    }

    public static boolean shouldShowLongPressTutorial() {
        return BcPreferences.get().getBoolean("ShowLongPressTutorial", true);
    }

    public static void setShowLongPressTutorial(boolean show) {
        BcPreferences.get().edit().putBoolean("ShowLongPressTutorial", show).apply();
    }

    /** Clears the last registration's leftovers before the registration page opens. */
    public static void prepareRegistration() {
        BcPreferences.get().edit().remove("RegistrationEmail").apply();
    }

    public static String getServerName() {
        return BcPreferences.get().getString("ServerName", SERVERS[0]);
    }

    /** Lets the tester pick the community server; onChanged runs after a pick. */
    public static void showServerSelector(Activity activity, final Runnable onChanged) {
        new AlertDialog.Builder(activity)
                .setTitle("Server")
                .setItems(SERVERS, (dialog, which) -> {
                    BcPreferences.get().edit().putString("ServerName", SERVERS[which]).apply();
                    if (onChanged != null) {
                        onChanged.run();
                    }
                })
                .show();
    }

    public CloudAlbumBackup cloudAlbumBackup() {
        return new CloudAlbumBackup();
    }

    /**
     * Settings of one cloud album backup run. The community server can't be reached here, so a
     * run keeps its settings in the preferences and uploads nothing.
     */
    public static final class CloudAlbumBackup {
        private boolean autoBackup;
        private int backupType;
        private String[] folders = new String[0];
        private String exportFolder;
        private long delay;

        public CloudAlbumBackup setAutoBackup(boolean autoBackup) {
            this.autoBackup = autoBackup;
            return this;
        }

        public CloudAlbumBackup setBackupType(int backupType) {
            this.backupType = backupType;
            return this;
        }

        public CloudAlbumBackup setFolders(String[] folders) {
            this.folders = folders.clone();
            return this;
        }

        public CloudAlbumBackup setExporter(Object exporter) {
            return this;
        }

        public CloudAlbumBackup setExportFolder(String exportFolder) {
            this.exportFolder = exportFolder;
            return this;
        }

        public CloudAlbumBackup setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public void start() {
            new Handler(Looper.getMainLooper()).postDelayed(() -> BcPreferences.get().edit()
                    .putBoolean("CloudAlbumServiceAutoBackup", autoBackup)
                    .putInt("CloudAlbumServiceBackupType", backupType)
                    .putString("CloudAlbumServiceFolders", String.join("\n", folders))
                    .putString("CloudAlbumServiceExportFolder", exportFolder)
                    .apply(), delay);
        }
    }
}
