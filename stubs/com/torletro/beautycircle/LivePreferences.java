package com.torletro.beautycircle;

/** Stands in for outside code: LivePreferences. */
public class LivePreferences {
}
