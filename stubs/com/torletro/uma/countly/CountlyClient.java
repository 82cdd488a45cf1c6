package com.torletro.uma.countly;

/** Stands in for outside code: CountlyClient. */
public class CountlyClient {
}
