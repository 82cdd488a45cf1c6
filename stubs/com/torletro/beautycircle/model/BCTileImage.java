package com.torletro.beautycircle.model;

/**
 * Stands in for outside code: the community launcher tile's image, taken from the post that was
 * shared last.
 */
public final class BCTileImage {
    private static Post sharedPost;

    private BCTileImage() {
    }

    public static synchronized void setSharedPost(Post post) {
        sharedPost = post;
    }
}
