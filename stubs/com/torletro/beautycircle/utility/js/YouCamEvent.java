package com.torletro.beautycircle.utility.js;

/** Stands in for outside code: YouCamEvent. */
public class YouCamEvent {
}
