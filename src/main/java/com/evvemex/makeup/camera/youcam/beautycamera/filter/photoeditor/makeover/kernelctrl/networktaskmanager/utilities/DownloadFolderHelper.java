package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.task.DownloadItem;
import com.google.common.hash.Hashing;
import com.pf.common.AppContext;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Where downloads are kept: the download folder in the app's files (content that stays), and a
 * root in the app's cache for temporary files, banners and shared images.
 */
public final class DownloadFolderHelper {

    private DownloadFolderHelper() {
    }

    /** The folder of downloaded content. */
    public static String getDownloadFolder() {
        return AppContext.get().getFilesDir().getPath() + "/download";
    }

    /** The root of temporary and cached downloads. */
    public static String getRootFolderPath() {
        return AppContext.get().getCacheDir().getPath() + "/download";
    }

    public static String getFolderPath(DownloadItem item) {
        return getDownloadFolder() + "/" + item.getCategory() + "/" + item.getName();
    }

    public static String getTempFolderPath(DownloadItem item) {
        return getRootFolderPath() + "/temp/" + item.getCategory() + "/" + item.getName();
    }

    public static File getCacheFolder(DownloadItem item) {
        return new File(getRootFolderPath() + "/" + item.getCategory() + "/" + item.getName());
    }

    /** A stable key of a downloaded address, used as its file name. */
    public static String getDownloadKey(URI uri) {
        return Hashing.sha256().hashString(uri.toString(), StandardCharsets.UTF_8).toString();
    }

    public static File getFolderForUri(URI uri) {
        return new File(getDownloadFolder() + "/uri", getDownloadKey(uri));
    }

    public static File getDownloadPath(URI uri) {
        return new File(getRootFolderPath() + "/files", getDownloadKey(uri));
    }

    /** A file named by the address's key in the folder, made if missing; null when it can't be. */
    public static File createDownloadFile(File folder, URI uri) {
        // mkdirs first: a download started at the same time may make the folder between the two checks.
        return folder.mkdirs() || folder.isDirectory() ? new File(folder, getDownloadKey(uri)) : null;
    }

    public static File createDownloadFile(URI uri) {
        return createDownloadFile(getDownloadPath(uri).getParentFile(), uri);
    }

    public static String getSkinCareFolder() {
        return getDownloadFolder() + "/skincare";
    }

    public static String getAcneModelFolder() {
        return getSkinCareFolder() + "/acne_model";
    }

    /** The acne camera's turn-head animation, unzipped; its left and right parts are read from here. */
    public static String getAcneAnimationFolder() {
        return getDownloadFolder() + "/camera";
    }

    /** Where the zip of the turn-head animation is downloaded to. */
    public static String getAcneAnimationZipFolder() {
        return getRootFolderPath() + "/acne_animation";
    }

    /** The folder a downloaded look (of its metadata) is unpacked into. */
    public static String getFolderPath(MakeupItemMetadata metadata) {
        return getItemFolderPath(true, metadata.getGuid());
    }

    /** The folder a downloaded look or feature item is unpacked into. */
    public static String getItemFolderPath(boolean look, String guid) {
        return getDownloadFolder() + (look ? "/looks/" : "/items/") + guid;
    }
}
