package com.pf.common.push;

/** Stands in for the maker's push handler types: what a push message carries. */
public final class PushHandler {
    private PushHandler() {
    }

    /** One received push message (filled from the message's JSON). */
    public static class PushInfo {
        private String nId;
        private String iId;
        private String provider;
        private String link;
        private String title;
        private String message;
        private String imageUrl;

        public String getNId() {
            return nId;
        }

        public String getIId() {
            return iId;
        }

        public String getProvider() {
            return provider;
        }

        public String getLink() {
            return link;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
