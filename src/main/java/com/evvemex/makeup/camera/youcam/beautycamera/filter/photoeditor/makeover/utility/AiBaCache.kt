/*
 * Process-wide cache, held in the companion object, for a look-set response, a map from response
 * ids to downloaded look ids, the selected look id and two bitmaps: one loaded through Glide by
 * loadBitmap and one result written by saveImage. Images are stored as time-stamped JPEGs in one
 * temp subfolder. findLookPath joins the response's basePath with the relativePath of the look
 * whose id matches the selected look id. clearResources tears things down in order: it first
 * deletes the looks named in the id map, then resets the response, empties the map and folder, and
 * recycles both bitmaps.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.TempFolderHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist
import com.google.common.util.concurrent.MoreExecutors
import com.pf.common.rx.RxFutures
import com.pf.common.utility.FileUtils2
import com.pf.common.utility.GraphicsUtils
import com.pf.common.utility.Log

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class AiBaCache {
    /**
     * AiBaCacheAccessor 用於存取 AiBaCache 內部的 memory cache 資料。
     */
    companion object AiBaCacheAccessor {
        /**
         * One shared instance: clearResources resets response to this same object rather than to a
         * new one.
         */
        val emptyResponse = LookSetResponse()
        private var tag = "AiBaUtils"
        /**
         * Computed once when the companion is initialized, so every method uses the temp folder
         * path read at that moment.
         */
        private val folderPath: String = "${TempFolderHelper.getTempFolderPath()}/aiba/"
        /**
         * Keys are response ids and values are look ids; deleteLooks passes these values to
         * PanelDataCenter before the map is cleared.
         */
        private val idToLookId = mutableMapOf<String, String>()

        var response: LookSetResponse = emptyResponse
        val accessor: AiBaCacheAccessor get() = this
        fun currentResponse() = response
        fun emptyResponse() = emptyResponse
        private var lookId: String = ""
        private var cachedBitmap: Bitmap? = null
        private var cachedResultBitmap: Bitmap? = null

        /**
         * 1. 保存圖片到暫存資料夾。
         * 2. 成功保存圖片後，回傳圖片檔案的路徑。
         * @param image Bitmap
         * @return 圖片檔案的路徑，圖片已回收時為空字串
         */
        fun saveImageToFile(image: Bitmap): String {
            if (image.isRecycled) return ""

            // Names have millisecond resolution, so two calls in the same millisecond produce the
            // same path.
            val dataTimeString =
                SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis())

            val imageDir = File(folderPath)
            // Recreates the aiba folder on the first save after clearFolder has deleted it.
            if (!imageDir.exists()) imageDir.mkdirs()

            val imageFile = File(imageDir, "$dataTimeString.jpg")
            GraphicsUtils.saveBitmap(image, Bitmap.CompressFormat.JPEG, imageFile.absolutePath)

            return imageFile.absolutePath
        }

        fun clearFolder() {
            // Removes the aiba folder itself, not just its files; saveImageToFile and saveImage
            // create it again when they write.
            FileUtils2.deleteFolder(File(folderPath))
        }

        /**
         * 將 responseId 對應到 lookId 並快取。
         * @param responseId 回應的 id
         * @param lookId 對應的 lookId
         */
        fun putLookId(responseId: String, lookId: String) {
            // A repeated responseId replaces the earlier look id, so deleteLooks only sees the
            // latest one.
            idToLookId[responseId] = lookId
        }

        fun getLookId(responseId: String): String {
            // An unknown response id yields an empty string rather than null.
            return idToLookId[responseId] ?: ""
        }

        /** Forgets the look downloaded for the response id (it has been applied). */
        fun clearLookId(responseId: String) {
            idToLookId.remove(responseId)
        }

        /** A new file path in the cache folder, named by the time as saveImageToFile names its files. */
        fun newSavePath(): String {
            val dataTimeString =
                SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis())
            // Only builds the path; nothing is created or written here, and saveImage makes the
            // parent folders when it writes to it.
            return File(folderPath, "$dataTimeString.jpg").absolutePath
        }

        /** Saves the editor's current image (the Stylist's result) as a JPEG at the path and keeps it as the result bitmap. */
        fun saveImage(context: Context, path: String): Single<Bitmap> {
            // directExecutor runs the future's completion on whichever thread finishes it;
            // observeOn then moves the JPEG write in map onto the io scheduler.
            return RxFutures.toSingle(Stylist.getInstance().getCurrentBitmap(), MoreExecutors.directExecutor())
                .observeOn(Schedulers.io())
                .map { bitmap ->
                    File(path).parentFile?.mkdirs()
                    GraphicsUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path)
                    // The saved bitmap becomes cachedResultBitmap, which ClearResourcesAction
                    // later recycles.
                    setCachedResultBitmap(bitmap)
                    bitmap
                }
        }

        fun setLookId(lookId: String) {
            AiBaCache.lookId = lookId
        }

        fun getCurrentLookId(): String {
            return lookId
        }

        /**
         * 如果此方法回傳空字串，請確保是否有給定或是取得有效的 lookId 參數。
         * @return 妝容資源的路徑
         */
        @JvmStatic
        fun findLookPath(): String {
            // The first look whose id, as a string, equals lookId wins; the two parts are joined
            // with no separator, e.g. basePath "/looks/" and relativePath "a/b" give "/looks/a/b".
            return response.looks.firstOrNull { lookId == it.id.toString() }?.let { look ->
                "${response.basePath}${look.relativePath}"
            } ?: ""
        }

        /**
         * 刪除快取的妝容並清空所有快取資料。
         *
         */
        @JvmStatic
        @SuppressLint("CheckResult")
        fun clearResources(onFinally: Action) {
            // deleteLooks must finish before ClearResourcesAction empties idToLookId, or the ids
            // to delete would be gone; if it fails, the clearing step does not run. doFinally sits
            // before observeOn, so onFinally runs on the upstream thread and only the loggers run
            // on the main thread.
            deleteLooks()
                .andThen(Completable.fromRunnable(ClearResourcesAction.instance))
                .doFinally(onFinally)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CleanCompletedLogger.instance, CleanErrorLogger.instance)
        }

        @JvmStatic
        fun loadBitmap(context: Context, imageUrl: String): Single<Bitmap> {
            // Single.fromFuture blocks on Glide's future until the bitmap is ready, so
            // subscribeOn(io) keeps that wait off the caller's thread; a load failure reaches the
            // Single as an error.
            return Single.fromFuture(
                Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .listener(GlideLoadListener())
                    .submit()
            )
                .subscribeOn(Schedulers.io())
                .doOnSuccess(BitmapResultConsumer())
        }

        @JvmStatic
        fun getCachedBitmap(): Bitmap? {
            return cachedBitmap
        }

        private fun cacheBitmap(bitmap: Bitmap) {
            cachedBitmap = bitmap
        }

        fun getCachedResultBitmap(): Bitmap? {
            return cachedResultBitmap
        }

        fun setCachedResultBitmap(bitmap: Bitmap) {
            cachedResultBitmap = bitmap
        }

        private fun deleteLooks(): Completable {
            // The values are copied into a new list when clearResources builds its chain, so
            // clearing the map afterwards does not change the list passed on.
            return PanelDataCenter.deleteLooks(ArrayList(idToLookId.values))
        }

        private class GlideLoadListener : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap?>?,
                isFirstResource: Boolean
            ): Boolean {
                Log.e(tag, "onLoadFailed: ", e)
                // Returning false only logs, and Glide carries on with its normal failure
                // handling.
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap?>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                Log.debug(tag, "onResourceReady")
                return false
            }
        }

        private class BitmapResultConsumer : Consumer<Bitmap?> {
            override fun accept(bitmap: Bitmap?) {
                saveBitmap(bitmap)
            }

            private fun saveBitmap(bitmap: Bitmap?) {
                // A null result is ignored, so any earlier cached bitmap stays.
                bitmap?.let { cacheBitmap(it) }
            }
        }

        private class CleanErrorLogger : Consumer<Throwable> {
            companion object {
                /**
                 * Stateless, so one instance is reused for every clearResources call.
                 */
                val instance = CleanErrorLogger()
            }

            override fun accept(e: Throwable?) {
                Log.e(tag, "cleanResources failed: ", e)
            }
        }

        private class CleanCompletedLogger : Action {
            companion object {
                val instance = CleanCompletedLogger()
            }

            override fun run() {
                Log.debug(tag, "cleanResources completed.")
            }
        }

        private class ClearResourcesAction : java.lang.Runnable {
            companion object {
                val instance = ClearResourcesAction()
            }

            override fun run() {
                AiBaCache.response = AiBaCache.emptyResponse
                AiBaCache.idToLookId.clear()
                AiBaCache.clearFolder()

                // Recycling also affects any caller still holding the bitmap from getCachedBitmap;
                // nulling the field makes the getter return null afterwards.
                AiBaCache.cachedBitmap?.recycle()
                AiBaCache.cachedBitmap = null

                AiBaCache.cachedResultBitmap?.recycle()
                AiBaCache.cachedResultBitmap = null
            }
        }
    }
}
