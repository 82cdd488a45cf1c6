package com.torletro.beautycircle;

/** Stands in for outside code: BeautyCircleInitializer. */
public class BeautyCircleInitializer {
}
