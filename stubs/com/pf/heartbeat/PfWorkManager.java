package com.pf.heartbeat;

import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torletro.uma.UMA;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;

/**
 * Stands in for the maker's heartbeat library: keeps the app's periodic workers, schedules each
 * enabled one with AlarmManager (delivered to {@link HeartbeatReceiver}) and runs it when due.
 */
public final class PfWorkManager {
    private static final String TAG = "PfWorkManager";
    private static final String PREFS = "pf_work_manager";
    private static final PfWorkManager INSTANCE = new PfWorkManager();

    private final Map<DataType, Provider> providers = new LinkedHashMap<>();

    /** The kinds of periodic work the app runs. */
    public enum DataType {
        LIVE, FLUSH, LOCATION, NOTIFICATION, CN_NOTIFICATION, ONE_ON_ONE_REMIND
    }

    /** When a worker runs: times are epoch milliseconds. */
    public interface Schedule {
        long getBaseTime();

        long getPeriod();

        long getFlexTime();

        long getNextTime(long alarmTime);

        boolean isOverdue(long alarmTime);

        DataType getDataType();
    }

    /** A periodic heartbeat: its parameters are reported each time it is due. */
    public interface Provider {
        boolean isEnabled();

        Map<String, String> getParams();

        Schedule getSchedule();
    }

    /** A heartbeat worker. */
    public interface Worker extends Provider {
    }

    /** A worker that runs its own task when due. */
    public abstract static class TaskWorker implements Worker {
        protected abstract void doWork();
    }

    public static PfWorkManager getInstance() {
        return INSTANCE;
    }

    /** Registers the providers and schedules the enabled ones. */
    public static void init(List<? extends Provider> list) {
        for (Provider p : list) {
            INSTANCE.add(p);
        }
    }

    /** Cancels every scheduled alarm. */
    public static void cancelAll() {
        synchronized (INSTANCE) {
            for (DataType type : INSTANCE.providers.keySet()) {
                alarms().cancel(pendingIntent(type));
            }
        }
    }

    /** The start of the current period, aligned to the epoch. */
    public static long computeBaseTime(long period) {
        long now = System.currentTimeMillis();
        return period > 0 ? now - now % period : now;
    }

    public synchronized void add(Provider provider) {
        DataType type = provider.getSchedule().getDataType();
        providers.put(type, provider);
        if (provider.isEnabled()) {
            long last = prefs().getLong(type + ".next", 0L);
            schedule(type, last > 0 ? last : Math.max(provider.getSchedule().getBaseTime(), System.currentTimeMillis()));
        } else {
            alarms().cancel(pendingIntent(type));
        }
    }

    public synchronized void remove(DataType type) {
        providers.remove(type);
        alarms().cancel(pendingIntent(type));
        prefs().edit().remove(type + ".next").apply();
    }

    /** The state of every registered worker. */
    public Single<List<WorkStatus>> getWorkStatuses() {
        return Single.fromCallable(() -> {
            List<WorkStatus> list = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<DataType, Provider> e : providers.entrySet()) {
                    String key = e.getKey().toString();
                    list.add(new WorkStatus(key, e.getValue().isEnabled(),
                            prefs().getLong(key + ".success", 0L), prefs().getLong(key + ".next", 0L)));
                }
            }
            return list;
        });
    }

    /** Runs the worker of the given type (FLUSH sends the analytics queue), then schedules its next run; called off the main thread. */
    void run(String typeName, long alarmTime) {
        DataType type = DataType.valueOf(typeName);
        Provider p;
        synchronized (this) {
            p = providers.get(type);
        }
        if (p == null || !p.isEnabled()) {
            return;
        }
        try {
            if (type == DataType.FLUSH) {
                UMA.flush();
            } else if (p instanceof TaskWorker) {
                ((TaskWorker) p).doWork();
            } else {
                HeartbeatReporter.report(new LinkedHashMap<>(p.getParams())).blockingGet();
            }
            prefs().edit().putLong(type + ".success", System.currentTimeMillis()).apply();
        } catch (Throwable t) {
            Log.e(TAG, "work " + type + " failed", t);
        }
        Schedule s = p.getSchedule();
        long next = s.getNextTime(alarmTime);
        while (s.isOverdue(next) && s.getPeriod() > 0) {
            next += s.getPeriod();
        }
        schedule(type, Math.max(next, System.currentTimeMillis()));
    }

    private void schedule(DataType type, long at) {
        prefs().edit().putLong(type + ".next", at).apply();
        alarms().set(AlarmManager.RTC_WAKEUP, at, pendingIntent(type));
    }

    static Context context() {
        return ActivityThread.currentApplication();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(DataType type) {
        Intent intent = new Intent(context(), HeartbeatReceiver.class)
                .setAction(HeartbeatReceiver.ACTION).putExtra(HeartbeatReceiver.EXTRA_TYPE, type.name());
        return PendingIntent.getBroadcast(context(), type.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
