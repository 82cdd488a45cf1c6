package com.torletro.beautycircle.view.widgetpool.common;

/** Stands in for outside code: ObservableRelativeLayout. */
public class ObservableRelativeLayout {
}
