package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.pf.makeupcam.utility.DeviceSupport;

/** Whether the device can run live makeup. */
public final class LiveMakeupSupport {
    private LiveMakeupSupport() {
    }

    public static final class Flags {
        private Flags() {
        }

        /** A camera and OpenGL ES 2.0 or later (DeviceSupport). */
        public static boolean isSupported() {
            return DeviceSupport.isSupported();
        }
    }
}
