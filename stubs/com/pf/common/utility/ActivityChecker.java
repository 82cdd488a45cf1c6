package com.pf.common.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Stands in for the maker's activity checks: tells whether an activity, fragment, view or
 * dialog is still usable (not finishing, destroyed, detached or removed), and makes
 * {@link HangUpFilter}s that ask it again each time.
 */
public final class ActivityChecker {
    /** A condition asked again each time a deferred step is about to run. */
    public interface HangUpFilter {
        boolean pass();

        /** Always lets the call through. */
        HangUpFilter ALWAYS_PASS = () -> true;
    }

    private ActivityChecker() {
    }

    /** Whether the host (activity, fragment, view, dialog, context or filter) is usable now. */
    public static boolean isAlive(Object host) {
        if (host == null) {
            return false;
        }
        if (host instanceof HangUpFilter) {
            return ((HangUpFilter) host).pass();
        }
        if (host instanceof Activity) {
            Activity a = (Activity) host;
            return !a.isFinishing() && !a.isDestroyed();
        }
        if (host instanceof Fragment) {
            Fragment f = (Fragment) host;
            return f.isAdded() && !f.isRemoving() && !f.isDetached() && isAlive(f.getActivity());
        }
        if (host instanceof android.app.Fragment) {
            android.app.Fragment f = (android.app.Fragment) host;
            return f.isAdded() && !f.isRemoving() && !f.isDetached() && isAlive(f.getActivity());
        }
        if (host instanceof View) {
            return isContextAlive(((View) host).getContext());
        }
        if (host instanceof Dialog) {
            return isContextAlive(((Dialog) host).getContext());
        }
        if (host instanceof Context) {
            return isContextAlive((Context) host);
        }
        return true;
    }

    private static boolean isContextAlive(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return isAlive(context);
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context != null;
    }

    /** A filter that asks {@link #isAlive} of the host each time. */
    public static HangUpFilter of(final Object host) {
        if (host instanceof HangUpFilter) {
            return (HangUpFilter) host;
        }
        return () -> isAlive(host);
    }

    /** A filter that passes only while every given filter passes. */
    public static HangUpFilter allOf(final HangUpFilter... filters) {
        return () -> {
            for (HangUpFilter f : filters) {
                if (f == null || !f.pass()) {
                    return false;
                }
            }
            return true;
        };
    }

    /** A filter for a fragment that also needs its view. */
    public static HangUpFilter forFragmentView(final Fragment fragment) {
        return () -> isAlive(fragment) && fragment.getView() != null;
    }

    public static boolean isValid(Object host) { return isAlive(host); }
    public static boolean isActivityAlive(Object host) { return isAlive(host); }
    public static boolean isFragmentAlive(Object host) { return isAlive(host); }
    public static boolean isAdded(Object host) { return isAlive(host); }
    public static boolean isAttached(Object host) { return isAlive(host); }
    public static HangUpFilter check(Object host) { return of(host); }
    public static HangUpFilter forActivity(Object host) { return of(host); }
    public static HangUpFilter forFragment(Object host) { return of(host); }
    public static HangUpFilter lifecycleOf(Object host) { return of(host); }
    public static HangUpFilter aliveCheck(Object host) { return of(host); }
    public static HangUpFilter watch(Object host) { return of(host); }
}
