package com.pf.common.utility;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/** Stands in for the maker's exception helpers: rethrow checked exceptions unchecked. */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** Returns (for "throw") a RuntimeException or Error for the throwable, unwrapping ExecutionException. */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof ExecutionException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    public static RuntimeException toRuntime(Throwable t) { return propagate(t); }
    public static RuntimeException toRuntimeException(Throwable t) { return propagate(t); }
    public static RuntimeException wrap(Throwable t) { return propagate(t); }
    public static RuntimeException unchecked(Throwable t) { return propagate(t); }

    /** The throwable as an Exception (an Error is wrapped). */
    public static Exception asException(Throwable t) {
        return t instanceof Exception ? (Exception) t : new RuntimeException(t);
    }

    /** The callable's result; a failure is logged and gives null. */
    public static <T> T callQuietly(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            Log.w("ExceptionUtils", "callQuietly", e);
            return null;
        }
    }
}
