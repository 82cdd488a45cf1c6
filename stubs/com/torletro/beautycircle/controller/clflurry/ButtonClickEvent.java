package com.torletro.beautycircle.controller.clflurry;

/** Stands in for outside code: ButtonClickEvent. */
public class ButtonClickEvent {
}
