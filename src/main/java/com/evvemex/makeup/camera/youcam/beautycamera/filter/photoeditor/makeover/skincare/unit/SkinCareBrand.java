/*
 * Holds one skin care brand, built either as a named sentinel or from a server catalog entry
 * paired with its enable payload through fromServer. Identity is the id alone: equals and hashCode
 * ignore name, description, enabled, icon and priority, so brands sharing an id collapse in sets
 * and as map keys.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.google.common.base.Strings;
import com.pf.common.checks.NullChecks;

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
     * Sentinel brands with fixed ids, empty descriptions and enabled false; any brand carrying one
     * of these ids compares equal to them.
     */
    public static final SkinCareBrand NULL_BRAND = new SkinCareBrand("SKIN_CARE_NULL_BRAND_ID", "SKIN_CARE_NULL_BRAND", "", false);
    /**
     * The display name is read from a string resource through Globals when the class is first
     * loaded, so Globals must be ready by then.
     */
    public static final SkinCareBrand ALL_BRAND = new SkinCareBrand("SKIN_CARE_ALL_BRAND_ID", Globals.getInstance().getString(R.string.all_brands), "", false);

    static SkinCareBrand fromServer(SkincareBrandList.Brand brandItem, SkincareDataList.BrandEntry enablePayload)
    {
        return new SkinCareBrand(brandItem, enablePayload);
    }

    /**
     * A null id throws through NullChecks; a null name or description becomes an empty string.
     */
    private SkinCareBrand(String id, String name, String description, boolean enabled)
    {
        this.id = NullChecks.checkNotNull(id);
        this.name = Strings.nullToEmpty(name);
        this.description = Strings.nullToEmpty(description);
        this.enabled = enabled;
    }

    /**
     * The catalog entry and its id must not be null. The entry id must match the brand's, or an
     * IllegalArgumentException is thrown. The catalog carries no name or description; a listed brand is enabled.
     */
    private SkinCareBrand(SkincareBrandList.Brand brandItem, SkincareDataList.BrandEntry enablePayload)
    {
        // The payload is checked first, so a null payload fails before the catalog entry is read.
        this.id = NullChecks.checkNotNull(NullChecks.checkNotNull(enablePayload).getId());

        if (!this.id.equals(brandItem.getId()))
        {
            throw new IllegalArgumentException("Server respond wrong ID. id=" + brandItem.getId() + ", payloadId=" + this.id);
        }

        this.name = "";
        this.description = "";
        this.enabled = true;
        // Empty when the catalog entry has no icon or the icon has no URL.
        this.iconUrl = brandItem.getIcon() == null ? "" : Strings.nullToEmpty(brandItem.getIcon().getUrl());
        this.prioritized = enablePayload.isPreferred();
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
