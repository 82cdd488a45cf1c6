/*
 * A RecyclerView adapter that shows pattern thumbnails in a single view type and marks the
 * selected row. Each holder loads its image with Glide. Asset paths are loaded as file-scheme
 * URIs. Other paths are loaded as files, with a signature taken from the file's modification time
 * so that an edited file is not served from the cache. The selection state comes from the base
 * ListAdapter, which this class exposes through two small accessors.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.signature.ObjectKey
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.pf.common.utility.AssetUtils
import com.pf.common.utility.ViewGroupFinder
import com.pf.ymk.model.YMKPrimitiveData
import java.io.File

class AIPatternAdapter(activity: Activity, items: List<PatternItem>) : ListAdapter<AIPatternAdapter.PatternItem, AIPatternAdapter.PatternViewHolder>(activity, ViewType.values().toList()) {

    init {
        // The initial items are installed at construction, so the list can be shown without a
        // later replaceItems call.
        replaceItems(items)
    }

    override fun getItemViewType(position: Int): Int {
        // Every position uses the one PATTERN type, so the ordinal always matches the only factory
        // passed to the base adapter.
        return ViewType.PATTERN.ordinal
    }

    override fun onBindViewHolder(viewHolder: PatternViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        // Both the activated and the selected state follow selectedPosition, so a selector
        // drawable keyed on either state shows the highlight.
        viewHolder.itemView.isActivated = (position == selectedPosition)
        viewHolder.itemView.isSelected = (position == selectedPosition)
        viewHolder.bind(getItem(position))
    }

    class PatternViewHolder(itemView: View) : ActionTriggers.TriggerEvent(itemView) {

        private val templateButtonImage: ImageView
        private val newIcon: ImageView
        private val closeIcon: ImageView
        private val buttonContainer: View

        init {
            templateButtonImage = itemView.findViewById(R.id.panel_beautify_template_button_image)
            newIcon = itemView.findViewById(R.id.panel_beautify_template_new_icon)
            closeIcon = itemView.findViewById(R.id.panel_beautify_template_close_icon)
            buttonContainer = itemView.findViewById(R.id.item_button_container)
        }

        fun bind(item: PatternItem) {
            // The new icon, close icon and button container are hidden on every bind, so a
            // recycled holder never keeps them visible from an earlier row.
            ViewGroupFinder.of(newIcon, closeIcon, buttonContainer).setVisibility(View.GONE)

            val glide = Glide.with(itemView)
            val buttonImagePath = item.pattern.imagePath
            val converted = AssetUtils.isAssetsPath(buttonImagePath)
            val request: RequestBuilder<Drawable>
            if (converted) {
                // The asset path is rewritten as a file-scheme URI string before it is parsed and
                // loaded.
                request = glide.load(Uri.parse(AssetUtils.assetsToFileScheme(buttonImagePath)))
            }else {
                val file = File(buttonImagePath)
                // File.lastModified() returns 0 for a missing file, so all missing files share one
                // signature.
                request = glide.load(file).apply(com.bumptech.glide.request.RequestOptions.signatureOf(ObjectKey(file.lastModified())))
            }
            request.into(templateButtonImage)
        }
    }

    enum class ViewType : ActionTriggers.ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): PatternViewHolder = inflatePatternHolder(inflater, parent)
        };

        companion object {
            internal fun inflatePatternHolder(inflater: LayoutInflater, parent: ViewGroup): PatternViewHolder {
                // The view is inflated with the parent's context rather than the given inflater.
                // attachToRoot is false because the RecyclerView attaches holders itself.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pattern, parent, false)
                return PatternViewHolder(view)
            }
        }
    }

    class PatternItem(val pattern: YMKPrimitiveData.PatternData) : ListAdapter.ListItem

    /**
     * Exposes the base adapter's selected position to callers outside the adapter.
     */
    fun selectedPosition(): Int = getSelectedPosition()

    /**
     * A position is treated as selectable whenever it is a valid index in the adapter.
     */
    fun isSelectable(position: Int): Boolean = isValidPosition(position)
}
