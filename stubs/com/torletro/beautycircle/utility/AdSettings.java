package com.torletro.beautycircle.utility;

/** Stands in for outside code: AdSettings. */
public class AdSettings {
}
