/*
 * Maps each skin care score to a lowercase feature name and back, so a score can be turned into
 * the name that getName returns.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;

public enum  SkinCareFeatureName
{
    ALL("all", SkinCareDaily.Score.ALL),
    SPOTS("spot", SkinCareDaily.Score.SPOT),
    WRINKLES("wrinkle", SkinCareDaily.Score.WRINKLE),
    TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
    DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE);

    private final String name;
    private final SkinCareDaily.Score score;
    private SkinCareFeatureName(String name, SkinCareDaily.Score score)
    {
        this.name = name;
        this.score = score;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose score matches; for
     * example WRINKLE gives WRINKLES. Any score with no match, including null, falls back to ALL.
     */
    public static SkinCareFeatureName fromScore(SkinCareDaily.Score score)
    {
        for(SkinCareFeatureName sc : SkinCareFeatureName.values())
        {
            if (sc.score == score)
            {
                return sc;
            }
        }
        return SkinCareFeatureName.ALL;
    }

    public String getName()
    {
        return name;
    }
}
