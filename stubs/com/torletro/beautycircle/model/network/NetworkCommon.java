package com.torletro.beautycircle.model.network;

/** Stands in for outside code: NetworkCommon. */
public class NetworkCommon {
}
