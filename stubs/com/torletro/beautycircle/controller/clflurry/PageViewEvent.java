package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: PageViewEvent. */
public class PageViewEvent {
}
