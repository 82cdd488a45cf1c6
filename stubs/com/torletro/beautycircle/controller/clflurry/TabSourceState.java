package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: TabSourceState. */
public class TabSourceState {
}
