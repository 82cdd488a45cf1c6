package com.torletro.beautycircle.utility.doserver;

/** Stands in for outside code: DoNetworkBrand. */
public class DoNetworkBrand {
}
