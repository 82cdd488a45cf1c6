/*
 * Unpacks cached SKU archives into their task folders. For one SKU, SkuDownloadAllHandler builds
 * three tasks: the content zip carrying the makeup template, the image zip and the DFP zip. It
 * runs each task whose cached archive exists and matches the MD5 from the metadata.
 * BaseDownloadHandler holds the shared file steps: unzip the archive into a sibling "_temp"
 * folder, move or copy that into place, then delete both the temp folder and the archive.
 * Subclasses supply the URL and MD5 fields, and TemplateDownloadHandler also inserts the unpacked
 * template into the database.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDbTransaction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.task.DownloadItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.google.common.collect.ImmutableList;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

final class SkuDownloadHandlers {

    /**
     * Base for per-SKU handlers; its run does nothing, so only subclasses do any work.
     */
    public static class SkuDownloadHandler {
        SkuMetadata metadata;

        SkuDownloadHandler(SkuMetadata metadata) {
            this.metadata = metadata;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }

        public void run() {

        }
    }

    public static class SkuDownloadAllHandler extends SkuDownloadHandler {
        private final String rootFolder;

        SkuDownloadAllHandler(SkuMetadata metadata, String rootFolder) {
            super(metadata);
            this.rootFolder = rootFolder;
        }

        @Override
        public void run() {
            // The tasks run in a fixed order: template, then image zip, then DFP zip. A task runs
            // only when its archive is already cached and its MD5 checks out. An exception from
            // one task ends the loop, so later tasks are not run.
            List<SkuDownloadTask> downloadTasks = ImmutableList.of(
                    new TemplateDownloadHandler(getMetadata()),
                    new ImageZipDownloadHandler(getMetadata(), rootFolder),
                    new DfpZipDownloadHandler(getMetadata(), rootFolder));
            for(SkuDownloadTask skuDownloadTask: downloadTasks) {
                if (skuDownloadTask.isUpToDate()) {
                    skuDownloadTask.run();
                }
            }
        }
    }

    /**
     * One archive of one SKU: where it comes from, whether it is cached and valid, whether its
     * folder exists, and how to unpack it.
     */
    public interface SkuDownloadTask {

        void run();

        String getDownloadUrl();

        boolean isMissing();

        boolean isUpToDate();

        boolean hasUri();

        boolean deleteFile();
    }

    abstract static class BaseDownloadHandler implements SkuDownloadTask {
        /**
         * The downloader task that supplies this archive's folders and metadata.
         */
        final SkuDownloader.SkuDownloadTask spec;

        BaseDownloadHandler(SkuDownloader.SkuDownloadTask spec) {
            this.spec = spec;
        }

        @Override
        public void run() {
            // dst is the final folder, and tmp sits beside it with a "_temp" suffix, so a folder
            // ending in abc is unpacked first into abc_temp.
            File dst = new File(SkuDownloader.getTaskFolder(spec));
            File tmp = new File(dst.getAbsolutePath() + "_temp");
            File file = getCacheFile();
            try {
                UnzipHelper.unzip(file, tmp);
                // A folder that does not exist yet is moved in by rename, and a failed rename is
                // raised as an IOException. A folder that already exists gets the unpacked files
                // copied into it.
                if (!dst.exists()) {
                    if (!tmp.renameTo(dst)) {
                        throw new IOException("Can't rename src=\"" + tmp + "\" to dst=\"" + dst + '"');
                    }
                } else {
                    FileUtils2.copy(tmp, dst);
                }
            } catch (Throwable t) {
                // Any failure, checked or not, is rethrown through ExceptionUtils.propagate, and
                // the finally block still runs.
                throw ExceptionUtils.propagate(t);
            } finally {
                // Both the temp folder and the cached archive are removed on success and on
                // failure. After any run, isUpToDate reports false.
                FileUtils2.delete(tmp);
                FileUtils2.delete(file);
            }
        }

        @Override
        public boolean isUpToDate() {
            File file = getCacheFile();
            boolean uptodate = false;
            try {
                // Up to date means the cached archive exists and its MD5 equals getMd5(). If
                // verification throws, the archive is deleted and false is returned.
                uptodate = file.exists() && SkuDownloader.verifyMd5(getMd5(), file);
            } catch (Throwable t) {
                FileUtils2.delete(file);
            }

            return uptodate;
        }

        @Override
        public boolean isMissing() {
            // Missing is judged by the SKU's download folder, not by the cached archive.
            File file = new File(DownloadFolderHelper.getFolderPath(getSku()));
            return !file.exists();
        }

        @Override
        public boolean hasUri() {
            URI uri = getSku().getUri();
            // A null URI and a URI with an empty path both count as having no URI.
            String path = uri != null ? uri.getPath() : null;
            return !TextUtils.isEmpty(path);
        }

        @Override
        public boolean deleteFile() {
            return getCacheFile().delete();
        }

        DownloadItem getSku() {
            return spec;
        }

        File getCacheFile() {
            // The cached archive lives at the task's temp path from SkuDownloader, which is
            // separate from the unpack folder.
            return new File(SkuDownloader.getTaskTempFolder(spec));
        }

        /** The MD5 of the archive, from the metadata, that the kept file must match. */
        abstract String getMd5();
    }

    static class TemplateDownloadHandler extends BaseDownloadHandler {

        TemplateDownloadHandler(SkuMetadata metadata) {
            super(new SkuDownloader.ContentZipTask(metadata));
        }

        @Override
        public void run() {
            // Unpacking must come first, because the insert reads makeup_template.xml from the
            // task folder.
            super.run();
            File folder = new File(SkuDownloader.getTaskFolder(spec));
            String templateFilePath = folder.getAbsolutePath() + File.separator;
            TemplateUtils.Result result = PanelDataCenter.insertTemplate(templateFilePath,
                    "makeup_template.xml",
                    YMKPrimitiveData.SourceType.SKU, YMKDbTransaction.Source.ADD_SKU_TEMPLATE);

            // Insert errors are logged with the SKU name and rethrown, which also stops the loop
            // in SkuDownloadAllHandler.
            if (result.getError() != null) {
                Log.e("SkuDownloadFileHandlers","insertToDb got exception, sku GUID: " + spec.getName(), result.getError());
                throw ExceptionUtils.propagate(result.getError());
            }
        }

        @Override
        public String getDownloadUrl() {
            return spec.getMetadata().getContentZipUrl();
        }

        @Override
        String getMd5() {
            return spec.getMetadata().getContentZipMd5();
        }

        @Override
        public boolean isMissing() {
            File file = new File(DownloadFolderHelper.getFolderPath(getSku()));
            File template = new File(file.getAbsolutePath() + File.separator, "makeup_template.xml");
            // Counts as missing when either the folder or the template file inside it is absent.
            return !template.exists() || !file.exists();
        }
    }

    static class ImageZipDownloadHandler extends BaseDownloadHandler {
        ImageZipDownloadHandler(SkuMetadata metadata, String rootFolder) {
            // The image and DFP tasks are built by SkuDownloader.createTask under the given root
            // folder, while the template task uses ContentZipTask.
            super(SkuDownloader.createTask(metadata, SkuDownloader.DownloadType.IMAGE_ZIP, rootFolder));
        }

        @Override
        public String getDownloadUrl() {
            return spec.getMetadata().getImageZipUrl();
        }

        @Override
        String getMd5() {
            return spec.getMetadata().getImageZipMd5();
        }
    }

    static class DfpZipDownloadHandler extends BaseDownloadHandler {
        DfpZipDownloadHandler(SkuMetadata metadata, String rootFolder) {
            super(SkuDownloader.createTask(metadata, SkuDownloader.DownloadType.DFP_ZIP, rootFolder));
        }

        @Override
        public String getDownloadUrl() {
            return spec.getMetadata().getDfpZipUrl();
        }

        @Override
        String getMd5() {
            return spec.getMetadata().getDfpZipMd5();
        }
    }
}
