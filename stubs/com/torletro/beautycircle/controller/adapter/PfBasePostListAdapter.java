package com.torletro.beautycircle.controller.adapter;

/** Stands in for outside code: PfBasePostListAdapter. */
public class PfBasePostListAdapter {
}
