package com.torletro.beautycircle.utility.js;

/** Stands in for outside code: JsMessenger. */
public class JsMessenger {
}
