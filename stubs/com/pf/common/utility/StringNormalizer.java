package com.pf.common.utility;

import java.text.Normalizer;
import java.util.Locale;

/** Stands in for the maker's string normalizer: NFKC form, trimmed, lower case, single spaces. */
public final class StringNormalizer {
    private StringNormalizer() {
    }

    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        return Normalizer.normalize(s, Normalizer.Form.NFKC).trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
