package com.torletro.beautycircle.utility.doserver;

/** Stands in for outside code: DoNetworkMisc. */
public class DoNetworkMisc {
}
