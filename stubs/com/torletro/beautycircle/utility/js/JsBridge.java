package com.torletro.beautycircle.utility.js;

/** Stands in for outside code: JsBridge. */
public class JsBridge {
}
