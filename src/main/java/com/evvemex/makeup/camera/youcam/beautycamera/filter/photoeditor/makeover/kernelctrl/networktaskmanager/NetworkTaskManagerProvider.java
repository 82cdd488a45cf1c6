/*
 * Holds one NetworkTaskManager, built with a YMKInitDomainHandler when first requested, and hands
 * the same instance to every caller.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;

public final class NetworkTaskManagerProvider {
    public static NetworkTaskManager getTaskManager() {
        return NetworkTaskManagerProvider.TaskManagerHolder.instance;
    }

    private static final class TaskManagerHolder {
        /**
         * Class-init locking builds this once; NetworkManager uses it both to run the init task
         * and to cancel tasks.
         */
        static final NetworkTaskManager instance = new NetworkTaskManager(new YMKInitDomainHandler());

        private TaskManagerHolder() {
        }
    }
}
