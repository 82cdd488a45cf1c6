package com.torletro.uma.countly.session;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the analytics library's session listener. Each callback gets the
 * session's two ids (session id and its index, or source and launch id).
 */
public interface SessionListener {
    default void onSessionCreated(String category, String sessionId) {
    }

    default void onSessionStart(String id, String idx) {
    }

    default void onSessionStarted(String id, String idx) {
    }

    default void onSessionUpdated(String id, String idx) {
    }

    default void onSessionEnd(String id, String idx) {
    }

    /** Hands each callback to every listener, in order. */
    final class Composite implements SessionListener {
        private final List<SessionListener> listeners;

        public Composite(List<SessionListener> listeners) {
            this.listeners = new ArrayList<>(listeners);
        }

        @Override
        public void onSessionCreated(String category, String sessionId) {
            for (SessionListener l : listeners) l.onSessionCreated(category, sessionId);
        }

        @Override
        public void onSessionStart(String id, String idx) {
            for (SessionListener l : listeners) l.onSessionStart(id, idx);
        }

        @Override
        public void onSessionStarted(String id, String idx) {
            for (SessionListener l : listeners) l.onSessionStarted(id, idx);
        }

        @Override
        public void onSessionUpdated(String id, String idx) {
            for (SessionListener l : listeners) l.onSessionUpdated(id, idx);
        }

        @Override
        public void onSessionEnd(String id, String idx) {
            for (SessionListener l : listeners) l.onSessionEnd(id, idx);
        }
    }
}
