package com.torletro.beautycircle.model;

/** Stands in for outside code: Post. */
public class Post {
}
