package com.pf.common.utility;

import android.text.TextUtils;

/** Stands in for the maker's text check: null or empty. */
public final class TextUtility {
    private TextUtility() {
    }

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }
}
