package com.torletro.beautycircle.utility.doserver;

/** Stands in for outside code: DoNetworkCall. */
public class DoNetworkCall {
}
