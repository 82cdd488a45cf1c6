package com.torletro.beautycircle.model;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Stands in for outside code: the details of an edited photo that go with it to the community's
 * cloud album, written as JSON.
 */
public class CloudAlbumDetailMetadata {
    public String makeupVer;
    public String lookGuid;
    public String filterGuid;
    public String CoVer;
    public String CoGuid;
    public String actionType;
    public PhotoInfo photoInfo = new PhotoInfo();

    public Feature wig;
    public Feature eye_brow;
    public Feature eye_wear;
    public Feature eye_lid;
    public Feature eye_lash;
    public Feature eye_line;
    public Feature eye_shadow;
    public Feature eye_contact;
    public Feature face_art;
    public Feature face_contour;
    public Feature face_highlight;
    public Feature skin_toner;
    public Feature blush;
    public Feature lipstick;
    public Feature hair_dye;
    public Feature hat;
    public Feature earrings;
    public Feature necklace;
    public Feature hair_band;

    /** The photo's sizes before and after editing. */
    public static class PhotoInfo {
        public Size before = new Size();
        public Size after = new Size();
    }

    /** A width and height in pixels. */
    public static class Size {
        public int width;
        public int height;
    }

    /** One makeup feature applied to the photo. */
    public static class Feature {
        public String skuId;
        public String skuItemId;
        public String skuSetId;
        public ArrayList<String> patternGuids;
    }

    /** A feature with colours. */
    public static class ColorFeature extends Feature {
        public ArrayList<Color> colors;
    }

    /** One colour of a feature. */
    public static class Color {
        public String rgb;
        public int intensity;
        public int shimmer;
    }

    /** One SKU item of a feature. */
    public static class Item {
        public String skuId;
        public String skuItemId;
        public String rgb;
        public int intensity;
        public int shimmer;
    }

    /** The lipstick feature. */
    public static class Lipstick extends ColorFeature {
        public String styleGuid;
    }

    /** The hair dye feature. */
    public static class HairDye extends ColorFeature {
        public ArrayList<Item> items;
    }

    /** The eyebrow feature. */
    public static class Eyebrow extends ColorFeature {
        public int hiddenIntensity;
        public int browdefinition;
        public int browcurvature;
        public int browthickness;
        public int browpositionx;
        public int browpositiony;
    }

    /** The eye contact lens feature. */
    public static class EyeContact extends ColorFeature {
        public int radius;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
