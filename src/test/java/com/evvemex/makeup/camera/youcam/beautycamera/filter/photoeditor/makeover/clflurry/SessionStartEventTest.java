/*
 * Checks analytics events end up in the library's static EventQueue. Because the queue is shared
 * between tests, each test drains it first. The tests cover a directly sent SessionStart and a new
 * session's id carried by SessionSource. They also check that opening home logs a launcher report
 * with the same session id as the Session_Source report and no other id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.torletro.uma.countly.EventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** An event built and sent goes through the analytics path into the library's queue; opening home starts the session its events carry. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartEventTest {
    @Test
    public void sentSessionStartIsQueuedWithItsParams() {
        // The empty loop only drains reports left by earlier tests.
        while (EventQueue.poll() != null) {
        }

        new SessionStart().send();

        // Exactly one report, so a single send queues the event once.
        assertEquals(1, EventQueue.size());
        String report = EventQueue.poll();
        assertTrue(report, report.startsWith("YMK_Session_Start "));
        assertTrue(report, report.contains("session_start=yes"));
        assertTrue(report, report.contains("ver=5"));
    }

    @Test
    public void sessionSourceCarriesTheNewSessionId() {
        // Ends any running session so the start below opens a new one.
        CLFlurryAgentHelper.endSession(null);
        while (EventQueue.poll() != null) {
        }

        CLFlurryAgentHelper.startSession(null);
        String source = null;
        // Keeps the last Session_Source report queued by the new session.
        for (String report; (report = EventQueue.poll()) != null; ) {
            if (report.startsWith("Session_Source ")) source = report;
        }
        new SessionSource().send();
        // Reduces the report to its "session_id=..." text, up to the next comma or closing brace.
        String current = EventQueue.poll().replaceAll(".*(session_id=[^,}]*).*", "$1");

        // "session_id=" is 11 characters, so a length above 12 needs an id of at least two
        // characters.
        assertTrue(source + " / " + current, source != null && current.length() > 12 && source.contains(current));
    }

    @Test
    public void homeStartsSessionWhoseIdHomeEventsCarry() throws Exception {
        // Earlier tests leave activities and a session started: the app goes to the background first.
        for (int i = 0; i < 10000; i++) {
            CLFlurryAgentHelper.onStop(null);
        }
        CLFlurryAgentHelper.endSession(null);
        ShadowLog.clear();
        CameraActivityTest.home();

        StringBuilder sent = new StringBuilder();
        String launcher = null;
        // Polls the UMA log up to 100 times every 50 ms, about five seconds, until the launcher
        // report appears.
        for (int i = 0; i < 100 && launcher == null; i++) {
            Thread.sleep(50);
            sent.setLength(0);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMA")) {
                sent.append(item.msg).append('\n');
                if (item.msg.startsWith("report: YMK_Tab_Launcher ")) launcher = item.msg;
            }
        }
        // String.valueOf avoids a crash when no launcher report came; the assert then fails on
        // launcher != null.
        String id = String.valueOf(launcher).replaceAll(".*session_id=([^,}]*).*", "$1");
        // The Session_Source line must carry the same id, and once that id is removed no
        // session_id may be left in the log.
        assertTrue(sent.toString(), launcher != null && id.length() > 12
                && sent.toString().matches("(?s).*Session_Source [^\n]*session_id=" + id + "[,}].*")
                && sent.toString().replace("session_id=" + id, "").indexOf("session_id=") < 0);
    }
}
