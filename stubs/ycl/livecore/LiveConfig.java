package ycl.livecore;

/** Stands in for the maker's live video library: the player configuration. Live video is not at hand; only the default exists. */
public final class LiveConfig {
    private static final LiveConfig DEFAULT = new LiveConfig();

    private LiveConfig() {
    }

    public static LiveConfig getDefault() {
        return DEFAULT;
    }
}
