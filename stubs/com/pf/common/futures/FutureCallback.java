package com.pf.common.futures;

/** Stands in for the maker's future callback: Guava's FutureCallback under the library's name. */
public interface FutureCallback<V> extends com.google.common.util.concurrent.FutureCallback<V> {
}
