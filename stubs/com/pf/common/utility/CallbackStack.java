package com.pf.common.utility;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Stands in for the maker's callback stack: tasks pushed with a token, run last-in first-out,
 * removable by token (used for back-press handlers).
 */
public final class CallbackStack {
    private static final class Entry {
        final int token;
        final Runnable task;

        Entry(int token, Runnable task) {
            this.token = token;
            this.task = task;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private int nextToken = 1;

    public synchronized int push(Runnable task) {
        int token = nextToken++;
        stack.push(new Entry(token, task));
        return token;
    }

    public synchronized boolean remove(int token) {
        for (Iterator<Entry> it = stack.iterator(); it.hasNext(); ) {
            if (it.next().token == token) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isEmpty() {
        return stack.isEmpty();
    }

    /** Removes the newest task and runs it. */
    public void popAndRun() {
        Entry e;
        synchronized (this) {
            e = stack.poll();
        }
        if (e != null) {
            e.task.run();
        }
    }
}
