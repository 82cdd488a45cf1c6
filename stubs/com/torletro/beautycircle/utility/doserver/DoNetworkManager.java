package com.torletro.beautycircle.utility.doserver;

/** Stands in for outside code: DoNetworkManager. */
public class DoNetworkManager {
}
