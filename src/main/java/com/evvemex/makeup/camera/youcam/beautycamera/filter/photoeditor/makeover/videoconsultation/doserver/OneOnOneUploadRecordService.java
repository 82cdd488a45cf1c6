package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver;

/**
 * Uploads of one-to-one call records. The application holds one RecordUploader while one-to-one
 * calls are supported.
 */
public final class OneOnOneUploadRecordService {

    private OneOnOneUploadRecordService() {
    }

    /** The application-wide holder of call-record uploads. */
    public static class RecordUploader {
    }
}
