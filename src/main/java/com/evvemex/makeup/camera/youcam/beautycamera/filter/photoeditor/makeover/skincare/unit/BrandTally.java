/*
 * Counts brands into a map keyed by brand id, each value an immutable name and count that tally
 * replaces with a fresh object on every repeat, so the name kept is the one from the first brand
 * seen with that id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import java.util.Map;

public class BrandTally
{
    private final String name;
    private final int count;

    public BrandTally(String name, int count)
    {
        this.name = name;
        this.count = count;
    }

    public String getName()
    {
        return name;
    }

    public int getCount()
    {
        return count;
    }

    public static void tally(Map<String, BrandTally> brandCount, SkinCareBrand brand)
    {
        // A brand with an empty id is not counted.
        if (brand.getId().isEmpty())
        {
            return;
        }

        String brandKey = brand.getId();
        BrandTally orig = brandCount.get(brandKey);

        if (orig != null)
        {
            brandCount.put(brandKey, new BrandTally(orig.getName(), orig.getCount() + 1));
        }
        else
        {
            brandCount.put(brandKey, new BrandTally(brand.getName(), 1));
        }
    }
}
