package com.torletro.beautycircle.utility;

/** Stands in for outside code: BcSettings. */
public class BcSettings {
}
