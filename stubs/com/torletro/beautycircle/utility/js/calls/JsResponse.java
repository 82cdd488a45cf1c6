package com.torletro.beautycircle.utility.js.calls;

/** Stands in for outside code: JsResponse. */
public class JsResponse {
}
