package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.widget.ListView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.FilmListAdapter;

/**
 * The films (beauty tips) of one category; a YouTube film plays in VideoPlaybackActivity. Holds the
 * keys under which the category's viewed and new-badge state is kept.
 */
public class BeautyTipCategoryActivity extends BaseFragmentActivity {
    static final String EXTRA_CATEGORY_ID = "CategoryId";
    /** Data type of the beauty-tip categories in the viewed-item cache. */
    public static final String CATEGORY_TYPE = "BeautyTipCategory";
    /** Data type of the beauty-tip badges. */
    public static final String BADGE_TYPE = "BeautyTip";
    /** Badge group of the beauty-tip category versions. */
    public static final String BADGE_CATEGORY = "BeautyTipCategory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_tip_category);
        findViewById(R.id.beauty_tip_category_back).setOnClickListener(v -> onBackPressed());
        long categoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, -1L);
        ListView films = findViewById(R.id.beauty_tip_category_films);
        FilmListAdapter adapter = new FilmListAdapter(this, categoryId, false, null);
        films.setAdapter(adapter);
        adapter.loadFilms(); // the first page; reaching the last row loads the next
    }
}
