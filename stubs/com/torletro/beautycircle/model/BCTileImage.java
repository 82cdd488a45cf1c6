package com.torletro.beautycircle.model;

/** Stands in for outside code: BCTileImage. */
public class BCTileImage {
}
