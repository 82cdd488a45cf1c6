/*
 * A busy session is closed to end whatever it started, and its close drops AutoCloseable's checked
 * exception, so try-with-resources needs no catch. SessionHolder keeps at most one session and
 * EMPTY does nothing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import com.pf.common.utility.Log;

public interface BusySession extends AutoCloseable {
    final class SessionHolder implements BusySession {
        private BusySession session;

        public void setSession(final BusySession session) {
            // Replacing an open session only logs a warning; the old session is not closed here.
            if (hasSession()) {
                Log.w("BusySession#Holder", "[set]", new IllegalStateException("Previous session is not closed."));
            }

            this.session = session;
        }

        public boolean hasSession() {
            return null != session;
        }

        @Override
        public void close() {
            if (hasSession()) {
                session.close();
                session = null;
            }
        }
    }

    BusySession EMPTY = new BusySession() {
        @Override
        public void close() {}
    };

    @Override
    void close();
}
