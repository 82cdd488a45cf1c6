package com.pf.common.utility;

/** Stands in for the maker's debug log line builder: a {@link DebugTrace.Builder} with this API. */
public final class DebugLog {
    private DebugLog() {
    }

    /** Builds one debug line. */
    public static final class Builder {
        private final DebugTrace.Builder trace = new DebugTrace.Builder();

        public Builder message(String m) { trace.setMessage(m); return this; }
        public Builder withStackTrace() { trace.withStackTrace(); return this; }
        public Builder build() { return this; }

        public void print() {
            trace.log();
        }
    }
}
