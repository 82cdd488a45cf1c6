/*
 * Builds its layout in code: a vertical column with a cart bar (a title label and a count label)
 * above a container that takes the remaining height. The cart widget is then bound to those two
 * labels, with a checkout callback that opens the cart's URL. The history fragment is placed in
 * the container. Other screens reach the cart through getShoppingCartWidget.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlParser;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.history.CallingHistoryFragment;

/**
 * Shows the one-to-one call history of a customer or an adviser (CallingHistoryFragment, given this
 * intent's extras) under a shopping-cart button that the history's add-to-cart rows fill.
 */
public class CallingHistoryActivity extends FragmentActivity {
    private static final String TAG = "CallingHistoryActivity";
    private ShoppingCartWidget shoppingCartWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout cartBar = new LinearLayout(this);
        TextView cartButton = new TextView(this);
        cartButton.setText(R.string.ycs_shopping_cart_title);
        TextView cartCount = new TextView(this);
        cartBar.addView(cartButton);
        cartBar.addView(cartCount);
        root.addView(cartBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        // replace() finds the container by its id, so it needs one; generateViewId gives an id
        // that does not clash with resource ids.
        container.setId(View.generateViewId());
        // A height of 0 with weight 1 gives the container all the height left under the cart bar.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        shoppingCartWidget = new ShoppingCartWidget.Builder(this, cartButton)
                .setCountView(cartCount)
                .setCheckoutCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String checkoutCart) {
                        // Only the URL that UrlParser reads from the checkout string is opened,
                        // together with the cart title string.
                        String url = new UrlParser(checkoutCart).getUrl();
                        ShoppingCartWidget.openCheckoutCart(CallingHistoryActivity.this, url, 1, 0L, getString(R.string.ycs_shopping_cart_title));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed checkout is only logged, and the screen stays as it was.
                        Log.e(TAG, "checkout cart failed", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();

        CallingHistoryFragment fragment = new CallingHistoryFragment();
        // The intent's extras pass on unchanged as the fragment's arguments, and are null if the
        // intent carried none.
        fragment.setArguments(getIntent().getExtras());
        // commit() only schedules the transaction, so the fragment attaches after onCreate
        // returns.
        getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commit();
    }

    /**
     * Returns null when called before onCreate has built the widget.
     */
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }
}
