package com.torletro.beautycircle.controller.adapter;

/** Stands in for outside code: ItemDecorations. */
public class ItemDecorations {
}
