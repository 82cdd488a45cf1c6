package com.perfectcorp.billing;

/**
 * Stands in for the maker's billing library: the decoder of a hidden string. The real decoder and
 * key are not at hand, so it decodes nothing: every input gives the empty string.
 */
public final class KeyDecoder {
    public static final String KEY = "";

    private KeyDecoder() {
    }

    public static String decode(String encoded, String key) {
        return "";
    }
}
