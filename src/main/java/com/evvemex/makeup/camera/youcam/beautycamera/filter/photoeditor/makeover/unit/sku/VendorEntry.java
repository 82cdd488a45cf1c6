/*
 * Describes an SKU vendor by display name, numeric id, code, alternate name and customer key,
 * built either from SKU metadata or from explicit values. PERFECT is the built-in vendor, with id
 * -1 and an empty code. Equality and hashing use only the id, name and code, so entries that
 * differ only in alternate name or customer key count as the same vendor.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class VendorEntry {
    /**
     * Its name is read from string resources when the class first loads, so the Globals instance
     * must already exist by then.
     */
    public static final VendorEntry PERFECT = new VendorEntry(Globals.getInstance().getString(R.string.common_perfect_style), -1, "", "");
    final String name, code, alternateName;
    final long id;
    /**
     * Set only by the metadata constructor; the other constructor leaves it empty.
     */
    private String customerKey = "";

    public VendorEntry(final String name, final long id, final String code, final String alternateName) {
        this.name = name;
        this.id = id;
        this.code = code;
        this.alternateName = alternateName;
    }

    public VendorEntry(SkuMetadata metadata) {
        this(metadata.getVendorName(), toId(metadata.getVendorId()), metadata.getVendorCode(), metadata.getVendorAlternateName());
        customerKey = metadata.getCustomerKey();
    }

    /** The metadata keeps the vendor id as text; a missing or non-numeric one is the fallback id -1. */
    private static long toId(String vendorId) {
        // Longs.tryParse returns null for non-numeric or out-of-range text, so "42" gives 42 while
        // "abc" or null gives -1, the same id PERFECT uses.
        Long id = vendorId == null ? null : com.google.common.primitives.Longs.tryParse(vendorId);
        return id == null ? -1L : id;
    }

    public String getDisplayName() {
        // In consultation mode an alternate name "X" is shown instead of the name; an empty or
        // null alternate name falls back to the name.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return TextUtils.isEmpty(alternateName) ? name : alternateName;
        } else {
            return name;
        }
    }

    /** The customer key of the SKUs this vendor came from; empty for PERFECT. */
    public String getCustomerKey() {
        return customerKey;
    }

    /**
     * Returns the vendor id, -1 for PERFECT or for metadata whose id did not parse.
     */
    public long getCustomerId() {
        return id;
    }

    public String getVendorName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getAlternateName() {
        return alternateName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain
        // VendorEntry.
        if (o == null || getClass() != o.getClass()) return false;

        VendorEntry that = (VendorEntry) o;

        if (id != that.id) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return code != null ? code.equals(that.code) : that.code == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int; for id -1 the high and low halves are both all ones and
        // cancel out, giving 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }

    /** The perfect (built-in) vendor's ids, for the requests that default to it. */
    public static final class SkuClock {
        private SkuClock() {
        }

        /**
         * Both methods return -1, the id of PERFECT.
         */
        public static long getDefaultId() {
            return PERFECT.id;
        }

        public static long getCustomerId() {
            return PERFECT.id;
        }
    }
}
