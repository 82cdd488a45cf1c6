package com.torletro.beautycircle.utility;

/** Stands in for outside code: PostInitCallbacks. */
public class PostInitCallbacks {
}
