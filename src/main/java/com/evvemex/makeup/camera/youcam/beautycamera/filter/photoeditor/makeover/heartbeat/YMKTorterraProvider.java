/*
 * A worker for the LOCATION data type. Its parameters are a fixed event key and version, plus an
 * encoded MAC address and the device's limit-ad-tracking flag. Unlike the other workers here, it
 * is disabled when the A/B test config lookup throws, and its fallback period is one hour. Each
 * run is set one period after the previous alarm, with five minutes of flex. The MAC value is
 * computed once through the LazyInitInfo enum, while the ad flag is queried on every getParams
 * call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import android.app.AlarmManager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.google.android.ads.gms.ads.identifier.AdvertisingIdClient;
import com.pf.common.android.DeviceUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringEncoder;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class YMKTorterraProvider implements PfWorkManager.Worker{

    private final static long PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(5);

    @Override
    public boolean isEnabled() {
        try {
            // Any failure here turns the worker off.
            return ABTestController.getConfig(schedule.getDataType()).isEnable;
        } catch (Throwable ignore) {
            return false;
        }
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> keyValues = new HashMap<>();
        keyValues.put("location_event_key", "YMK_torterra");
        keyValues.put("ver", "4");
        // The first access loads LazyInitInfo, reading the MAC address once per process; later
        // calls reuse the encoded value.
        keyValues.put("size1",LazyInitInfo.INSTANCE.macAddress);
        // The lookup runs on every call and is thread-checked, so where it fails the value sent is
        // "false".
        keyValues.put("user_idfa_limited",getAdvertisingId());
        return keyValues;
    }

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {
        @Override
        public long getBaseTime() {
            return 0;
        }

        @Override
        public long getPeriod() {
            try {
                return ABTestController.getConfig(getDataType()).period;
            } catch (Throwable ignore) {
                // INTERVAL_HOUR is one hour in milliseconds, used only when the config cannot be
                // read.
                return AlarmManager.INTERVAL_HOUR;
            }
        }

        @Override
        public long getFlexTime() {
            return PERIOD_MILLIS;
        }

        @Override
        public long getNextTime(final long alarmTime) {
            return alarmTime + getPeriod();
        }


        @Override
        public boolean isOverdue(final long alarmTime) {
            // With alarm 0 and a one-hour period (3,600,000 ms), this becomes true only after
            // 3,600,000 ms.
            return alarmTime + getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.LOCATION;
        }
    };

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }

    public enum LazyInitInfo {
        /**
         * Enum singleton: the JVM initialises INSTANCE, and with it the MAC lookup, lazily and
         * only once, on first use.
         */
        INSTANCE;

        public final String macAddress = StringEncoder.encode(DeviceUtils.getMacAddress());
    }

    // Returns whether limit ad tracking is enabled, as "true" or "false".
    public static String getAdvertisingId() {
        try {
            // Any exception from the thread check or the advertising-id lookup is logged and
            // yields "false", so callers always get a non-null string.
            com.pf.common.concurrent.ThreadChecks.checkWorkerThread();
            return String.valueOf(

                    AdvertisingIdClient.getAdvertisingIdInfo(com.pf.common.AppContext.get()).isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Log.e("TorterraProvider","exception",e);
        }

        return "false";
    }
}
