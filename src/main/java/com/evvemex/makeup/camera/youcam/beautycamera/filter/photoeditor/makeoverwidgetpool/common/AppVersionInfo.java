package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.pf.common.AppContext;

/** This app's installed version: its name, its code, and the build label shown beside the name. */
public final class AppVersionInfo {
    private AppVersionInfo() {
    }

    public static String getVersionName() {
        return AppInfo.getVersionName();
    }

    public static long getVersionCode() {
        Context context = AppContext.get();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The build label: the version code. */
    public static String getBuildInfo() {
        return String.valueOf(getVersionCode());
    }
}
