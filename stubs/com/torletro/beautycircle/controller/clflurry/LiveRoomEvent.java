package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: LiveRoomEvent. */
public class LiveRoomEvent {
}
