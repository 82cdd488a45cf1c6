package com.torletro.beautycircle.utility.doserver;

/** Stands in for outside code: DoNetworkUser. */
public class DoNetworkUser {
}
