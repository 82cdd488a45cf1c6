package com.pf.common.network;

/** Stands in for the maker's URL provider: a {@link RequestProvider} under this name. */
public interface UrlProvider extends RequestProvider {
}
