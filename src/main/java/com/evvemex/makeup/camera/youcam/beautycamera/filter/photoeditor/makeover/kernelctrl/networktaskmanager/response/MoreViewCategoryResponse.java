package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmEntity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the films of a beauty tip category.
 */
public class MoreViewCategoryResponse extends BaseResponse {
    private final List<FilmEntity> films = new ArrayList<>();

    public MoreViewCategoryResponse(String body) throws IOException, JSONException {
        super(body);
        JSONArray list = json.optJSONArray("films");
        for (int i = 0; list != null && i < list.length(); i++) {
            films.add(new FilmEntity(list.getJSONObject(i)));
        }
    }

    public List<FilmEntity> getFilms() {
        return films;
    }

    /** The films of the whole category (this page holds some of them). */
    public int getTotalCount() {
        return json.optInt("totalCount", films.size());
    }
}
