package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import android.support.v4.app.Fragment;

/**
 * The first page of the one-to-one consultation screen (a brand wall): told when its tab is shown
 * and asked to reload the user's call credit.
 */
public abstract class BaseCallingFragment extends Fragment {

    /** Reloads the signed-in user's credit balance. */
    public abstract void loadCredit();

    /** Remembers that the user has seen the page. */
    public abstract void markHasBeenSeen();

    public void refresh() {
        loadCredit();
    }

    public void onPageShown() {
        markHasBeenSeen();
    }

    /** Passes on a reminder request's answer, and turns one that did not complete into an error. */
    static Boolean requireDone(Boolean done) {
        if (!done) {
            throw new IllegalStateException("The reminder request did not complete.");
        }
        return done;
    }
}
