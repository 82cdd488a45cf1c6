package com.torletro.beautycircle.view.widgetpool.common;

/** Stands in for outside code: BiDirectionSwipeRefreshLayout. */
public class BiDirectionSwipeRefreshLayout {
}
