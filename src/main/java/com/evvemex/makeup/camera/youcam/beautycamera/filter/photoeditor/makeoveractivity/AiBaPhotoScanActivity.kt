/*
 * Shows a chosen photo, plays a looping face-scan animation, and in the background detects a face,
 * saves a padded avatar crop, and uploads a scaled face crop to get look recommendations. A photo
 * cached in AiBaCache is used first; otherwise the file path from the intent is loaded with Glide,
 * and both routes call processAndUploadImage. That pipeline runs on the io scheduler and delivers
 * its result on the main thread, where it sets uploadDone and either stores the response or shows
 * an error dialog. The animation listener checks uploadDone on each repeat and cancels itself,
 * which leads to openResultPage.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torletro.youcammakeup.jniproxy.UIImageOrientation
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ServerTimestampResponse
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests
import com.pf.common.utility.CollectionUtils2
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable

import w.dialogs.AlertDialog

/**
 * The activity is driven by two results that arrive in either order: the upload finishing, and the
 * next repeat of the scan animation.
 */
class AiBaPhotoScanActivity : BaseFragmentActivity() {

    /**
     * Read once from the intent; if true, both the back button and the error dialog's OK button
     * open AiBaCameraActivity before finishing.
     */
    private var backToCamera = false
    /**
     * Set only in the success callback and read in onAnimationRepeat; both run on the main thread.
     */
    private var uploadDone = false
    /**
     * Holds the response only when it has at least one look, so openResultPage does nothing after
     * a null or empty response.
     */
    private var scanResponse: LookSetResponse? = null

    private lateinit var scanFaceAnimation: LottieAnimationView
    private lateinit var photoImageView: ImageView
    private lateinit var backButton: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_photo_scan)
        // bindViews must run before setupBackButton, because backButton is a lateinit that
        // bindViews assigns.
        readIntentExtras()
        bindViews()
        setupBackButton()
    }

    private fun readIntentExtras() {
        intent?.let { backToCamera = it.getBooleanExtra("AI_BA_BACK_TO_CAMERA", false) }
    }

    private fun bindViews() {
        photoImageView = findViewById(R.id.photoImageView)
        backButton = findViewById(R.id.backButton)
        defaultWatermark = findViewById(R.id.consultation_watermark)
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)
        scanFaceAnimation = findViewById(R.id.scanFaceAnimation)

        // Both calls use the views assigned just above, so they must stay after the findViewById
        // lines.
        updateWatermark()
        loadPhoto()
    }

    private fun loadPhoto() {
        // A cached bitmap takes priority; the return leaves loadPhoto, so the intent path is then
        // ignored.
        AiBaCache.getCachedResultBitmap()?.let {
            photoImageView.setImageBitmap(it)
            processAndUploadImage(it)

            return
        }

        // If the path extra is null or empty, nothing is loaded and no scan starts.
        intent?.let { intent ->
            intent.getStringExtra("AI_BA_IMAGE_PATH").let { path ->
                if (!TextUtils.isEmpty(path)) {
                    // The scan starts only once Glide has decoded the bitmap, in onResourceReady.
                    Glide.with(this)
                        .asBitmap()
                        .load(path)
                        .transition(BitmapTransitionOptions().crossFade())
                        .listener(object : RequestListener<Bitmap> {
                            override fun onResourceReady(
                                bitmap: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean
                            ): Boolean {
                                Log.debug("AiBaPhotoScanActivity", "load image success")
                                bitmap?.let { processAndUploadImage(it) }

                                // Returning false lets Glide also put the bitmap into
                                // photoImageView with the cross-fade.
                                return false
                            }

                            // On failure no scan is started and no dialog is shown; the user can
                            // only leave with the back button.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                                Log.e("AiBaPhotoScanActivity", "load image failed: ", e)
                                return false
                            }
                        })
                        .into(photoImageView)
                }
            }
        }
    }

    /**
     * The dialog lock wraps the listener, and the permission check must pass before the back
     * action runs.
     */
    private fun setupBackButton() = backButton.setOnClickListener(getDialogLock().guard(object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (PermissionChecker.of(this@AiBaPhotoScanActivity).pass()) handleBackPress()
        }
    }))

    override fun handleBackPress() {
        // The camera activity is started before finish so that it replaces this screen.
        if (backToCamera) launchCamera()
        finish()
    }

    private fun launchCamera() {
        val i = Intent(this, AiBaCameraActivity::class.java)
        startActivity(i)
        // Passing 0, 0 turns off the transition animation between the two activities.
        overridePendingTransition(0, 0)
    }

    private fun updateWatermark() {
        val watermarkPath = QuickLaunchPreferenceHelper.getWatermarkUri()
        // A stored watermark URI shows the brand image and hides the default watermark; with no
        // URI the reverse applies.
        if (!TextUtils.isEmpty(watermarkPath)) {
            brandWatermark.setImageURI(Uri.parse(watermarkPath))
            brandWatermark.visibility = View.VISIBLE
            defaultWatermark.visibility = View.GONE
        } else {
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.VISIBLE
        }
    }

    private fun processAndUploadImage(bitmap: Bitmap) {
        startScanAnimation()
        // Stages in order: detect face rect, validate and expand it (which also saves the avatar
        // crop), crop and scale, pair with DEFAULT format, save to a file, then upload. A
        // PreProcessedImageException thrown by any stage skips the rest and goes to the error
        // callback.
        addDisposable(
            Single.fromCallable<Rect>(PreProcessCallable(bitmap))
                .map(ValidateFaceRectFunction(bitmap))
                .map(CropFaceFunction(bitmap))
                .map(PairWithExporterFunction)
                .map(Globals.getInstance().getExporter().saveBitmapFunction)
                .flatMap(UploadImageFunction())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                        Log.debug("AiBaPhotoScanActivity", "process and upload image success with response: $response")
                        // Set before the branch, so the animation also stops on its next repeat
                        // when a dialog is shown; openResultPage then finds no scanResponse.
                        uploadDone = true
                        when {
                            response == null -> showErrorDialog(R.string.ai_ba_face_incorrect_message)
                            CollectionUtils2.isEmpty(response.looks) -> showErrorDialog(R.string.ai_ba_no_look_recommendations_message)
                        else -> {
                            scanResponse = response
                            // The response is also kept in AiBaCache, so it outlives this
                            // activity.
                            AiBaCache.response = response
                        }
                    }
                }, { error ->
                    Log.e("AiBaPhotoScanActivity", "process and upload image failed: ", error)
                    // Only the error's cause is checked for a timeout. A failed face detection has
                    // no cause, so it gets the face message unless YMKNetworkAPI reports no
                    // network.
                    showErrorDialog(if (error.cause is SocketTimeoutException || !YMKNetworkAPI.isNetworkAvailable()) R.string.network_not_available else R.string.ai_ba_face_incorrect_message)
                })
        )
    }

    private fun openResultPage() {
        if (PermissionChecker.of(this).pass()) {
            scanResponse?.let {
                // Needs both a response with looks and the avatar path written by saveFaceCrop; if
                // either is missing, the activity stays on the scan screen.
                if (!CollectionUtils2.isEmpty(it.looks) && !TextUtils.isEmpty(avatarImagePath)) {
                    startActivity(Intent(this, AiBaResultPageActivity::class.java).putExtra("AI_BA_AVATAR_IMAGE_PATH", avatarImagePath)
                            .putExtra("AI_BA_IMAGE_PATH", intent.getStringExtra("AI_BA_IMAGE_PATH"))
                            .putExtra("AI_BA_IS_SAMPLE_PHOTO", intent.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false)))
                    // finish runs only after the result page has been started, so this screen
                    // never stays below it.
                    finish()
                }
            }
        }
    }

    private fun showErrorDialog(msgRes: Int) {
        if (PermissionChecker.of(this).pass()) {
            // Both exits finish the activity: OK may first open the camera, and dismissing clears
            // the AiBaCache folder.
            val dialog = AlertDialog.Builder(this).setDefaultStyle().setPositiveButton(R.string.dialog_Ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (backToCamera) launchCamera()
                    finish()
                }
            }).setMessage(msgRes).create()

            dialog.setOnDismissListener {
                AiBaCache.clearFolder()
                finish()
            }

            dialog.show()
        }
    }

    private fun startScanAnimation() {
        // A listener is added on each call, so each call registers one more listener.
        scanFaceAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {

            override fun onAnimationRepeat(animator: Animator?) {
                // On each repeat the animation is either restarted or cancelled; cancelling fires
                // onAnimationCancel below.
                if (uploadDone) animator?.cancel() else scanFaceAnimation.playAnimation()
            }

            // Cancellation happens only from the repeat check above, so the result page opens
            // after the upload has finished.
            override fun onAnimationCancel(animator: Animator?) = openResultPage()
        })

        scanFaceAnimation.visibility = View.VISIBLE
        scanFaceAnimation.playAnimation()
    }

    /**
     * First stage, run on the io thread by fromCallable; a photo with no detected face becomes an
     * exception here.
     */
    private class PreProcessCallable(private val bitmap: Bitmap) : Callable<Rect> {

        override fun call(): Rect = detectFaceRect()

        @Throws(PreProcessedImageException::class)
        private fun detectFaceRect(): Rect {
            return AiBaPhotoScanActivity.ScanImageHelper.detectFaceRect(bitmap) ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        }
    }

    /**
     * Second stage; it fails for an empty rect, which detectFaceRect returns when the first face
     * has no rect.
     */
    private class ValidateFaceRectFunction(private val bitmap: Bitmap) : Function<Rect, Rect> {

        override fun apply(rect: Rect): Rect = prepareFaceRect(rect)

        /**
         * Do validation when Pre-Process succeeds.
         *
         * @param faceRect Face detection rectangle.
         * @return Processed face rectangle.
         * @throws PreProcessedImageException If the validation doesn't pass.
         */
        @Throws(PreProcessedImageException::class)
        private fun prepareFaceRect(faceRect: Rect): Rect {
            if (faceRect.isEmpty) {
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            }

            // This writes the avatar file and sets avatarImagePath as a side effect, using the
            // unexpanded rect, before the size check can reject the face.
            AiBaPhotoScanActivity.ScanImageHelper.saveFaceCrop(bitmap, faceRect)

            val expandedRect = AiBaPhotoScanActivity.ScanImageHelper.expandFaceRect(bitmap.width, bitmap.height, faceRect)
            // Example: an expanded rect of 180×150 has a shorter side of 150, which is not above
            // 160, so it is rejected.
            if (!AiBaPhotoScanActivity.ScanImageHelper.isLargeEnough(expandedRect)) {
                throw PreProcessedImageException("Pre-ProcessImage failed!")
            }

            return expandedRect
        }
    }

    /**
     * Third stage: it produces a bitmap whose shorter side is 160 px, drawn from the expanded face
     * rect.
     */
    private class CropFaceFunction(private val bitmap: Bitmap) : Function<Rect, Bitmap> {

        override fun apply(faceRect: Rect): Bitmap = cropFaceBitmap(faceRect)

        /**
         * Crop face region when Pre-Process succeeds and face rectangle has passed validation.
         *
         * @param faceRect Validated face rectangle.
         * @return Cropped face bitmap.
         * @throws PreProcessedImageException If the face rectangle is too small to be cropped.
         */
        @Throws(PreProcessedImageException::class)
        private fun cropFaceBitmap(faceRect: Rect): Bitmap {
            return AiBaPhotoScanActivity.ScanImageHelper.cropFace(bitmap, faceRect) ?: throw PreProcessedImageException("Pre-ProcessImage failed!")
        }
    }

    /**
     * Kept as a single object because it holds no state; Exporter's save function takes the bitmap
     * together with its format.
     */
    private object PairWithExporterFunction : Function<Bitmap, Pair<Bitmap, Exporter.ExportFormat>> {

        override fun apply(bitmap: Bitmap) = pairWithExporter(bitmap)

        private fun pairWithExporter(bitmap: Bitmap) = Pair.create(bitmap, Exporter.ExportFormat.DEFAULT)
    }

    private class UploadImageFunction : Function<File, Single<LookSetResponse>> {

        override fun apply(file: File) = uploadTempImage(file)

        private fun uploadTempImage(file: File): Single<LookSetResponse> {
            val deleteTempImageAction = DeleteTempImageAction(file)
            // The first request's timestamp is passed to the second. doFinally deletes the saved
            // file after success, error or disposal.
            return NetworkRequests.BannerConfigRequest().build().flatMap(UploadForAiBaFunction(file)).doFinally(deleteTempImageAction)
        }

        private class UploadForAiBaFunction(private val file: File) : Function<ServerTimestampResponse, Single<LookSetResponse>> {

            override fun apply(response: ServerTimestampResponse) = uploadForAiBa(response)

            private fun uploadForAiBa(response: ServerTimestampResponse) = NetworkRequests.FileSizeRequest(file, response.timestamp).build()
        }

        private class DeleteTempImageAction(private val file: File) : Action {

            /**
             * The Exporter is told only when the delete succeeds; any throwable is swallowed so
             * cleanup never changes the stream's result.
             */
            override fun run() {
                try {
                    val filePath = file.absolutePath
                    if (file.delete()) {
                        Exporter.notifyFileDeleted(filePath)
                    }
                } catch (e: Throwable) {
                    return
                }

            }
        }
    }

    /**
     * Extends IOException, so every stage failure has a null cause and reaches the error callback
     * as a face error.
     */
    private class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)

    companion object ScanImageHelper {
        /**
         * Kept in the companion, so the value persists across activity instances. It is written on
         * the io thread by saveFaceCrop and read on the main thread by openResultPage.
         */
        private var avatarImagePath: String? = ""

        private fun detectFaceRect(bitmap: Bitmap): Rect? {
            val session = PhotoSession(bitmap)
            // Detection always assumes an unrotated image.
            val faces = VenusHelper.getInstance().detectFaces(session, UIImageOrientation.ImageRotate0)
            return when {
                // Only the first detected face is used. No faces gives null, and a face without a
                // rect gives an empty Rect.
                CollectionUtils2.isEmpty(faces) -> null
                else -> {
                    val rect = faces!![0].faceRect
                    rect ?: Rect()
                }
            }
        }

        private fun cropFace(bitmap: Bitmap, faceRect: Rect): Bitmap? {
            // The check repeats the one in prepareFaceRect on the same rect, so the null return is
            // only a guard.
            if (!AiBaPhotoScanActivity.ScanImageHelper.isLargeEnough(faceRect)) {
                return null
            }

            val baseRect = AiBaPhotoScanActivity.ScanImageHelper.computeScaledSize(faceRect)
            val faceBmp = Bitmap.createBitmap(baseRect.width(), baseRect.height(), bitmap.config)

            val canvas = Canvas(faceBmp)
            // Scales the face region of the source into the smaller target, with filtering to
            // smooth the downscale.
            canvas.drawBitmap(bitmap, faceRect, baseRect, Paint(Paint.FILTER_BITMAP_FLAG))

            return faceBmp
        }

        private fun saveFaceCrop(bitmap: Bitmap, faceRect: Rect) {
            val wmax = bitmap.width
            val hmax = bitmap.height

            val wCrop = faceRect.width()
            val hCrop = faceRect.height()

            val wPadding: Float
            val hPaddingTop: Float
            val hPaddingBottom: Float
            // Before clamping, the crop is a square twice the longer side, with 60% of the
            // vertical padding above the face. Example: 200×100 gives wPadding 100, extra 50, top
            // 170, bottom 130, so the box is 400×400.
            if (wCrop > hCrop) {
                // Horizontal padding on the left / right, vertical padding on the top / bottom.
                wPadding = (wCrop * 1f).toInt() * 0.5f
                val extra = (wCrop - hCrop) / 2
                hPaddingTop = extra + 0.6f * (wCrop * 1f).toInt()
                hPaddingBottom = extra + 0.4f * (wCrop * 1f).toInt()
            } else {
                // Horizontal padding widened by half the size difference, vertical padding on the top / bottom.
                val extra = (hCrop - wCrop) / 2
                wPadding = extra + 0.5f * (hCrop * 1f).toInt()
                hPaddingTop = 0.6f * (hCrop * 1f).toInt()
                hPaddingBottom = 0.4f * (hCrop * 1f).toInt()
            }

            var left = (faceRect.left - wPadding).toInt()
            // Each edge is clamped to the bitmap, so near a border the crop stops being square.
            left = if (left >= 0) left else 0

            var right = (faceRect.right + wPadding).toInt()
            right = Math.min(right, wmax)

            var top = (faceRect.top - hPaddingTop).toInt()
            top = if (top >= 0) top else 0

            var bottom = (faceRect.bottom + hPaddingBottom).toInt()
            bottom = Math.min(bottom, hmax)

            val roughlyCropRect = Rect(left, top, right, bottom)

            val bitmapToSave = Bitmap.createBitmap(bitmap, roughlyCropRect.left, roughlyCropRect.top, roughlyCropRect.width(), roughlyCropRect.height())
            // Stores the saved file's path in the companion field that openResultPage later
            // checks.
            avatarImagePath = AiBaCache.saveImageToFile(bitmapToSave)
        }

        private fun expandFaceRect(maxWidth: Int, maxHeight: Int, rect: Rect): Rect {
            val originalWidth = rect.width()
            val originalHeight = rect.height()

            // Each side grows by 8.7%, truncated. Example: 300×400 gives 326×434.
            val enlargedWidth = originalWidth + (originalWidth * 0.087f).toInt()
            val enlargedHeight = originalHeight + (originalHeight * 0.087f).toInt()

            // The enlarged size is capped at the bitmap size before halving. Example:
            // (326−300)×0.5 = 13 px on each of left and right.
            val expandedWidthHalf = ((if (enlargedWidth > maxWidth) maxWidth else enlargedWidth) - originalWidth) * 0.5f
            val expandedHeightHalf = ((if (enlargedHeight > maxHeight) maxHeight else enlargedHeight) - originalHeight) * 0.5f
            // The top gets three extra halves. For 300×400: top moves up 17+51 = 68 px and bottom
            // down 17, so the height grows by 85.
            val expandedHeightTop = 3 * expandedHeightHalf

            var left = (rect.left - expandedWidthHalf).toInt()
            left = if (left >= 0) left else 0

            var right = (rect.right + expandedWidthHalf).toInt()
            right = Math.min(right, maxWidth)

            var top = (rect.top - expandedHeightHalf - expandedHeightTop).toInt()
            top = if (top >= 0) top else 0

            var bottom = (rect.bottom + expandedHeightHalf).toInt()
            bottom = Math.min(bottom, maxHeight)

            return Rect(left, top, right, bottom)
        }

        /**
         * Calculate the target size of the face
         * so that its shorter side is 160 px and the aspect ratio is kept.
         */
        private fun computeScaledSize(r: Rect): Rect {
            val w = r.width()
            val h = r.height()
            val scaleRatio: Double
            val scaleHeight: Int
            val scaleWidth: Int
            if (w < h) {
                // Example: 326×485 gives ratio 160/326, and height ceil(238.04) = 239.
                scaleRatio = 160.toDouble() / w
                scaleWidth = 160
                scaleHeight = Math.ceil(h * scaleRatio).toInt()
            } else {
                // When width equals height this branch is used, giving 160×160.
                scaleRatio = 160.toDouble() / h
                scaleHeight = 160
                scaleWidth = Math.ceil(w * scaleRatio).toInt()
            }

            return Rect(0, 0, scaleWidth, scaleHeight)
        }

        /**
         * Check if the shorter side of the face rectangle is larger than 160 px.
         */
        private fun isLargeEnough(rect: Rect): Boolean {
            val w = rect.width()
            val h = rect.height()

            // The shorter side must be strictly above 160; a square of 160×160 fails.
            return if (w > h) {
                h > 160
            } else {
                w > 160
            }
        }
    }
}
