package com.torletro.beautycircle.utility.js;

/** Stands in for outside code: JsCalls. */
public class JsCalls {
}
