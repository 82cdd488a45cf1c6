package com.pf.common.utility;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pf.common.AppContext;

import java.io.File;

/**
 * Stands in for the maker's URI helpers: file URIs become content URIs of the app's
 * FileProvider (authority: package name + ".fileprovider"), and redirect targets are read.
 */
public final class UriUtils {
    private UriUtils() {
    }

    public static Uri toContentUri(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme())) {
            return uri;
        }
        String authority = AppContext.get().getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(AppContext.get(), authority, new File(uri.getPath()));
    }

    public static Uri toShareableUri(Uri uri) {
        return toContentUri(uri);
    }

    /** The value of the RedirectUrl query parameter (any letter case), or null. */
    public static String getRedirectUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            return null;
        }
        for (String name : uri.getQueryParameterNames()) {
            if ("redirecturl".equalsIgnoreCase(name)) {
                return uri.getQueryParameter(name);
            }
        }
        return null;
    }
}
