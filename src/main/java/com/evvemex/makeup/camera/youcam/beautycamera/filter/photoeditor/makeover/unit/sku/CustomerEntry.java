/*
 * Holds the three values in final fields set from a Builder, whose unset fields leave an id and
 * time of 0 and a null URL. Equality and hashing use the same three fields, so equal entries
 * collapse in sets and map keys.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import java.util.Objects;

/**
 * A brand customer (vendor) as the servers list it: its id, its logo's URL and when the logo last
 * changed. Entries with the same three values are equal.
 */
public final class CustomerEntry {
    public final long id;
    public final String imageUrl;
    public final long lastModified;

    /**
     * The values are copied at build time, so changing the builder afterwards leaves built entries
     * as they are.
     */
    CustomerEntry(Builder builder) {
        id = builder.customerId;
        imageUrl = builder.imageUrl;
        lastModified = builder.lastModified;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and since the class is final no subclass can make the
        // comparison one-sided.
        if (!(o instanceof CustomerEntry)) {
            return false;
        }
        CustomerEntry other = (CustomerEntry) o;
        // Objects.equals lets two null URLs count as equal.
        return id == other.id && lastModified == other.lastModified && Objects.equals(imageUrl, other.imageUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, imageUrl, lastModified);
    }

    public static final class Builder {
        long customerId;
        String imageUrl;
        long lastModified;

        public Builder setCustomerId(long customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setLastModified(long lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Each call makes a new entry, so one builder can produce several.
         */
        public CustomerEntry build() {
            return new CustomerEntry(this);
        }
    }
}
