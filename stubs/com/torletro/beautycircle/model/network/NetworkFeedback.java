package com.torletro.beautycircle.model.network;

/** Stands in for outside code: NetworkFeedback. */
public class NetworkFeedback {
}
