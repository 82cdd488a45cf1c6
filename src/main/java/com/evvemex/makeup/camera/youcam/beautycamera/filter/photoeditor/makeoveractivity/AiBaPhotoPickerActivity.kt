/*
 * Lists sample photos from a download folder in a three-column grid and hands a chosen one to the
 * scan screen. onCreate sets the layout, then initViews reads the sample files, wraps each path in
 * a PhotoItem and gives them to PhotoAdapter, which binds each cell by loading its file with
 * Glide. A tap reaches the adapter's trigger listener, which looks up the item and calls
 * startScan. After a permission check, startScan rewrites the file name and starts
 * AiBaPhotoScanActivity flagged as a sample.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter
import com.pf.common.utility.PermissionChecker
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import java.util.Arrays

class AiBaPhotoPickerActivity : BaseFragmentActivity() {
    private lateinit var backButton: View
    private lateinit var photosDisplayRecyclerView: RecyclerView
    private lateinit var photoAdapter: AiBaPhotoPickerActivity.PhotoAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_select_photo)
        initViews()
        setupBackButton()
    }

    private fun initViews() {
        backButton = findViewById(R.id.btnBack)
        // Must run before setupAdapter, which calls setAdapter on the view found here.
        setupRecyclerView()
        setupAdapter(loadSamplePhotos())
    }

    private fun setupBackButton() {
        backButton.setOnClickListener(View.OnClickListener {
            // If the permission check fails, the screen stays open.
            if (PermissionChecker.check(this@AiBaPhotoPickerActivity).pass()) {
                finish()
            }
        })
    }

    private fun setupRecyclerView() {
        val layoutManager = GridLayoutManager(this, 3)
        photosDisplayRecyclerView = findViewById(R.id.photosDisplayRecyclerView)
        // With no item animator, cells change without animation.
        photosDisplayRecyclerView.setItemAnimator(null as RecyclerView.ItemAnimator?)
        photosDisplayRecyclerView.setLayoutManager(layoutManager)
    }

    private fun loadSamplePhotos(): List<String> {
        // A name is accepted only when it contains "s.jpg" and dir.length() is above zero. For
        // example, "01s.jpg" passes and "01.jpg" does not.
        var fileFilter = FilenameFilter { dir, name ->
            var isSamplePhoto = false
            if (dir.length() > 0) {
                isSamplePhoto = name.contains("s.jpg")
            }
            isSamplePhoto
        }
        // listFiles gives null when the folder is missing or unreadable; the empty array then
        // leaves the grid empty.
        val samplePhotoFiles = File(SAMPLE_PHOTO_DIR).listFiles(fileFilter) ?: arrayOf<File>()
        // File sorts by path text, so "10s.jpg" comes before "2s.jpg".
        Arrays.sort(samplePhotoFiles)
        val result = ArrayList<String>()
        val samplePhotoFileArray = samplePhotoFiles
        val samplePhotoFileCount = samplePhotoFiles.size
        // With zero files the range 0..-1 is empty and an empty list is returned.
        for (i in 0..samplePhotoFileCount-1) {
            val samplePhotoFile = samplePhotoFileArray[i]
            result.add(samplePhotoFile.absolutePath)
        }
        return result
    }

    private fun setupAdapter(imagePaths: List<String>) {
        photoAdapter = PhotoAdapter(this, toPhotoItems(imagePaths))
        photoAdapter.setOnItemTriggerListener(object : ActionTriggers.OnItemTriggerListener {
            override fun onTrigger(triggerEvent: ActionTriggers.TriggerEvent): Boolean {
                val photoAdapter = this@AiBaPhotoPickerActivity.photoAdapter
                // The tapped holder's adapter position picks the item whose path goes to
                // startScan.
                startScan(this@AiBaPhotoPickerActivity, photoAdapter.getItem(triggerEvent.adapterPosition).imagePath)
                return true
            }
        })
        photosDisplayRecyclerView.setAdapter(photoAdapter)
    }

    private fun toPhotoItems(imagePaths: List<String>): List<PhotoAdapter.PhotoItem> {
        val items: MutableList<PhotoAdapter.PhotoItem> = ArrayList()
        for (imagePath in imagePaths) {
            items.add(PhotoAdapter.PhotoItem(imagePath))
        }
        return items
    }

    /**
     * Every ViewType constant is registered with ListAdapter, and the given items are loaded in
     * init.
     */
    class PhotoAdapter(activity: Activity, items: List<AiBaPhotoPickerActivity.PhotoAdapter.PhotoItem>) : ListAdapter<AiBaPhotoPickerActivity.PhotoAdapter.PhotoItem, AiBaPhotoPickerActivity.PhotoAdapter.VH>(activity, Arrays.asList<ViewType>(*PhotoAdapter.ViewType.values())) {
        init {
            replaceItems(items)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            super.onBindViewHolder(holder, position)
            val view = holder.itemView
            // Activated and selected both follow isItemSelected, so the cell layout can style
            // either state.
            view.isActivated = this.isItemSelected(position)
            view.isSelected = this.isItemSelected(position)
            val activity = getActivity()
            val item = getItem(position)
            holder.bind(activity, item)
        }

        enum class ViewType : ActionTriggers.ViewTypeFactory<AiBaPhotoPickerActivity.PhotoAdapter.VH> {
            PHOTO {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): AiBaPhotoPickerActivity.PhotoAdapter.VH {
                    // Inflates through the parent's context rather than the passed inflater.
                    // attachToRoot is false because the RecyclerView attaches the view itself.
                    val itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_aiba_sample_photo, parent, false)
                    return AiBaPhotoPickerActivity.PhotoAdapter.VH(itemView)
                }
            }
        }

        open class VH(itemView: View) : ActionTriggers.TriggerEvent(itemView) {
            private val imageView: ImageView

            init {
                imageView = itemView.findViewById(R.id.samplePhoto)
            }

            open fun bind(activity: Activity, item: AiBaPhotoPickerActivity.PhotoAdapter.PhotoItem) {
                // ARGB_8888 keeps full colour, centerCrop fills the cell, and
                // DiskCacheStrategy.ALL caches both source and decoded data for reuse when cells
                // rebind.
                val requestOptions = RequestOptions().format(DecodeFormat.PREFER_ARGB_8888).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(activity).asBitmap().load(item.imagePath).apply(requestOptions).into(imageView)
            }
        }

        /**
         * Holds the absolute path of one "s.jpg" sample file.
         */
        class PhotoItem(val imagePath: String) : ListAdapter.ListItem
    }

    companion object {
        /**
         * Built once when the companion is initialized, so the brand id read here is not re-read
         * later.
         */
        private val SAMPLE_PHOTO_DIR = DownloadFolderHelper.getDownloadFolder() + "/consultation_promotion_page/" + ActionUrlHelper.toPathSegment(ConsultationModeUnit.getBrandSetting().getBrandId()) + "/assets/images/aiba/"

        private fun startScan(activity: Activity, originImgFilePath: String) {
            if (PermissionChecker.check(activity).pass()) {
                val scanActivity = Intent(activity, AiBaPhotoScanActivity::class.java)
                // Listed samples end in "s.jpg"; the scan gets the path without the "s".
                val screenImageFilePath = originImgFilePath.replace("s.jpg", ".jpg", false)
                // replace changes every occurrence, e.g. "/x/01s.jpg" becomes "/x/01.jpg".
                scanActivity.putExtra("AI_BA_IMAGE_PATH", screenImageFilePath)
                // Passed as true for every image picked on this screen.
                scanActivity.putExtra("AI_BA_IS_SAMPLE_PHOTO", true)
                activity.startActivity(scanActivity)
            }
        }
    }
}
