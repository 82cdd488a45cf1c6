/*
 * Relays download-stored events from the code that stores items to any code that listens, through
 * one static hot stream. notifyStored pushes an event and observe hands out the stream.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.pf.common.network.event.DownloadCompleteEvent;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Tells when a makeup item's download is stored (its template inserted). */
public final class DownloadNotifier {
    /**
     * PublishSubject replays nothing, so a subscriber sees only events sent after it subscribes.
     * toSerialized lets notifyStored be called from several threads at once.
     */
    private static final Subject<DownloadCompleteEvent> EVENTS = PublishSubject.<DownloadCompleteEvent>create().toSerialized();

    private DownloadNotifier() {
    }

    public static Observable<DownloadCompleteEvent> observe() {
        return EVENTS;
    }

    public static void notifyStored(DownloadCompleteEvent event) {
        EVENTS.onNext(event);
    }
}
