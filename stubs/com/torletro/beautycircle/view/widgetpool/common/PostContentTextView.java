package com.torletro.beautycircle.view.widgetpool.common;

/** Stands in for outside code: PostContentTextView. */
public class PostContentTextView {
}
