/*
 * Reports download timeouts for each part of a multi-part task. PartTimeoutRequest walks every
 * part of a TaskInfo. For each part holding at least one connection or read timeout, it builds one
 * event listing them and queues it with sendDeferred instead of sending it at once.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.CollectionUtils2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PartTimeoutEvent extends CLFlurryEvent {
    private PartTimeoutEvent(MultiPartTaskManager.PartInfo mtti) {
        super("YMK_download_part_timeout");
        Map<String, String> params = new HashMap();
        params.put("ver", "1");
        // Keys are numbered from 1 in list order, so connectionTimeouts [3000, 5000] give
        // connection_timeout_1 = "3000" and connection_timeout_2 = "5000"; read timeouts follow
        // the same scheme under read_timeout_.
        for (int i = 0; i < mtti.connectionTimeouts.size(); i++) {
            params.put("connection_timeout_" + (i + 1), Integer.toString(mtti.connectionTimeouts.get(i)));
        }
        for (int i = 0; i < mtti.readTimeouts.size(); i++) {
            params.put("read_timeout_" + (i + 1), Integer.toString(mtti.readTimeouts.get(i)));
        }
        attachParams(params);
    }

    public static final class PartTimeoutRequest {
        private final MultiPartTaskManager.TaskInfo taskInfo;

        public PartTimeoutRequest(MultiPartTaskManager.TaskInfo taskInfo) {
            this.taskInfo = taskInfo;
        }

        public void reportTimeouts() {
            Iterator iterator = this.taskInfo.parts.iterator();
            while (iterator.hasNext()) {
                MultiPartTaskManager.PartInfo mtti = (MultiPartTaskManager.PartInfo) iterator.next();
                // Only parts that recorded a timeout are reported.
                if (!CollectionUtils2.isEmpty(mtti.connectionTimeouts) || !CollectionUtils2.isEmpty(mtti.readTimeouts)) {
                    new PartTimeoutEvent(mtti).sendDeferred();
                }
            }
        }
    }
}
