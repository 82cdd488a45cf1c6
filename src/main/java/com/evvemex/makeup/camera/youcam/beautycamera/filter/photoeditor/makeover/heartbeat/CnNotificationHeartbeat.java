/*
 * Defines a periodic worker that sends a "heartbeat" payload on each run, and the payload class
 * that NotificationReceiver also fills for "click" reports. The worker is always enabled and runs
 * every twelve hours with thirty minutes of flex. Run times are snapped to a twelve-hour grid
 * anchored at computeBaseTime, so both the next run and the overdue check work from period
 * boundaries rather than from the last alarm. HeartbeatPayload gathers app, version, push tokens
 * and hardware id when it is built, takes optional notification fields through chained setters,
 * and flattens itself to a string map.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;
import com.pf.common.utility.JsonUtils;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CnNotificationHeartbeat implements PfWorkManager.Worker {

    private static final long TWELVE_HOURS_MILLIS = TimeUnit.HOURS.toMillis(12);
    private static final long THIRTY_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(30);

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Map<String, String> getParams() {
        return new HeartbeatPayload("heartbeat").toMap();
    }

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {
        @Override
        public long getBaseTime() {
            return PfWorkManager.computeBaseTime(TWELVE_HOURS_MILLIS);
        }

        @Override
        public long getPeriod() {
            return TWELVE_HOURS_MILLIS;
        }

        @Override
        public long getFlexTime() {
            return THIRTY_MINUTES_MILLIS;
        }


        @Override
        public long getNextTime(final long alarmTime) {
            // Snaps to the current boundary before adding a period. With base 1000, period 500 and
            // alarm 2300 this gives 2000 + 500 = 2500, so a late alarm does not push later runs
            // back.
            return alignToPeriod(alarmTime) + getPeriod();
        }


        @Override
        public boolean isOverdue(final long alarmTime) {
            // Overdue only when the alarm lies before the start of the period that contains now.
            // For example, now 2300 gives boundary 2000, so an alarm at 1900 is overdue and one at
            // 2100 is not.
            return alarmTime < alignToPeriod(System.currentTimeMillis());
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.CN_NOTIFICATION;
        }

        // Java division truncates toward zero, so a time before base rounds up to base rather than
        // down. For example, time 800 with base 1000 and period 500 gives 0 * 500 + 1000 = 1000.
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


    @JsonModel
    public static final class HeartbeatPayload {
        private String filteredReason;
        private String iId;
        private String nId;
        private String provider;

        @SerializedName("UMAId")
        final String uma_id = UMAUniqueID.getId(com.pf.common.AppContext.get());

        @SerializedName("ap")
        final String app;

        @SerializedName("appversion")
        final String appVersion;

        @SerializedName("fcm_id")
        final String fcmId;

        final String jPushId;

        @SerializedName("sr_no")
        final String srNo;

        private final String operation;

        /**
         * Reads the version, both push tokens (null when unset or empty) and the hardware id at
         * construction time, so every payload reflects current values. A null operation fails here
         * with NullPointerException.
         */
        public HeartbeatPayload(String operation) {
            app = "Face Makeup Camera ";
            appVersion = Value.getAppVersion();
            fcmId = NotificationHeartbeat.getPreferenceValue("FIREBASE");
            jPushId = NotificationHeartbeat.getPreferenceValue("JPush");
            srNo = Value.getHardwareId(Globals.getInstance());
            this.operation = Preconditions.checkNotNull(operation, "operation can't be null");
        }

        public HeartbeatPayload setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public HeartbeatPayload setFilteredReason(String filteredReason) {
            this.filteredReason = filteredReason;
            return this;
        }

        public HeartbeatPayload setNId(String nId) {
            this.nId = nId;
            return this;
        }

        public HeartbeatPayload setIId(String iId) {
            this.iId = iId;
            return this;
        }

        /**
         * Converts through JsonUtils, so keys follow the SerializedName annotations where they are
         * given and the field names otherwise. Fields whose setters were never called stay null.
         */
        public Map<String, String> toMap() {
            return JsonUtils.toMap(this);
        }
    }
}
