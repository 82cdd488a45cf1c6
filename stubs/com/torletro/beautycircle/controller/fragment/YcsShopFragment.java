package com.torletro.beautycircle.controller.fragment;

import android.net.Uri;

import com.torletro.beautycircle.utility.CartSummaryHolder;
import com.torletro.beautycircle.utility.js.JsUrlHandler;

/**
 * Stands in for outside code: the community shop page; only its link handler is used.
 */
public final class YcsShopFragment {
    private YcsShopFragment() {
    }

    /**
     * Handles the shop page's cart links ("scheme://cart?cartId=..&count=.."), keeping the cart
     * summary up to date.
     */
    public static class ShopUrlHandler implements JsUrlHandler {
        private final String scheme;
        private final CartSummaryHolder summaryHolder;

        public ShopUrlHandler(String scheme, CartSummaryHolder summaryHolder) {
            this.scheme = scheme;
            this.summaryHolder = summaryHolder;
        }

        @Override
        public boolean handle(Uri uri) {
            if (uri == null || !scheme.equals(uri.getScheme()) || !"cart".equals(uri.getHost())) {
                return false;
            }
            String count = uri.getQueryParameter("count");
            summaryHolder.setSummary(new CartSummaryHolder.CartSummary(uri.getQueryParameter("cartId"),
                    count != null ? Integer.parseInt(count) : 0));
            return true;
        }
    }
}
