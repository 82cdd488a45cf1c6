package io.fabric.sdk.android;

/**
 * Stands in for Fabric's logger (outside code, not served): holds the android.util.Log level below
 * which Fabric's own messages are dropped.
 */
public class Logger {
    private int logLevel = android.util.Log.INFO;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isLoggable(int level) {
        return level >= logLevel;
    }
}
