package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The local server's endpoints of the app's content: SKU metadata and downloads, looks,
 * collections, films, categories, SKU sets, uploads and the app's posted messages.
 * It answers from data/content (see data/README.md) and from what the app posted (the store):
 * <ul>
 * <li>getNotice: the content status (when categories and SKUs last changed, the beauty tip sub-categories);</li>
 * <li>sku/getTree, sku/getByGuids, sku/getMainBodyByGuids, sku/v2/getByGuids: the SKUs of a type, of guids;</li>
 * <li>getVendors: the brands of the SKUs, in the order of their first SKU;</li>
 * <li>content/sku/GUID/content.zip and image.zip: a SKU's download, built from its data (MD5 in its metadata);</li>
 * <li>sku/getSkuSetTree, sku/getSkuSetList, sku/getByBarcodes, getMakeupConfig: SKU sets, barcodes, exclusive mode;</li>
 * <li>getMakeupCollectionList, getMakeupCollection, getMakeupItemByGuids: the premium collections, the looks and the
 * store's makeup items of the other categories (items.json);</li>
 * <li>getMakeupByBrand, getCategory: the makeup tree (the look store's categories and their versions), and the
 * asked categories' ids, names and versions;</li>
 * <li>getMoreViewPage, getMoreViewCategory, getFilmsByIds: the look store's categories and their films;</li>
 * <li>upload/file, upload/zip: the upload is kept and its URL (content/upload/NAME) returned and served;</li>
 * <li>sendMessage, getPhoneConfig: recorded in the store (messages.json, phone-config.json).</li>
 * </ul>
 */
final class ContentApi {

    private static final String SERVICE = "/service/V2/";
    private static final String DOWNLOAD = SERVICE + "content/sku/";
    private static final String UPLOADED = SERVICE + "content/upload/";
    private static final String LOOK = SERVICE + "content/look/";
    private static final String ITEM = SERVICE + "content/item/";
    /** One fixed time for every zip entry, so a SKU's zip (and its MD5) is the same on every build. */
    private static final long ZIP_TIME = 1765843200000L;
    private static final Map<String, byte[]> ZIPS = new ConcurrentHashMap<>();

    private ContentApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
        LocalServer.route(SERVICE + "getNotice", r -> LocalServer.Reply.json(notice()));
        LocalServer.route(SERVICE + "sku/getTree", ContentApi::skuTree);
        LocalServer.route(SERVICE + "getVendors", r -> LocalServer.Reply.json(vendors()));
        LocalServer.route(SERVICE + "sku/getByGuids", ContentApi::skusByGuids);
        LocalServer.route(SERVICE + "sku/getMainBodyByGuids", ContentApi::skusByGuids);
        LocalServer.route(SERVICE + "sku/v2/getByGuids", ContentApi::skusByGuids);
        LocalServer.route(DOWNLOAD, ContentApi::download);
        LocalServer.route(SERVICE + "sku/getSkuSetTree", r -> LocalServer.Reply.json(skuSetTree()));
        LocalServer.route(SERVICE + "sku/getSkuSetList", ContentApi::skuSets);
        LocalServer.route(SERVICE + "sku/getByBarcodes", ContentApi::barcodes);
        LocalServer.route(SERVICE + "getMakeupConfig", ContentApi::exclusiveConfig);
        LocalServer.route(SERVICE + "getMakeupCollectionList", r -> LocalServer.Reply.json(collectionList()));
        LocalServer.route(SERVICE + "getMakeupCollection", ContentApi::collections);
        LocalServer.route(SERVICE + "getMakeupItemByGuids", ContentApi::looksByGuids);
        LocalServer.route(SERVICE + "getMakeupByBrand", r -> LocalServer.Reply.json(makeupTree()));
        LocalServer.route(SERVICE + "getCategory", ContentApi::lookCategories);
        LocalServer.route(LOOK, ContentApi::lookFile);
        LocalServer.route(ITEM, ContentApi::itemFile);
        LocalServer.route(SERVICE + "getMoreViewPage", ContentApi::categoryPage);
        LocalServer.route(SERVICE + "getMoreViewCategory", ContentApi::categoryFilms);
        LocalServer.route(SERVICE + "getFilmsByIds", ContentApi::filmsByIds);
        LocalServer.route(SERVICE + "upload/file", r -> upload(r, "file"));
        LocalServer.route(SERVICE + "upload/zip", r -> upload(r, "zip"));
        LocalServer.route(UPLOADED, r -> LocalServer.Reply.file(LocalServer.store("uploads/" + name(r.path)), "application/octet-stream"));
        LocalServer.route(SERVICE + "sendMessage", r -> record("messages.json", r));
        LocalServer.route(SERVICE + "getPhoneConfig", r -> record("phone-config.json", r));
    }

    // ---- SKUs -------------------------------------------------------------------------------

    private static JsonObject notice() throws IOException {
        JsonObject categories = read("categories.json");
        JsonObject notice = LocalServer.ok();
        notice.addProperty("beautyCategoryLastModified", categories.get("lastModified").getAsLong());
        notice.addProperty("skuStatusModifiedDate", read("skus.json").get("lastModified").getAsLong());
        notice.add("skuStatus", new JsonArray());
        JsonArray subCategories = new JsonArray();
        for (JsonElement category : categories.getAsJsonArray("categories")) {
            JsonObject id = new JsonObject();
            id.add("id", category.getAsJsonObject().get("categoryId"));
            subCategories.add(id);
        }
        notice.add("subCategories", subCategories);
        return notice;
    }

    /** The guids and versions of the SKUs of one type (a type without SKUs has an empty list). */
    private static LocalServer.Reply skuTree(LocalServer.Request request) throws IOException {
        JsonArray skus = new JsonArray();
        JsonObject data = read("skus.json");
        for (JsonElement element : data.getAsJsonArray("skus")) {
            JsonObject sku = element.getAsJsonObject();
            if (sku.get("type").getAsString().equalsIgnoreCase(request.param("type", ""))) {
                JsonObject entry = new JsonObject();
                entry.add("skuGUID", sku.get("skuGUID"));
                entry.add("lastModified", data.get("lastModified"));
                skus.add(entry);
            }
        }
        return LocalServer.Reply.ok("skus", skus);
    }

    private static JsonObject vendors() throws IOException {
        Set<String> brands = new LinkedHashSet<>();
        for (JsonElement sku : read("skus.json").getAsJsonArray("skus")) {
            brands.add(sku.getAsJsonObject().getAsJsonObject("vendor").get("vendorName").getAsString());
        }
        JsonArray vendors = new JsonArray();
        for (String brand : brands) {
            JsonObject vendor = new JsonObject();
            vendor.addProperty("brand", brand);
            vendor.addProperty("luxury", false);
            vendors.add(vendor);
        }
        JsonObject reply = LocalServer.ok();
        reply.add("vendors", vendors);
        return reply;
    }

    /** The metadata of the SKUs of the guids; an unknown guid is left out. */
    private static LocalServer.Reply skusByGuids(LocalServer.Request request) throws IOException {
        Set<String> guids = LocalServer.ids(request.param("guids", ""));
        JsonArray skus = new JsonArray();
        for (JsonElement element : read("skus.json").getAsJsonArray("skus")) {
            if (guids.contains(element.getAsJsonObject().get("skuGUID").getAsString())) {
                skus.add(metadata(element.getAsJsonObject()));
            }
        }
        return LocalServer.Reply.ok("skus", skus);
    }

    /** A SKU as the app reads it: its data, with its downloads' addresses and MD5s. */
    private static JsonObject metadata(JsonObject sku) throws IOException {
        JsonObject metadata = sku.deepCopy();
        String guid = sku.get("skuGUID").getAsString();
        metadata.add("lastModified", read("skus.json").get("lastModified"));
        metadata.addProperty("autoDownload", true);
        metadata.addProperty("status", "DOWNLOAD");
        for (String part : Arrays.asList("content", "image")) {
            metadata.addProperty(part + "ZipURL", LocalServer.baseUrl() + DOWNLOAD + guid + "/" + part + ".zip");
            metadata.addProperty(part + "ZipMD5", md5(zip(sku, part)));
        }
        return metadata;
    }

    /** content/sku/GUID/content.zip or image.zip. */
    private static LocalServer.Reply download(LocalServer.Request request) throws IOException {
        String[] path = request.path.substring(DOWNLOAD.length()).split("/");
        JsonObject sku = path.length == 2 ? sku(path[0]) : null;
        if (sku == null || !path[1].matches("(content|image)\\.zip")) {
            return LocalServer.Reply.status(404, "no such SKU file");
        }
        return new LocalServer.Reply(200, "application/zip", zip(sku, path[1].substring(0, path[1].indexOf('.'))));
    }

    private static JsonObject sku(String guid) throws IOException {
        for (JsonElement element : read("skus.json").getAsJsonArray("skus")) {
            if (element.getAsJsonObject().get("skuGUID").getAsString().equals(guid)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * A SKU's zip: the content zip holds its data (sku.json), its makeup template
     * (makeup_template.xml) and a placeholder mask for each item (mask_ITEMGUID.png), the image zip
     * its thumbnail (thumbnail.png).
     */
    private static byte[] zip(JsonObject sku, String part) throws IOException {
        String key = sku.get("skuGUID").getAsString() + "/" + part;
        byte[] made = ZIPS.get(key);
        if (made != null) {
            return made;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (part.equals("content")) {
                put(zip, "sku.json", sku.toString().getBytes(StandardCharsets.UTF_8));
                put(zip, "makeup_template.xml", template(sku).getBytes(StandardCharsets.UTF_8));
                for (JsonElement item : sku.getAsJsonArray("items")) {
                    put(zip, "mask_" + item.getAsJsonObject().get("itemGUID").getAsString() + ".png", content("mask.png"));
                }
            } else {
                put(zip, "thumbnail.png", content("thumbnail.png"));
            }
        }
        ZIPS.put(key, bytes.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * The SKU's makeup template, as the app installs it (PanelDataCenter.insertTemplate): for each
     * item a pattern of the item's guid, with its placeholder mask (a mask element, with the item's maskPosition, when it has one), and its palette of the item's colours (typed by the SKU's subType),
     * under the item's guid too: the app names a colour by its SKU item (a link's SkuItemGuid is the palette's guid).
     */
    private static String template(JsonObject sku) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<makeup_template>\n");
        String feature = sku.get("feature").getAsString();
        for (JsonElement element : sku.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            String guid = item.get("itemGUID").getAsString();
            String colors = item.get("colors").getAsString();
            String mask = item.has("maskPosition") ? String.format(">%n    <mask path=\"mask_%s.png\" position=\"%s\"/>%n  </pattern>",
                    guid, item.get("maskPosition").getAsString()) : "/>";
            xml.append(String.format("  <pattern guid=\"%s\" feature=\"%s\" colorCount=\"%d\" palettes=\"%s\" thumbnail=\"mask_%s.png\"%s%n",
                    guid, feature, colors.split(",").length, guid, guid, mask));
            xml.append(String.format("  <palette guid=\"%s\" feature=\"%s\" colors=\"%s\" sku=\"%s\" type=\"%s\"/>%n",
                    guid, feature, colors, sku.get("skuGUID").getAsString(), sku.has("subType") ? sku.get("subType").getAsString() : ""));
        }
        return xml.append("</makeup_template>\n").toString();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ZIP_TIME);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    // ---- SKU sets, barcodes, exclusive mode -------------------------------------------------

    private static JsonObject skuSetTree() throws IOException {
        JsonObject data = read("skusets.json");
        JsonArray result = new JsonArray();
        for (JsonElement set : data.getAsJsonArray("sets")) {
            JsonObject entry = new JsonObject();
            entry.add("guid", set.getAsJsonObject().get("guid"));
            entry.addProperty("type", "SkuSet");
            entry.add("lastModified", data.get("lastModified"));
            result.add(entry);
        }
        JsonObject reply = LocalServer.ok();
        reply.add("result", result);
        return reply;
    }

    /** The SKU sets of the guids (an unknown guid is left out). */
    private static LocalServer.Reply skuSets(LocalServer.Request request) throws IOException {
        Set<String> guids = LocalServer.ids(request.param("guids", ""));
        JsonObject data = read("skusets.json");
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("sets")) {
            JsonObject set = element.getAsJsonObject();
            if (guids.contains(set.get("guid").getAsString())) {
                JsonObject payload = set.deepCopy();
                payload.remove("guid");
                payload.add("skuset_id", set.get("guid"));
                if (!payload.has("type")) {
                    payload.addProperty("type", "SkuSet"); // a set of no one feature
                }
                payload.add("lastModified", data.get("lastModified"));
                JsonObject entry = new JsonObject();
                entry.add("guid", set.get("guid"));
                entry.addProperty("type", "SkuSet");
                entry.add("lastModified", data.get("lastModified"));
                entry.add("payload", payload);
                result.add(entry);
            }
        }
        return LocalServer.Reply.ok("result", result);
    }

    /** The SKUs of the barcodes, with the first item and the type; an unknown barcode is left out. */
    private static LocalServer.Reply barcodes(LocalServer.Request request) throws IOException {
        Set<String> codes = LocalServer.ids(request.param("barcodes", ""));
        JsonArray barcodes = new JsonArray();
        for (JsonElement element : read("skus.json").getAsJsonArray("skus")) {
            JsonObject sku = element.getAsJsonObject();
            if (sku.has("barcode") && codes.contains(sku.get("barcode").getAsString())) {
                JsonObject barcode = new JsonObject();
                barcode.add("barcode", sku.get("barcode"));
                barcode.add("skuGUID", sku.get("skuGUID"));
                barcode.add("skuItemGUID", sku.getAsJsonArray("items").get(0).getAsJsonObject().get("itemGUID"));
                barcode.add("type", sku.get("type"));
                barcodes.add(barcode);
            }
        }
        return LocalServer.Reply.ok("barcodes", barcodes);
    }

    /** The exclusive mode's items of the id; an unknown id is NOTFOUND. */
    private static LocalServer.Reply exclusiveConfig(LocalServer.Request request) throws IOException {
        JsonElement config = read("exclusive.json").get(request.param("exclusiveId", ""));
        if (config == null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "NOTFOUND");
            return LocalServer.Reply.json(reply);
        }
        return LocalServer.Reply.ok("result", config);
    }

    // ---- looks and premium collections ------------------------------------------------------

    private static JsonObject collectionList() throws IOException {
        JsonArray items = new JsonArray();
        for (JsonElement collection : read("looks.json").getAsJsonArray("collections")) {
            JsonObject item = new JsonObject();
            item.add("guid", collection.getAsJsonObject().get("collectionGUID"));
            items.add(item);
        }
        JsonObject reply = LocalServer.ok();
        reply.add("items", items);
        return reply;
    }

    /** The makeup tree: each look store category (looks.json's categories) with its version, as a node named by its name. */
    private static JsonObject makeupTree() throws IOException {
        JsonArray nodes = new JsonArray();
        for (JsonElement category : read("looks.json").getAsJsonArray("categories")) {
            JsonObject node = category.getAsJsonObject().deepCopy();
            node.add("internalName", node.get("name"));
            nodes.add(node);
        }
        JsonObject tree = new JsonObject();
        tree.add("makeupItemTree", nodes);
        JsonObject reply = LocalServer.ok();
        reply.add("tree", tree);
        return reply;
    }

    /** The look store categories (id, name, version) of the ids asked (categoryIds); an unknown id is left out. */
    private static LocalServer.Reply lookCategories(LocalServer.Request request) throws IOException {
        Set<String> ids = LocalServer.ids(request.param("categoryIds", ""));
        JsonArray categories = new JsonArray();
        for (JsonElement category : read("looks.json").getAsJsonArray("categories")) {
            if (ids.contains(category.getAsJsonObject().get("categoryId").getAsString())) {
                categories.add(category);
            }
        }
        return LocalServer.Reply.ok("categoryList", categories);
    }

    /** The payloads (title, list thumbnail on this server, looks) of the collections of the guids; an unknown guid is left out. */
    private static LocalServer.Reply collections(LocalServer.Request request) throws IOException {
        Set<String> guids = LocalServer.ids(request.param("guids", ""));
        JsonArray entries = new JsonArray();
        for (JsonElement collection : read("looks.json").getAsJsonArray("collections")) {
            if (guids.contains(collection.getAsJsonObject().get("collectionGUID").getAsString())) {
                JsonObject payload = collection.getAsJsonObject().deepCopy();
                JsonObject thumbnail = payload.getAsJsonObject("thumbnail");
                thumbnail.addProperty("list", LocalServer.baseUrl() + SERVICE + "content/" + thumbnail.get("list").getAsString());
                JsonObject entry = new JsonObject();
                entry.add("payload", payload);
                entries.add(entry);
            }
        }
        return LocalServer.Reply.ok("entries", entries);
    }

    /** The metadata of the looks and makeup items of the guids, thumbnails on this server; an unknown guid is left out. */
    private static LocalServer.Reply looksByGuids(LocalServer.Request request) throws IOException {
        Set<String> guids = LocalServer.ids(request.param("guids", ""));
        JsonArray items = new JsonArray();
        for (JsonElement element : read("looks.json").getAsJsonArray("looks")) {
            JsonObject look = element.getAsJsonObject().deepCopy();
            if (guids.contains(look.get("guid").getAsString())) {
                look.addProperty("thumbnail", LocalServer.baseUrl() + SERVICE + "content/" + look.get("thumbnail").getAsString());
                look.addProperty("downloadURL", LocalServer.baseUrl() + LOOK + look.get("guid").getAsString() + "/look.zip");
                items.add(look);
            }
        }
        for (JsonElement element : read("items.json").getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (guids.contains(item.get("guid").getAsString())) {
                item.addProperty("thumbnail", LocalServer.baseUrl() + SERVICE + "content/" + item.get("thumbnail").getAsString());
                item.addProperty("downloadURL", LocalServer.baseUrl() + ITEM + item.get("guid").getAsString() + "/item.zip");
                items.add(item);
            }
        }
        JsonObject reply = LocalServer.ok();
        reply.add("itemList", items);
        reply.addProperty("totalCount", items.size());
        return LocalServer.Reply.json(reply);
    }

    /** The path (from the server's root) of the zip of the look whose mkId this is; "" for none. */
    static String lookZipPath(long mkId) throws IOException {
        for (JsonElement element : read("looks.json").getAsJsonArray("looks")) {
            JsonObject look = element.getAsJsonObject();
            if (look.has("mkId") && look.get("mkId").getAsLong() == mkId) {
                return LOOK.substring(1) + look.get("guid").getAsString() + "/look.zip";
            }
        }
        return "";
    }

    /**
     * content/look/GUID/thumbnail.png: a look's thumbnail (the plain placeholder); content/look/GUID/look.zip:
     * its download, the template with the one look (its type, when the look names one) and its effects' palettes
     * (as PanelDataCenter.insertTemplate reads it) and the thumbnail.
     */
    private static LocalServer.Reply lookFile(LocalServer.Request request) throws IOException {
        for (JsonElement element : read("looks.json").getAsJsonArray("looks")) {
            JsonObject look = element.getAsJsonObject();
            if (request.path.equals(SERVICE + "content/" + look.get("thumbnail").getAsString())) {
                return LocalServer.Reply.file(LocalServer.data("content/thumbnail.png"), "image/png");
            }
            if (request.path.equals(LOOK + look.get("guid").getAsString() + "/look.zip")) {
                // A palette of each effect's colours, and the look naming its effects (beauty mode, palette, intensity).
                StringBuilder palettes = new StringBuilder();
                StringBuilder effects = new StringBuilder();
                for (JsonElement item : look.has("effects") ? look.getAsJsonArray("effects") : new JsonArray()) {
                    JsonObject effect = item.getAsJsonObject();
                    String palette = look.get("guid").getAsString() + "_" + effect.get("feature").getAsString();
                    palettes.append(String.format("  <palette guid=\"%s\" feature=\"%s\" colors=\"%s\"/>%n",
                            palette, effect.get("feature").getAsString(), effect.get("colors").getAsString()));
                    effects.append(String.format("    <effect type=\"%s\" guid=\"%s\" intensity=\"%d\"/>%n",
                            effect.get("type").getAsString(), palette, effect.get("intensity").getAsInt()));
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    put(zip, "makeup_template.xml", String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n<makeup_template>%n%s"
                            + "  <look guid=\"%s\" name=\"%s\"%s thumbnail=\"thumbnail.png\">%n%s  </look>%n</makeup_template>%n", palettes,
                            look.get("guid").getAsString(), look.get("name").getAsString(),
                            look.has("type") ? " type=\"" + look.get("type").getAsString() + "\"" : "", effects).getBytes(StandardCharsets.UTF_8));
                    put(zip, "thumbnail.png", content("thumbnail.png"));
                }
                return new LocalServer.Reply(200, "application/zip", bytes.toByteArray());
            }
        }
        return LocalServer.Reply.status(404, "no such look");
    }

    /**
     * content/item/GUID/thumbnail.png: a makeup item's thumbnail (the plain placeholder); content/item/GUID/item.zip: its
     * download, the template with the item's pattern of its feature (its type), as PanelDataCenter.insertTemplate reads
     * it, and the thumbnail.
     */
    private static LocalServer.Reply itemFile(LocalServer.Request request) throws IOException {
        for (JsonElement element : read("items.json").getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (request.path.equals(SERVICE + "content/" + item.get("thumbnail").getAsString())) {
                return LocalServer.Reply.file(LocalServer.data("content/thumbnail.png"), "image/png");
            }
            if (request.path.equals(ITEM + item.get("guid").getAsString() + "/item.zip")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    put(zip, "makeup_template.xml", String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n<makeup_template>%n"
                            + "  <pattern guid=\"%s\" feature=\"%s\" name=\"%s\" thumbnail=\"thumbnail.png\"/>%n</makeup_template>%n",
                            item.get("guid").getAsString(), item.get("type").getAsString(), item.get("name").getAsString())
                            .getBytes(StandardCharsets.UTF_8));
                    put(zip, "thumbnail.png", content("thumbnail.png"));
                }
                return new LocalServer.Reply(200, "application/zip", bytes.toByteArray());
            }
        }
        return LocalServer.Reply.status(404, "no such item");
    }

    // ---- look store categories and films ----------------------------------------------------

    /** The categories from sindex (1-based), count of them. */
    private static LocalServer.Reply categoryPage(LocalServer.Request request) throws IOException {
        JsonArray all = read("categories.json").getAsJsonArray("categories");
        JsonArray page = new JsonArray();
        int from = Math.max(1, Integer.parseInt(request.param("sindex", "1")));
        int count = Integer.parseInt(request.param("count", String.valueOf(all.size())));
        for (int i = from - 1; i < all.size() && page.size() < count; i++) {
            JsonObject category = all.get(i).getAsJsonObject().deepCopy();
            category.remove("films");
            page.add(category);
        }
        JsonObject reply = LocalServer.ok();
        reply.add("categories", page);
        reply.addProperty("totalCount", all.size());
        return LocalServer.Reply.json(reply);
    }

    /** The films of a category from sindex (1-based), count of them; an unknown category has none. */
    private static LocalServer.Reply categoryFilms(LocalServer.Request request) throws IOException {
        JsonArray films = new JsonArray();
        for (JsonElement category : read("categories.json").getAsJsonArray("categories")) {
            if (category.getAsJsonObject().get("categoryId").getAsString().equals(request.param("categoryId", ""))) {
                films = category.getAsJsonObject().getAsJsonArray("films");
            }
        }
        JsonArray page = new JsonArray();
        int from = Math.max(1, Integer.parseInt(request.param("sindex", "1")));
        int count = Integer.parseInt(request.param("count", String.valueOf(films.size())));
        for (int i = from - 1; i < films.size() && page.size() < count; i++) {
            page.add(films.get(i));
        }
        JsonObject reply = LocalServer.ok();
        reply.add("films", page);
        reply.addProperty("totalCount", films.size());
        return LocalServer.Reply.json(reply);
    }

    /** The films of the ids (a played film is fetched by its id); an unknown id is left out. */
    private static LocalServer.Reply filmsByIds(LocalServer.Request request) throws IOException {
        Set<String> ids = LocalServer.ids(request.param("filmIds", ""));
        JsonArray films = new JsonArray();
        for (JsonElement category : read("categories.json").getAsJsonArray("categories")) {
            for (JsonElement film : category.getAsJsonObject().getAsJsonArray("films")) {
                if (ids.contains(film.getAsJsonObject().get("filmId").getAsString())) {
                    films.add(film);
                }
            }
        }
        return LocalServer.Reply.ok("films", films);
    }

    // ---- uploads and posted messages --------------------------------------------------------

    /** Keeps the posted file (field file or zip) and answers its address. */
    private static LocalServer.Reply upload(LocalServer.Request request, String field) throws IOException {
        byte[] data = request.files.get(field);
        if (data == null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "ERROR");
            reply.addProperty("message", "no " + field);
            return LocalServer.Reply.json(reply);
        }
        String name = UUID.randomUUID() + "_" + request.param("name", field.equals("zip") ? "upload.zip" : "upload");
        Files.write(LocalServer.store("uploads/" + name(name)).toPath(), data);
        String url = LocalServer.baseUrl() + UPLOADED + name(name);
        JsonObject reply = LocalServer.ok();
        reply.addProperty("url", url);
        JsonObject result = new JsonObject();
        result.addProperty("url", url);
        reply.add("result", result);
        return LocalServer.Reply.json(reply);
    }

    /** Appends the request's fields to the store's list file and answers OK. */
    private static synchronized LocalServer.Reply record(String file, LocalServer.Request request) throws IOException {
        File store = LocalServer.store(file);
        JsonArray list = store.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
        list.add(LocalServer.GSON.toJsonTree(request.params));
        LocalServer.save(store, list.toString().getBytes(StandardCharsets.UTF_8));
        return LocalServer.Reply.json(LocalServer.ok());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static JsonObject read(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(LocalServer.data("content/" + name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static byte[] content(String name) throws IOException {
        return Files.readAllBytes(LocalServer.data("content/" + name).toPath());
    }

    /** The last path segment, without anything that leaves the folder. */
    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1).replace("..", "_");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
