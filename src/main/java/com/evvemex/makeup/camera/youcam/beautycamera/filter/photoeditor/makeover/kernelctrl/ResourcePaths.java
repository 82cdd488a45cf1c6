package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import java.io.File;

/** Where the makeup resources (colour textures, hair dye thumbnails and mask) are on disk. */
public final class ResourcePaths {
    private static volatile boolean hairDyeApplied;

    private ResourcePaths() {
    }

    /** The texture file of a colour; "" for a plain colour (no texture name), as a server SKU's colours are. */
    public static String getTexturePath(String directory, String name) {
        return TextUtils.isEmpty(name) ? "" : new File(directory, name).getPath();
    }

    /** The thumbnail of a downloaded hair dye colour, or "" when it isn't on disk. */
    public static String getHairDyeThumbnailPath(String colorGuid, String textureName) {
        if (TextUtils.isEmpty(colorGuid) || TextUtils.isEmpty(textureName)) {
            return "";
        }
        File file = new File(DownloadFolderHelper.getDownloadFolder() + "/hair_dye/" + colorGuid, textureName);
        return file.exists() ? file.getPath() : "";
    }

    public static void setHairDyeApplied(boolean applied) {
        hairDyeApplied = applied;
    }

    /** The hair mask of the photo being edited; "" while no hair dye is applied. */
    public static String getHairDyeMaskPath() {
        return hairDyeApplied ? Globals.getFilesDirPath() + "/hair_dye_mask" : "";
    }

    /** For a new photo: no hair dye, and the old photo's mask is removed. */
    public static void reset() {
        hairDyeApplied = false;
        SessionHelper.deleteFile(Globals.getFilesDirPath() + "/hair_dye_mask");
    }
}
