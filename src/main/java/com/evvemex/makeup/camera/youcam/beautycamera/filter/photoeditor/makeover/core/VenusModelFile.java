/*
 * Prepares the on-disk model files that a Venus engine needs and provides one configured Venus
 * instance, lazily, through two nested holder classes. The first access to ModelPathsHolder
 * creates the Venus object and reads its model version strings. For each model kind it then makes
 * sure a file named by that version exists under venus_model_6 in app storage, deleting older
 * copies and copying from the assets folder model/ when the file is absent. InternalModelHolder,
 * first touched by getVenusModel, takes that same Venus object and gives it the resolved paths.
 * Each holder's work runs at class initialization, so an exception there surfaces as
 * ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core;

import android.content.Context;

import com.torletro.youcammakeup.jniproxy.StringVector;
import com.pf.common.AppContext;
import com.pf.common.utility.AssetUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipException;

public class VenusModelFile {
    /**
     * prefix and suffix mark the files that belong to one model kind; fileName is the version
     * string reported by Venus, used unchanged as the file name.
     */
    private final String prefix;
    private final String suffix;
    private final String fileName;

    public static ModelPathsHolder getModelPaths() {
        return ModelPathsHolder.INSTANCE;
    }

    public static Venus getVenusModel() {
        return InternalModelHolder.venusModel;
    }

    /**
     * Calling this triggers both holders if they have not run yet, including any file copying; a
     * false result from Venus is only logged.
     */
    public static void setHairDyeLiveModelPath() {
        String hairPath = ModelPathsHolder.INSTANCE.hairDyePath;
        if (!getVenusModel().setHairDyeLiveModelPaths(hairPath)) {
            Log.reportError("VenusModel", "SetHairDyeLiveModelPaths failed: " + hairPath, new NotAnError());
        }
    }

    private VenusModelFile(String prefix, String suffix, String fileName){
        this.prefix = prefix;
        this.suffix = suffix;
        this.fileName = fileName;
    }

    /**
     * For fileName X this copies asset model/X to filesDir/venus_model_6/X when that file is
     * missing, and returns the target path whether or not a copy happened. Only existence is
     * checked, not contents, and only IOException is wrapped.
     */
    private static String ensureModelFile(VenusModelFile model){
        Context context = AppContext.getContext();
        String assetPath = "model/" + model.fileName;
        String targetPath = getVenusModelDir(context) + model.fileName;
        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
            cleanupOldModels(context, model);

            try {
                copyModelFromAssets(context, assetPath, targetFile);
            } catch (IOException e) {
                throw new RuntimeException("Cannot copy model. fileName=" + model.fileName, e);
            }
        }

        return targetPath;
    }

    /**
     * Deletes the earlier directories venus_model/ and venus_model_2 through venus_model_5; the
     * loop stops before 6, so the current directory survives. This runs whenever any one model
     * file is missing, so a start-up with several missing files repeats the same deletions.
     */
    private static void cleanupOldModels(Context context, VenusModelFile model){
        FileUtils2.deleteRecursively(new File(getFilesSubPath(context, "venus_model/")));
        for(int i = 2; i < 6; ++i) {
            FileUtils2.deleteRecursively(new File(getFilesSubPath(context, "venus_model_" + i)));
        }

        deleteStaleModels(context, model);
    }

    // Removes older versions of the same model kind from the current model directory.
    private static void deleteStaleModels(Context context, final VenusModelFile model) {
        File modelDir = new File(getVenusModelDir(context));
        deleteMatchingFiles(modelDir, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Example: with prefix YMK_Venus_ and suffix .regressor, every other file that
                // starts and ends that way is removed, while the current fileName and files of
                // other kinds are kept.
                return name.startsWith(model.prefix) && name.endsWith(model.suffix) && !name.equals(model.fileName);
            }
        });
    }

    private static void deleteMatchingFiles(File dir, FilenameFilter filter) {
        // listFiles returns null when the directory does not exist or cannot be read, as on a
        // first install, and nothing is deleted then.
        File[] matches = dir.listFiles(filter);
        if (matches != null) {
            deleteFiles(matches);
        }

    }

    private static void deleteFiles(File... files) {
        File[] list = files;
        int count = files.length;

        for(int i = 0; i < count; ++i) {
            File file = list[i];
            Log.info("VenusModel", "deleteFile=" + file.getAbsolutePath());
            // A failed delete is logged only if the file still exists, so a file that vanished by
            // other means is not reported; a failure never stops the loop.
            if (!file.delete() && file.exists()) {
                Log.d("VenusModel", "Delete file failed. file=" + file.getAbsolutePath());
            }
        }

    }

    private static String getVenusModelDir(Context context) {
        return getFilesSubPath(context, "venus_model_6/");
    }

    /**
     * A plain string join: a sub with a trailing slash gives a directory path that callers extend
     * by concatenation, as getVenusModelDir plus fileName does.
     */
    static String getFilesSubPath(Context context, String sub) {
        return context.getFilesDir().getAbsolutePath() + "/" + sub;
    }

    static void copyModelFromAssets(Context context, String assetPath, File target) throws IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create directory at " + parent.getAbsolutePath());
        } else {
            // Counting: each ZipException adds one to attempts, so after five of them the inner
            // loop ends and one more copy runs outside the try, for six tries at most; any other
            // IOException leaves on the first try.
            int attempts = 0;

            // Retries on ZipException, then makes a last attempt whose failure propagates.
            while(true) {
                while(attempts < 5) {
                    try {
                        AssetUtils.copyAsset(context, assetPath, target);
                        return;
                    } catch (ZipException e) {
                        ++attempts;
                    }
                }

                AssetUtils.copyAsset(context, assetPath, target);
                return;
            }
        }

    }

    /**
     * Each of these subclasses only fixes the prefix and suffix for one model kind and takes its
     * file name from the matching ModelVersions field.
     */
    private static final class AcneLevelModelFile extends VenusModelFile {
        private AcneLevelModelFile(VenusModelFile.ModelVersions versions) {
            super("acne_level_init_net_", ".bin", versions.acneLevelVersion);
        }
    }

    private static final class AcneSegModelFile extends VenusModelFile {
        private AcneSegModelFile(VenusModelFile.ModelVersions versions) {
            super("acne_seg_init_net_", ".bin", versions.acneSegVersion);
        }
    }

    private static final class SegModelFile extends VenusModelFile {
        private SegModelFile(VenusModelFile.ModelVersions versions) {
            super("seg_init_net_", "_android.bin", versions.hairDyeVersion);
        }
    }

    private static final class VenusRegressorFile extends VenusModelFile {
        VenusRegressorFile(VenusModelFile.ModelVersions versions) {
            super("YMK_Venus_", ".regressor", versions.regressorVersion);
        }
    }

    private static final class DavinciCadeFile extends VenusModelFile {
        DavinciCadeFile(VenusModelFile.ModelVersions versions) {
            super("YMK_Davinci_", ".cade", versions.cadeVersion);
        }
    }

    /**
     * Reads every model version string from Venus once, through three separate queries; any
     * failure throws and stops path creation.
     */
    private static final class ModelVersions {
        final String cadeVersion;
        final String regressorVersion;
        final String classifierVersion;
        final String hairDyeVersion;
        final String acneSegVersion;
        final String acneLevelVersion;

        ModelVersions(Venus venus) {
            StringVector versions = new StringVector();
            // A non-zero result means failure and is reported in hex; on success index 0 is cade,
            // 1 is regressor and 2 is classifier.
            int result = venus.getInternalModelVersion(versions);
            if (result != 0) {
                throw new RuntimeException("GetInternalModelVersion failed. result=" + Integer.toHexString(result));
            } else {
                this.cadeVersion = versions.get(0);
                this.regressorVersion = versions.get(1);
                this.classifierVersion = versions.get(2);
                // Each query gets a new vector, so the indexes read next refer only to that
                // query's output.
                versions = new StringVector();
                if (!venus.getHairColorModelVersion(versions)) {
                    throw new RuntimeException("GetHairColorModelVersion failed.");
                } else {
                    this.hairDyeVersion = versions.get(0);
                    versions = new StringVector();
                    if (!venus.getAcneDetectionModelVersion(versions)) {
                        throw new RuntimeException("GetAcneDetectionModelVersion failed.");
                    } else {
                        this.acneSegVersion = versions.get(0);
                        this.acneLevelVersion = versions.get(1);
                        Log.info("VenusModel", "cade=" + this.cadeVersion + ",  regressor=" + this.regressorVersion + ", classifier=" + this.classifierVersion + ", hairDye=" + this.hairDyeVersion + ", acneSeg=" + this.acneSegVersion + ", acneLevel=" + this.acneLevelVersion);
                    }
                }
            }
        }
    }

    /**
     * Lazy holder: venusModel is built on the first getVenusModel call and reuses the Venus object
     * from ModelPathsHolder, so both holders share one instance.
     */
    private static class InternalModelHolder {
        static final Venus venusModel = createVenusModel();

        private static Venus createVenusModel() {
            ModelPathsHolder paths = VenusModelFile.getModelPaths();
            Venus venus = paths.venus;

            try {
                // Only an exception from this call makes creation fail; the hair dye and acne path
                // failures below are logged, and the instance is still returned.
                venus.setInternalModelPaths(paths.cadePath, paths.regressorPath, paths.classifierPath);
                if (!venus.setHairDyeModelPaths(paths.hairDyePath)) {
                    Log.reportError("VenusModel", "", new NotAnError("SetHairDyeModelPaths failed" + paths.hairDyePath));
                }

                if (!venus.setAcneDetectionModelPaths(paths.acneSegPath, paths.acneLevelPath)) {
                    Log.reportError("VenusModel", "", new NotAnError("SetAcneDetectionModelPaths failed" + paths.acneSegPath));
                }

                return venus;
            } catch (Throwable e) {
                Log.reportError("VenusModel", "BaseVenus.SetInternalModelPaths()", e);
                throw ExceptionUtils.propagate(e);
            }
        }
    }

    private static class ModelPathsHolder {
        static final VenusModelFile.ModelPathsHolder INSTANCE = createPaths();
        final Venus venus;
        final String cadePath;
        final String regressorPath;
        final String classifierPath;
        final String hairDyePath;
        final String acneSegPath;
        final String acneLevelPath;

        private ModelPathsHolder(Venus venus, String cadePath, String regressorPath, String classifierPath, String hairDyePath, String acneSegPath, String acneLevelPath) {
            this.venus = venus;
            this.cadePath = cadePath;
            this.regressorPath = regressorPath;
            this.classifierPath = classifierPath;
            this.hairDyePath = hairDyePath;
            this.acneSegPath = acneSegPath;
            this.acneLevelPath = acneLevelPath;
        }

        private static VenusModelFile.ModelPathsHolder createPaths() {
            Venus venus = createVenusInstance();
            // Versions are read outside the try, so their RuntimeException propagates as it is.
            VenusModelFile.ModelVersions versions = new VenusModelFile.ModelVersions(venus);

            try {
                // Files are ensured one kind at a time; stale-file deletion matches only one
                // prefix and suffix, so ensuring a later kind leaves the earlier files in place.
                String cadePath = ensureModelFile(new VenusModelFile.DavinciCadeFile(versions));
                String regressorPath = ensureModelFile(new VenusModelFile.VenusRegressorFile(versions));
                // The classifier path is not copied from assets; it comes from Venus only when the
                // instance is a VenusCadeModel, and otherwise an empty string is passed on.
                String classifierPath = getCadePath(venus, versions);
                String hairDyePath = ensureModelFile(new VenusModelFile.SegModelFile(versions));
                String acneSegPath = ensureModelFile(new VenusModelFile.AcneSegModelFile(versions));
                String acneLevelPath = ensureModelFile(new VenusModelFile.AcneLevelModelFile(versions));
                return new VenusModelFile.ModelPathsHolder(venus, cadePath, regressorPath, classifierPath, hairDyePath, acneSegPath, acneLevelPath);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }

        // Uses the factory class when it is present, otherwise falls back to a plain instance.
        private static Venus createVenusInstance() {
            try {
                // Looks up a static no-argument newInstance on VenusFactory by name; a missing
                // class or method, an exception from the call or a failed cast all reach the catch
                // below.
                return (Venus) Class.forName("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.VenusFactory").getDeclaredMethod("newInstance", new Class[0]).invoke(null);
            } catch (Throwable e) {
                Log.d("VenusModel", "newInstance", e);
                return new Venus();
            }
        }

        private static String getCadePath(Venus venus, VenusModelFile.ModelVersions versions) {
            return venus instanceof VenusCadeModel ? ((VenusCadeModel)venus).getClassifierModelPath(versions.classifierVersion) : "";
        }
    }
}
