/*
 * Shows the products linked to a look as a single-type list. The constructor turns each
 * QueryProductBySkuResponse into an immutable ProductItem holding the brand name, image URL and
 * ycs URL, and then loads them into the adapter. On bind, each cell shows the brand and image and
 * gets a click listener. A click opens the item's ycs URL with hideTryItBtn=true added.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging;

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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

final class LookShopProductAdapter extends ListAdapter<LookShopProductAdapter.ProductItem, LookShopProductAdapter.ProductViewHolder> {
    /**
     * PRODUCT is the only constant, so every row uses the shop_look_cam_product_item layout.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<ProductViewHolder> {
        PRODUCT() {
            @Override
            public ProductViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ProductViewHolder(inflater.inflate(R.layout.shop_look_cam_product_item, parent, false));
            }
        };
    }

    static class ProductViewHolder extends ActionTriggers.TriggerEvent {
        private final ImageView productImage;
        private final TextView brandNameText;

        private ProductViewHolder(View itemView) {
            super(itemView);
            this.productImage = (ImageView) itemView.findViewById(R.id.shop_product_item_image);
            this.brandNameText = (TextView) itemView.findViewById(R.id.shop_product_item_brand_name);
        }

        /**
         * The listener is replaced on every bind, so a recycled holder always acts on the item it
         * currently shows.
         */
        void bind(ProductItem item, View.OnClickListener listener) {
            brandNameText.setText(item.brandName);
            productImage.setImageURI(Uri.parse(item.imageUrl));
            itemView.setOnClickListener(listener);
        }
    }

    static class ProductItem implements ListAdapter.ListItem {
        private final String brandName;
        private final String imageUrl;
        private final String ycsUrl;

        private ProductItem(String brandName, String imageUrl, String ycsUrl) {
            this.brandName = brandName;
            this.imageUrl = imageUrl;
            this.ycsUrl = ycsUrl;
        }
    }

    LookShopProductAdapter(Activity activity, Collection<QueryProductBySkuResponse> products) {
        super(activity, Arrays.asList(ViewType.values()));
        this.replaceItems(toProductItems(products));
    }

    @Override
    public int getItemViewType(int pos) {
        // Returns PRODUCT's ordinal, which is its position in the ViewType.values() list handed to
        // the superclass; that is 0 for every row.
        return ViewType.PRODUCT.ordinal();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int pos) {
        super.onBindViewHolder(holder, pos);
        final ProductItem item = getItem(pos);
        // The lambda captures the item fetched for this position, not the position itself.
        holder.bind(item, v -> onProductClicked(item, v));
    }

    private void onProductClicked(ProductItem item, View v) {
        // Clicks do nothing when the item has no ycs URL or when the permission check for the
        // activity fails.
        if (TextUtils.isEmpty(item.ycsUrl) || !PermissionChecker.check(getActivity()).pass()) {
            return;
        }
        // sourceType is read from the URL before the extra query is added. A URL without that
        // parameter gives null.
        final String sourceType = Uri.parse(item.ycsUrl).getQueryParameter("sourceType");
        final String ycsUrlWithHideTryItBtn = ActionUrlHelper.appendQuery(item.ycsUrl, "hideTryItBtn=true");
        Intents.openUrl(getActivity(), ycsUrlWithHideTryItBtn, sourceType);
    }

    /**
     * When CollectionUtils2.isEmpty reports no products, an empty list is returned, so the adapter
     * starts with no rows. Otherwise the items follow the collection's iteration order.
     */
    private static List<ProductItem> toProductItems(Collection<QueryProductBySkuResponse> products) {
        List<ProductItem> productItems = new ArrayList<>();
        if (!CollectionUtils2.isEmpty(products)) {
            for (QueryProductBySkuResponse product : products) {
                productItems.add(new ProductItem(product.brandName, product.imageUrl, product.ycsUrl));
            }
        }
        return productItems;
    }
}
