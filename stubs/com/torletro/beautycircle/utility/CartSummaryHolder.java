package com.torletro.beautycircle.utility;

/**
 * Stands in for outside code: holds the latest summary of the shopping cart.
 */
public class CartSummaryHolder {
    private CartSummary summary;

    /** A cart's id and item count. */
    public static class CartSummary {
        private final String cartId;
        private final int itemCount;

        public CartSummary(String cartId, int itemCount) {
            this.cartId = cartId;
            this.itemCount = itemCount;
        }

        public String getCartId() {
            return cartId;
        }

        public int getItemCount() {
            return itemCount;
        }
    }

    public CartSummary getSummary() {
        return summary;
    }

    public void setSummary(CartSummary summary) {
        this.summary = summary;
    }
}
