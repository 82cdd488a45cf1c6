/*
 * Declares a worker with no parameters whose enablement and period come from the A/B test config
 * for the FLUSH type. If reading that config throws, the worker stays enabled and falls back to a
 * half-day period. Runs are spaced from the previous alarm rather than from a fixed grid, with
 * five minutes of flex.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import android.app.AlarmManager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FlushHeartbeat implements PfWorkManager.Worker {
    private final static long PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(5);

    @Override
    public boolean isEnabled() {
        // Any failure in the config lookup is swallowed and treated as enabled.
        try {
            return ABTestController.getConfig(schedule.getDataType()).isEnable;
        } catch (Throwable ignore) {
        }
        return true;
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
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
                return AlarmManager.INTERVAL_HALF_DAY;
            }
        }

        @Override
        public long getFlexTime() {
            return PERIOD_MILLIS;
        }

        @Override
        public long getNextTime(final long alarmTime) {
            // Free-running schedule: the next run is one period after the given alarm, so any
            // delay carries forward into later runs.
            return alarmTime + getPeriod();
        }

        @Override
        public boolean isOverdue(final long alarmTime) {
            // Overdue once a whole period has passed since the alarm. For example, with alarm 1000
            // and period 500 it becomes overdue only after time 1500.
            return alarmTime + getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.FLUSH;
        }
    };

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }
}
