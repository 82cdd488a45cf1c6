package com.pf.common.concurrent;

import java.util.Queue;

/** Stands in for the maker's task-queue helpers: runs and removes each queued task in order. */
public final class TaskQueues {
    private TaskQueues() {
    }

    public static void drain(Queue<? extends Runnable> queue) {
        Runnable r;
        while ((r = queue.poll()) != null) {
            r.run();
        }
    }
}
