package com.torletro.beautycircle.controller.adapter;

/** Stands in for outside code: FollowingPostAdapter. */
public class FollowingPostAdapter {
}
