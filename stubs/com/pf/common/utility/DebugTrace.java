package com.pf.common.utility;

import com.pf.common.debug.NotAnError;

/** Stands in for the maker's debug trace: logs a message with thread info and a stack trace. */
public final class DebugTrace {
    private DebugTrace() {
    }

    /** Builds one trace line. */
    public static final class Builder {
        private String message = "";
        private boolean threadInfo;
        private boolean stackTrace;

        public Builder setMessage(String m) { message = m; return this; }
        public Builder withStackTrace() { stackTrace = true; return this; }
        public Builder enableStackTrace() { return withStackTrace(); }
        public Builder build() { return this; }

        public void log() {
            String text = threadInfo ? message + " [thread " + Thread.currentThread().getName() + "]" : message;
            if (stackTrace) {
                Log.d("DebugTrace", text, new NotAnError());
            } else {
                Log.d("DebugTrace", text);
            }
        }

        public void print() {
            log();
        }
    }
}
