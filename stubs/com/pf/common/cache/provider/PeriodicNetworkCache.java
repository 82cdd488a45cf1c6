package com.pf.common.cache.provider;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the maker's periodic network cache: a keyed JSON cache whose entries expire a
 * set time after they were stored (per key, see {@link #setPeriod}).
 */
public abstract class PeriodicNetworkCache extends JsonKeyedCache {
    private final Map<String, Long> periods = new ConcurrentHashMap<>();

    public void setPeriod(String key, long amount, TimeUnit unit) {
        periods.put(key, unit.toMillis(amount));
    }

    @Override
    public JSONObject get(String key) {
        Long period = periods.get(key);
        long storedAt = prefs().getLong(key + "_stored_at", -1);
        if (period != null && (storedAt < 0 || System.currentTimeMillis() - storedAt >= period)) {
            return null;
        }
        return super.get(key);
    }

    @Override
    public void put(String key, JSONObject value) {
        super.put(key, value);
        prefs().put(key + "_stored_at", System.currentTimeMillis());
    }

    public void clear() {
        invalidate();
    }
}
