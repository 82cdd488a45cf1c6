package com.pf.common.futures;

import java.util.concurrent.CancellationException;

/**
 * Stands in for the maker's future listener: a FutureCallback whose steps are optional to
 * override. A cancelled future calls onCancel instead of onFailure; onComplete follows either.
 */
public abstract class FutureResultListener<V> implements FutureCallback<V> {
    /** Called with the future's value. */
    public void onSuccess(V result) {
    }

    /** Called with the failure cause. */
    public void onFailure(Throwable t) {
    }

    /** Called when the future was cancelled. */
    public void onCancel() {
    }

    /** Called after onSuccess, onFailure or onCancel. */
    public void onComplete() {
    }

    /** Delivers a future's outcome to this listener's steps. */
    final void deliverSuccess(V result) {
        try {
            onSuccess(result);
        } finally {
            onComplete();
        }
    }

    final void deliverFailure(Throwable t) {
        try {
            if (t instanceof CancellationException) {
                onCancel();
            } else {
                onFailure(t);
            }
        } finally {
            onComplete();
        }
    }
}
