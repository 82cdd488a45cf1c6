package com.pf.common.network;

/** Stands in for the maker's request builder: a {@link RequestProvider} under this name. */
public interface RequestBuilder extends RequestProvider {
}
