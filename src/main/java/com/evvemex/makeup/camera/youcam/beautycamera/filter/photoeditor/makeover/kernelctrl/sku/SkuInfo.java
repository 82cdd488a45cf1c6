/*
 * Pairs a SKU's JSON object with the SkuMetadata parsed from it and reads each field on demand,
 * without caching. JSON string getters use optString, so a missing key gives "". The nested
 * lookups in "assets", "assetPaths", "assetURLs" and "properties" go through optChild, which also
 * gives "" when the object or key is absent. The button enums are parsed by upper-cased name,
 * falling back to UNDEFINED. The image getters give null for a missing URL. The name, brand and
 * long-name getters read the metadata instead of the JSON.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One SKU of a GetSkus reply: its JSON and the metadata read from it, and the action and image of
 * its product button.
 */
public final class SkuInfo {

    /** What the SKU's product button does. */
    public enum ButtonAction {
        /**
         * The JSON value is upper-cased and then matched to these constant names, so renaming a
         * constant makes that server value read as UNDEFINED.
         */
        UNDEFINED, SHOPPING, FREE_SAMPLE, MORE_INFO
    }

    /** The picture on the SKU's product button. */
    public enum ButtonImage {
        UNDEFINED, SHOPPING, FREE_SAMPLE, MORE_INFO
    }

    /**
     * The caller's object is kept, not copied, so later changes to it show in every getter.
     */
    private final JSONObject json;
    private final SkuMetadata metadata;

    public SkuInfo(JSONObject json, SkuMetadata metadata) {
        this.json = json;
        this.metadata = metadata;
    }

    public JSONObject getJson() {
        return json;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public ButtonAction getButtonAction() {
        // For example, "shopping" gives SHOPPING; a missing key gives "", which matches no
        // constant and so gives UNDEFINED.
        return valueOf(ButtonAction.class, json.optString("buttonAction"), ButtonAction.UNDEFINED);
    }

    public ButtonImage getButtonImage() {
        return valueOf(ButtonImage.class, json.optString("buttonImage"), ButtonImage.UNDEFINED);
    }

    public String getName() {
        return metadata.getName();
    }

    public String getBrand() {
        return metadata.getVendorName();
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getSubtitle() {
        return json.optString("subtitle");
    }

    public String getLabel() {
        return json.optString("label");
    }

    public String getColor() {
        return json.optString("color");
    }

    public String getImageUrl() {
        return json.optString("imageURL");
    }

    public String getThumbnail() {
        return json.optString("thumbnail");
    }

    public String getBanner() {
        return json.optString("banner");
    }

    public PanelDataCenter.Image getIcon() {
        return image("icon");
    }

    public PanelDataCenter.Image getPanelIcon() {
        return image("panelIcon");
    }

    public PanelDataCenter.Image getPanelBanner() {
        return image("panelBanner");
    }

    private PanelDataCenter.Image image(String key) {
        String url = json.optString(key);
        // optString gives "" for an absent key, so a missing or empty URL yields null rather than
        // an Image with an empty URL.
        return url.isEmpty() ? null : new PanelDataCenter.Image(url);
    }

    public String getDisplayName() {
        return json.optString("displayName");
    }

    public String getAltDisplayName() {
        return metadata.getVendorAlternateName();
    }

    /** The long name, for a SKU without a display name. */
    public String getDisplayNameFallback() {
        return metadata.getLongName();
    }

    public String getTitleOrDefault() {
        // The fallback applies only when the key is absent: {"title":""} gives "", while a JSON
        // with no title gives the metadata name.
        return json.optString("title", metadata.getName());
    }

    public String getSubtitleOrDefault() {
        return json.optString("subtitle", metadata.getLongName());
    }

    public String getExtra() {
        return json.optString("extra");
    }

    /** The value of the SKU's attribute of that name ("" when it has none). */
    public String getAttribute(String name) {
        // "attributes" is an array of {"name","value"} objects, and the first one whose name
        // matches wins; elements that are not objects are skipped.
        JSONArray attributes = json.optJSONArray("attributes");
        // The null check sits in the loop condition, so a missing or non-array "attributes" runs
        // no iterations and the method returns "".
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            JSONObject attribute = attributes.optJSONObject(i);
            if (attribute != null && name.equals(attribute.optString("name"))) {
                return attribute.optString("value");
            }
        }
        return "";
    }

    public String getAttributeValue(String key) {
        return getAttribute(key);
    }

    private String optChild(String object, String key) {
        JSONObject child = json.optJSONObject(object);
        // A missing or non-object child gives "", the same as a missing key inside it.
        return child != null ? child.optString(key) : "";
    }

    public String getAsset(String key) {
        return optChild("assets", key);
    }

    public String getAssetPath(String key) {
        return optChild("assetPaths", key);
    }

    public String getAssetUrl(String key) {
        return optChild("assetURLs", key);
    }

    public String getProperty(String key) {
        return optChild("properties", key);
    }

    public boolean hasFlag(String flag) {
        return contains(json.optJSONArray("flags"), flag);
    }

    public boolean isFeatureEnabled(String featureId) {
        return contains(json.optJSONArray("features"), featureId);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString(i) turns any element into text, so a numeric element 3 matches the string
            // "3".
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The constant named by the text, upper-cased; the fallback for an empty or unknown name. */
    private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
        try {
            // Locale.US keeps upper-casing the same on every device; under a Turkish locale,
            // "more_info" would turn into a dotted capital İ and match nothing.
            return Enum.valueOf(type, name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // An empty or unknown name makes Enum.valueOf throw IllegalArgumentException, which
            // becomes the fallback.
            return fallback;
        }
    }
}
