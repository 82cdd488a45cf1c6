package com.torletro.beautycircle.controller.cards.live;

/** Stands in for outside code: LiveBrandCard. */
public class LiveBrandCard {
}
