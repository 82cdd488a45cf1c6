package com.torletro.beautycircle.model;

/** Stands in for outside code: Sku. */
public class Sku {
}
