package com.torletro.beautycircle.utility.js;

import android.net.Uri;

/**
 * Stands in for outside code: handles links that a web page opens; returns true when it did.
 */
public interface JsUrlHandler {
    boolean handle(Uri uri);
}
