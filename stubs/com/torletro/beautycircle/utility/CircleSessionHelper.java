package com.torletro.beautycircle.utility;

/** Stands in for outside code: CircleSessionHelper. */
public class CircleSessionHelper {
}
