package com.torletro.beautycircle.utility.js;

/**
 * Stands in for outside code: the app events that the community's web pages listen to.
 */
public final class YouCamEvent {
    private YouCamEvent() {
    }

    private static void dispatch(JsBridge bridge, String name, String detail) {
        if (bridge != null) {
            bridge.sendEvent(() -> "javascript:window.dispatchEvent(new CustomEvent('" + name + "', {detail: " + detail + "}))");
        }
    }

    public static void openUrl(JsBridge bridge, String url) {
        dispatch(bridge, "openUrl", url == null ? "null" : "'" + url.replace("'", "\\'") + "'");
    }

    public static void dispatchResume(JsBridge bridge) {
        dispatch(bridge, "appResume", "null");
    }

    public static void dispatchPause(JsBridge bridge) {
        dispatch(bridge, "appPause", "null");
    }

    public static void dispatchCartChanged(JsBridge bridge, String cartId, int itemCount) {
        dispatch(bridge, "cartChanged", "{cartId: '" + cartId + "', itemCount: " + itemCount + "}");
    }
}
