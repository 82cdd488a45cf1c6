package com.torletro.beautycircle.controller.live.player;

/** Stands in for outside code: LivePreviewHelper. */
public class LivePreviewHelper {
}
