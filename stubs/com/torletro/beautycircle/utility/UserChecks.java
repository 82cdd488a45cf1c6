package com.torletro.beautycircle.utility;

/**
 * Stands in for outside code: the community SDK's user checks; only the check type is used.
 */
public final class UserChecks {
    private UserChecks() {
    }

    /** One yes-or-no check about the user. */
    public interface Check {
        boolean check();
    }
}
