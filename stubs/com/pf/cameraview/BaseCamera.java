package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pf.cameraview.utils.CameraConfigs;
import com.pf.cameraview.utils.PictureCallback;

/** Stands in for the maker's camera view library: a view that shows a camera's live preview and takes pictures. */
public abstract class BaseCamera extends FrameLayout {
    protected CameraLiveViewEventsListener listener;

    /** Told when the preview starts, stops or fails. */
    public interface CameraLiveViewEventsListener {
        void onStarted(BaseCamera camera);

        void onStopped(BaseCamera camera);

        void onError(Throwable error);
    }

    /** Controls a started camera. */
    public interface Controller {
        void takePicture(PictureCallback callback);
    }

    public BaseCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraLiveViewEventsListener(CameraLiveViewEventsListener listener) {
        this.listener = listener;
    }

    public abstract void start(CameraConfigs configs);

    public abstract void stop();

    public abstract boolean isStarted();

    /** The controller of the started camera, or null when stopped. */
    public abstract Controller getController();
}
