package com.torletro.beautycircle;

/** Stands in for outside code: BcSettings. */
public class BcSettings {
}
