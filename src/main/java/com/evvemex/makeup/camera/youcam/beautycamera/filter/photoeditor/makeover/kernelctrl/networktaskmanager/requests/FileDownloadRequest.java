package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.CollageDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView.CollageTemplateSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

/** The files the ibon print page needs: the frames of its collage templates (PreferenceHelper's collage setting). */
public final class FileDownloadRequest {
    private FileDownloadRequest() {
    }

    /** The frame files of the ibon collage templates; fails when none of them is stored. */
    public static Single<List<File>> download() {
        return CollageDownloader.loadCollageTemplates(PreferenceHelper.getCollageSetting()).map(templates -> {
            List<File> files = new ArrayList<>();
            for (CollageTemplateSource.CollageTemplate template : templates) {
                files.add(template.frame);
            }
            return files;
        });
    }
}
