package com.pf.common.permission;

import android.content.Context;

import java.util.Collection;

/** Stands in for the maker's permission helpers: asks the platform whether permissions are held. */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return PermissionBuilder.hasPermission(context, permission);
    }

    public static boolean hasPermissions(Context context, Collection<String> permissions) {
        return PermissionBuilder.hasPermissions(context, permissions);
    }

    public static PermissionBuilder.PermissionRequest builder(android.app.Activity activity, int deniedMessage) {
        return new PermissionBuilder.PermissionRequest(activity, deniedMessage);
    }
}
