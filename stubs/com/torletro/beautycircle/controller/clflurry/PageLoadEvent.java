package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: PageLoadEvent. */
public class PageLoadEvent {
}
