package com.torletro.beautycircle.model.network;

/** Stands in for outside code: NetworkStore. */
public class NetworkStore {
}
