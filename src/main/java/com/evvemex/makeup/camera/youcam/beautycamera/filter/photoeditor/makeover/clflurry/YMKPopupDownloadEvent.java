package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** The sign-in popup before a download: shown, and the user's answer. */
public class YMKPopupDownloadEvent extends CLFlurryEvent {
    public YMKPopupDownloadEvent(Operation operation) {
        super("YMK_Popup_Download", "1");
        attachParams(createParamsForOperation(operation.name().toLowerCase(Locale.US)));
    }

    public enum Operation {
        SHOW, LOG_IN, SIGN_UP, CONNECT_WITH_SOCIAL, OTHERS, CANCEL
    }
}
