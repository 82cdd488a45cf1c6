package com.torletro.beautycircle.utility.js;

/** Stands in for outside code: WebJsHandler. */
public class WebJsHandler {
}
