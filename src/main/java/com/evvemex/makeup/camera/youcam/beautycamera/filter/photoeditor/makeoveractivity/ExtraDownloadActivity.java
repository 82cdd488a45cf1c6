package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.net.Uri;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;

/**
 * "More" items of a panel's category (earrings, hats, necklaces...): the web store page, whose
 * script downloads and applies items through the store's "ymk" interface; purchases go through
 * billing as on the store.
 */
public class ExtraDownloadActivity extends IAPWebViewActivity {

    /**
     * The store page of the intent's category (KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE, by its name) in the app's language;
     * without a category, or while the store's address is not known yet, as the store page.
     */
    @Override
    protected String getUrl() {
        Object category = getIntent().getSerializableExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE");
        String store = category instanceof CategoryType ? IAPWebStoreHelper.buildStoreUrl(null) : null;
        return store == null ? super.getUrl()
                : Uri.parse(store).buildUpon().appendQueryParameter("category", ((CategoryType) category).name()).build().toString();
    }
}
