package com.torletro.beautycircle.utility;

/** Stands in for outside code: RefreshManager. */
public class RefreshManager {
}
