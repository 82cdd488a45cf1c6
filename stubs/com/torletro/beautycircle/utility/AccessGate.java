package com.torletro.beautycircle.utility;

/** Stands in for outside code: AccessGate. */
public class AccessGate {
}
