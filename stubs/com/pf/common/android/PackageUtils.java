package com.pf.common.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.List;

/**
 * Stands in for the maker's package helpers: asks the PackageManager about installed apps and
 * activities, opens apps or their store page, and tells the build flavour from the package name.
 */
public final class PackageUtils {
    private PackageUtils() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The package's activity that takes the action, category and MIME type, or null. */
    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category, String mimeType) {
        Intent intent = new Intent(action).addCategory(category).setPackage(packageName);
        if (mimeType != null) {
            intent.setType(mimeType);
        }
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return list.isEmpty() ? null : list.get(0).activityInfo;
    }

    public static ActivityInfo findActivityWithoutType(PackageManager pm, String packageName, String action, String category) {
        return findActivity(pm, packageName, action, category, null);
    }

    /** Like findActivity without a type; falls back to the previous package name. */
    public static ActivityInfo resolveActivity(PackageManager pm, String packageName, String action, String category, String previousPackageName) {
        ActivityInfo info = findActivity(pm, packageName, action, category, null);
        if (info == null && !TextUtils.isEmpty(previousPackageName)) {
            info = findActivity(pm, previousPackageName, action, category, null);
        }
        return info;
    }

    /** Opens the store page of a package, with an optional referrer and campaign. */
    public static void openPlayStore(Activity activity, String packageName, String referrer, String campaign) {
        Uri.Builder uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName);
        if (!TextUtils.isEmpty(referrer) || !TextUtils.isEmpty(campaign)) {
            uri.appendQueryParameter("referrer", "utm_source=" + referrer + "&utm_campaign=" + campaign);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException noStore) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /** Launches the app if installed, else opens its store page. */
    public static void open(Activity activity, String packageName, String referrer, String campaign) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            openPlayStore(activity, packageName, referrer, campaign);
        }
    }

    private static boolean packageHas(String part) {
        return AppContext.get().getPackageName().contains(part);
    }

    public static boolean isBusinessBuild() { return packageHas("business"); }
    public static boolean isBusinessVersion() { return isBusinessBuild(); }
    public static boolean isLegacyBuild() { return packageHas("legacy"); }
    public static boolean isShopApp() { return packageHas("shop"); }
    public static boolean isFaceMakeupCamera() { return packageHas("facemakeup"); }

    /** Only a legacy build migrates its users to the current app. */
    public static boolean shouldSkipMigration() { return !isLegacyBuild(); }
}
