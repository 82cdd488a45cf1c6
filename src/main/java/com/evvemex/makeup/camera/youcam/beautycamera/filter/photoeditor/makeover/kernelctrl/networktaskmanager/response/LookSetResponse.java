package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

/**
 * The Gson-mapped reply of the AI beauty adviser upload: the looks recommended for the photo,
 * each an image path relative to {@link #basePath}.
 */
@GsonModel
public class LookSetResponse extends BaseResult {

    public List<Look> looks = Collections.emptyList();
    public String basePath = "";

    /** One recommended look. */
    @GsonModel
    public static class Look {
        public long id;
        public String relativePath = "";
        /** The match score, a fraction of 1. */
        public double percent;
        public String imagePath = "";
        public String zipPath = "";
        /** The look's text shown under its picture. */
        public String description = "";

        public String templatePicName() {
            return relativePath;
        }

        public double matchRate() {
            return percent;
        }

        public String productId() {
            return String.valueOf(id);
        }

        public String description() {
            return description;
        }
    }

    /** The address the looks' pictures are relative to. */
    public String templatePicUrlPrefix() {
        return basePath;
    }

    public List<Look> items() {
        return looks;
    }
}
