package io.fabric.sdk.android;

/**
 * Stands in for Fabric's kit base class (outside code, not served): one component that
 * Fabric.with starts.
 */
public abstract class Kit {
    String getIdentifier() {
        return getClass().getName();
    }
}
