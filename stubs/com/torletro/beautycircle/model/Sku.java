package com.torletro.beautycircle.model;

/**
 * Stands in for outside code: a community shop SKU.
 */
public class Sku {
    /** A SKU's ids. */
    public static class SkuId {
        public Long skuId;
        public String skuGuid;
    }
}
