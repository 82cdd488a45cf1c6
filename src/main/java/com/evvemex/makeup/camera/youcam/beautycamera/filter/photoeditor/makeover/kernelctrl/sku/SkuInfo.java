package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;

import org.json.JSONObject;

import java.util.Locale;

/**
 * One SKU of a GetSkus reply: its JSON and the metadata read from it, and the action and image of
 * its product button.
 */
public final class SkuInfo {

    /** What the SKU's product button does. */
    public enum ButtonAction {
        UNDEFINED, SHOPPING, FREE_SAMPLE, MORE_INFO
    }

    /** The picture on the SKU's product button. */
    public enum ButtonImage {
        UNDEFINED, SHOPPING, FREE_SAMPLE, MORE_INFO
    }

    private final JSONObject json;
    private final SkuMetadata metadata;

    public SkuInfo(JSONObject json, SkuMetadata metadata) {
        this.json = json;
        this.metadata = metadata;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public ButtonAction getButtonAction() {
        return valueOf(ButtonAction.class, json.optString("buttonAction"), ButtonAction.UNDEFINED);
    }

    public ButtonImage getButtonImage() {
        return valueOf(ButtonImage.class, json.optString("buttonImage"), ButtonImage.UNDEFINED);
    }

    /** The constant named by the text, upper-cased; the fallback for an empty or unknown name. */
    private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
