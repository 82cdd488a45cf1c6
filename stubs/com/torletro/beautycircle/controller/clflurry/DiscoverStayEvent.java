package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: DiscoverStayEvent. */
public class DiscoverStayEvent {
}
