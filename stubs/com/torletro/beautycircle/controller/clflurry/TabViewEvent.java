package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: TabViewEvent. */
public class TabViewEvent {
}
