package com.torletro.beautycircle.controller.cards.live;

/** Stands in for outside code: LiveScheduleCard. */
public class LiveScheduleCard {
}
