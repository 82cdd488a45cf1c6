package com.perfectcorp.utility;

import android.net.Uri;

import java.util.List;

/**
 * Stands in for the maker's utility library: splits a deep link such as scheme://host/action/id
 * into host, action and id. Missing parts are empty strings.
 */
public final class DeepLinkParser {
    private DeepLinkParser() {
    }

    /** The parts of a deep link. */
    public static final class DeepLinkParseResult {
        public final String host;
        public final String action;
        public final String id;

        DeepLinkParseResult(String host, String action, String id) {
            this.host = host;
            this.action = action;
            this.id = id;
        }
    }

    public static DeepLinkParseResult parse(String deepLink) {
        return parse(Uri.parse(deepLink == null ? "" : deepLink));
    }

    public static DeepLinkParseResult parse(Uri uri) {
        String host = uri.getHost() == null ? "" : uri.getHost();
        List<String> segments = uri.getPathSegments();
        String action = segments.isEmpty() ? "" : segments.get(0);
        String id = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        return new DeepLinkParseResult(host, action, id);
    }
}
