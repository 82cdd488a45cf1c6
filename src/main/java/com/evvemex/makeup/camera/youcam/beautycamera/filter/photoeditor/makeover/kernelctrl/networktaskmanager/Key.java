package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

/**
 * Names and values of backend request parameters.
 */
public final class Key {

    private Key() {
    }

    /** The init call. */
    public static final class Init {

        private Init() {
        }

        public static final class Parameter {

            private Parameter() {
            }

            /** Whether the init parameters are new, unchanged or changed since the last call. */
            public enum Status {
                NEW, SAME, UPDATE
            }
        }
    }
}
