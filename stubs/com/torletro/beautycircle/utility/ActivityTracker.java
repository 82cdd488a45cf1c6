package com.torletro.beautycircle.utility;

/** Stands in for outside code: ActivityTracker. */
public class ActivityTracker {
}
