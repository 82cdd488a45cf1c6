package com.torletro.beautycircle.model;

/**
 * Stands in for outside code: a community post, as the community server sends it in JSON.
 */
public class Post {
    public Long postId;
    public String title;
    public String content;
    public String imageUrl;
    public Long creatorId;
}
