package com.torletro.beautycircle.utility;

/** Stands in for outside code: CartSummaryHolder. */
public class CartSummaryHolder {
}
