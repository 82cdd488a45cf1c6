package com.torletro.beautycircle.utility;

/** Stands in for outside code: ProductScroller. */
public class ProductScroller {
}
