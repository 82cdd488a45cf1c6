package com.pf.common.utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the maker's HTTP task: sends a request built by a {@link UrlParser} through
 * HttpURLConnection (GET, or POST with a url-encoded or multipart body) and keeps a bounded
 * history of the requests sent, for the test settings page.
 */
public final class NetTask {
    private static final AtomicLong ids = new AtomicLong();
    private static volatile int historyLimit = 100;
    private static final Map<Long, String> history = Collections.synchronizedMap(new LinkedHashMap<Long, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
            return size() > historyLimit;
        }
    });

    private NetTask() {
    }

    /** Sets how many requests the history keeps. */
    public static void configure(int historySize) {
        historyLimit = historySize;
    }

    /** The recorded requests, oldest first: id to "METHOD url -> status". */
    public static Map<Long, String> getHistory() {
        synchronized (history) {
            return new LinkedHashMap<>(history);
        }
    }

    /**
     * Sends the request (POST with its fields and files as the body, else GET) and returns the
     * body; a status of 400 or more throws IOException.
     */
    public static String send(UrlParser request, boolean post, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        String url = post ? request.getBaseUrl() + (request.toParameterString().isEmpty() ? "" : "?" + request.toParameterString()) : request.toUrlString();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectTimeoutMillis);
        c.setReadTimeout(readTimeoutMillis);
        int status = -1;
        try {
            if (post) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                writeBody(c, request);
            }
            status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String body = in == null ? "" : read(in);
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            return body;
        } finally {
            history.put(ids.incrementAndGet(), (post ? "POST " : "GET ") + url + " -> " + status);
            c.disconnect();
        }
    }

    private static void writeBody(HttpURLConnection c, UrlParser request) throws IOException {
        String type = request.getContentType();
        if (type != null && type.startsWith("multipart/") || !request.getFiles().isEmpty()) {
            String boundary = "----pf" + UUID.randomUUID();
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
                for (Map.Entry<String, String> f : request.getFields().entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n"
                            + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                for (UrlParser.FilePart p : request.getFiles()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.name + "\"; filename=\""
                            + p.fileName + "\"\r\nContent-Type: " + p.mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(p.data);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        } else {
            c.setRequestProperty("Content-Type", type != null ? type : "application/x-www-form-urlencoded");
            UrlParser form = new UrlParser("");
            for (Map.Entry<String, String> f : request.getFields().entrySet()) {
                form.addParameter(f.getKey(), f.getValue());
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toParameterString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
