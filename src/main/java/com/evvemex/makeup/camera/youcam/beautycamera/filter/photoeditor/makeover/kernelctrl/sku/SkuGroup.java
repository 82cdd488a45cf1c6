/*
 * Wraps the given SKU ID collection without copying it and reports whether it holds more than one
 * ID; EMPTY is a shared group over an empty list.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.pf.common.utility.CollectionUtils2;

import java.util.Collection;
import java.util.Collections;

public final class SkuGroup
{
    static final SkuGroup EMPTY = new SkuGroup(Collections.emptyList());

    private final Collection<String> skuIds;

    public SkuGroup(Collection<String> skuIds)
    {
        this.skuIds = skuIds;
    }

    boolean hasMultipleSkus()
    {
        return !CollectionUtils2.isEmpty(skuIds) && skuIds.size() > 1;
    }
}
