package com.torletro.beautycircle.utility;

/** Stands in for outside code: ActivityUtils. */
public class ActivityUtils {
}
