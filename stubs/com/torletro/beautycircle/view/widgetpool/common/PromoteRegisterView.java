package com.torletro.beautycircle.view.widgetpool.common;

/** Stands in for outside code: PromoteRegisterView. */
public class PromoteRegisterView {
}
