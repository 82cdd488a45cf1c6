package com.pf.common.utility;

/** Stands in for the maker's common library task runner: runs a task on a background thread. */
public final class TaskRunner {
    private TaskRunner() {
    }

    public static void run(Runnable task) {
        new Thread(task, "TaskRunner").start();
    }
}
