package com.torletro.beautycircle;

import android.net.Uri;

/**
 * Stands in for outside code: builds the community's links to web pages, tagging them with the
 * source and referrer when given.
 */
public final class BeautyCircleLinks {
    private BeautyCircleLinks() {
    }

    public static String buildUrl(String link, Uri uri, String sourceType, String referrer) {
        Uri.Builder builder = (uri != null ? uri : Uri.parse(link)).buildUpon();
        if (sourceType != null) {
            builder.appendQueryParameter("SourceType", sourceType);
        }
        if (referrer != null) {
            builder.appendQueryParameter("Referrer", referrer);
        }
        return builder.build().toString();
    }
}
