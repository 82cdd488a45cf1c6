package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

/** Stands in for outside code: DraggableView. */
public class DraggableView {
}
