/*
 * Holds a list of brand records, each with an ID, a name, a list of strings, a description, and
 * testbed and production flags, and exposes them through getBrands.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.Keep;

import java.util.Collections;
import java.util.List;

@Keep
public final class BrandListResponse extends BaseResult {
    private final List<BrandInfo> result = Collections.emptyList();

    @Keep
    public static class BrandInfo {
        public final String brandId;
        public final String brandName;
        public final List<String> seevice;
        public final String description;
        public final boolean testbed;
        public final boolean production;

        // Assigned here rather than inline so the defaults are not compile-time constants.
        public BrandInfo() {
            brandId = "";
            brandName = "";
            seevice = Collections.emptyList();
            description = "";
            testbed = false;
            production = false;
        }
    }

    public List<BrandInfo> getBrands() {
        // A null list gives an empty list. Otherwise the list is wrapped read-only, so add or
        // remove on the returned list throws UnsupportedOperationException, while the entries
        // themselves are still shared.
        return result != null ? Collections.unmodifiableList(result) : Collections.<BrandInfo>emptyList();
    }
}
