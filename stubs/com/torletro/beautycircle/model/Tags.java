package com.torletro.beautycircle.model;

/**
 * Stands in for outside code: community tags and the posts related to them.
 */
public final class Tags {
    private Tags() {
    }

    /** A post related to a tag. */
    public static class RelatedPosts {
        public Long postId;
        public String title;
        public String imageUrl;
    }
}
