package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: EntrySourceState. */
public class EntrySourceState {
}
