package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's servers, which can't be had here: the app's own backend, the consultation
 * and brand server, uploads and the community SDK's network. One HTTP server on 127.0.0.1 (a free
 * port) in the app's JVM; {@link #start()} sets the system properties that point the app at it
 * (ymk.server.url, ymk.content.url and the other hosts' settings). Each area registers its
 * endpoints by path prefix (AppApi, ContentApi, BrandApi, CommunityApi, AiApi, SkinCareApi) and answers from the data folder
 * (ymk.server.data, default stubs/server/data) and from what clients post, kept in the store folder
 * (ymk.server.store, default target/server-store).
 */
public final class LocalServer {

    /** One endpoint: computes the reply from the request. */
    public interface Endpoint {
        Reply handle(Request request) throws IOException;
    }

    public static final Gson GSON = new Gson();
    private static final Map<String, Endpoint> ROUTES = new TreeMap<>();
    private static HttpServer server;
    private static String baseUrl;

    private LocalServer() {
    }

    /** Starts the server once for this JVM and points the app's settings at it; returns its base URL. */
    public static synchronized String start() {
        String running = System.getProperty("ymk.local.server");
        if (running != null) {
            return running;
        }
        try {
            AppApi.register();
            ContentApi.register();
            BrandApi.register();
            CommunityApi.register();
            AiApi.register();
            SkinCareApi.register();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", LocalServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "local-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("local server", e);
        }
        baseUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        System.setProperty("ymk.server.url", baseUrl);
        System.setProperty("ymk.testserver.url", baseUrl);
        System.setProperty("ymk.content.url", baseUrl);
        System.setProperty("ymk.local.server", baseUrl);
        return baseUrl;
    }

    /** The running server's base URL, e.g. http://127.0.0.1:40123 (null before start). */
    public static String baseUrl() {
        return System.getProperty("ymk.local.server");
    }

    /** Registers an endpoint for every path that starts with the prefix; the longest prefix wins. */
    public static synchronized void route(String prefix, Endpoint endpoint) {
        ROUTES.put(prefix, endpoint);
    }

    /** A JSON reply's body with status OK, to which the endpoint adds its fields. */
    static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "OK");
        return reply;
    }

    /** The ids of a comma-joined list. */
    static Set<String> ids(String joined) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : joined.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** A file of the shipped data folder. */
    public static File data(String path) {
        return new File(System.getProperty("ymk.server.data", "stubs/server/data"), path);
    }

    /** A file of the store of what clients posted; its folder is made. */
    public static File store(String path) {
        File file = new File(System.getProperty("ymk.server.store", "target/server-store"), path);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Writes a store file whole and then moves it into place, so that a reader never sees it half-written. */
    static void save(File file, byte[] data) throws IOException {
        File next = new File(file.getPath() + ".new");
        Files.write(next.toPath(), data);
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            Endpoint endpoint = null;
            String path = request.path;
            synchronized (LocalServer.class) {
                for (Map.Entry<String, Endpoint> e : ROUTES.entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        endpoint = e.getValue();
                    }
                }
            }
            reply = endpoint == null ? Reply.status(404, "no such endpoint: " + path) : endpoint.handle(request);
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** A request: method, path, the query's and the form's fields, and posted files. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parseQuery(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        /** A field of the query or the form, or the fallback. */
        public String param(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        private void parseQuery(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + boundary)) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = attribute(head, "name");
                if (name == null) {
                    continue;
                }
                if (attribute(head, "filename") != null) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String head, String name) {
            int at = head.indexOf(" " + name + "=\"");
            if (at < 0) {
                at = head.indexOf(";" + name + "=\"");
            }
            if (at < 0) {
                return null;
            }
            int start = at + name.length() + 3;
            return head.substring(start, head.indexOf('"', start));
        }
    }

    /** A reply: status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** A JSON reply with status OK and the one field of the endpoint. */
        public static Reply ok(String field, JsonElement value) {
            JsonObject reply = LocalServer.ok();
            reply.add(field, value);
            return json(reply);
        }

        /** A JSON reply of the object (a String is sent as it is). */
        public static Reply json(Object value) {
            String text = value instanceof String ? (String) value : GSON.toJson(value);
            return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        /** The bytes of a file, or 404 when there is none. */
        public static Reply file(File file, String contentType) throws IOException {
            return file.isFile() ? new Reply(200, contentType, Files.readAllBytes(file.toPath())) : status(404, "no such file");
        }

        public static Reply status(int status, String message) {
            return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
