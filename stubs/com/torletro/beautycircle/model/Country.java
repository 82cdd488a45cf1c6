package com.torletro.beautycircle.model;

/** Stands in for outside code: Country. */
public class Country {
}
