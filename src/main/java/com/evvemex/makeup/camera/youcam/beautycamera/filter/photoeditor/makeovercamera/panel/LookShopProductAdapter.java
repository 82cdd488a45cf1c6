/*
 * Lists shop products from a set of product-by-SKU query results, each row showing a brand name
 * and an image. Tapping a row opens the product link with the try-it button hidden. The
 * constructor turns the results into ProductItem values up front, and every row uses the single
 * PRODUCT view type.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

final class LookShopProductAdapter extends ListAdapter<LookShopProductAdapter.ProductItem, LookShopProductAdapter.ProductViewHolder> {

    /**
     * The only view type; each holder inflates the shop product row layout.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<ProductViewHolder> {
        PRODUCT() {
            @Override
            public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ProductViewHolder(inflater.inflate(R.layout.shop_look_cam_product_item, parent, false));
            }
        }
    }

    LookShopProductAdapter(Activity activity, Collection<QueryProductBySkuResponse> products) {
        super(activity, Arrays.asList(ViewType.values()));
        replaceItems(buildItems(products));
    }

    @Override
    public int getItemViewType(int position) {
        // Every position maps to PRODUCT, since ViewType has a single value.
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        // The superclass bind runs before the item's own data and click listener are applied.
        super.onBindViewHolder(holder, position);
        final ProductItem item = getItem(position);
        holder.bind(item, (View view) -> LookShopProductAdapter.this.openProduct(item, view));
    }

    private void openProduct(final ProductItem item, View clicked) {
        // An item without a product URL ignores taps.
        if (TextUtils.isEmpty(item.productUrl)) {
            return;
        }
        if (PermissionChecker.of(getActivity()).pass()) {
            // The sourceType query parameter is read from the URL before hideTryItBtn=true is
            // appended.
            String sourceType = Uri.parse(item.productUrl).getQueryParameter("sourceType");
            Intents.openUrl(getActivity(), ActionUrlHelper.appendQuery(item.productUrl, "hideTryItBtn=true"), sourceType);
        }
    }

    static class ProductViewHolder extends ActionTriggers.TriggerEvent {
        private final TextView brandView;
        private final ImageView imageView;

        private ProductViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.shop_product_item_image);
            this.brandView = (TextView) itemView.findViewById(R.id.shop_product_item_brand_name);
        }

        void bind(ProductItem item, View.OnClickListener onClickListener) {
            this.brandView.setText(item.brandName);
            this.imageView.setImageURI(Uri.parse(item.imageUrl));
            this.itemView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Holds only the three strings a row needs, copied from one query result.
     */
    static class ProductItem implements ListAdapter.ListItem {
        private final String brandName;
        private final String imageUrl;
        private final String productUrl;

        private ProductItem(String brandName, String imageUrl, String productUrl) {
            this.brandName = brandName;
            this.imageUrl = imageUrl;
            this.productUrl = productUrl;
        }
    }

    private static List<ProductItem> buildItems(Collection<QueryProductBySkuResponse> products) {
        List<ProductItem> items = new ArrayList<>();
        // Null or empty input gives an empty list; the product link is taken from ycsUrl.
        if (!CollectionUtils2.isEmpty(products)) {
            for (QueryProductBySkuResponse product : products) {
                items.add(new ProductItem(product.brandName, product.imageUrl, product.ycsUrl));
            }
        }
        return items;
    }
}
