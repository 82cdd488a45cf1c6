package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: TrendingEvent. */
public class TrendingEvent {
}
