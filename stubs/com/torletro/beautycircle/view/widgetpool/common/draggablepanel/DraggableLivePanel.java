package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

/** Stands in for outside code: DraggableLivePanel. */
public class DraggableLivePanel {
}
