package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import java.util.Collections;
import java.util.Map;

/** Brand actions (a result-page action code) by makeup item guid. No brand table ships in this tree, so it is empty. */
public final class ActionTable {

    public static final Map<String, BrandAction> BRAND_ACTIONS = Collections.emptyMap();

    private ActionTable() {
    }

    public static final class BrandAction {
        public final String mActionCode;

        public BrandAction(String actionCode) {
            mActionCode = actionCode;
        }
    }
}
