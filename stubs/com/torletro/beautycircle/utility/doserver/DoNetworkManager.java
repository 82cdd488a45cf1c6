package com.torletro.beautycircle.utility.doserver;

import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.pf.common.utility.PromisedTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for outside code: the one-on-one consultation server's client. Its requests go over
 * HTTP to the community and consultation server named by the setting "bc.server.url" (else the
 * app server's "ymk.server.url": the local server in stubs/server answers both); the answers are
 * JSON read with Gson. Without a server address, or when the server fails, a request fails as a
 * network failure does.
 */
public final class DoNetworkManager {
    private static final DoNetworkManager INSTANCE = new DoNetworkManager();
    private static volatile LogWriter logger = Logger.NONE;
    private static volatile boolean enabled;

    private static final Gson GSON = new Gson();

    /** The server's init response; null until a fetch succeeds. */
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

    /** Asks the server for its init response and keeps it as config. */
    public static PromisedTask<Void, Void, DoNetworkManager> fetch() {
        return new PromisedTask<Void, Void, DoNetworkManager>() {
            @Override
            protected DoNetworkManager doInBackground(Void input) throws Exception {
                INSTANCE.config = GSON.fromJson(new String(send("/consult/init", null, null), StandardCharsets.UTF_8), InitResponse.class);
                return INSTANCE;
            }
        }.execute(null);
    }

    /** The community and consultation server's address, or null when none is set. */
    public static String host() {
        return System.getProperty("bc.server.url", System.getProperty("ymk.server.url"));
    }

    /** A GET of the path with the query's name/value pairs; the JSON answer is read as the type. */
    public static <T> PromisedTask<Void, Void, T> get(final String path, final Type type, final String... query) {
        return request(path, type, null, query);
    }

    /** A POST of the path with the form's name/value pairs; the JSON answer is read as the type. */
    public static <T> PromisedTask<Void, Void, T> post(final String path, final Type type, final String... form) {
        return request(path, type, form, null);
    }

    private static <T> PromisedTask<Void, Void, T> request(final String path, final Type type, final String[] form, final String[] query) {
        return new PromisedTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void input) {
                try {
                    return GSON.fromJson(new String(send(path + encode(query, "?"), form == null ? null : encode(form, "").getBytes(StandardCharsets.UTF_8),
                            "application/x-www-form-urlencoded"), StandardCharsets.UTF_8), type);
                } catch (IOException | RuntimeException e) {
                    logger.e("DoNetworkManager", path + ": " + e);
                    reject(new PromisedTask.TaskError(e).withErrorCode(e instanceof ServerError ? ((ServerError) e).status : -1));
                    return null;
                }
            }
        }.execute(null);
    }

    private static String encode(String[] pairs, String prefix) {
        if (pairs == null || pairs.length == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder(prefix);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] == null) {
                continue;
            }
            if (text.length() > prefix.length()) {
                text.append('&');
            }
            text.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** An answer of the server other than 200. */
    public static final class ServerError extends IOException {
        public final int status;

        ServerError(int status, String message) {
            super("server answered " + status + ": " + message);
            this.status = status;
        }
    }

    /** Sends the request (a POST when there is a body) and returns the answer's bytes. */
    public static byte[] send(String path, byte[] body, String contentType) throws IOException {
        String host = host();
        if (host == null) {
            throw new IOException("server unreachable");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        try {
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] bytes = new byte[0];
            if (in != null) {
                try (InputStream input = in) {
                    bytes = ByteStreams.toByteArray(input);
                }
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ServerError(status, new String(bytes, StandardCharsets.UTF_8));
            }
            return bytes;
        } finally {
            connection.disconnect();
        }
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
