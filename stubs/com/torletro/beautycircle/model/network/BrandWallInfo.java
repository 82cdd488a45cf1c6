package com.torletro.beautycircle.model.network;

/** Stands in for outside code: BrandWallInfo. */
public class BrandWallInfo {
}
