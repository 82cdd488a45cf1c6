package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.responses.BrandResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.responses.BrandStatusResponse;
import com.google.common.base.Strings;
import com.pf.common.checks.NullChecks;

/**
 * Equality and hash use only the id, so two brands with the same id but a different name,
 * description or enabled flag are equal.
 */
public final class SkinCareBrand
{
    private final String id;
    private final String name;
    private final String description;
    private final boolean enabled;
    private String iconUrl = "";
    /** A brand shown first when it has products (brand setting's priority flag). */
    private boolean prioritized;
    /**
     * Sentinel brands with fixed ids. ALL_BRAND reads its display name from resources once, when
     * this class is loaded.
     */
    public static final SkinCareBrand NULL_BRAND = new SkinCareBrand("SKIN_CARE_NULL_BRAND_ID", "SKIN_CARE_NULL_BRAND", "", false);
    public static final SkinCareBrand ALL_BRAND = new SkinCareBrand("SKIN_CARE_ALL_BRAND_ID", Globals.getInstance().getString(R.string.all_brands), "", false);

    static SkinCareBrand fromServer(BrandResponse.BrandItem brandItem, BrandStatusResponse.BrandStatus enablePayload)
    {
        return new SkinCareBrand(brandItem, enablePayload);
    }

    /**
     * The id must not be null; a null name or description becomes an empty string.
     */
    private SkinCareBrand(String id, String name, String description, boolean enabled)
    {
        this.id = NullChecks.checkNotNull(id);
        this.name = Strings.nullToEmpty(name);
        this.description = Strings.nullToEmpty(description);
        this.enabled = enabled;
    }

    /**
     * The payload and its id must not be null. The payload id must match the item id, or an
     * IllegalArgumentException is thrown.
     */
    private SkinCareBrand(BrandResponse.BrandItem brandItem, BrandStatusResponse.BrandStatus enablePayload)
    {
        BrandResponse.BrandPayload brandPayload = NullChecks.checkNotNull(brandItem.getPayload());
        this.id = NullChecks.checkNotNull(brandPayload.getId());

        if (!this.id.equals(brandItem.getId()))
        {
            throw new IllegalArgumentException("Server respond wrong ID. id=" + brandItem.getId() + ", payloadId=" + this.id);
        }

        this.name = Strings.nullToEmpty(brandPayload.getName());
        this.description = Strings.nullToEmpty(brandPayload.getDescription());
        // The enabled flag comes only from the separate status payload, not from the brand item.
        this.enabled = enablePayload.isEnabled();
        this.iconUrl = Strings.nullToEmpty(brandPayload.getIconUrl());
        this.prioritized = brandPayload.isPrioritized();
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public boolean isPrioritized()
    {
        return prioritized;
    }

    public String getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    @Override
    public int hashCode()
    {
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof SkinCareBrand) && this.id.equals(((SkinCareBrand)obj).id);
    }
}
