package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: BcEventState. */
public class BcEventState {
}
