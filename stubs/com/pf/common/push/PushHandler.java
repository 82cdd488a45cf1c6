package com.pf.common.push;

/** Stands in for the maker's push handler types: what a push message carries. */
public final class PushHandler {
    private PushHandler() {
    }

    /** One received push message. */
    public static class PushInfo {
        private final String imageUrl;

        public PushInfo(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
