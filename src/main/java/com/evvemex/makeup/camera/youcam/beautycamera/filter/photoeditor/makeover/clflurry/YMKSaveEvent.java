package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** A photo saved: from which page, by which button, and whether the look was changed first. */
public class YMKSaveEvent extends CLFlurryEvent {
    public YMKSaveEvent(Page page, SaveButton button, boolean lookChanged) {
        super("YMK_Save", "1");
        Map<String, String> params = createBaseParams();
        params.put("page", page.name().toLowerCase(Locale.US));
        params.put("button", button.name().toLowerCase(Locale.US));
        params.put("look_changed", yesNo(lookChanged));
        attachParams(params);
    }

    public enum Page {
        LIVE_CAM_PREVIEW
    }

    public enum SaveButton {
        SAVE, SHARE
    }
}
