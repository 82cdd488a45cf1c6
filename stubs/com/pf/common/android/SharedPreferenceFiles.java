package com.pf.common.android;

import com.pf.common.AppContext;

import java.io.File;

/** Stands in for the maker's shared-preference file lister: the files of the app's shared_prefs folder. */
public final class SharedPreferenceFiles {
    private SharedPreferenceFiles() {
    }

    public static File[] listFiles() {
        File dir = new File(AppContext.get().getApplicationInfo().dataDir, "shared_prefs");
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }
}
