package com.pf.common.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Stands in for the maker's calling-thread executors: ANY runs a task on the thread at hand,
 * MAIN runs it on the main thread (at once when already there).
 */
public enum CallingThread implements Executor {
    ANY {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    },
    MAIN {
        @Override
        public void execute(Runnable command) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                Holder.handler.post(command);
            }
        }
    };

    private static final class Holder {
        static final Handler handler = new Handler(Looper.getMainLooper());
    }
}
