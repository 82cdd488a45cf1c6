package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The local server's AI endpoints: the AI look scan (look transfer, on the init reply's AI domain),
 * the AI photo upload and batch upload, and the product recommendation. The analysis services can't
 * be had and no package does their work, so each answer is a plain computation from the posted photo
 * and the store instead: the photo's mean colour (of its pixels; of its bytes where the JDK reads no
 * image from them) picks, by RGB distance, the nearest item colour among the SKUs of
 * content/skus.json of the asked type (ai/settings.json names the types), and ranks the looks of
 * ai/settings.json by the distance to their colour. Uploaded photos are kept in the store and served
 * back from the returned URL.
 */
final class AiApi {
    private static final String SERVICE = "/service/V2/";
    private static final String PHOTOS = "/ai/photo/";
    private static final String LOOKS = "/ai/look/";
    /** The largest RGB distance (black to white). */
    private static final double MAX_DISTANCE = Math.sqrt(3 * 255 * 255);

    private AiApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
        LocalServer.route("/api/look-transfer", AiApi::lookTransfer);
        LocalServer.route(SERVICE + "ai/upload", request -> upload(request, false));
        LocalServer.route(SERVICE + "ai/batch-upload", request -> upload(request, true));
        LocalServer.route(SERVICE + "ai/recommend-products", AiApi::recommend);
        LocalServer.route(PHOTOS, request -> LocalServer.Reply.file(photo(request.path), "image/jpeg"));
        LocalServer.route(LOOKS, request -> LocalServer.Reply.file(
                LocalServer.data("ai/" + request.path.substring(LOOKS.length()).replace("..", "_")), "image/png"));
    }

    /** The look scan: the item of the transfer type nearest the photo's colour, as a LookItem. */
    private static LocalServer.Reply lookTransfer(LocalServer.Request request) throws IOException {
        byte[] image = request.files.get("image");
        if (image == null) {
            return LocalServer.Reply.status(400, "no image");
        }
        int color = meanColor(image);
        String type = settings().get("transferType").getAsString();
        Item item = nearest(type, color);
        JsonObject reply = new JsonObject();
        reply.addProperty("class_id", item == null ? 0 : item.index);
        reply.addProperty("conf", item == null ? 0 : 1 - item.distance / MAX_DISTANCE);
        reply.addProperty("look_guid", "");
        reply.addProperty("pattern_id", "");
        reply.addProperty("sku_type", item == null ? "" : type);
        reply.addProperty("sku_guid", item == null ? "" : item.skuGuid);
        reply.addProperty("sku_item_guid", item == null ? "" : item.itemGuid);
        return LocalServer.Reply.json(reply);
    }

    /**
     * Keeps the posted photo and answers its URL; the batch upload answers the looks ranked by the photo's colour, each
     * match a fraction of 1, its picture and the zip of the content look of its id (looks.json's mkId) relative to the
     * server's root.
     */
    private static LocalServer.Reply upload(LocalServer.Request request, boolean batch) throws IOException {
        byte[] data = request.files.get("file");
        JsonObject reply = new JsonObject();
        if (data == null) {
            reply.addProperty("status", "ERROR");
            return LocalServer.Reply.json(reply);
        }
        String id = UUID.randomUUID() + ".jpg";
        Files.write(LocalServer.store("ai/" + id).toPath(), data);
        reply.addProperty("status", "OK");
        if (!batch) {
            reply.addProperty("url", LocalServer.baseUrl() + PHOTOS + id);
            return LocalServer.Reply.json(reply);
        }
        int color = meanColor(data);
        List<JsonObject> looks = new ArrayList<>();
        for (JsonElement element : settings().getAsJsonArray("looks")) {
            JsonObject look = element.getAsJsonObject();
            double percent = 1 - distance(color, Integer.parseInt(look.get("color").getAsString(), 16)) / MAX_DISTANCE;
            String image = LOOKS.substring(1) + look.get("relativePath").getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("id", look.get("id").getAsLong());
            item.addProperty("relativePath", image);
            item.addProperty("percent", Math.round(percent * 1000) / 1000.0);
            item.addProperty("imagePath", image);
            item.addProperty("zipPath", ContentApi.lookZipPath(look.get("id").getAsLong()));
            item.addProperty("description", look.get("description").getAsString());
            looks.add(item);
        }
        looks.sort(Comparator.comparingDouble((JsonObject look) -> look.get("percent").getAsDouble()).reversed());
        JsonArray list = new JsonArray();
        looks.forEach(list::add);
        reply.add("looks", list);
        reply.addProperty("basePath", LocalServer.baseUrl() + "/");
        return LocalServer.Reply.json(reply);
    }

    /** For each recommended type, the item nearest the uploaded photo's colour; an unknown photo is the API's error. */
    private static LocalServer.Reply recommend(LocalServer.Request request) throws IOException {
        String imageUrl = request.param("imageUrl", "");
        File photo = uploaded(imageUrl);
        JsonObject reply = new JsonObject();
        if (photo == null || !photo.isFile()) {
            reply.addProperty("status", "NOTFOUND");
            return LocalServer.Reply.json(reply);
        }
        int color = meanColor(Files.readAllBytes(photo.toPath()));
        JsonArray products = new JsonArray();
        for (JsonElement type : settings().getAsJsonArray("recommendTypes")) {
            Item item = nearest(type.getAsString(), color);
            if (item == null) {
                continue;
            }
            JsonObject product = new JsonObject();
            product.addProperty("id", item.itemGuid);
            product.addProperty("skuType", type.getAsString());
            product.addProperty("name", item.name);
            product.addProperty("brandName", item.brandName);
            product.addProperty("colorName", item.itemName);
            product.addProperty("colorCode", "#" + item.colors.split(",")[0]);
            product.addProperty("skuGuid", item.skuGuid);
            product.addProperty("skuItemGuid", item.itemGuid);
            JsonArray guids = new JsonArray();
            guids.add(item.itemGuid);
            product.add("itemGuids", guids);
            products.add(product);
        }
        reply.addProperty("status", "OK");
        reply.addProperty("photoURL", imageUrl);
        reply.add("products", products);
        return LocalServer.Reply.json(reply);
    }

    /** The stored upload an image URL of this server names (the AI upload's or the content upload's), else null. */
    private static File uploaded(String imageUrl) {
        String base = LocalServer.baseUrl();
        if (imageUrl.isEmpty() || !imageUrl.startsWith(base)) {
            return null;
        }
        String path = URI.create(imageUrl).getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace("..", "_");
        if (path.startsWith(PHOTOS)) {
            return photo(path);
        }
        return path.startsWith(SERVICE + "content/upload/") ? LocalServer.store("uploads/" + name) : null;
    }

    private static File photo(String path) {
        return LocalServer.store("ai/" + path.substring(path.lastIndexOf('/') + 1).replace("..", "_"));
    }

    /** An item of a SKU of the store and its distance to the asked colour. */
    private static final class Item {
        int index;
        double distance;
        String skuGuid;
        String itemGuid;
        String name;
        String itemName;
        String brandName;
        String colors;
    }

    /** The store's item of the type whose first colour is nearest; null when the store has no SKU of the type. */
    private static Item nearest(String type, int color) throws IOException {
        JsonObject store = JsonParser.parseString(new String(Files.readAllBytes(LocalServer.data("content/skus.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Item best = null;
        int index = 0;
        for (JsonElement skuElement : store.getAsJsonArray("skus")) {
            JsonObject sku = skuElement.getAsJsonObject();
            if (!type.equals(sku.get("type").getAsString())) {
                continue;
            }
            for (JsonElement itemElement : sku.getAsJsonArray("items")) {
                JsonObject entry = itemElement.getAsJsonObject();
                String colors = entry.get("colors").getAsString();
                double distance = distance(color, Integer.parseInt(colors.split(",")[0], 16));
                if (best == null || distance < best.distance) {
                    best = new Item();
                    best.index = index;
                    best.distance = distance;
                    best.skuGuid = sku.get("skuGUID").getAsString();
                    best.itemGuid = entry.get("itemGUID").getAsString();
                    best.name = sku.get("name").getAsString();
                    best.itemName = entry.get("name").getAsString();
                    best.brandName = sku.getAsJsonObject("vendor").get("vendorName").getAsString();
                    best.colors = colors;
                }
                index++;
            }
        }
        return best;
    }

    /** The mean RGB colour of the image's pixels, or, when the JDK reads no image from the bytes, the grey of their mean. */
    static int meanColor(byte[] data) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            image = null;  // a broken image: its bytes
        }
        long r = 0;
        long g = 0;
        long b = 0;
        if (image == null) {
            long sum = 0;
            for (byte value : data) {
                sum += value & 0xFF;
            }
            int grey = data.length == 0 ? 0 : (int) (sum / data.length);
            return grey << 16 | grey << 8 | grey;
        }
        int count = image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += rgb >> 16 & 0xFF;
                g += rgb >> 8 & 0xFF;
                b += rgb & 0xFF;
            }
        }
        return (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
    }

    private static double distance(int first, int second) {
        int dr = (first >> 16 & 0xFF) - (second >> 16 & 0xFF);
        int dg = (first >> 8 & 0xFF) - (second >> 8 & 0xFF);
        int db = (first & 0xFF) - (second & 0xFF);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    private static JsonObject settings() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(LocalServer.data("ai/settings.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
