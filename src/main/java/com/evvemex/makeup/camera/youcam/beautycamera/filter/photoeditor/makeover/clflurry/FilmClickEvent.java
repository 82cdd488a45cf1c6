package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/** A film (filter) clicked in the film store, by category and film id. */
public class FilmClickEvent extends CLFlurryEvent {
    public FilmClickEvent(String categoryId, String filmId) {
        super("YMK_Film_Click", "1");
        Map<String, String> params = createBaseParams();
        params.put("category_id", categoryId);
        params.put("film_id", filmId);
        attachParams(params);
    }
}
