package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * The local server's skin-care endpoints: the app backend's skin-care catalog (its status, its brands
 * with their product ids, the brands and the products of the asked ids), the community SDK's acne
 * product recommendation (the products of an acne grade, of one brand if asked), the products' pages
 * and the images. Each answer is computed from the request and data/skincare/catalog.json.
 */
final class SkinCareApi {

    private SkinCareApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
        LocalServer.route("/service/V2/getSkincareStatus", request -> LocalServer.Reply.ok("lastModified", catalog().get("lastModified")));
        LocalServer.route("/service/V2/getSkincareData", SkinCareApi::data);
        LocalServer.route("/service/V2/getSkincareBrands", SkinCareApi::brands);
        LocalServer.route("/service/V2/getSkincareProducts", SkinCareApi::products);
        LocalServer.route("/community/skinCareProducts", SkinCareApi::acneProducts);
        LocalServer.route("/skincare/product", SkinCareApi::page);
        LocalServer.route("/skincare/image/", request -> LocalServer.Reply.file(
                LocalServer.data("skincare/images/" + new File(request.path).getName()), "image/png"));
    }

    /** The catalog's brands, each with its id, version, preference and its products' ids and versions. */
    private static LocalServer.Reply data(LocalServer.Request request) throws IOException {
        JsonArray brands = new JsonArray();
        for (JsonElement element : catalog().getAsJsonArray("brands")) {
            JsonObject brand = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            for (String key : new String[]{"id", "version", "preferred"}) {
                entry.add(key, brand.get(key));
            }
            JsonArray products = new JsonArray();
            for (JsonElement p : brand.getAsJsonArray("products")) {
                JsonObject product = new JsonObject();
                product.add("id", p.getAsJsonObject().get("id"));
                product.add("version", p.getAsJsonObject().get("version"));
                products.add(product);
            }
            entry.add("products", products);
            brands.add(entry);
        }
        return LocalServer.Reply.ok("brands", brands);
    }

    /** The brands of the asked ids (ids, comma-separated), each with its icon's address. */
    private static LocalServer.Reply brands(LocalServer.Request request) throws IOException {
        Set<String> ids = LocalServer.ids(request.param("ids", ""));
        JsonArray brands = new JsonArray();
        for (JsonElement element : catalog().getAsJsonArray("brands")) {
            JsonObject brand = element.getAsJsonObject();
            if (ids.contains(brand.get("id").getAsString())) {
                JsonObject reply = new JsonObject();
                reply.add("id", brand.get("id"));
                reply.add("version", brand.get("version"));
                JsonObject icon = new JsonObject();
                icon.addProperty("url", image(brand.get("icon").getAsString()));
                reply.add("icon", icon);
                brands.add(reply);
            }
        }
        return LocalServer.Reply.ok("brands", brands);
    }

    /** The products of the asked ids (ids, comma-separated), as the catalog holds them, with their image and page. */
    private static LocalServer.Reply products(LocalServer.Request request) throws IOException {
        Set<String> ids = LocalServer.ids(request.param("ids", ""));
        JsonArray products = new JsonArray();
        for (JsonElement element : catalog().getAsJsonArray("brands")) {
            for (JsonElement p : element.getAsJsonObject().getAsJsonArray("products")) {
                JsonObject product = p.getAsJsonObject();
                if (ids.contains(product.get("id").getAsString())) {
                    JsonObject reply = product(product);
                    for (String key : new String[]{"version", "minAge", "maxAge", "scores"}) {
                        reply.add(key, product.get(key));
                    }
                    products.add(reply);
                }
            }
        }
        return LocalServer.Reply.ok("products", products);
    }

    /**
     * The acne products: those whose acne grade range holds the asked grade (gea), of the asked brand
     * (brand) if one is named, each with its brand and the brand's icon.
     */
    private static LocalServer.Reply acneProducts(LocalServer.Request request) throws IOException {
        int gea = Integer.parseInt(request.param("gea", "0"));
        String brandId = request.param("brand", null);
        JsonArray products = new JsonArray();
        for (JsonElement element : catalog().getAsJsonArray("brands")) {
            JsonObject brand = element.getAsJsonObject();
            if (brandId != null && !brandId.equals(brand.get("id").getAsString())) {
                continue;
            }
            for (JsonElement p : brand.getAsJsonArray("products")) {
                JsonObject product = p.getAsJsonObject();
                JsonArray grades = product.getAsJsonArray("gea");
                if (grades.get(0).getAsInt() <= gea && gea <= grades.get(1).getAsInt()) {
                    JsonObject reply = product(product);
                    reply.add("productId", reply.remove("id"));
                    reply.add("brandId", brand.get("id"));
                    reply.addProperty("brandIconUrl", image(brand.get("icon").getAsString()));
                    products.add(reply);
                }
            }
        }
        return LocalServer.Reply.json(products.toString());
    }

    /** A product's page: its name and routine step. */
    private static LocalServer.Reply page(LocalServer.Request request) throws IOException {
        String id = request.param("id", "");
        for (JsonElement element : catalog().getAsJsonArray("brands")) {
            for (JsonElement p : element.getAsJsonObject().getAsJsonArray("products")) {
                JsonObject product = p.getAsJsonObject();
                if (id.equals(product.get("id").getAsString())) {
                    String html = "<html><body><h1>" + product.get("name").getAsString() + "</h1><p>"
                            + product.get("routine").getAsString() + "</p></body></html>";
                    return new LocalServer.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return LocalServer.Reply.status(404, "no such product");
    }

    /** The fields the app shows of a product: id, name, image, routine, page and shop page, not sold in the app. */
    private static JsonObject product(JsonObject product) {
        JsonObject reply = new JsonObject();
        reply.add("id", product.get("id"));
        reply.add("name", product.get("name"));
        reply.addProperty("imageUrl", image(product.get("image").getAsString()));
        reply.add("routine", product.get("routine"));
        String page = LocalServer.baseUrl() + "/skincare/product?id=" + product.get("id").getAsString();
        reply.addProperty("url", page);
        reply.addProperty("storeUrl", page);
        reply.addProperty("purchasable", false);
        reply.addProperty("soldOut", false);
        return reply;
    }

    private static String image(String name) {
        return LocalServer.baseUrl() + "/skincare/image/" + name;
    }

    private static JsonObject catalog() throws IOException {
        return AppApi.read("skincare/catalog.json");
    }
}
