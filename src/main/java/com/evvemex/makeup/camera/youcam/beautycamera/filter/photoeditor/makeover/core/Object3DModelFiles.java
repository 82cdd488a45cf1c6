/*
 * Returns the directory that holds the 3D object model, first copying its bundled occluder file
 * from assets if that file is not already on disk.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core;

import android.content.Context;

import com.pf.common.AppContext;
import com.pf.common.utility.FileUtils2;

import java.io.File;

public class Object3DModelFiles {
    public static String getModelDirectory() {
        Context context = AppContext.getContext();
        String dir = resolveFilesPath(context, "object_3d_1/");
        File occluderFile = new File(dir + "/mean_face_occluder.obb");
        // A missing occluder deletes the whole object_3d_1 directory, the same one this method
        // returns, before the copy; copyModelFromAssets then recreates it.
        if (!occluderFile.exists()) {
            clearOldModels(context);

            try {
                VenusModelFile.copyModelFromAssets(context, "object_3d/mean_face_occluder.obb", occluderFile);
            } catch (Throwable e) {
                throw new RuntimeException("Cannot copy object 3d.", e);
            }
        }

        return dir;
    }

    private static String resolveFilesPath(Context context, String sub){
        return VenusModelFile.getFilesSubPath(context, sub);
    }

    private static void clearOldModels(Context context){
        // Runs once, with i equal to 1.
        for(int i = 1; i <= 1; ++i) {
            FileUtils2.deleteRecursively(new File(resolveFilesPath(context, "object_3d_" + i)));
        }
    }
}
