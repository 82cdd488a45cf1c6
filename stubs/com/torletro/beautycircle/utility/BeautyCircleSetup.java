package com.torletro.beautycircle.utility;

/** Stands in for outside code: BeautyCircleSetup. */
public class BeautyCircleSetup {
}
