package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The local server's endpoints of the app's own backend: the init call (the server's domains, the
 * app's settings, the latest version and the upgrade prompt), the business contact page, the home
 * page's banners with their images and its card list (launcher feed), the app-version call and the
 * store's subscription ids (which a restore asks billing about) and the events (contests, campaigns)
 * that links name. Each answer is computed from the request and the files of data/app (init.json,
 * version.json, contact.html, banners.json with the banner images, launcher_feed.json,
 * subscriptions.json, events.json).
 */
final class AppApi {
    /** The init reply's host settings: every host is this server. */
    private static final String[] DOMAINS = {"productiondomain", "testbeddomain", "adDomain", "adTestbedDomain",
            "feedbackdomain", "feedbacktestbeddomain", "perfectcorpdomain", "perfectcorptestbeddomain",
            "amazonCDNDomain", "heServerDomain", "aiDomain", "circleDomain", "ruleServer"};

    private AppApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
        LocalServer.route("/service/V2/init", AppApi::init);
        LocalServer.route("/service/V2/getAppVersion", AppApi::appVersion);
        LocalServer.route("/service/V2/getBanners", AppApi::banners);
        LocalServer.route("/service/V2/getAdUnits", AppApi::adUnits);
        LocalServer.route("/service/V2/getLauncherFeed", request -> {
            JsonObject reply = read("app/launcher_feed.json");
            reply.addProperty("status", "OK");
            return LocalServer.Reply.json(reply.toString());
        });
        LocalServer.route("/service/V2/getSubscriptionIds", request -> {
            JsonObject reply = read("app/subscriptions.json");
            reply.addProperty("status", "OK");
            return LocalServer.Reply.json(reply.toString());
        });
        LocalServer.route("/service/V2/event/query", AppApi::events);
        LocalServer.route("/app/banners/", AppApi::bannerZip);
        LocalServer.route("/app/contact.html", request -> LocalServer.Reply.file(
                LocalServer.data("app/contact.html"), "text/html; charset=utf-8"));
    }

    /**
     * The init reply: the settings of init.json, every domain, store page and the business contact
     * page on this server, the server's date, the latest version, and an upgrade prompt when the caller's appversion is
     * older than it (forced below the minimum version).
     */
    private static LocalServer.Reply init(LocalServer.Request request) throws IOException {
        JsonObject reply = read("app/init.json");
        reply.addProperty("status", "OK");
        for (String domain : DOMAINS) {
            reply.addProperty(domain, LocalServer.baseUrl());
        }
        for (String group : new String[]{"info", "business"}) {
            JsonObject pages = reply.getAsJsonObject(group);
            for (String page : pages.keySet()) {
                pages.addProperty(page, LocalServer.baseUrl() + pages.get(page).getAsString());
            }
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        reply.addProperty("serverDate", date.format(new Date()));

        JsonObject version = read("app/version.json");
        String latest = version.get("latestVersion").getAsString();
        String installed = request.param("appversion", latest);
        reply.addProperty("appVersion", latest);
        JsonObject upgrade = new JsonObject();
        upgrade.addProperty("hasNewVersion", compare(installed, latest) < 0);
        upgrade.addProperty("forceUpdate", compare(installed, version.get("minimumVersion").getAsString()) < 0);
        for (String text : new String[]{"title", "description", "buttonText"}) {
            upgrade.add(text, version.get(text));
        }
        reply.add("upgradeInfo", upgrade);
        return LocalServer.Reply.json(reply.toString());
    }

    /** The app-version call: the latest version, and whether it changed after the caller's lastModified. */
    private static LocalServer.Reply appVersion(LocalServer.Request request) throws IOException {
        JsonObject version = read("app/version.json");
        long lastModified = LocalServer.data("app/version.json").lastModified();
        JsonObject reply = LocalServer.ok();
        reply.add("latestVersion", version.get("latestVersion"));
        reply.addProperty("lastModified", lastModified);
        reply.addProperty("modified", lastModified > Long.parseLong(request.param("lastModified", "0")));
        return LocalServer.Reply.json(reply.toString());
    }

    /**
     * The banners of the asked ad unit (adUnitIDs) from banners.json, each image an address on this
     * server; an ad unit without banners gets an empty result.
     */
    private static LocalServer.Reply banners(LocalServer.Request request) throws IOException {
        String adUnit = request.param("adUnitIDs", "");
        JsonArray groups = new JsonArray();
        for (JsonElement element : read("app/banners.json").getAsJsonArray("adUnits")) {
            JsonObject unit = element.getAsJsonObject();
            if (!adUnit.equals(unit.get("adUnitID").getAsString())) {
                continue;
            }
            JsonArray banners = new JsonArray();
            for (JsonElement b : unit.remove("banners").getAsJsonArray()) {
                JsonObject banner = b.getAsJsonObject();
                String image = banner.remove("image").getAsString();
                banner.addProperty("adImageURL", LocalServer.baseUrl() + "/app/banners/" + image.replaceAll("\\.png$", ".zip"));
                banner.addProperty("lastModified", LocalServer.data("app/banners/" + image).lastModified());
                banners.add(banner);
            }
            JsonObject group = new JsonObject();
            group.addProperty("key", adUnit);
            group.add("adUnit", unit);
            group.add("banners", banners);
            groups.add(group);
        }
        return LocalServer.Reply.ok("result", groups);
    }

    /** The asked event (eventIds: the app asks for one) as events.json holds it; an unknown id gives no result. */
    private static LocalServer.Reply events(LocalServer.Request request) throws IOException {
        String eventId = request.param("eventIds", "");
        JsonArray results = new JsonArray();
        for (JsonElement event : read("app/events.json").getAsJsonArray("events")) {
            if (eventId.equals(event.getAsJsonObject().get("eventId").getAsString())) {
                results.add(event);
            }
        }
        return LocalServer.Reply.ok("results", results);
    }

    /**
     * A banner's download: a zip of its image under the two names the app picks from by screen
     * shape (banner_16to9.jpg, banner_4to3.jpg); 404 for an image the data lacks.
     */
    private static LocalServer.Reply bannerZip(LocalServer.Request request) throws IOException {
        File image = LocalServer.data(request.path.substring(1).replaceAll("\\.zip$", ".png"));
        if (!image.isFile()) {
            return LocalServer.Reply.status(404, "no such banner");
        }
        byte[] bytes = Files.readAllBytes(image.toPath());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[]{"banner_16to9.jpg", "banner_4to3.jpg"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(bytes);
                out.closeEntry();
            }
        }
        return new LocalServer.Reply(200, "application/zip", zip.toByteArray());
    }

    /** The asked ad unit's racing mode (adUnitIDs; off for an ad unit that banners.json lacks). */
    private static LocalServer.Reply adUnits(LocalServer.Request request) throws IOException {
        String adUnit = request.param("adUnitIDs", "");
        JsonObject item = new JsonObject();
        item.addProperty("adUnitID", adUnit);
        item.addProperty("enabled", false);
        for (JsonElement element : read("app/banners.json").getAsJsonArray("adUnits")) {
            JsonObject unit = element.getAsJsonObject();
            if (adUnit.equals(unit.get("adUnitID").getAsString()) && unit.has("racingMode")) {
                item.add("enabled", unit.get("racingMode"));
            }
        }
        JsonArray items = new JsonArray();
        items.add(item);
        return LocalServer.Reply.ok("items", items);
    }

    /** Compares dotted version numbers part by part ("1.9" before "1.10"); a missing part counts 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static JsonObject read(String path) throws IOException {
        File file = LocalServer.data(path);
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
