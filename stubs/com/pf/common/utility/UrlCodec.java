package com.pf.common.utility;

import android.net.Uri;

/** Stands in for the maker's URL codec: percent-encoding of URL components. */
public final class UrlCodec {
    private UrlCodec() {
    }

    public static String encode(String s) {
        return Uri.encode(s);
    }

    public static String decode(String s) {
        return Uri.decode(s);
    }
}
