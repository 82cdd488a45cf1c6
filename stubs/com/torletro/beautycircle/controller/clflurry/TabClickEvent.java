package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: TabClickEvent. */
public class TabClickEvent {
}
