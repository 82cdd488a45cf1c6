package com.torletro.beautycircle.utility.doserver;

/** Stands in for outside code: DoNetworkBA. */
public class DoNetworkBA {
}
