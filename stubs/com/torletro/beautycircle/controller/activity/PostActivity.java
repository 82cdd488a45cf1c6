package com.torletro.beautycircle.controller.activity;

/** Stands in for outside code: PostActivity. */
public class PostActivity {
}
