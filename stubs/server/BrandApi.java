package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The local server's endpoints of the consultation and brand server (activation, settings, store,
 * switch, e-mails, payloads, customers) and the brand's content files (watermark, logo, collages, web pages).
 * Each brand is one file data/brand/brands/ID.json: its expiry date ("expiredDate", yyyy-MM-dd, UTC)
 * and its setting in the brand setting form, where "{files}" stands for the address of its folder
 * data/brand/files/ID. A file NAME.zip of that folder is the zip of its folder NAME. Activations,
 * e-mails and payloads are recorded in the store (brand/*.jsonl).
 */
final class BrandApi {

    private static final String SERVICE = "/service/V2/";
    private static final String FILES = "/brand/files/";

    private BrandApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
        LocalServer.route(SERVICE + "brand/activate", BrandApi::activate);
        LocalServer.route(SERVICE + "brand/settings", BrandApi::settings);
        LocalServer.route(SERVICE + "brand/stores", BrandApi::store);
        LocalServer.route(SERVICE + "brand/switch", BrandApi::switchBrand);
        LocalServer.route(SERVICE + "brand/email", request -> record("emails", request));
        LocalServer.route(SERVICE + "brand/payload", request -> record("payloads", request));
        LocalServer.route(SERVICE + "getCollageTemplates", BrandApi::collages);
        LocalServer.route(SERVICE + "lookupIds", BrandApi::lookupIds);
        LocalServer.route(SERVICE + "getLuxuryStatus", BrandApi::luxuryStatus);
        LocalServer.route(SERVICE + "getCustomers", BrandApi::customers);
        LocalServer.route(FILES, BrandApi::file);
    }

    /** A brand's data, or null for an unknown id. */
    private static JsonObject brand(String id) throws IOException {
        File file = LocalServer.data("brand/brands/" + id + ".json");
        if (id == null || !id.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{files}", LocalServer.baseUrl() + FILES + id);
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The brand's expiry (end of its expiry day, UTC) in milliseconds. */
    private static long expiry(JsonObject brand) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(brand.get("expiredDate").getAsString()).getTime() + 86_399_000L;
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    private static LocalServer.Reply status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return LocalServer.Reply.json(reply);
    }

    /** Activates the device for the brand: its expiry, or NotFound / Expired. */
    private static LocalServer.Reply activate(LocalServer.Request request) throws IOException {
        String id = request.param("brandId", "");
        JsonObject brand = brand(id);
        if (brand == null) {
            return status("NotFound");
        }
        long expiredDate = expiry(brand);
        JsonObject reply = new JsonObject();
        // The machine's clock (java.time): a test host may stand in for System.currentTimeMillis().
        reply.addProperty("status", Instant.now().toEpochMilli() > expiredDate ? "Expired" : "OK");
        reply.addProperty("expiredDate", expiredDate);
        reply.addProperty("ip", "127.0.0.1");
        append("activations", request);
        return LocalServer.Reply.json(reply);
    }

    /** The settings of the listed brands (comma-separated ids); NotFound when none is known. */
    private static LocalServer.Reply settings(LocalServer.Request request) throws IOException {
        JsonArray list = new JsonArray();
        for (String id : request.param("brandIds", "").split(",")) {
            JsonObject brand = brand(id.trim());
            if (brand != null) {
                list.add(brand.get("setting"));
            }
        }
        if (list.size() == 0) {
            return status("NotFound");
        }
        JsonObject reply = LocalServer.ok();
        reply.addProperty("brandId", list.get(0).getAsJsonObject().get("brandId").getAsString());
        reply.add("brandList", list);
        return LocalServer.Reply.json(reply);
    }

    /** A store's setting: the brand's live filters and the SKUs it hides. */
    private static LocalServer.Reply store(LocalServer.Request request) throws IOException {
        JsonObject brand = brand(request.param("brandId", ""));
        if (brand == null) {
            return status("NotFound");
        }
        JsonObject result = new JsonObject();
        result.add("filterGuids", brand.has("filterGuids") ? brand.get("filterGuids") : new JsonArray());
        JsonObject storeSetting = new JsonObject();
        storeSetting.add("hideSkus", new JsonArray());
        JsonObject reply = LocalServer.ok();
        reply.add("result", result);
        reply.add("storeSetting", storeSetting);
        return LocalServer.Reply.json(reply);
    }

    /** Switching from one brand to another: OK when both are known. */
    private static LocalServer.Reply switchBrand(LocalServer.Request request) throws IOException {
        boolean known = brand(request.param("brandId", "")) != null && brand(request.param("switchBrandId", "")) != null;
        return status(known ? "OK" : "NotFound");
    }

    /** The collage templates of the asked ids, or of the asked event (eventId), from data/brand/collages.json. */
    private static LocalServer.Reply collages(LocalServer.Request request) throws IOException {
        String brandId = request.param("brandId", "");
        String eventId = request.param("eventId", null);
        File file = LocalServer.data("brand/collages.json");
        JsonArray templates = new JsonArray();
        if (file.isFile()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("{files}", LocalServer.baseUrl() + FILES + "collages");
            String ids = "," + request.param("ids", "") + ",";
            for (JsonElement template : JsonParser.parseString(text).getAsJsonArray()) {
                JsonObject t = template.getAsJsonObject();
                if (eventId == null ? ids.contains("," + t.get("guid").getAsString() + ",")
                        : t.has("eventId") && eventId.equals(t.get("eventId").getAsString())) {
                    templates.add(template);
                }
            }
        }
        JsonObject reply = LocalServer.ok();
        reply.addProperty("brandId", brandId);
        reply.add("templates", templates);
        return LocalServer.Reply.json(reply);
    }

    /** The brands' id systems (data/brand/idsystems/ID.json) of the asked ids; unknown ids are left out. */
    private static LocalServer.Reply lookupIds(LocalServer.Request request) throws IOException {
        JsonArray results = new JsonArray();
        for (String id : request.param("ids", "").split(",")) {
            File file = LocalServer.data("brand/idsystems/" + id.trim() + ".json");
            if (id.trim().matches("[A-Za-z0-9_-]+") && file.isFile()) {
                results.add(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        }
        return LocalServer.Reply.ok("results", results);
    }

    /** The luxury status: the customer ids that the brands' settings list (customerList). */
    private static LocalServer.Reply luxuryStatus(LocalServer.Request request) throws IOException {
        JsonArray customerIds = new JsonArray();
        File[] brands = LocalServer.data("brand/brands").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : brands == null ? new File[0] : brands) {
            JsonObject setting = brand(file.getName().replaceAll("\\.json$", "")).getAsJsonObject("setting");
            if (setting.has("customerList")) {
                for (JsonElement customer : setting.getAsJsonArray("customerList")) {
                    customerIds.add(customer.getAsJsonObject().get("customerId"));
                }
            }
        }
        return LocalServer.Reply.ok("customerIds", customerIds);
    }

    /** The customers (the brands' "customerList" entries: id, logo, date) of the listed ids (comma-separated). */
    private static LocalServer.Reply customers(LocalServer.Request request) throws IOException {
        Set<String> ids = LocalServer.ids(request.param("customerIds", ""));
        JsonArray customers = new JsonArray();
        File[] brands = LocalServer.data("brand/brands").listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : brands == null ? new File[0] : brands) {
            JsonObject setting = brand(file.getName().replaceAll("\\.json$", "")).getAsJsonObject("setting");
            for (JsonElement customer : setting.has("customerList") ? setting.getAsJsonArray("customerList") : new JsonArray()) {
                if (ids.contains(customer.getAsJsonObject().get("customerId").getAsString())) {
                    customers.add(customer);
                }
            }
        }
        return LocalServer.Reply.ok("customerList", customers);
    }

    /** A content file; NAME.zip is built from the folder NAME when there is no such file. */
    private static LocalServer.Reply file(LocalServer.Request request) throws IOException {
        String path = request.path.substring(FILES.length());
        if (path.contains("..")) {
            return LocalServer.Reply.status(404, "no such file");
        }
        File file = LocalServer.data("brand/files/" + path);
        if (file.isFile()) {
            String type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html" : "application/octet-stream";
            return LocalServer.Reply.file(file, type);
        }
        File folder = new File(file.getPath().replaceAll("\\.zip$", ""));
        if (!path.endsWith(".zip") || !folder.isDirectory()) {
            return LocalServer.Reply.status(404, "no such file");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return new LocalServer.Reply(200, "application/zip", bytes.toByteArray());
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** Records a posted e-mail or payload of a known brand; NotFound for an unknown brand. */
    private static LocalServer.Reply record(String kind, LocalServer.Request request) throws IOException {
        if (brand(request.param("brandId", "")) == null) {
            return status("NotFound");
        }
        append(kind, request);
        return status("OK");
    }

    /** Appends the request's fields as one JSON line to store brand/KIND.jsonl. */
    private static synchronized void append(String kind, LocalServer.Request request) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(LocalServer.store("brand/" + kind + ".jsonl"), true), StandardCharsets.UTF_8)) {
            out.write(LocalServer.GSON.toJson(request.params) + "\n");
        }
    }
}
