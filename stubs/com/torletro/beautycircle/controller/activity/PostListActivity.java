package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: PostListActivity. */
public class PostListActivity {
}
