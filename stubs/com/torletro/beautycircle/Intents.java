package com.torletro.beautycircle;

/** Stands in for outside code: Intents. */
public class Intents {
}
