package com.torletro.beautycircle.utility.js;

/** Stands in for outside code: JsUrlHandler. */
public class JsUrlHandler {
}
