package com.torletro.beautycircle.controller.activity;

/**
 * Stands in for outside code: the community page of a post, which can hold the live show that
 * the post is about (see LiveAudienceActivity).
 */
public class PostActivity extends LiveAudienceActivity {
}
