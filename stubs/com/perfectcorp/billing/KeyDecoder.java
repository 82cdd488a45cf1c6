package com.perfectcorp.billing;

/**
 * Stands in for the maker's billing library: KeyCipher's decoder under the name the account-hold
 * check uses; it decodes nothing.
 */
public final class KeyDecoder extends KeyCipher {
    public static final String KEY = DEFAULT_KEY;

    private KeyDecoder() {
    }
}
