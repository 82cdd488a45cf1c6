package com.pf.heartbeat;

/** Stands in for the maker's heartbeat library: the state of one scheduled worker. */
public final class WorkStatus {
    private final String action;
    private final boolean enabled;
    private final long lastSuccessTime;
    private final long nextWakeupTime;

    WorkStatus(String action, boolean enabled, long lastSuccessTime, long nextWakeupTime) {
        this.action = action;
        this.enabled = enabled;
        this.lastSuccessTime = lastSuccessTime;
        this.nextWakeupTime = nextWakeupTime;
    }

    public String getAction() {
        return action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    public long getNextWakeupTime() {
        return nextWakeupTime;
    }
}
