package com.torletro.beautycircle.model.network;

/** Stands in for outside code: NetworkFile. */
public class NetworkFile {
}
