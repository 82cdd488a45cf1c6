package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The local server's endpoints of the community SDK's network and the one-on-one consultation
 * server (com.torletro.beautycircle.model.network and utility.doserver send here): the
 * consultation settings, service hours and clock, the brand list, adviser records, calls and
 * their history, the user's balance, the community start-up answer, file uploads and the QR code
 * image of an address, the brand wall, contests, product previews, the community's posts (the
 * daily horoscopes, the posts by look action) and
 * the in-app store page. Answers come from data/community (consult.json, brands.json,
 * brandwall.json, contests.json, products.json, posts.json with horoscopes.json and lookacts.json; store.html is the store page under /store/, as the
 * app init answer names it, with a download control for each makeup item of content/items.json of the
 * category asked for, else for each look of content/looks.json and a try control for each of its
 * collections) and from what clients post, kept in
 * the store folder (community/calls.json, community/files, community/posts.json).
 */
final class CommunityApi {

    private static final Object LOCK = new Object();

    private CommunityApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
        LocalServer.route("/consult/init", request -> LocalServer.Reply.json(consult().get("init")));
        LocalServer.route("/consult/serviceHours", request -> LocalServer.Reply.json(object("serviceHours", consult().get("serviceHours"))));
        LocalServer.route("/consult/serverTime", request -> LocalServer.Reply.json(Collections.singletonMap("time", System.currentTimeMillis())));
        LocalServer.route("/consult/texts", CommunityApi::texts);
        LocalServer.route("/consult/brands", CommunityApi::brands);
        LocalServer.route("/consult/brand", CommunityApi::brand);
        LocalServer.route("/consult/isBA", CommunityApi::isBA);
        LocalServer.route("/consult/userStats", CommunityApi::userStats);
        LocalServer.route("/consult/calledBA", CommunityApi::calledBA);
        LocalServer.route("/consult/customerReviews", request -> LocalServer.Reply.json(object("result", new JsonArray())));
        LocalServer.route("/consult/giftGroups", request -> LocalServer.Reply.json(object("result", new JsonArray())));
        LocalServer.route("/consult/giftDetail", request -> LocalServer.Reply.json(object("result", new JsonArray())));
        LocalServer.route("/consult/claimGift", request -> LocalServer.Reply.status(404, "no such gift"));
        LocalServer.route("/consult/callId", CommunityApi::callId);
        LocalServer.route("/consult/updateMedia", request -> LocalServer.Reply.json(new JsonObject()));
        LocalServer.route("/consult/leaveCall", CommunityApi::leaveCall);
        LocalServer.route("/consult/callHistory", CommunityApi::callHistory);
        LocalServer.route("/community/user", CommunityApi::user);
        LocalServer.route("/consult/balance", CommunityApi::balancePage);
        LocalServer.route("/community/init", CommunityApi::init);
        LocalServer.route("/community/horoscopes", CommunityApi::horoscopes);
        LocalServer.route("/community/listPostByLookAct", CommunityApi::postsByLookAct);
        LocalServer.route("/community/image/", request -> LocalServer.Reply.file(
                LocalServer.data("community/images/" + new File(request.path).getName()), "image/png"));
        LocalServer.route("/community/qrcode", CommunityApi::qrCode);
        LocalServer.route("/community/upload", CommunityApi::upload);
        LocalServer.route("/community/file/", request -> LocalServer.Reply.file(
                LocalServer.store("community/files/" + new File(request.path).getName()), "application/octet-stream"));
        LocalServer.route("/community/brandWall", request -> {
            JsonObject info = read(LocalServer.data("community/brandwall.json")).getAsJsonObject();
            info.addProperty("url", LocalServer.baseUrl() + info.get("url").getAsString());
            return LocalServer.Reply.json(info);
        });
        LocalServer.route("/community/contest", CommunityApi::contest);
        LocalServer.route("/community/post", CommunityApi::post);
        LocalServer.route("/community/products", CommunityApi::products);
        LocalServer.route("/store/", CommunityApi::storePage);
    }

    /**
     * store.html with, in place of its looks mark, the download controls of the makeup items of the category the page
     * is asked for (its "category", a store category's name, as content/items.json names the item's): each item's
     * request to the page's "ymk" bridge (downloadItem), the item as a one-item makeup collection. A category without
     * items (the looks' categories) and the whole store have each look's download control, a one-look collection, then
     * each premium collection's try control: its free-try request (freeTry) of the collection's first look.
     */
    private static LocalServer.Reply storePage(LocalServer.Request request) throws IOException {
        StringBuilder controls = new StringBuilder();
        String category = request.param("category", "");
        for (JsonElement element : read(LocalServer.data("content/items.json")).getAsJsonObject().getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (category.equals(item.get("category").getAsString())) {
                controls.append(download("extra", item.get("guid").getAsString(), item.get("type").getAsString(), item.get("displayName").getAsString()));
            }
        }
        if (controls.length() == 0) {
            controls.append(String.format("<h1>Looks</h1>%n"));
            JsonObject data = read(LocalServer.data("content/looks.json")).getAsJsonObject();
            for (JsonElement element : data.getAsJsonArray("looks")) {
                JsonObject look = element.getAsJsonObject();
                controls.append(download("look", look.get("guid").getAsString(), "Look", look.get("displayName").getAsString()));
            }
            for (JsonElement element : data.getAsJsonArray("collections")) {
                controls.append(tryControl(element.getAsJsonObject()));
            }
        }
        String page = new String(Files.readAllBytes(LocalServer.data("community/store.html").toPath()), StandardCharsets.UTF_8);
        return new LocalServer.Reply(200, "text/html; charset=utf-8", page.replace("<!-- looks -->", controls).getBytes(StandardCharsets.UTF_8));
    }

    /** A premium collection's try control: its free-try request (freeTry) of the collection's first look. */
    private static String tryControl(JsonObject collection) {
        String guid = collection.get("collectionGUID").getAsString();
        JsonArray subItems = new JsonArray();
        for (JsonElement look : collection.getAsJsonArray("subItems")) {
            JsonObject subItem = new JsonObject();
            subItem.add("guid", look.getAsJsonObject().get("guid"));
            subItem.addProperty("type", "Look");
            subItem.addProperty("apiType", "makeupitem");
            subItems.add(subItem);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("collectionGUID", guid);
        payload.add("title", collection.get("title"));
        payload.add("subItems", subItems);
        JsonObject item = new JsonObject();
        item.addProperty("guid", guid);
        item.addProperty("type", "MakeupCollection");
        item.addProperty("actionType", "MakeupCollection");
        item.add("payload", payload);
        JsonObject freeTry = new JsonObject();
        freeTry.add("itemGUID", subItems.get(0).getAsJsonObject().get("guid"));
        freeTry.addProperty("eid", "try_" + guid);
        freeTry.add("item", item);
        return String.format("<div class=\"item collection\"><h2>%s</h2><button id=\"try_%s\" data-request='%s'"
                + " onclick=\"ymk.freeTry(this.dataset.request)\">Try</button></div>%n",
                collection.get("title").getAsString(), guid, LocalServer.GSON.toJson(freeTry));
    }

    /**
     * The download control (of the class) of a makeup item of the type (a look's is "Look"): its downloadItem request,
     * the item as a makeup collection of it alone.
     */
    private static String download(String kind, String guid, String type, String title) {
        JsonObject subItem = new JsonObject();
        subItem.addProperty("guid", guid);
        subItem.addProperty("type", type);
        subItem.addProperty("apiType", "makeupitem");
        JsonArray subItems = new JsonArray();
        subItems.add(subItem);
        JsonObject payload = new JsonObject();
        payload.addProperty("collectionGUID", guid);
        payload.addProperty("title", title);
        payload.add("subItems", subItems);
        JsonObject item = new JsonObject();
        item.addProperty("guid", guid);
        item.addProperty("type", type);
        item.add("payload", payload);
        JsonObject download = new JsonObject();
        download.addProperty("eid", "download_" + guid);
        download.addProperty("type", "MakeupCollection");
        download.add("item", item);
        return String.format("<div class=\"item %s\"><h2>%s</h2><button id=\"download_%s\" data-request='%s'"
                + " onclick=\"ymk.downloadItem(this.dataset.request)\">Download</button></div>%n",
                kind, title, guid, LocalServer.GSON.toJson(download));
    }

    private static JsonObject consult() throws IOException {
        return read(LocalServer.data("community/consult.json")).getAsJsonObject();
    }

    private static JsonObject brandData() throws IOException {
        return read(LocalServer.data("community/brands.json")).getAsJsonObject();
    }

    private static LocalServer.Reply texts(LocalServer.Request request) throws IOException {
        JsonObject texts = consult().getAsJsonObject("texts");
        JsonArray list = new JsonArray();
        for (String key : request.param("keys", "").split(",")) {
            if (texts.has(key)) {
                list.add(object("text", texts.get(key)));
            }
        }
        return LocalServer.Reply.json(object("texts", list));
    }

    /** A page of the brands (offset, limit), the first brand as the default one. */
    private static LocalServer.Reply brands(LocalServer.Request request) throws IOException {
        JsonObject data = brandData();
        JsonArray all = data.getAsJsonArray("brands");
        int offset = Integer.parseInt(request.param("offset", "0"));
        int limit = Integer.parseInt(request.param("limit", String.valueOf(all.size())));
        JsonArray page = new JsonArray();
        for (int i = offset; i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        JsonObject result = new JsonObject();
        result.add("brands", page);
        result.add("defaultBrand", all.size() > 0 ? all.get(0) : JsonNull.INSTANCE);
        result.add("onlineCount", data.get("onlineCount"));
        return LocalServer.Reply.json(result);
    }

    private static LocalServer.Reply brand(LocalServer.Request request) throws IOException {
        String id = request.param("brandId", "");
        for (JsonElement brand : brandData().getAsJsonArray("brands")) {
            if (id.equals(brand.getAsJsonObject().get("brandId").getAsString())) {
                return LocalServer.Reply.json(object("result", brand));
            }
        }
        return LocalServer.Reply.status(404, "no such brand: " + id);
    }

    private static JsonObject adviser(String userId) throws IOException {
        for (JsonElement ba : brandData().getAsJsonArray("bas")) {
            if (userId.equals(ba.getAsJsonObject().getAsJsonObject("user").get("id").getAsString())) {
                return ba.getAsJsonObject();
            }
        }
        return null;
    }

    /** The adviser record of the user, or a null result when the user is no adviser. */
    private static LocalServer.Reply isBA(LocalServer.Request request) throws IOException {
        JsonObject ba = adviser(request.param("userId", ""));
        return LocalServer.Reply.json(object("result", ba == null ? JsonNull.INSTANCE : ba));
    }

    /** The user's rating totals: the ratings given on the user's calls. */
    private static LocalServer.Reply userStats(LocalServer.Request request) throws IOException {
        String userId = request.param("userId", "");
        int count = 0;
        float total = 0;
        for (JsonElement call : calls()) {
            JsonObject c = call.getAsJsonObject();
            if (userId.equals(c.get("userId").getAsString()) && c.has("rating")) {
                count++;
                total += c.get("rating").getAsFloat();
            }
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("ratingCount", count);
        stats.addProperty("totalRating", total);
        return LocalServer.Reply.json(object("result", stats));
    }

    /** The advisers who answered the user's calls, the latest first, up to the limit. */
    private static LocalServer.Reply calledBA(LocalServer.Request request) throws IOException {
        String userId = request.param("userId", "");
        int limit = Integer.parseInt(request.param("limit", "20"));
        JsonArray result = new JsonArray();
        JsonArray calls = calls();
        for (int i = calls.size() - 1; i >= 0 && result.size() < limit; i--) {
            JsonObject call = calls.get(i).getAsJsonObject();
            JsonObject ba = call.has("baId") ? adviser(call.get("baId").getAsString()) : null;
            if (userId.equals(call.get("userId").getAsString()) && ba != null && !result.contains(ba)) {
                result.add(ba);
            }
        }
        return LocalServer.Reply.json(object("result", result));
    }

    /**
     * A new call: a signed-in caller (a token) calls as its user id; without a token the caller
     * gets a guest id and token. The call is kept with its time and the brand's first adviser.
     */
    private static LocalServer.Reply callId(LocalServer.Request request) throws IOException {
        String token = request.param("token", null);
        JsonObject answer = new JsonObject();
        JsonObject call = new JsonObject();
        String callId = UUID.randomUUID().toString();
        answer.addProperty("callId", callId);
        call.addProperty("callId", callId);
        call.addProperty("callTime", System.currentTimeMillis());
        if (token == null || "null".equals(request.param("userId", "null"))) {
            long guestId = 900000L + calls().size();
            answer.addProperty("guestId", guestId);
            answer.addProperty("guestToken", UUID.randomUUID().toString());
            call.addProperty("userId", String.valueOf(guestId));
        } else {
            answer.addProperty("guestId", -1L);
            call.addProperty("userId", request.param("userId", ""));
        }
        JsonArray bas = brandData().getAsJsonArray("bas");
        if (bas.size() > 0) {
            call.addProperty("baId", bas.get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsString());
        }
        synchronized (LOCK) {
            JsonArray calls = calls();
            calls.add(call);
            write(LocalServer.store("community/calls.json"), calls);
        }
        return LocalServer.Reply.json(answer);
    }

    /** Ends the call: its length is kept and answered. */
    private static LocalServer.Reply leaveCall(LocalServer.Request request) throws IOException {
        String callId = request.param("callId", "");
        synchronized (LOCK) {
            JsonArray calls = calls();
            for (JsonElement element : calls) {
                JsonObject call = element.getAsJsonObject();
                if (callId.equals(call.get("callId").getAsString())) {
                    long duration = System.currentTimeMillis() - call.get("callTime").getAsLong();
                    call.addProperty("duration", duration);
                    write(LocalServer.store("community/calls.json"), calls);
                    return LocalServer.Reply.json(Collections.singletonMap("duration", duration));
                }
            }
        }
        return LocalServer.Reply.status(404, "no such call: " + callId);
    }

    /**
     * A page of past calls between the source (a user, or an adviser for role BA) and the target
     * (-1: anyone), the latest first; "next" is the offset of the next page.
     */
    private static LocalServer.Reply callHistory(LocalServer.Request request) throws IOException {
        boolean ba = "BA".equals(request.param("role", "USER"));
        String source = request.param("sourceId", "");
        String target = request.param("targetId", "-1");
        int offset = Integer.parseInt(request.param("next", "0"));
        int limit = 20;
        JsonArray histories = new JsonArray();
        JsonArray calls = calls();
        int seen = 0;
        Integer next = null;
        for (int i = calls.size() - 1; i >= 0; i--) {
            JsonObject call = calls.get(i).getAsJsonObject();
            String self = ba ? string(call, "baId") : string(call, "userId");
            String other = ba ? string(call, "userId") : string(call, "baId");
            if (!source.equals(self) || !"-1".equals(target) && !target.equals(other)) {
                continue;
            }
            if (seen++ < offset) {
                continue;
            }
            if (histories.size() == limit) {
                next = offset + limit;
                break;
            }
            JsonObject history = new JsonObject();
            history.add("callTime", call.get("callTime"));
            JsonObject lookInfo = new JsonObject();
            lookInfo.add("lookGuids", call.has("lookGuids") ? call.get("lookGuids") : new JsonArray());
            history.add("lookInfo", lookInfo);
            histories.add(history);
        }
        JsonObject answer = new JsonObject();
        answer.add("histories", histories);
        answer.addProperty("next", next);
        return LocalServer.Reply.json(answer);
    }

    /** A user's public record with the balance: the new user's credit less what the user's calls used. */
    private static LocalServer.Reply user(LocalServer.Request request) throws IOException {
        String userId = request.param("userId", "");
        JsonObject consult = consult();
        long credit = consult.get("newUserCredit").getAsLong();
        JsonObject info = new JsonObject();
        info.addProperty("id", Long.parseLong(userId));
        JsonObject ba = adviser(userId);
        if (ba != null) {
            info.add("displayName", ba.getAsJsonObject("user").get("displayName"));
        }
        JsonObject balance = new JsonObject();
        balance.addProperty("credit", String.valueOf(Math.max(0, credit - usedCredit(userId))));
        balance.addProperty("timeLimitCoin", "0");
        info.add("credit", balance);
        return LocalServer.Reply.json(info);
    }

    /** The balance page: the user's coins. */
    private static LocalServer.Reply balancePage(LocalServer.Request request) throws IOException {
        String userId = request.param("userId", "");
        long coins = Math.max(0, consult().get("newUserCredit").getAsLong() - usedCredit(userId));
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Balance</title></head>"
                + "<body style=\"font-family:sans-serif;color:#222222;background:#ffffff\"><h1>Your balance</h1>"
                + "<p id=\"balance\">" + coins + " coins</p></body></html>";
        return new LocalServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static long usedCredit(String userId) throws IOException {
        int coinPerMin = 0;
        JsonArray brands = brandData().getAsJsonArray("brands");
        if (brands.size() > 0) {
            coinPerMin = brands.get(0).getAsJsonObject().get("coinPerMin").getAsInt();
        }
        long used = 0;
        for (JsonElement element : calls()) {
            JsonObject call = element.getAsJsonObject();
            if (userId.equals(string(call, "userId")) && call.has("duration")) {
                used += (call.get("duration").getAsLong() + 59999L) / 60000L * coinPerMin;
            }
        }
        return used;
    }

    /**
     * The community start-up answer: its settings name this server's QR code page, its post
     * addresses the page of posts by look action.
     */
    private static LocalServer.Reply init(LocalServer.Request request) {
        JsonObject answer = new JsonObject();
        answer.add("misc", object("qrCode", new JsonPrimitive(LocalServer.baseUrl() + "/community/qrcode")));
        answer.add("post", object("listPostByLookAct", new JsonPrimitive(LocalServer.baseUrl() + "/community/listPostByLookAct")));
        return LocalServer.Reply.json(answer);
    }

    /** The daily horoscope card's posts: those of community/posts.json that horoscopes.json names, in its order. */
    private static LocalServer.Reply horoscopes(LocalServer.Request request) throws IOException {
        JsonArray posts = new JsonArray();
        for (JsonElement id : read(LocalServer.data("community/horoscopes.json")).getAsJsonArray()) {
            posts.add(dataPost(id.getAsString()));
        }
        return LocalServer.Reply.json(posts);
    }

    /**
     * The posts of the look action asked for (its "actCode", as community/lookacts.json keys
     * them): one result with the action's tip and its posts of community/posts.json, each with
     * its image's address and its community link; an action without posts has none.
     */
    private static LocalServer.Reply postsByLookAct(LocalServer.Request request) throws IOException {
        String actCode = request.param("actCode", "");
        JsonObject action = read(LocalServer.data("community/lookacts.json")).getAsJsonObject().getAsJsonObject(actCode);
        JsonObject result = new JsonObject();
        result.addProperty("action", actCode);
        JsonArray items = new JsonArray();
        if (action != null) {
            result.add("actionTip", action.get("actionTip"));
            for (JsonElement id : action.getAsJsonArray("posts")) {
                JsonObject post = dataPost(id.getAsString());
                JsonObject item = new JsonObject();
                item.add("title", post.get("title"));
                item.add("description", post.get("content"));
                item.add("url", post.get("imageUrl"));
                item.addProperty("deeplink", "ybc://post/" + id.getAsString());
                items.add(item);
            }
        }
        result.add("items", items);
        JsonArray resultList = new JsonArray();
        resultList.add(result);
        JsonObject answer = object("resultList", resultList);
        answer.addProperty("status", "OK");
        return LocalServer.Reply.json(answer);
    }

    /** The post of community/posts.json with the id, its image's address on this server; null when there is none. */
    private static JsonObject dataPost(String postId) throws IOException {
        for (JsonElement element : read(LocalServer.data("community/posts.json")).getAsJsonArray()) {
            JsonObject post = element.getAsJsonObject();
            if (postId.equals(post.get("postId").getAsString())) {
                post.addProperty("imageUrl", LocalServer.baseUrl() + "/community/image/" + post.get("image").getAsString());
                return post;
            }
        }
        return null;
    }

    /** A PNG of the QR code that encodes the query's url. */
    private static LocalServer.Reply qrCode(LocalServer.Request request) throws IOException {
        String url = request.param("url", "");
        if (url.isEmpty()) {
            return LocalServer.Reply.status(400, "no url");
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 256, 256);
        } catch (WriterException e) {
            return LocalServer.Reply.status(400, e.toString());
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new LocalServer.Reply(200, "image/png", png.toByteArray());
    }

    /** Keeps the posted file and answers its address and id. */
    private static LocalServer.Reply upload(LocalServer.Request request) throws IOException {
        byte[] bytes = request.files.isEmpty() ? request.body : request.files.values().iterator().next();
        String name = request.param("fileName", "upload.bin").replaceAll("[^A-Za-z0-9._-]", "_");
        long id;
        synchronized (LOCK) {
            File folder = LocalServer.store("community/files/x").getParentFile();
            String[] kept = folder.list();
            id = (kept == null ? 0 : kept.length) + 1L;
        }
        String fileName = id + "_" + name;
        Files.write(LocalServer.store("community/files/" + fileName).toPath(), bytes);
        JsonObject answer = new JsonObject();
        answer.addProperty("fileId", id);
        answer.addProperty("originalUrl", LocalServer.baseUrl() + "/community/file/" + fileName);
        return LocalServer.Reply.json(answer);
    }

    /**
     * Keeps a signed-in user's post (its texts, image, type, look link, contest or event) in
     * community/posts.json under the next id and answers it; a post without a token is refused.
     * A request with a postId answers that kept post.
     */
    private static LocalServer.Reply post(LocalServer.Request request) throws IOException {
        String postId = request.param("postId", null);
        if (postId != null) {
            synchronized (LOCK) {
                File file = LocalServer.store("community/posts.json");
                for (JsonElement kept : file.isFile() ? read(file).getAsJsonArray() : new JsonArray()) {
                    if (postId.equals(kept.getAsJsonObject().get("postId").getAsString())) {
                        return LocalServer.Reply.json(kept);
                    }
                }
            }
            JsonObject post = dataPost(postId);
            return post != null ? LocalServer.Reply.json(post) : LocalServer.Reply.status(404, "no such post: " + postId);
        }
        if (request.param("token", null) == null) {
            return LocalServer.Reply.status(401, "sign in first");
        }
        JsonObject post = new JsonObject();
        synchronized (LOCK) {
            File file = LocalServer.store("community/posts.json");
            JsonArray posts = file.isFile() ? read(file).getAsJsonArray() : new JsonArray();
            post.addProperty("postId", posts.size() + 1L);
            for (String name : new String[] {"title", "content", "imageUrl", "postType", "categoryType", "extLookUrl", "contestId", "eventId"}) {
                post.addProperty(name, request.param(name, null));
            }
            posts.add(post);
            write(file, posts);
        }
        return LocalServer.Reply.json(post);
    }

    private static LocalServer.Reply contest(LocalServer.Request request) throws IOException {
        String id = request.param("contestId", "");
        for (JsonElement contest : read(LocalServer.data("community/contests.json")).getAsJsonArray()) {
            JsonObject c = contest.getAsJsonObject();
            if (id.equals(c.get("id").getAsString())) {
                JsonObject result = new JsonObject();
                result.addProperty("descriptionForPost", c.get("title").getAsString() + ": " + c.get("description").getAsString());
                return LocalServer.Reply.json(object("result", result));
            }
        }
        return LocalServer.Reply.status(404, "no such contest: " + id);
    }

    private static LocalServer.Reply products(LocalServer.Request request) throws IOException {
        JsonArray all = read(LocalServer.data("community/products.json")).getAsJsonArray();
        int offset = Integer.parseInt(request.param("offset", "0"));
        int limit = Integer.parseInt(request.param("limit", String.valueOf(all.size())));
        JsonArray page = new JsonArray();
        for (int i = offset; i < all.size() && page.size() < limit; i++) {
            JsonObject sku = all.get(i).getAsJsonObject().deepCopy();
            sku.addProperty("skuId", i + 1L);
            page.add(sku);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", page);
        answer.addProperty("totalSize", all.size());
        return LocalServer.Reply.json(answer);
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static JsonObject object(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    /** The kept calls; read and written under LOCK, so a request never reads a half-written file. */
    private static JsonArray calls() throws IOException {
        synchronized (LOCK) {
            File file = LocalServer.store("community/calls.json");
            return file.isFile() ? read(file).getAsJsonArray() : new JsonArray();
        }
    }

    private static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void write(File file, JsonElement value) throws IOException {
        LocalServer.save(file, value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
