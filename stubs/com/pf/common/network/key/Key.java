package com.pf.common.network.key;

/** Stands in for the maker's download key: names one download so its task can be found again. */
public interface Key {
    /** The text that identifies the download. */
    String getId();
}
