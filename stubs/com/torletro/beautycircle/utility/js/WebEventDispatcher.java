package com.torletro.beautycircle.utility.js;

/** Stands in for outside code: WebEventDispatcher. */
public class WebEventDispatcher {
}
