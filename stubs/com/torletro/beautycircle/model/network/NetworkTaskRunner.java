package com.torletro.beautycircle.model.network;

/** Stands in for outside code: NetworkTaskRunner. */
public class NetworkTaskRunner {
}
