package com.torletro.beautycircle;

/** Stands in for outside code: BeautyCircle. */
public class BeautyCircle {
}
