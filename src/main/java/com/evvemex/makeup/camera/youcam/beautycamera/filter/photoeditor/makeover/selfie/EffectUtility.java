/*
 * Builds asset paths for effect previews from name tables kept in pairs, a thumbnail list and a
 * live-preview list, in the same group order: scenery, filter, food, artistic. A static block at
 * the end fills the tables, picks the East thumbnail folder once from the device country, and
 * marks the current effect as "original". getThumbnailPath and getLivePath map a group and
 * position to a path; getThumbnailPaths and getLivePaths walk every group in order to list them
 * all. setCurrentEffect and isOriginal share one static string.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.selfie;

import com.pf.common.utility.LocaleUtils;

import java.util.ArrayList;

public class EffectUtility {
    private static String[] filterThumbnailNames;
    private static String[] artisticThumbnailNames;
    private static String[] foodThumbnailNames;
    private static String[] sceneryThumbnailNames;

    /**
     * Index 0 is scenery, 1 filter, 2 food, 3 artistic; getThumbnailPath treats index 1 specially.
     */
    private static ArrayList<String[]> thumbnailGroups;

    private static String[] filterLiveNames;
    private static String[] artisticLiveNames;
    private static String[] foodLiveNames;
    private static String[] sceneryLiveNames;

    /**
     * Same group order as thumbnailGroups, so one group and position pick matching entries: group
     * 1 position 1 is Candy.jpg and Candy.pdadj.
     */
    private static ArrayList<String[]> liveGroups;
    /**
     * Set once in the static block; a later locale change does not update it.
     */
    private static boolean useEastThumbnails;
    private static String currentEffect;


    /**
     * Returns 51 paths (12 scenery, 15 filter, 12 food, 12 artistic), ordered by group and then
     * position.
     */
    public static ArrayList<String> getThumbnailPaths() {
        ArrayList<String> array = new ArrayList();

        for (int i = 0; i < thumbnailGroups.size(); ++i) {
            for (int j = 0; j < (thumbnailGroups.get(i)).length; ++j) {
                array.add(getThumbnailPath(i, j));
            }
        }

        return array;
    }

    /**
     * Passes Live so every entry goes through the path branch of getLivePath; the result has the
     * same 51-entry order as getThumbnailPaths.
     */
    public static ArrayList<String> getLivePaths() {
        ArrayList<String> array = new ArrayList<String>();

        for (int i = 0; i < liveGroups.size(); ++i) {
            for (int j = 0; j < (liveGroups.get(i)).length; ++j) {
                array.add(getLivePath(EffectMode.Live, i, j));
            }
        }

        return array;
    }

    public static String getLivePath(EffectUtility.EffectMode eMode, int group, int position) {
        // Only Live mode yields a path; every other EffectMode gets an empty string.
        if (eMode == EffectUtility.EffectMode.Live) {

            if (!"ORIGINAL".equals((liveGroups.get(group))[position]) && !"NATURAL".equals((liveGroups.get(group))[position])) {
                return "assets://livePreview/pdadj/" + (liveGroups.get(group))[position];
            }
            return (liveGroups.get(group))[position];
        } else {
            return "";
        }
    }

    public static boolean isEastAsiaRegion() {
        String country = LocaleUtils.getLocale().getCountry();
        // Compares the locale's country code case-insensitively against six codes; an empty
        // country matches none and yields false.
        return country != null && (country.equalsIgnoreCase("CN") || country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("SG") || country.equalsIgnoreCase("JP") || country.equalsIgnoreCase("KR"));
    }

    public static String getThumbnailPath(int group, int pos) {
        // A position outside the group falls back to the Original.jpg thumbnail: for example (0,
        // 12) for the 12-entry scenery group. A bad group index still throws from ArrayList.get.
        if (pos >= 0 && pos < (thumbnailGroups.get(group)).length) {
            if (group == 1 && useEastThumbnails) {
                return "assets://livePreview/thumbnail/East/" + (thumbnailGroups.get(group))[pos];
            } else {
                return "assets://livePreview/thumbnail/" + (thumbnailGroups.get(group))[pos];
            }
        } else {
            return "assets://livePreview/thumbnail/Original.jpg";
        }
    }

    public static boolean isOriginal() {
        // True only for the exact lowercase string "original", which the static block sets at
        // first. Setting any other string, including a path, makes it false.
        return "original".equals(currentEffect);
    }

    public static void setCurrentEffect(String effectPath) {
        currentEffect = effectPath;
    }

    static {
        // Runs once when the class loads, before any static method can read these fields; the
        // tables above have no initializers of their own.
        filterThumbnailNames = new String[]{"Original.jpg", "Candy.jpg", "Aesthetic.jpg", "Gentle.jpg", "Cool.jpg", "Retro.jpg", "Forest.jpg", "Fresh.jpg", "Elegant.jpg", "Softlight.jpg", "Vintage.jpg", "BlackWhite.jpg", "Red.jpg", "Warm.jpg", "Light.jpg"};
        artisticThumbnailNames = new String[]{"artistic_orchid.jpg", "artistic_newage.jpg", "artistic_crescent.jpg", "artistic_gloom.jpg", "artistic_hippie.jpg", "artistic_coffee.jpg", "artistic_nostalgia.jpg", "artistic_modern.jpg", "artistic_matrix.jpg", "artistic_memory.jpg", "artistic_noir.jpg", "artistic_ochre.jpg"};
        foodThumbnailNames = new String[]{"food_cake.jpg", "food_savory.jpg", "food_cuisine.jpg", "food_teatime.jpg", "food_redscale.jpg", "food_feast.jpg", "food_divine.jpg", "food_hazel.jpg", "food_smoked.jpg", "food_flavorful.jpg", "food_tempting.jpg", "food_past.jpg"};
        sceneryThumbnailNames = new String[]{"scenery_film.jpg", "scenery_london.jpg", "scenery_spring.jpg", "scenery_autumn.jpg", "scenery_zephyr.jpg", "scenery_process.jpg", "scenery_tinted.jpg", "scenery_crystal.jpg", "scenery_verdant.jpg", "scenery_ancient.jpg", "scenery_dawn.jpg", "scenery_dusk.jpg"};
        thumbnailGroups = null;
        filterLiveNames = new String[]{"NATURAL", "Candy.pdadj", "Aesthetic.pdadj", "Gentle.pdadj", "Cool.pdadj", "Retro.pdadj", "Forest.pdadj", "Fresh.pdadj", "Elegant.pdadj", "Softlight.pdadj", "Vintage.pdadj", "BlackWhite.pdadj", "Red.pdadj", "Warm.pdadj", "Light.pdadj"};
        artisticLiveNames = new String[]{"artistic_orchid.pdadj", "artistic_newage.pdadj", "artistic_crescent.pdadj", "artistic_gloom.pdadj", "artistic_hippie.pdadj", "artistic_coffee.pdadj", "artistic_nostalgia.pdadj", "artistic_modern.pdadj", "artistic_matrix.pdadj", "artistic_memory.pdadj", "artistic_noir.pdadj", "artistic_ochre.pdadj"};
        foodLiveNames = new String[]{"food_cake.pdadj", "food_savory.pdadj", "food_cuisine.pdadj", "food_teatime.pdadj", "food_redscale.pdadj", "food_feast.pdadj", "food_divine.pdadj", "food_hazel.pdadj", "food_smoked.pdadj", "food_flavorful.pdadj", "food_tempting.pdadj", "food_past.pdadj"};
        sceneryLiveNames = new String[]{"scenery_film.pdadj", "scenery_london.pdadj", "scenery_spring.pdadj", "scenery_autumn.pdadj", "scenery_zephyr.pdadj", "scenery_process.pdadj", "scenery_tinted.pdadj", "scenery_crystal.pdadj", "scenery_verdant.pdadj", "scenery_ancient.pdadj", "scenery_dawn.pdadj", "scenery_dusk.pdadj"};
        liveGroups = null;
        useEastThumbnails = false;

        thumbnailGroups = new ArrayList();
        thumbnailGroups.add(sceneryThumbnailNames);
        thumbnailGroups.add(filterThumbnailNames);
        thumbnailGroups.add(foodThumbnailNames);
        thumbnailGroups.add(artisticThumbnailNames);
        liveGroups = new ArrayList();
        liveGroups.add(sceneryLiveNames);
        liveGroups.add(filterLiveNames);
        liveGroups.add(foodLiveNames);
        liveGroups.add(artisticLiveNames);
        // Evaluated once here, so thumbnails follow the device country as it was at class load.
        useEastThumbnails = isEastAsiaRegion();
        currentEffect = "original";
    }

    /**
     * Of these modes, only Live is checked in this class.
     */
    public static enum EffectMode {
        Edit,
        Live,
        Capture,
        LiveEdit,
        CaptureEdit;
    }

}
