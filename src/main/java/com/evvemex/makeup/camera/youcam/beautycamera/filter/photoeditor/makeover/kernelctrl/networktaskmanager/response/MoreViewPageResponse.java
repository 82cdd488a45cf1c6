/*
 * Holds one page of film categories with a total count, filled either by parsing a reply body or,
 * through the no-argument constructor and the setters, from stored categories.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmCategory;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One page of the beauty tip categories of the more view (from the server, or built from the stored categories).
 */
public class MoreViewPageResponse extends BaseResponse {
    private List<FilmCategory> categories = new ArrayList<>();
    private int totalCount;

    /** A page of stored categories (setCategories, setTotalCount). */
    public MoreViewPageResponse() {
    }

    public MoreViewPageResponse(String body) throws IOException, JSONException {
        super(body);
        JSONArray list = json.optJSONArray("categories");
        for (int i = 0; list != null && i < list.length(); i++) {
            categories.add(new FilmCategory(list.getJSONObject(i)));
        }
        // When the reply has no totalCount, the count falls back to the size of this page, for
        // example 12 categories read give 12.
        totalCount = json.optInt("totalCount", categories.size());
    }

    public Collection<FilmCategory> getCategories() {
        return categories;
    }

    /**
     * Copies into a new list, so later changes to the caller's collection do not reach this page.
     */
    public void setCategories(Collection<FilmCategory> categories) {
        this.categories = new ArrayList<>(categories);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
