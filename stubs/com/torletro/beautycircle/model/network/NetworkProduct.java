package com.torletro.beautycircle.model.network;

/** Stands in for outside code: NetworkProduct. */
public class NetworkProduct {
}
