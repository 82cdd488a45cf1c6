package com.torletro.beautycircle.model;

/** Stands in for outside code: Contest. */
public class Contest {
}
