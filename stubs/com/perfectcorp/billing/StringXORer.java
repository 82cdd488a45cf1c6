package com.perfectcorp.billing;

/**
 * Stands in for the maker's billing library: KeyCipher's decoder under the name the account-hold
 * token uses; it decodes nothing.
 */
public final class StringXORer extends KeyCipher {
    private StringXORer() {
    }
}
