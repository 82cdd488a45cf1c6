/*
 * RxJava action that deletes one file and reports its absolute path to Exporter only when the
 * deletion succeeds. Any throwable from either step is swallowed, so the stream keeps going.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter
import io.reactivex.functions.Action
import java.io.File

internal class DeleteFileAction(private val file: File) : Action {
    override fun run() {
        try {
            val absolutePath = file.absolutePath
            if (file.delete()) {
                Exporter.notifyFileDeleted(absolutePath)
            }
        } catch (throwable: Throwable) {
            // file deletion failure must not propagate.
        }
    }
}
