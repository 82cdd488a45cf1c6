package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

/**
 * A category of downloadable makeup shown on the "more makeup" page: its id, name, icon, and
 * whether it is shown and marked new.
 */
public class MakeupCategory {

    private final long id;
    private final String name;
    private final int icon;
    private final boolean visible;
    private final boolean isNew;

    public MakeupCategory(long id, String name, int icon, boolean visible, boolean isNew) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.visible = visible;
        this.isNew = isNew;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The icon's drawable resource. */
    public int getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isNew() {
        return isNew;
    }
}
