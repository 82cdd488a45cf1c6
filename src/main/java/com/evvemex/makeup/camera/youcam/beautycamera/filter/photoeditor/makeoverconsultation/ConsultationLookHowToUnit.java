package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LookHowToWebViewActivity;
import com.google.common.net.UrlEscapers;
import com.pf.common.AppContext;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The brand's per-look buttons (how-to page, free gift, shopping cart), read from the brand
 * setting's "lookHowto" list, and the how-to pages and button images kept on the device for the
 * counter's offline use.
 */
public final class ConsultationLookHowToUnit {
    private static final String PAGE = "page_";
    private static final String IMAGE = "image_";

    /** The button a look shows in consultation mode. */
    public enum LookButtonType {
        NONE,
        HOW_TO,
        FREE_GIFT,
        SHOPPING_CART;

        static LookButtonType of(String name) {
            for (LookButtonType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /** Told when a look item becomes the active one. */
    public interface ItemActivatedListener {
        void onItemActivated(String guid);
    }

    private static volatile String lookGuid = "";
    private static volatile String currentLook = "";

    private ConsultationLookHowToUnit() {
    }

    /** The look the camera was asked to start with ("" for none). */
    public static void setLookGuid(String guid) {
        lookGuid = guid;
    }

    public static String getLookGuid() {
        return lookGuid;
    }

    /** The look now applied in the editor ("" for none). */
    public static void setCurrentLook(String guid) {
        currentLook = guid;
    }

    public static String getCurrentLook() {
        return currentLook;
    }

    private static ConsultationModeUnit.LookPromotion find(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        for (ConsultationModeUnit.LookPromotion item : ConsultationModeUnit.getBrandSetting().getLookHowto()) {
            if (guid.equals(item.getGuid())) {
                return item;
            }
        }
        return null;
    }

    public static boolean hasHowTo(String guid) {
        return find(guid) != null;
    }

    public static LookButtonType getHowTo(String guid) {
        ConsultationModeUnit.LookPromotion item = find(guid);
        return item == null ? LookButtonType.NONE : LookButtonType.of(item.getLookButtonType());
    }

    public static String getHowToId(String guid) {
        return hasHowTo(guid) ? guid : "";
    }

    public static String getHowToUrl(String guid) {
        ConsultationModeUnit.LookPromotion item = find(guid);
        return item == null ? "" : item.getLookButtonLink();
    }

    /** The how-to page on the device, "" until it is downloaded. */
    public static String getHowToPath(String guid) {
        return store().getString(PAGE + guid, "");
    }

    /** The look button's image on the device, "" until it is downloaded. */
    public static String getHowToImagePath(String guid) {
        return store().getString(IMAGE + guid, "");
    }

    public static boolean isHowToReady(String guid) {
        String path = getHowToPath(guid);
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Opens a how-to page: the copy on the device, or the page online while there is none. */
    public static void openHowTo(Activity activity, String howToPath) {
        String url = !TextUtils.isEmpty(howToPath) && new File(howToPath).exists()
                ? "file://" + howToPath : getHowToUrl(currentLook);
        if (!TextUtils.isEmpty(url)) {
            activity.startActivity(new Intent(activity, LookHowToWebViewActivity.class)
                    .putExtra("RedirectUrl", url).putExtra("HideTopBar", false));
        }
    }

    /** How many how-to pages and images are still to download. */
    static Single<Integer> countHowToDownloads() {
        return Single.fromCallable(() -> pendingDownloads().size());
    }

    static Completable downloadHowTos(final ConsultationModeUnit.ActivationCallback callback) {
        return Single.fromCallable(ConsultationLookHowToUnit::pendingDownloads)
                .flatMapCompletable(tasks -> {
                    List<Completable> downloads = new ArrayList<>();
                    for (final String[] task : tasks) {
                        downloads.add(download(task[1]).doOnSuccess(path -> {
                            store().edit().putString(task[0], path).apply();
                            callback.onActivated();
                        }).ignoreElement());
                    }
                    return Completable.concat(downloads);
                })
                .doOnError(e -> ConsultationModeUnit.logError("Test_Log", "download look how-to failed", e));
    }

    /** Drops the pages and images of these looks from the device. */
    static Completable deleteLooks(final Collection<String> guids) {
        return Completable.fromAction(() -> {
            SharedPreferences.Editor editor = store().edit();
            for (String guid : guids) {
                for (String key : new String[]{PAGE + guid, IMAGE + guid}) {
                    String path = store().getString(key, "");
                    if (!TextUtils.isEmpty(path) && !new File(path).delete()) {
                        ConsultationModeUnit.log("Test_Log", "delete how-to file failed " + path);
                    }
                    editor.remove(key);
                }
            }
            editor.apply();
        });
    }

    /** Preference key and URL of each file not on the device yet. */
    private static List<String[]> pendingDownloads() {
        List<String[]> tasks = new ArrayList<>();
        for (ConsultationModeUnit.LookPromotion item : ConsultationModeUnit.getBrandSetting().getLookHowto()) {
            String guid = item.getGuid();
            if (!TextUtils.isEmpty(item.getLookButtonLink()) && !isHowToReady(guid)) {
                tasks.add(new String[]{PAGE + guid, item.getLookButtonLink()});
            }
            String image = getHowToImagePath(guid);
            if (!TextUtils.isEmpty(item.getPromotionButtonThumbnail()) && (image.isEmpty() || !new File(image).exists())) {
                tasks.add(new String[]{IMAGE + guid, item.getPromotionButtonThumbnail()});
            }
        }
        return tasks;
    }

    private static Single<String> download(String url) {
        YMKNetworkAPI.AssetRequest request = new YMKNetworkAPI.AssetRequest(System.currentTimeMillis(),
                "consultation_look_howto", URI.create(UrlEscapers.urlFragmentEscaper().escape(url)));
        return new DownloadHelper.FileTask(request).start().map(File::getPath);
    }

    private static SharedPreferences store() {
        return AppContext.get().getSharedPreferences("consultation_look_howto", Context.MODE_PRIVATE);
    }
}
