package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The acne camera's event: an operation, with where the camera was opened from and whether it is open. */
public class YMKAcneCamEvent extends CLFlurryEvent {
    private static Source source = Source.SKIN_DIARY_BUTTON;
    private static boolean inCamera;

    private YMKAcneCamEvent(String operation) {
        super("YMK_AcneCam", "1");
        Map<String, String> params = createParamsForOperation(operation);
        params.put("source", source.name().toLowerCase(Locale.US));
        params.put("in_camera", yesNo(inCamera));
        attachParams(params);
    }

    public static YMKAcneCamEvent operation(String operation) {
        return new YMKAcneCamEvent(operation);
    }

    public static void setInCamera(boolean open) {
        inCamera = open;
    }

    /** Records where the camera opens from; a non-null operation is sent at once. */
    public static void send(Source from, String operation) {
        source = from;
        if (operation != null) {
            operation(operation).send();
        }
    }

    public enum Source {
        SKIN_DIARY_BUTTON, SKIN_DIARY_RING
    }
}
