package com.torletro.beautycircle.utility;

/** Stands in for outside code: ShoppingCartWidget. */
public class ShoppingCartWidget {
}
