package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import com.pf.common.AppContext;

import java.io.File;

/** The folder of exported look content zips, which TemplateProvider serves to other apps. */
final class ContentZipStore {
    private ContentZipStore() {
    }

    static File folder() {
        return new File(AppContext.get().getFilesDir(), "content_zip");
    }

    static String contentZipPath(String fileName) {
        return new File(folder(), fileName).getPath();
    }
}
