package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.pip;

import android.app.Activity;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.AppContext;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableView;

/**
 * Drives a page's picture-in-picture camera panel: the draggable camera window, and its
 * transition between open (full size) and closed (minimized above the bottom bar).
 */
public class CameraPanelUIControl {
    private final DraggableView dragLayout;
    private final CameraPanelTransition transition = new CameraPanelTransition();
    private CameraPanelListener listener;

    public CameraPanelUIControl(Activity activity, final GestureDetector gestureDetector) {
        dragLayout = new DraggableView(activity);
        dragLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /** The space kept below the minimized window: the bottom bar's height. */
    public static int getBottomMargin() {
        return AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.edit_bottom_bar_height);
    }

    /** Whether the link is a camera link of this app, which the panel opens. */
    public static boolean canHandle(Uri uri) {
        return uri != null && AppContext.getContext().getString(R.string.appscheme).equals(uri.getScheme())
                && (AppContext.getContext().getString(R.string.host_makeupcam).equals(uri.getHost())
                || AppContext.getContext().getString(R.string.host_trymakeupcamlooks).equals(uri.getHost()));
    }

    public void setListener(CameraPanelListener listener) {
        this.listener = listener;
    }

    public DraggableView getDragLayout() {
        return dragLayout;
    }

    public CameraPanelTransition getTransition() {
        return transition;
    }

    /** Stops a running transition where it is. */
    public void pause() {
        dragLayout.animate().cancel();
    }

    /** Shows the panel in its current state (open: full size; closed: minimized) and tells the listener. */
    public final class CameraPanelTransition {
        private boolean animated = true;

        public CameraPanelTransition setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public void start() {
            boolean open = !dragLayout.isMinimized();
            dragLayout.setTopViewMarginBottom(getBottomMargin());
            dragLayout.setAlpha(animated ? 0f : 1f);
            if (animated) {
                dragLayout.animate().alpha(1f);
            }
            if (listener != null) {
                listener.onPanelTransition(open);
            }
        }

        /** Hears the panel open and close. */
        public interface CameraPanelTransitionListener {
            void onPanelTransition(boolean isOpen);
        }
    }
}
