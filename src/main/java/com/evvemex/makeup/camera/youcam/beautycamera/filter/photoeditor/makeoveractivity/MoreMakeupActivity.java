package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.BeautyCategoryItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.BeautyCategoryManager;

/**
 * "More makeup": the look categories (built-in ones first, then the server's), each opening its
 * list of films and looks. Holds the keys and versions the more-makeup requests send.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {
    /** Category of the makeup packs whose versions are checked with the server. */
    public static final String PACK_CATEGORY = "MoreMakeup";
    /** Key of the new-item badges of the more-makeup tree. */
    public static final String NEW_BADGE_KEY = "MoreMakeup";
    /** Version of the category content format the app reads. */
    public static final int CATEGORY_CONTENT_VERSION = 1;
    /** Version of the makeup category list the app holds (0: none yet). */
    public static volatile long makeupCategoryVersion;

    private BeautyCategoryManager categoryManager;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_makeup);
        list = findViewById(R.id.more_makeup_list);
        findViewById(R.id.more_makeup_back).setOnClickListener(v -> onBackPressed());
        categoryManager = new BeautyCategoryManager(this, v -> categoryManager.refresh()); // the network error's retry
        categoryManager.addListener(this::showCategories);
        categoryManager.refresh();
    }

    private void showCategories() {
        list.removeAllViews();
        for (int i = 0; i < categoryManager.getCategoryCount(); i++) {
            BeautyCategoryItem item = categoryManager.getCategoryItem(i);
            if (item != null) {
                item.setOnClickListener(this::openCategory);
                list.addView(item);
            }
        }
    }

    private void openCategory(View view) {
        if (view instanceof BeautyCategoryItem) {
            startActivity(new Intent(getApplicationContext(), BeautyTipCategoryActivity.class)
                    .putExtra(BeautyTipCategoryActivity.EXTRA_CATEGORY_ID, ((BeautyCategoryItem) view).getCategoryItemId()));
        }
    }

    @Override
    protected void onDestroy() {
        categoryManager.clear();
        super.onDestroy();
    }
}
