package com.pf.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Stands in for the maker's URL helpers: UTF-8 URL encoding. */
public final class UrlUtils {
    private UrlUtils() {
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
