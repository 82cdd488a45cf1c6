package com.torletro.beautycircle;

/** Stands in for outside code: BeautyCircleSetup. */
public class BeautyCircleSetup {
}
