package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

/**
 * The live camera's one-to-one consultation entry: an icon and a link, laid at a fixed width just
 * above a container of the activity (that container holds the camera's makeup panels, which would
 * cover it). Showing and hiding concern the entry alone.
 */
public class CameraPanelUnit {
    private final ViewGroup container;
    private View panel;

    private CameraPanelUnit(CameraPanelUnitBuilder builder) {
        container = builder.activity.findViewById(builder.containerId);
        if (container == null) return;
        ViewGroup host = (ViewGroup) container.getParent();
        panel = LayoutInflater.from(builder.activity).inflate(R.layout.unit_camera_panel, host, false);
        panel.getLayoutParams().width = builder.activity.getResources().getDimensionPixelSize(builder.widthRes);
        panel.findViewById(R.id.cameraPanelIcon).setOnClickListener(v -> builder.onIconClick.run());
        panel.findViewById(R.id.cameraPanelLink).setOnClickListener(v -> builder.onLinkClick.run());
        host.addView(panel, host.indexOfChild(container));
        panel.setVisibility(View.GONE);
    }

    public boolean isShown() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (panel != null) panel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (panel != null) panel.setVisibility(View.GONE);
    }

    public static class CameraPanelUnitBuilder {
        private final Activity activity;
        private final int widthRes, containerId;
        private Runnable onIconClick = () -> { }, onLinkClick = () -> { };

        public CameraPanelUnitBuilder(Activity activity, int widthRes, int containerId) {
            this.activity = activity;
            this.widthRes = widthRes;
            this.containerId = containerId;
        }

        public CameraPanelUnitBuilder setOnIconClick(Runnable action) {
            onIconClick = action;
            return this;
        }

        public CameraPanelUnitBuilder setOnLinkClick(Runnable action) {
            onLinkClick = action;
            return this;
        }

        public CameraPanelUnit build() {
            return new CameraPanelUnit(this);
        }
    }
}
