/*
 * A task worker that checks one-on-one reminders once a day. It is enabled only while
 * OneOnOneRemindService reports that it is. Its schedule snaps run times to a 24-hour grid
 * anchored at computeBaseTime and uses no flex.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.OneOnOneRemindService;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OneOnOneRemindHeartbeat extends PfWorkManager.TaskWorker {

    @Override
    public boolean isEnabled() {
        return OneOnOneRemindService.isEnabled();
    }

    @Override
    public Map<String, String> getParams() {
        return  new HashMap<>();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        // A new Schedule is built on each call, unlike the other workers here, which keep one in a
        // field. It holds no state, so every copy gives the same answers.
        return new PfWorkManager.Schedule() {
            @Override
            public long getPeriod() {
                return TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);//alive once per day
            }

            @Override
            public long getBaseTime() {
                return PfWorkManager.computeBaseTime(getPeriod());
            }

            @Override
            public long getNextTime(long alarmTime) {
                // An alarm that arrives late still lands on the next daily boundary. For example,
                // with base 0 and an alarm at 30 h, this gives 24 h + 24 h = 48 h.
                return alignToPeriod(alarmTime) + getPeriod();
            }

            @Override
            public boolean isOverdue(long alarmTime) {
                // Overdue only when the alarm lies before the start of today's 24-hour slot.
                return alarmTime < alignToPeriod(System.currentTimeMillis());
            }

            @Override
            public PfWorkManager.DataType getDataType() {
                return PfWorkManager.DataType.ONE_ON_ONE_REMIND;
            }

            private long alignToPeriod(long time) {
                long base = getBaseTime();
                long period = getPeriod();
                return (time - base) / period * period + base;
            }

            @Override
            public long getFlexTime() {
                return 0;
            }
        };
    }

    @Override
    protected void doWork() {
        OneOnOneRemindService.checkReminders();
    }
}
