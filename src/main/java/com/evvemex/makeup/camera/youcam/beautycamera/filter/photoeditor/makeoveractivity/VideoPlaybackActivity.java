package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;

/**
 * Plays the beauty-tip film picked in a film list (StatusManager's current film, a YouTube film)
 * in the app's web viewer, from the film's link.
 */
public class VideoPlaybackActivity extends WebViewerExActivity {
    @Override
    protected String getUrl() {
        return String.valueOf(StatusManager.getInstance().getCurrentFilm().getActionUri());
    }

    @Override
    protected String getPageName() {
        return "videoPlaybackPage";
    }
}
