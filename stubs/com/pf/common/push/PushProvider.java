package com.pf.common.push;

/** Stands in for the maker's push providers: the service a push came through. */
public enum PushProvider {
    FCM
}
