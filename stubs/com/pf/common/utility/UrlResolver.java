package com.pf.common.utility;

import android.text.TextUtils;

/** Stands in for the maker's common library: the location of a version under a base folder. */
public final class UrlResolver {
    private UrlResolver() {
    }

    /** The base folder's sub folder for the version; the base folder itself without a version. */
    public static String resolve(String version, String baseFolder) {
        return TextUtils.isEmpty(version) ? baseFolder : baseFolder + "/" + version;
    }
}
