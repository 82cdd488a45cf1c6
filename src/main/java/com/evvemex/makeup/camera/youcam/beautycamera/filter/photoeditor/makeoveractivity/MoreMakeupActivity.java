package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.BeautyCategoryItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.BeautyCategoryManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.MoreMakeupAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MakeupImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.google.common.base.Enums;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * "More makeup": the look store's list (MoreMakeupAdapter: the premium collections, then the makeup
 * tree's categories, each opening its store page), then the beauty-tip categories (built-in ones
 * first, then the server's), each opening its films. Holds the keys and versions the more-makeup
 * requests send.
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
    private MoreMakeupAdapter store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_makeup);
        list = findViewById(R.id.more_makeup_list);
        findViewById(R.id.more_makeup_back).setOnClickListener(v -> onBackPressed());
        categoryManager = new BeautyCategoryManager(this, v -> categoryManager.refresh()); // the network error's retry
        categoryManager.addListener(this::showCategories);
        categoryManager.refresh();
        store = new MoreMakeupAdapter(this, Collections.emptyList());
        store.setOnItemTriggerListener(MoreMakeupAdapter.ViewType.PREMIUM_COLLECTIONS.ordinal(), event -> {
            startActivity(ActivityNavigator.createWebStoreIntent(this, IAPWebStoreHelper.buildCollectionTypeUrl()));
            return true;
        });
        ActionTriggers.OnItemTriggerListener openStore = event -> openStore(store.getItem(event.getAdapterPosition()).getCategory());
        store.setOnItemTriggerListener(MoreMakeupAdapter.ViewType.ONE_COLUMN_CATEGORY.ordinal(), openStore);
        store.setOnItemTriggerListener(MoreMakeupAdapter.ViewType.TWO_COLUMN_CATEGORY.ordinal(), openStore);
        RecyclerView storeList = findViewById(R.id.more_makeup_store);
        storeList.setLayoutManager(new LinearLayoutManager(this));
        storeList.setAdapter(store);
        // The makeup tree's categories, with their names and ids from the server (kept in the MakeupCategory table).
        addDisposable(MakeupImageLoader.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
                .flatMap(tree -> new NetworkRequests.MakeupTreeRequest(MakeupItemTreeManager.INSTANCE.getCategories()).execute())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(store::setItems, e -> Log.e("MoreMakeupActivity", "makeup categories", e)));
    }

    /** The store page of the category, with its server id, name and type (by its name), as the edit view's "More" opens it. */
    private boolean openStore(MakeupCategory category) {
        startActivity(new Intent(getApplicationContext(), ExtraDownloadCategoryActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", category.getId())
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", category.getName())
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", Enums.getIfPresent(CategoryType.class, category.getName().toUpperCase(Locale.US)).orNull()));
        return true;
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
