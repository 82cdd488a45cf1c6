package com.torletro.beautycircle.utility.js;

import com.google.gson.Gson;

/**
 * Stands in for outside code: sends an app message to the page's script as JSON.
 */
public final class JsMessenger {
    private JsMessenger() {
    }

    public static void send(JsBridge bridge, Object message) {
        if (bridge != null) {
            final String json = new Gson().toJson(message);
            bridge.sendEvent(() -> "javascript:window.postMessage(" + json + ", '*')");
        }
    }
}
