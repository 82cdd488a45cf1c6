package com.pf.makeupcam.camera;

/** Stands in for the maker's makeup camera library: the live camera's settings: the look in use. With no engine, looks are not applied live, so it is the original look. */
public final class LiveSettingCtrl {
    private static final LiveSettingCtrl INSTANCE = new LiveSettingCtrl();
    private static final String ORIGINAL_LOOK = "default_original_looks";

    private final UsingLook usingLook = new UsingLook(ORIGINAL_LOOK, ORIGINAL_LOOK);

    /** A look by id and name. */
    public static final class UsingLook {
        public final String id;
        public final String name;

        public UsingLook(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private LiveSettingCtrl() {
    }

    public static LiveSettingCtrl getInstance() {
        return INSTANCE;
    }

    public UsingLook getUsingLook() {
        return usingLook;
    }

    /** The name of the look in use; the original look's name when none is. */
    public String lookName() {
        return usingLook.name;
    }
}
