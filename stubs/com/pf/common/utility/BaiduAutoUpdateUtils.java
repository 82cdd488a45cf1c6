package com.pf.common.utility;

import android.app.Activity;

/**
 * Stands in for the maker's Baidu app-store auto-update check: that store's update service is
 * outside code not present here, so the check finds no update and logs so.
 */
public enum BaiduAutoUpdateUtils {
    INSTANCE;

    public void checkUpdate(Activity activity) {
        Log.d("BaiduAutoUpdateUtils", "no store update service; skipped for ", activity);
    }
}
