package com.pf.common.schedule;

import com.pf.common.utility.PreferenceStore;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for the maker's periodic timer: expired when the interval has passed since the last
 * reset (or when never reset); the reset time is kept in the given preferences.
 */
public final class PeriodicTimer {
    private final PreferenceStore store;
    private final String key;
    private final long intervalMillis;

    private PeriodicTimer(PreferenceStore store, String key, long intervalMillis) {
        this.store = store;
        this.key = key;
        this.intervalMillis = intervalMillis;
    }

    public boolean isExpired() {
        long last = store.getLong(key, -1);
        return last < 0 || System.currentTimeMillis() - last >= intervalMillis;
    }

    public void reset() {
        store.putLong(key, System.currentTimeMillis());
    }

    public static final class Builder {
        private final PreferenceStore store;
        private final String key;
        private long intervalMillis = TimeUnit.DAYS.toMillis(1);

        public Builder(PreferenceStore store, String key) {
            this.store = store;
            this.key = key;
        }

        public Builder setInterval(long amount, TimeUnit unit) {
            intervalMillis = unit.toMillis(amount);
            return this;
        }

        public PeriodicTimer build() {
            return new PeriodicTimer(store, key, intervalMillis);
        }
    }
}
