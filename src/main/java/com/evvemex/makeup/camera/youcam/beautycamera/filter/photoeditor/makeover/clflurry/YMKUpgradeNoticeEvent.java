/*
 * Builds an upgrade notice event from a page, an operation and a times string, storing each under
 * its key alongside ver "1". The enums supply the reported values and, through getPageKey and
 * getOperationKey, the page and operation key names.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKUpgradeNoticeEvent extends CLFlurryEvent {
    public enum Operation {
        show("show"),
        upgrade("upgrade"),
        cancel("cancel");
        
        private final String value;

        String getValue() {
            return this.value;
        }

        private Operation(String value) {
            this.value = value;
        }

        static final String getOperationKey() {
            return "operation";
        }
    }

    public enum Page {
        home("home"),
        others("others");
        
        private final String value;

        private Page(String value) {
            this.value = value;
        }

        static final String getPageKey() {
            return "page";
        }
    }

    public YMKUpgradeNoticeEvent(Page page, Operation operation, String times) {
        super("YMK_Upgrade_Notice");
        Map<String, String> params = new HashMap();
        params.put("ver", "1");
        params.put(Page.getPageKey(), page.value);
        params.put(Operation.getOperationKey(), operation.getValue());
        // times is stored exactly as given, with no parsing or range check.
        params.put("times", times);
        attachParams(params);
    }
}
