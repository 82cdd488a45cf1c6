/*
 * Builds its panel in code: a title, one text row per string argument, and an add-to-cart button.
 * The cart widget is read only when the button is tapped, so setCartWidget may be called before or
 * after the view is created. While the widget is unset, taps do nothing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.torletro.beautycircle.utility.ShoppingCartWidget;

/**
 * The purchase panel of a live session: shows the product of its arguments (every string argument,
 * "productId" naming the product) and puts it into the session's cart.
 */
public class CartDialog extends Fragment {
    private ShoppingCartWidget cartWidget;

    public void setCartWidget(ShoppingCartWidget cartWidget) {
        this.cartWidget = cartWidget;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.ycs_shopping_cart_title);
        root.addView(title);
        // Without arguments an empty bundle is used, so only the title and a disabled button
        // appear.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Rows follow the bundle's key-set order, which need not be the order the arguments were
        // put in. The productId value gets a row too, and non-string values are skipped.
        for (String key : args.keySet()) {
            if (args.get(key) instanceof String) {
                TextView line = new TextView(inflater.getContext());
                line.setText(args.getString(key));
                root.addView(line);
            }
        }
        Button add = new Button(inflater.getContext());
        add.setText(R.string.livecore_shopping_list_add_to_cart);
        // The button can be used only when a productId string is present.
        add.setEnabled(args.getString("productId") != null);
        add.setOnClickListener(v -> {
            if (cartWidget != null) {
                cartWidget.addToCart(args.getString("productId"));
            }
        });
        root.addView(add);
        return root;
    }
}
