package com.pfAD;

/**
 * Stands in for the ad library's loaded-ad record (ads, outside code): a plain stand-in; no ad is
 * ever loaded here, so it holds no content.
 */
public class AdInfo {
    private boolean loaded;
    private boolean content;

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasContent() {
        return content;
    }
}
