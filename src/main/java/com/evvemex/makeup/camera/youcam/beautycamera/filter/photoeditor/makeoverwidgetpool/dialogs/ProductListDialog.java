package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.VideoConsultBaseUI;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.torletro.beautycircle.utility.ShoppingCartWidget;

/**
 * The products panel of a video consultation: the products of the look tried on (its arguments:
 * KEY_LOOK_INFO, the look's product response as JSON; KEY_IS_BA, the advisor's side, which does not
 * buy; KEY_SHOW_LOOK_SECTION, a row for the look itself first), each with its price and, on the
 * customer's side, an add-to-cart button into the call's cart.
 */
public class ProductListDialog extends Fragment {
    private VideoConsultBaseUI consultUI;
    private ScrollView scrollView;

    public void setConsultUI(VideoConsultBaseUI consultUI) {
        this.consultUI = consultUI;
    }

    /** The panel starts to hide: the list goes back to its first product for the next showing. */
    public void onPanelHiding() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        QueryProductByLookResponse look = Model.fromJson(QueryProductByLookResponse.class, args.getString("KEY_LOOK_INFO", ""));
        boolean isBa = args.getBoolean("KEY_IS_BA");
        scrollView = new ScrollView(inflater.getContext());
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rows);
        if (look == null) {
            return scrollView;
        }
        if (args.getBoolean("KEY_SHOW_LOOK_SECTION")) {
            addRow(rows, look.brandName, look.productName, look.formattedSellingPrice);
        }
        if (look.productRefs != null) {
            for (QueryProductBySkuResponse product : look.productRefs) {
                addRow(rows, product.brandName, product.productName, product.formattedSellingPrice);
                if (!isBa) {
                    rows.addView(createCartButton(inflater, product));
                }
            }
        }
        return scrollView;
    }

    private static void addRow(LinearLayout rows, String brand, String name, String price) {
        TextView row = new TextView(rows.getContext());
        row.setText(brand + " " + name + "  " + price);
        rows.addView(row);
    }

    private Button createCartButton(LayoutInflater inflater, QueryProductBySkuResponse product) {
        Button add = new Button(inflater.getContext());
        add.setText(product.isSoldOut ? R.string.ycs_sold_out : R.string.livecore_shopping_list_add_to_cart);
        add.setEnabled(!product.isSoldOut && product.isAbleToAddToCart);
        add.setOnClickListener(v -> {
            ShoppingCartWidget cart = consultUI == null ? null : consultUI.getShoppingCartWidget();
            if (cart != null) {
                cart.addToCart(product.productId);
            }
        });
        return add;
    }
}
