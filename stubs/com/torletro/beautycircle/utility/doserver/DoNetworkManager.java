package com.torletro.beautycircle.utility.doserver;

import android.util.Log;

import com.pf.common.utility.PromisedTask;

import java.io.IOException;

/**
 * Stands in for outside code: the one-on-one consultation server's client. The server can't be
 * reached here: every request fails as a network failure does, and nothing is sent.
 */
public final class DoNetworkManager {
    private static final DoNetworkManager INSTANCE = new DoNetworkManager();
    private static volatile LogWriter logger = Logger.NONE;
    private static volatile boolean enabled;

    /** The server's init response; null until a fetch succeeds, which it never does here. */
    public InitResponse config;

    /** The server's init response. */
    public static class InitResponse {
        public boolean enableConsult;
        public Misc misc;
    }

    /** The init response's miscellaneous settings. */
    public static class Misc {
        public AppVersion appVer;
        public int minAge;
        public String introVideo;
        public String introCover;
    }

    /** The app versions the server accepts. */
    public static class AppVersion {
        public String minimum;
    }

    /** The roles of a call's sides. */
    public enum UserRole {
        USER, BA
    }

    /** Kinds of gift and the condition that grants them. */
    public enum GiftType {
        POU_ENTER_CONSULTATION("POU", "ENTER_CONSULTATION");

        private final String type;
        private final String on;

        GiftType(String type, String on) {
            this.type = type;
            this.on = on;
        }

        public String getType() {
            return type;
        }

        public String getOn() {
            return on;
        }
    }

    private DoNetworkManager() {
    }

    public static DoNetworkManager getInstance() {
        return INSTANCE;
    }

    public static void setLogger(LogWriter writer) {
        logger = writer != null ? writer : Logger.NONE;
    }

    public static LogWriter getLog() {
        return logger;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Asks the server for its init response; the request fails. */
    public static PromisedTask<Void, Void, DoNetworkManager> fetch() {
        return unreachable();
    }

    public void d(String tag, String message) {
        logger.debug(tag, message);
    }

    public void e(String tag, String message) {
        logger.e(tag, message);
    }

    /** A task that fails at once as a network failure does. */
    public static <T> PromisedTask<Void, Void, T> unreachable() {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void input) {
                Log.w("DoNetworkManager", "consultation server unreachable");
                reject(new PromisedTask.TaskError(new IOException("server unreachable")));
                return null;
            }
        }.execute(null);
    }
}
