package com.torletro.beautycircle.service;

import com.google.gson.Gson;
import com.torletro.beautycircle.BcPreferences;

/**
 * Stands in for outside code: the community's cloud album backup. The backup settings live in
 * the community preferences; with no server there is no cloud storage to fill.
 */
public final class CloudAlbumService {
    private CloudAlbumService() {
    }

    /** What goes with an uploaded photo: its original, its look and its metadata JSON. */
    public static class ExtraUploadDesc {
        public String origPath;
        public String lookPath;
        public String metadata;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static boolean isBackupEnabled() {
        return BcPreferences.get().getBoolean("CloudAlbumServiceAutoBackup", false);
    }

    public static boolean isStorageFull() {
        return BcPreferences.get().getBoolean("CloudAlbumStorageFull", false);
    }
}
