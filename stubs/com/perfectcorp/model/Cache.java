package com.perfectcorp.model;

import java.util.Date;

/** Stands in for the maker's model library: one stored response of the response cache. */
public class Cache {
    public String id;
    public String type;
    public Date lastModified;
    public String data;

    /** A response that can be stored in the cache. */
    public interface Cacheable {
        String getCacheId();

        Cache toCache();
    }
}
