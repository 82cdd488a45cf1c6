/*
 * Holds the SDK settings as final fields copied from a Builder whose setters each return the
 * builder for chaining; any field left unset stays null.
 */
package com.torletro.beautycircle.model;

/**
 * Stands in for outside code: the community SDK's configuration.
 */
public final class BeautyCircleConfig {
    public final String downloadFolder;
    public final String apiUrl;
    public final String circleDomain;
    public final String apiVersion;
    public final String appVersion;
    public final String sdkVersion;

    private BeautyCircleConfig(Builder b) {
        downloadFolder = b.downloadFolder;
        apiUrl = b.apiUrl;
        circleDomain = b.circleDomain;
        apiVersion = b.apiVersion;
        appVersion = b.appVersion;
        sdkVersion = b.sdkVersion;
    }

    /** Builds a BeautyCircleConfig. */
    public static final class Builder {
        private String downloadFolder;
        private String apiUrl;
        private String circleDomain;
        private String apiVersion;
        private String appVersion;
        private String sdkVersion;

        public Builder downloadFolder(String v) {
            downloadFolder = v;
            return this;
        }

        public Builder apiUrl(String v) {
            apiUrl = v;
            return this;
        }

        public Builder circleDomain(String v) {
            circleDomain = v;
            return this;
        }

        public Builder apiVersion(String v) {
            apiVersion = v;
            return this;
        }

        public Builder appVersion(String v) {
            appVersion = v;
            return this;
        }

        public Builder sdkVersion(String v) {
            sdkVersion = v;
            return this;
        }

        public BeautyCircleConfig build() {
            return new BeautyCircleConfig(this);
        }
    }
}
