package com.torletro.beautycircle.utility;

/** Stands in for outside code: BcNetworkHistory. */
public class BcNetworkHistory {
}
