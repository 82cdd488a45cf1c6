/*
 * Sends a periodic device-info heartbeat. Each run's parameters are a fresh DeviceInfo flattened
 * to a map, holding app name, version, device model and the two stored push tokens. Period and
 * enablement come from the A/B test config for the NOTIFICATION type, falling back to enabled and
 * half a day when that lookup throws. Run times are snapped to a period grid anchored at
 * computeBaseTime, with thirty minutes of flex. getPreferenceValue is shared with
 * CnNotificationHeartbeat to read push tokens.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import android.app.AlarmManager;

import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.JsonUtils;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class NotificationHeartbeat implements PfWorkManager.Worker {
    @Override
    public boolean isEnabled() {
        try {
            return ABTestController.getConfig(schedule.getDataType()).isEnable;
        } catch (Throwable ignore) {
        }
        return true;
    }

    @Override
    public Map<String, String> getParams() {
        return JsonUtils.toMap(new DeviceInfo());
    }

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {
        @Override
        public long getBaseTime() {
            // The base is derived from the current period, so a config change moves the grid as
            // well as its spacing.
            return PfWorkManager.computeBaseTime(getPeriod());
        }

        @Override
        public long getPeriod() {
            try {
                return ABTestController.getConfig(getDataType()).period;
            } catch (Throwable ignore) {
                return AlarmManager.INTERVAL_HALF_DAY;
            }
        }

        @Override
        public long getFlexTime() {
            return INTERVAL_MILLIS;
        }


        @Override
        public long getNextTime(final long alarmTime) {
            // With base 0 and a twelve-hour period, an alarm at 13 h aligns to 12 h and the next
            // run is at 24 h.
            return alignToPeriod(alarmTime) + getPeriod();
        }


        @Override
        public boolean isOverdue(final long alarmTime) {
            // True only when the alarm falls before the boundary of the period that holds now.
            return alarmTime < alignToPeriod(System.currentTimeMillis());
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.NOTIFICATION;
        }

        // Both getBaseTime and getPeriod are re-read on each call, and each may query the config
        // again.
        private long alignToPeriod(long time) {
            long base = getBaseTime();
            long period = getPeriod();
            return (time - base) / period * period + base;
        }
    };

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }


    /**
     * Empty tokens become null, so callers see a single value for "no token".
     */
    public static String getPreferenceValue(String keyString) {
        return nullIfEmpty(QuickLaunchPreferenceHelper.getPushToken(keyString));
    }

    private static String nullIfEmpty(String in) {
        return in == null || in.isEmpty() ? null : in;
    }

    /**
     * Thirty-minute flex window returned by the schedule's getFlexTime.
     */
    private static final long INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(30);

    @JsonModel
    private static class DeviceInfo {
        @SerializedName("UMAId")
        final String uma_id = UMAUniqueID.getId(com.pf.common.AppContext.get());

        @SerializedName("ap")
        final String app;

        @SerializedName("appversion")
        final String app_version;

        @SerializedName("model")
        final String device_model;

        final String fcm_id;
        final String jpush_id;

        /**
         * Values are captured once per instance, and getParams builds a new instance on each call.
         */
        private DeviceInfo() {
            app = "Face Makeup Camera ";
            app_version = Value.getAppVersion();
            device_model = Value.DEVICE_MODEL;
            fcm_id = getPreferenceValue("FIREBASE");
            jpush_id = getPreferenceValue("JPush");
        }

        @Override
        public String toString() {
            return JsonUtils.SERIALIZER.toJson(this);
        }
    }
}
