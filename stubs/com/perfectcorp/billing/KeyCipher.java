package com.perfectcorp.billing;

/**
 * Stands in for the maker's billing library: the decoder of a hidden string. The real decoder and
 * key are not at hand, so it decodes nothing: every input gives the empty string. KeyDecoder and
 * StringXORer are this decoder under the names their callers use.
 */
public class KeyCipher {
    public static final String DEFAULT_KEY = "";

    KeyCipher() {
    }

    public static String decode(String encoded, String key) {
        return "";
    }
}
