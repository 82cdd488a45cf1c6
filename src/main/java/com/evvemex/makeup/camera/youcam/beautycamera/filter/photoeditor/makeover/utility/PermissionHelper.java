package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.content.Context;

import com.pf.common.permission.PermissionBuilder;

import java.util.Collection;

/**
 * Starts the app's runtime-permission requests: a request for the activity whose refusal shows the
 * given message, and checks of what is already granted.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static PermissionBuilder.PermissionRequest builder(Activity activity, int deniedMessage) {
        return new PermissionBuilder.PermissionRequest(activity, deniedMessage);
    }

    public static boolean hasPermission(Context context, String permission) {
        return PermissionBuilder.hasPermission(context, permission);
    }

    public static boolean hasPermissions(Context context, Collection<String> permissions) {
        return PermissionBuilder.hasPermissions(context, permissions);
    }
}
