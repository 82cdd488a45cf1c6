package com.torletro.beautycircle.model.network;

/** Stands in for outside code: NetworkContest. */
public class NetworkContest {
}
