/*
 * Builds a one-to-one try-out event on top of YMKTryoutEvent, adding the operation and whether the
 * panel buttons are showing, and overrides fillParams to add a "ver" value.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.ymk.model.YMKFeatures;

import java.util.Locale;

/** A try-out during a one-to-one video consultation, with the product button used. */
public class YMK1To1TryoutEvent extends YMKTryoutEvent {
    public YMK1To1TryoutEvent(YMKFeatures.EventFeature feature, LiveBaseFragment.PanelButtons panelButtons, Operation operation) {
        super("YMK_1to1_Tryout", feature, Page.LIVE_CAM);
        // Lower-cased with Locale.US, so SHOP_NOW is sent as "shop_now" whatever the device
        // locale.
        params.put("operation", operation.name().toLowerCase(Locale.US));
        // A null panelButtons gives the same value as hidden buttons.
        params.put("panel_buttons", yesNo(panelButtons != null && panelButtons.isShowing()));
    }

    @Override
    void fillParams() {
        fillBaseParams();
        params.put("ver", "1");
    }

    public enum Operation {
        TRYOUT, SHOP_NOW, ADD_CART, FREE_GIFT, MORE_INFO
    }
}
