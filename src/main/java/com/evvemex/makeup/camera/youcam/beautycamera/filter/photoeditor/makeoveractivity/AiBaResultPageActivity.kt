/*
 * Shows the outcome of an AI look match: the photo from the launching intent, one of two
 * watermarks, and a grid of matched looks built from the cached AiBaCache response. onCreate binds
 * the views, which loads the photo, picks the watermark and prepares the grid, and then starts the
 * look loading. Looks load on an io thread. On the main thread the adapter is then installed and
 * position 1 is selected. The try-look button needs that adapter, so it does nothing until loading
 * succeeds. A load error is only logged, which leaves the grid empty.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.adapter.AiResultPageAdapter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import w.PfImageView
import java.io.File
import java.util.concurrent.Callable

class AiBaResultPageActivity : BaseFragmentActivity() {

    private lateinit var userPhoto: PfImageView
    private lateinit var similarResultRecyclerView: RecyclerView
    private lateinit var backButton: View
    private lateinit var defaultWatermark: View
    private lateinit var brandWatermark: ImageView

    private lateinit var aiResultPageAdapter: AiResultPageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_ba_result_page)

        bindViews()
        setupBackButton()
        setupTryLookButton()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.btnBack)
        userPhoto = findViewById(R.id.userPhoto)
        defaultWatermark = findViewById(R.id.consultation_watermark)
        brandWatermark = findViewById(R.id.consultation_watermark_with_brand)
        loadUserPhoto()
        updateWatermark()
        setupRecyclerView()
        // SimilarLookLoader runs on Schedulers.io and the result is handled on the main thread;
        // the subscription is handed to addDisposable.
        addDisposable(createDataSingle()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<List<AiResultPageAdapter.AiResultPageItem>> { items ->
                Log.debug(TAG, "prepare data success: $items")
                items?.let {
                    // The adapter must be created and attached here before applyFirstSelection,
                    // because selectItem reads the lateinit adapter.
                    setupAdapter(it)
                    applyFirstSelection()
                }
            }, ErrorConsumer()))
    }


    private fun setupBackButton() {
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Finishes only when PermissionChecker passes; otherwise the tap does nothing.
                if (PermissionChecker.forActivity(this@AiBaResultPageActivity).pass()) {
                    finish()
                }

            }
        })
    }


    /**
     * Tries the selected look on the photo: the AI edit page opens the photo (imageURL) with its
     * try-look list of the cached looks, the one of this id (AI_BA_TRY_LOOK_ID) selected.
     */
    private fun setupTryLookButton() {
        findViewById<View>(R.id.tryLookButton).setOnClickListener {
            // The adapter is set only after the asynchronous load, so a tap before then is ignored
            // instead of throwing on the uninitialized lateinit property. The edit page's image
            // comes from the AI_BA_IMAGE_PATH extra, not from the avatar path shown here.
            if (::aiResultPageAdapter.isInitialized && PermissionChecker.forActivity(this).pass()) {
                startActivity(Intent(this, AiBaEditViewActivity::class.java)
                    .putExtra("imageURL", intent.getStringExtra("AI_BA_IMAGE_PATH"))
                    .putExtra("AI_BA_TRY_LOOK_ID", aiResultPageAdapter.getSelectedProductId()))
            }
        }
    }

    private fun loadUserPhoto() {
        // The photo is set only when the extra is present, non-empty and names an existing file;
        // otherwise the view keeps its layout content.
        intent?.getStringExtra(EXTRA_AVATAR_IMAGE_PATH)?.also {
            if (!TextUtils.isEmpty(it)) {
                val file = File(it)
                if (file.exists()) {
                    userPhoto.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }

    private fun updateWatermark() {
        val brandWatermarkUrl = QuickLaunchPreferenceHelper.LaunchFlags.getBrandWatermarkPath()
        // Exactly one watermark is visible: the brand one when a path is stored, else the default
        // one.
        if (!TextUtils.isEmpty(brandWatermarkUrl)) {
            brandWatermark.setImageURI(Uri.parse(brandWatermarkUrl))
            brandWatermark.visibility = View.VISIBLE
            defaultWatermark.visibility = View.GONE
        } else {
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.VISIBLE
        }
    }

    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(
            this,
            SIMILAR_GRID_SPAN_COUNT
        )
        // SIMILAR_LOOK items take 1 of the 3 columns, so three share a row; any other view type
        // spans all 3. This reads the lateinit adapter, which is attached only in setupAdapter.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = aiResultPageAdapter.getItemViewType(position)
                return if (type == AiResultPageAdapter.ViewType.SIMILAR_LOOK.ordinal) 1 else SIMILAR_GRID_SPAN_COUNT
            }
        }

        similarResultRecyclerView = findViewById(R.id.similarResultRecyclerView)
        // With no item animator, selection changes redraw in place without change animations.
        similarResultRecyclerView.itemAnimator = null
        similarResultRecyclerView.layoutManager = gridLayoutManager
    }


    private fun setupAdapter(items: List<AiResultPageAdapter.AiResultPageItem>) {
        aiResultPageAdapter = AiResultPageAdapter(this, items)
        aiResultPageAdapter.setOnItemTriggerListener(object : ActionTriggers.OnItemTriggerListener {
            override fun onTrigger(sender: ActionTriggers.TriggerEvent): Boolean {
                val position = sender.adapterPosition
                // Position 0 is never selected; taps there are still reported as handled by
                // returning true.
                if (position != 0) {
                    aiResultPageAdapter.selectItem(position)
                }
                return true
            }
        })
        similarResultRecyclerView.adapter = aiResultPageAdapter
    }

    private fun applyFirstSelection() {
        // Position 1 is the default selection, which fits the rule that position 0 is never
        // selectable.
        aiResultPageAdapter.selectItem(SIMILAR_FIRST_ITEM_POS)
    }

    private fun createDataSingle(): Single<List<AiResultPageAdapter.AiResultPageItem>> {
        return Single.fromCallable(
            SimilarLookLoader()
        )
    }


    /**
     * Run through Single.fromCallable, so call executes on the io thread chosen in bindViews.
     */
    private class SimilarLookLoader :
        Callable<List<AiResultPageAdapter.AiResultPageItem>> {

        override fun call(): List<AiResultPageAdapter.AiResultPageItem> {
            val similarLookItems = loadSimilarLooks()
            return similarLookItems
        }

        private fun loadSimilarLooks(): List<AiResultPageAdapter.AiResultPageItem> {
            val items = mutableListOf<AiResultPageAdapter.AiResultPageItem>()

            // When the cached response equals the accessor's empty response, an empty list is
            // returned and the grid gets no looks.
            val isNoAnyMatch = AiBaCache.accessor.currentResponse() == AiBaCache.accessor.emptyResponse()
            if (isNoAnyMatch) {
                return items
            }
            val responseDetail = AiBaCache.accessor.currentResponse()
            val templatePicUrlPrefix = responseDetail.templatePicUrlPrefix()
            val aiBaItems = responseDetail.items()
            aiBaItems.forEach {
                val desc = it.description().toString()
                // The match rate is scaled to a whole percent by truncation, e.g. 0.873 gives 87.3
                // and then 87.
                val percent = (it.matchRate().toFloat() * 100).toInt()
                // Prefix and name are joined with no separator, e.g. prefix "p/" and name "a.png"
                // give "p/a.png".
                val url = "${templatePicUrlPrefix}${it.templatePicName()}"
                val productId = it.productId()
                items.add(
                    AiResultPageAdapter.AiResultPageItem(
                        AiResultPageAdapter.AiResultPageData(
                            desc,
                            percent,
                            url,
                            productId
                        )
                    )
                )
            }
            return items
        }

    }

    /**
     * Only logs the error; no UI changes, so the grid stays empty and the try-look button stays
     * inert.
     */
    private class ErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            logError(t)
        }

        private fun logError(throwable: Throwable?) {
            Log.e(TAG, "prepare data error: ", throwable)
        }
    }

    companion object {
        private const val TAG = "AiBAResultPageActivity"
        /**
         * Intent key for the displayed photo's file path.
         */
        private const val EXTRA_AVATAR_IMAGE_PATH = "AI_BA_AVATAR_IMAGE_PATH"
        /**
         * Column count of the grid; full-width rows use all of it.
         */
        private const val SIMILAR_GRID_SPAN_COUNT = 3
        private const val SIMILAR_FIRST_ITEM_POS = 1
    }
}
