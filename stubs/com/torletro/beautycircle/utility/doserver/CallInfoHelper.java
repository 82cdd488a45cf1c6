package com.torletro.beautycircle.utility.doserver;

/** Stands in for outside code: CallInfoHelper. */
public class CallInfoHelper {
}
