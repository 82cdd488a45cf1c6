package com.pf.common.network;

import com.pf.common.utility.UrlParser;

/** Stands in for the maker's request source: makes the URL (and body) of a request. */
public interface RequestProvider {
    UrlParser get();

    default UrlParser createUrl() {
        return get();
    }
}
