/*
 * A task worker that, when run, refreshes local notifications through
 * LocalNotificationServices.update(true). Its enablement and period are read from the A/B test
 * config for the LIVE type. When that lookup throws, the worker counts as enabled and uses a
 * half-day period. Each run is scheduled one period after the previous alarm, with five minutes of
 * flex.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import android.app.AlarmManager;

import com.torletro.beautycircle.service.notification.LocalNotificationServices;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LiveHeartbeat extends PfWorkManager.TaskWorker {

    @Override
    public boolean isEnabled() {
        // Swallows lookup failures so the worker defaults to on.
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


    private final static long PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(5);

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
                // INTERVAL_HALF_DAY is twelve hours in milliseconds, used whenever the config
                // cannot be read.
                return AlarmManager.INTERVAL_HALF_DAY;
            }
        }

        @Override
        public long getFlexTime() {
            return PERIOD_MILLIS;
        }


        @Override
        public long getNextTime(final long alarmTime) {
            // The next time is counted from the alarm itself, not snapped to a grid, so a late run
            // moves every later one.
            return alarmTime + getPeriod();
        }

        @Override
        public boolean isOverdue(final long alarmTime) {
            // With alarm 2000 and period 1000, this turns true only once the clock passes 3000.
            return alarmTime + getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.LIVE;
        }
    };

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void doWork() {
        LocalNotificationServices.update(true);
    }
}
