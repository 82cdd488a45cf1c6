package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pf.common.AppContext;

/** This app's version and the links to its page, or another app's, in the store. */
public final class AppInfo {
    public static final String MARKET_URL = "market://details";
    private static final String WEB_URL = "https://play.google.com/store/apps/details";

    private AppInfo() {
    }

    public static String getVersionName() {
        Context context = AppContext.get();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isMarketAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + "?id=" + context.getPackageName()));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens this app's store page; true if a store or browser took it. */
    public static boolean openAppStore(Context context) {
        return openAppStore(context, context.getPackageName(), null, null);
    }

    /**
     * Opens the store page of a package, with the source and campaign as the install referrer; falls
     * back to the web page when no store app is installed. True if something took the link.
     */
    public static boolean openAppStore(Context context, String packageName, String source, String campaign) {
        String query = "?id=" + packageName;
        if (source != null) {
            query += "&referrer=" + Uri.encode("utm_source=" + source + (campaign != null ? "&utm_campaign=" + campaign : ""));
        }
        for (String url : new String[]{MARKET_URL + query, WEB_URL + query}) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (ActivityNotFoundException ignored) {
                // try the next link
            }
        }
        return false;
    }
}
