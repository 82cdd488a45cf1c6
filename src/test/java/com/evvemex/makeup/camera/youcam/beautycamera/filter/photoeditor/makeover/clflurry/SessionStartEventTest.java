package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torletro.uma.countly.EventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J09: an event built and sent goes through the analytics path into the library's queue. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartEventTest {
    @Test
    public void sentSessionStartIsQueuedWithItsParams() {
        while (EventQueue.poll() != null) {
        }

        new SessionStart().send();

        assertEquals(1, EventQueue.size());
        String report = EventQueue.poll();
        assertTrue(report, report.startsWith("YMK_Session_Start "));
        assertTrue(report, report.contains("session_start=yes"));
        assertTrue(report, report.contains("ver=5"));
    }

    @Test
    public void sessionSourceCarriesTheNewSessionId() {
        CLFlurryAgentHelper.endSession(null);
        while (EventQueue.poll() != null) {
        }

        CLFlurryAgentHelper.startSession(null);
        String source = null;
        for (String report; (report = EventQueue.poll()) != null; ) {
            if (report.startsWith("Session_Source ")) source = report;
        }
        new SessionSource().send();
        String current = EventQueue.poll().replaceAll(".*(session_id=[^,}]*).*", "$1");

        assertTrue(source + " / " + current, source != null && current.length() > 12 && source.contains(current));
    }
}
