package com.torletro.beautycircle.utility;

/** Stands in for outside code: LiveIntents. */
public class LiveIntents {
}
