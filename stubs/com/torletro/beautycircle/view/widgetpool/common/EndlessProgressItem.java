package com.torletro.beautycircle.view.widgetpool.common;

/** Stands in for outside code: EndlessProgressItem. */
public class EndlessProgressItem {
}
