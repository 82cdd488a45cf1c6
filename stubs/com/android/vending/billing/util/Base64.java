package com.android.vending.billing.util;

/**
 * Stands in for the in-app-billing sample's Base64 codec (outside code, not served): decodes
 * through android.util.Base64.
 */
public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("bad Base64 input", e);
        }
    }
}
