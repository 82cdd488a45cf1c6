/*
 * One shared instance, reached through getInstance, names the folder for developed output: the
 * path from Globals.getFilesDirPath with "/develop" appended, rebuilt on each call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;

/** Where and how edited ("developed") photos are written. */
public class DevelopSetting {
    private static final DevelopSetting INSTANCE = new DevelopSetting();

    public static DevelopSetting getInstance() {
        return INSTANCE;
    }

    public String getDirectory() {
        return Globals.getFilesDirPath() + "/develop";
    }
}
