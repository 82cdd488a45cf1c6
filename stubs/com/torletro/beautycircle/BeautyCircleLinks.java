package com.torletro.beautycircle;

/** Stands in for outside code: BeautyCircleLinks. */
public class BeautyCircleLinks {
}
