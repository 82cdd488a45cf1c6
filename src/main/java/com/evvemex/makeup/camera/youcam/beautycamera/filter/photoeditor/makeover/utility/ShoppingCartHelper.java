/*
 * Drives the shopping cart UI: a floating live panel placed at the bottom-right, a cart widget
 * with throttled clicks, a count badge and wrapper that follow consultation mode, a cart dialog
 * put into a fragment container, and slide-in and slide-out animations for a view. All methods are
 * static and keep no state between calls; each one acts only on the views the caller passes in.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.CartDialog;
import com.pf.common.AppContext;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.TimeUnit;

public class ShoppingCartHelper {
    /**
     * Showing moves the panel, so that its scaled size sits 15dp from the right and 65dp from
     * the bottom, and makes it visible. For example, width 1000 at ratio 0.3 gives x = 1000 - 300
     * - 15dp in px.
     */
    public static void setLivePanelVisible(DraggableLivePanel draggablePanelLive, boolean visible) {
        if (visible) {
            draggablePanelLive.setVisibility(View.VISIBLE);
            float offsetX = draggablePanelLive.getWidth() * draggablePanelLive.getXScaleRatio();
            float offsetY = draggablePanelLive.getHeight()* draggablePanelLive.getYScaleRatio();
            draggablePanelLive.moveTo(draggablePanelLive.getWidth() - (int)offsetX - ColorUtils.dimenToPx(R.dimen.t15dp),
                    draggablePanelLive.getHeight() - (int)offsetY - ColorUtils.dimenToPx(R.dimen.t65dp));
        } else {
            draggablePanelLive.setVisibility(View.GONE);
        }
    }

    public static ShoppingCartWidget createShoppingCartWidget(Activity activity, View cartView, TextView cartCount, View.OnClickListener cartListener) {
        // The throttle is created per call, so widgets built here do not share throttling state.
        AsyncTaskHelper throttle = new AsyncTaskHelper();
        return new ShoppingCartWidget.Builder(activity, cartView)
            .setCountView(cartCount)
            .setOnClickListener(throttle.throttle(600L, TimeUnit.MILLISECONDS, cartListener))
            .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
            .build();
    }

    public static void updateCartCount(boolean isConsultationMode,
                                       ShoppingCartWidget shoppingCartWidget,
                                       TextView cartCount,
                                       View wrapper) {
        try {
            cartCount.setText(String.valueOf(shoppingCartWidget.getSummaryHolder().getSummary().getItemCount()));
            // The badge shows only in consultation mode with a positive count: mode on with 3
            // items gives VISIBLE with text "3", while mode on with 0 items, or mode off, gives
            // GONE.
            cartCount.setVisibility(!isConsultationMode || shoppingCartWidget.getSummaryHolder().getSummary().getItemCount() <= 0 ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            cartCount.setVisibility(View.GONE);
        }
        // This sits outside the try, so the wrapper follows the mode even when reading the count
        // throws.
        wrapper.setVisibility(isConsultationMode ? View.VISIBLE : View.GONE);
    }

    public static CartDialog showCartDialog(Activity activity, int fragmentContainer, ShoppingCartWidget shoppingCartWidget, Bundle args) {
        // The activity must be a FragmentActivity or the cast throws ClassCastException. replace
        // drops any fragment already in the container. commitAllowingStateLoss does not throw
        // after state is saved, but the change can then be lost when the activity is restored.
        CartDialog cartDialog = new CartDialog();
        cartDialog.setCartWidget(shoppingCartWidget);
        cartDialog.setArguments(args);
        ((FragmentActivity)activity).getSupportFragmentManager()
            .beginTransaction()
            .replace(fragmentContainer, cartDialog)
            .commitAllowingStateLoss();
        return cartDialog;
    }

    public static void showWithAnimation(Activity activity, final View target) {
        Animation slideInBottom = AnimationUtils.loadAnimation(AppContext.get(), R.anim.slide_in_bottom);
        // The animation is loaded before the check. The view is shown and slid in only when
        // PermissionChecker passes for this activity; otherwise its visibility is left unchanged.
        if (PermissionChecker.check(activity).pass()) {
            target.setVisibility(View.VISIBLE);
            target.startAnimation(slideInBottom);
        }
    }

    public static boolean hideWithAnimation(final View target) {
        // A view that is INVISIBLE or GONE returns false without animating, so callers can tell
        // that nothing was hidden.
        if (target != null && target.getVisibility() != View.VISIBLE) {
            return false;
        }
        final Animation slideOutBottom = AnimationUtils.loadAnimation(AppContext.get(), R.anim.slide_out_bottom);
        slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the animation to end, since setting GONE before the start would
                // cut the slide-out off.
                if (target != null) {
                    target.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (target != null) {
            target.startAnimation(slideOutBottom);
        }
        return true;
    }
}
