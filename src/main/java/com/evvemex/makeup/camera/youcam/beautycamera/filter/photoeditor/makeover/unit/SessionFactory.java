/*
 * Opens busy sessions, either from a ver and current index or a default one.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

public interface SessionFactory {
    BusySession openSession(long ver, int curIndex);

    BusySession openDefaultSession();
}
