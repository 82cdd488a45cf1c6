package com.pf.common.utility;

/** Stands in for the maker's path helper: the folder of a content version under a root folder. */
public final class UrlResolver {
    private UrlResolver() {
    }

    /** The version's folder under the root ("root/version"). */
    public static String resolve(String version, String root) {
        return root + "/" + version;
    }
}
