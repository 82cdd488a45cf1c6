package com.torletro.beautycircle.model.network;

/** Stands in for outside code: NetworkUser. */
public class NetworkUser {
}
