package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: LiveListEvent. */
public class LiveListEvent {
}
