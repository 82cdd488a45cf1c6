package com.torletro.beautycircle.utility;

import com.torletro.beautycircle.BcPreferences;

/**
 * Stands in for outside code: records the actions that earn community points. The community
 * server can't be reached here, so each action is counted on the device.
 */
public enum PointHelper {
    INSTANCE;

    public void record(PointActionSetting action, long time, boolean sendNow) {
        String key = "Point_" + action.name();
        BcPreferences.get().edit()
                .putInt(key, BcPreferences.get().getInt(key, 0) + 1)
                .putLong(key + "_Time", time)
                .apply();
    }
}
