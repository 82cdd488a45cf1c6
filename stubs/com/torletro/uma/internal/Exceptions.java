package com.torletro.uma.internal;

/**
 * Stands in for outside code: the analytics library's exception helper.
 */
public final class Exceptions {
    private Exceptions() {
    }

    /**
     * Returns the throwable as an unchecked exception for the caller to throw: a RuntimeException
     * as is, anything else but an Error wrapped. An Error is thrown from here.
     */
    public static RuntimeException unchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }
}
