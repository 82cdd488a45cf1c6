package com.pf.common.utility;

import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for the maker's click and dialog lock: a click (or acquire) holds the lock for a
 * short time, and clicks while it is held are dropped, so double taps open nothing twice.
 */
public final class AsyncTaskHelper {
    private static final long DEFAULT_LOCK_MILLIS = 500L;

    private long lockedUntil;

    /** An activity that holds the dialog lock. */
    public interface Listener {
        AsyncTaskHelper getDialogLock();
    }

    public interface LockProvider {
        AsyncTaskHelper getDialogLock();
    }

    public interface Owner {
        AsyncTaskHelper getAsyncTaskHelper();
    }

    public interface Holder {
        AsyncTaskHelper getAsyncTaskHelper();
    }

    public interface Host {
        AsyncTaskHelper getClickGuard();
    }

    /** Takes the lock for the given time; false when it is already held. */
    public synchronized boolean acquire(long duration, TimeUnit unit, View view) {
        long now = SystemClock.uptimeMillis();
        if (now < lockedUntil) {
            return false;
        }
        lockedUntil = now + unit.toMillis(duration);
        return true;
    }

    public boolean isLocked(long duration, TimeUnit unit, View view) {
        return !acquire(duration, unit, view);
    }

    /** Whether the lock is held; when it isn't, takes it for the given time. */
    public boolean isBlocked(long duration, TimeUnit unit, View view) {
        return !acquire(duration, unit, view);
    }

    /** A listener that passes a click on only when the lock can be taken for the given time. */
    public View.OnClickListener throttle(final long duration, final TimeUnit unit, final View.OnClickListener listener) {
        return v -> {
            if (acquire(duration, unit, v)) {
                listener.onClick(v);
            }
        };
    }

    public View.OnClickListener wrapClick(View.OnClickListener listener) {
        return wrap(listener);
    }

    public boolean throttle() {
        return acquire(DEFAULT_LOCK_MILLIS, TimeUnit.MILLISECONDS, null);
    }

    public synchronized void block() {
        lockedUntil = SystemClock.uptimeMillis() + DEFAULT_LOCK_MILLIS;
    }

    public synchronized void unlock() {
        lockedUntil = 0;
    }

    public synchronized boolean isBlocked() {
        return SystemClock.uptimeMillis() < lockedUntil;
    }

    public boolean isBusy() {
        return isBlocked();
    }

    public boolean isLocked() {
        return isBlocked();
    }

    public boolean isAllowed() {
        return !isBlocked();
    }

    public boolean isIdle() {
        return !isBlocked();
    }

    /** A listener that passes a click on only when the lock can be taken. */
    public View.OnClickListener wrap(final View.OnClickListener listener) {
        return v -> {
            if (throttle()) {
                listener.onClick(v);
            }
        };
    }

    public View.OnClickListener guard(View.OnClickListener listener) {
        return wrap(listener);
    }

    public View.OnLongClickListener wrapLongClick(final View.OnLongClickListener listener) {
        return v -> throttle() && listener.onLongClick(v);
    }
}
