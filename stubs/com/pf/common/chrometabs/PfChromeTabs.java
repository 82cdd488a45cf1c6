package com.pf.common.chrometabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Stands in for the maker's Chrome Custom Tabs setup: at start it finds the installed browser
 * package that serves custom tabs, if any.
 */
public final class PfChromeTabs {
    private static volatile String packageName;

    private PfChromeTabs() {
    }

    public static void init(Context context) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(browse, 0);
        for (ResolveInfo info : activities) {
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(info.activityInfo.packageName);
            if (context.getPackageManager().resolveService(service, 0) != null) {
                packageName = info.activityInfo.packageName;
                return;
            }
        }
        packageName = null;
    }

}
