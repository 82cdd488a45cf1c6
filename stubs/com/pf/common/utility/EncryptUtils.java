package com.pf.common.utility;

/**
 * Stands in for the maker's value encryption. The maker's key is not present and none is made
 * here, so the value is sent as a one-way code instead (nothing decodes it).
 */
public final class EncryptUtils {
    private EncryptUtils() {
    }

    public static String encrypt(String value) {
        return StringEncoder.encode(value);
    }
}
