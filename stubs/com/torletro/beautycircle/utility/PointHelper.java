package com.torletro.beautycircle.utility;

/** Stands in for outside code: PointHelper. */
public class PointHelper {
}
