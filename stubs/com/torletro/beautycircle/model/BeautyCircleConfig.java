package com.torletro.beautycircle.model;

/** Stands in for outside code: BeautyCircleConfig. */
public class BeautyCircleConfig {
}
