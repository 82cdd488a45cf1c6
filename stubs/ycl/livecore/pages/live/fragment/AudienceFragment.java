package ycl.livecore.pages.live.fragment;

import android.support.v4.app.Fragment;

/**
 * Stands in for the maker's live video library: the audience page of a live show. Live video is not
 * at hand, so it shows nothing; it keeps the layout mode and switches that its host sets.
 */
public class AudienceFragment extends Fragment {
    private UIMode uiMode = UIMode.LIVE_FULL_SCREEN;
    private boolean cameraMode;
    private boolean controlsEnabled = true;

    /** How the live page is laid out. */
    public enum UIMode { LIVE_FULL_SCREEN, LIVE_FLOATING_WINDOW }

    public UIMode getDefaultUIMode() {
        return UIMode.LIVE_FULL_SCREEN;
    }

    public void setUIMode(UIMode mode) {
        uiMode = mode;
    }

    public boolean isFloatingWindowMode() {
        return uiMode == UIMode.LIVE_FLOATING_WINDOW;
    }

    public void setCameraMode(boolean cameraMode) {
        this.cameraMode = cameraMode;
    }

    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
    }

    /** Called before the page expands back from the floating window. */
    public void prepareExpand() {
    }

    public void onExpandFinished() {
        uiMode = getDefaultUIMode();
    }

    public void refreshLayout() {
        if (getView() != null) {
            getView().requestLayout();
        }
    }
}
