package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.torletro.beautycircle.Intents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for outside code: the community shop's cart button. The cart is kept on the device;
 * checking out needs the shop server, which can't be reached here, so a checkout fails as a
 * network failure does.
 */
public class ShoppingCartWidget {
    /** Where the cart is shown. */
    public enum SourceType {
        UNDEFINE, SHOPCART_CAM
    }

    /** Whose sale the cart counts as. */
    public enum AffiliateType {
        NONE, ONE_ON_ONE_DURING_CALL
    }

    private final Activity activity;
    private final TextView countView;
    private final FutureCallback<? super String> checkoutCallback;
    private final Map<String, Integer> items = new LinkedHashMap<>();
    private final CartSummaryHolder summaryHolder = new CartSummaryHolder();
    private Long cartId;
    private String productId;
    private long baId;
    private String cookies;

    private ShoppingCartWidget(Builder b) {
        activity = b.activity;
        countView = b.countView;
        checkoutCallback = b.checkoutCallback;
        if (b.cartView != null) {
            b.cartView.setOnClickListener(v -> {
                if (b.clickListener != null) {
                    b.clickListener.onClick(v);
                }
                checkout();
            });
        }
        refresh();
    }

    /** Builds a ShoppingCartWidget on a cart button. */
    public static class Builder {
        private final Activity activity;
        private final View cartView;
        private TextView countView;
        private View.OnClickListener clickListener;
        private FutureCallback<? super String> checkoutCallback;

        public Builder(Activity activity, View cartView) {
            this.activity = activity;
            this.cartView = cartView;
        }

        public Builder setCountView(TextView countView) {
            this.countView = countView;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            clickListener = listener;
            return this;
        }

        public Builder setCheckoutCallback(FutureCallback<? super String> callback) {
            checkoutCallback = callback;
            return this;
        }

        public Builder setSourceType(SourceType sourceType) {
            return this;
        }

        public Builder setAffiliateType(AffiliateType affiliateType) {
            return this;
        }

        public Builder setCampaign(String campaign) {
            return this;
        }

        public ShoppingCartWidget build() {
            return new ShoppingCartWidget(this);
        }
    }

    /** Opens a checkout page in the in-app viewer. */
    public static void openCheckoutCart(Activity activity, String url, int requestCode, long id, String title) {
        Intents.openWebView(activity, url, requestCode, id, title, false);
    }

    public CartSummaryHolder getSummaryHolder() {
        return summaryHolder;
    }

    /** The shop's id of the cart, or null before the shop made one. */
    public Long getCartId() {
        return cartId;
    }

    public List<String> getCartItems() {
        return new ArrayList<>(items.keySet());
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /** Keeps the shop pages' cookies, which the shop's cart queries send, and redraws the count. */
    public void setCookies(String cookies) {
        this.cookies = cookies;
        refresh();
    }

    public void setBaId(long baId) {
        this.baId = baId;
    }

    public void addToCart(String productId) {
        Integer count = items.get(productId);
        items.put(productId, count == null ? 1 : count + 1);
        refresh();
    }

    /** Takes the cart id and item count the shop reports. */
    public void updateCart(String cartId, int totalQuantity) {
        this.cartId = cartId != null && !cartId.isEmpty() ? Long.valueOf(cartId) : null;
        summaryHolder.setSummary(new CartSummaryHolder.CartSummary(cartId, totalQuantity));
        showCount(totalQuantity);
    }

    /** Shows the cart's current count. */
    public void refresh() {
        int count = 0;
        for (int n : items.values()) {
            count += n;
        }
        summaryHolder.setSummary(new CartSummaryHolder.CartSummary(cartId != null ? String.valueOf(cartId) : null, count));
        showCount(count);
    }

    public void reset() {
        items.clear();
        cartId = null;
        refresh();
    }

    private void showCount(int count) {
        if (countView != null) {
            countView.setText(String.valueOf(count));
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void checkout() {
        if (checkoutCallback != null) {
            checkoutCallback.onFailure(new IOException("shop server unreachable"));
        }
    }
}
