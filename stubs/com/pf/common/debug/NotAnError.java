package com.pf.common.debug;

/** Stands in for the maker's marker throwable: attaches a stack trace to a log line; not an error. */
public class NotAnError extends Throwable {
    public NotAnError() {
        super("not an error");
    }

    public NotAnError(String message) {
        super(message);
    }
}
