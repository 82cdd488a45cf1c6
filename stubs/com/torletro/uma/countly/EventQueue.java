package com.torletro.uma.countly;

import java.util.ArrayDeque;

/**
 * Stands in for outside code: the analytics library's queue of events waiting to be sent.
 */
public final class EventQueue {
    private static final ArrayDeque<String> events = new ArrayDeque<>();

    private EventQueue() {
    }

    public static synchronized void add(String event) {
        events.add(event);
    }

    public static synchronized boolean hasPendingEvents() {
        return !events.isEmpty();
    }

    public static synchronized int size() {
        return events.size();
    }

    /** Takes the next event off the queue, or null when it is empty. */
    public static synchronized String poll() {
        return events.poll();
    }
}
