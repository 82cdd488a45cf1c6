/*
 * Lets a user enter a hex color, a distance threshold and a makeup feature, then lists the shade
 * palettes of that feature whose distance to the color is within the threshold. onCreate wires the
 * inputs: the color field accepts only hex digits and updates a live swatch, Done on the threshold
 * field presses the search button, and the spinner is filled from the Feature enum. Each search
 * runs as an RxJava chain that loads shade items on an I/O thread and computes palettes and
 * distances on a computation thread. The count and palette list are then posted back on the main
 * thread. The Venus model is initialized in onCreate and released in onDestroy.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.BaseVenus
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.VenusModelFile
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shade.ShadeItemAdapter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shade.ShadePalette
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils
import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers

import w.RoundedColorView

/**
 * Find shade group by specific feature and target color code within distance threshold.
 */
class ShadeGroupFinderActivity : BaseFragmentActivity() {
    /**
     * Created on first access, which is the initialize call in onCreate, so onDestroy releases the
     * same instance.
     */
    private val venus: BaseVenus by lazy {
        VenusModelFile.getVenusModel()
    }

    /**
     * Each view field is looked up on first access, so none may be touched before setContentView
     * runs in onCreate.
     */
    private val colorCodeEditText: EditText by lazy {
        findViewById<EditText>(R.id.colorCodeEditText)
    }

    private val hexColorView: RoundedColorView by lazy {
        findViewById<RoundedColorView>(R.id.hexColorView)
    }

    private val distanceThresholdEditText: EditText by lazy {
        findViewById<EditText>(R.id.distanceThresholdEditText)
    }

    private val featureSpinner: Spinner by lazy {
        findViewById<Spinner>(R.id.featureSpinner)
    }

    private val executeButton: Button by lazy {
        findViewById<Button>(R.id.executeButton)
    }

    private val resultTextView: TextView by lazy {
        findViewById<TextView>(R.id.resultTextView)
    }

    private val paletteRecyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(R.id.paletteRecyclerView)
    }

    private val backButton: ImageView by lazy {
        findViewById<ImageView>(R.id.backButton)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shade_group_finder)

        // Venus is initialized here and released in onDestroy.
        venus.initialize()

        // The same listener serves as input filter and key listener.
        val hexKeyListener = HexKeyListener()
        // NumberKeyListener is also an InputFilter, so pasted or programmatic text loses non-hex
        // characters too. The length cap of 6 digits keeps the parsed value within 0xFFFFFF.
        colorCodeEditText.filters = arrayOf<InputFilter>(hexKeyListener, InputFilter.LengthFilter(6))
        colorCodeEditText.keyListener = hexKeyListener
        colorCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // ignore
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Adds a full alpha byte to the typed RGB: "ff8800" parses to 0xFF8800, which
                // becomes opaque 0xFFFF8800. Empty or unparsable text falls back to black.
                val color = s?.toString()?.toIntOrNull(16)?.or(0xFF000000.toInt()) ?: Color.BLACK
                hexColorView.setColor(color)
            }

            override fun afterTextChanged(s: Editable?) {
                // ignore
            }
        })
        // Matches the swatch to the empty field before any text is typed.
        hexColorView.setColor(Color.BLACK)

        distanceThresholdEditText.setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Done hides the keyboard and starts the search; returning true consumes the
                // action, while other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val imm = AppContext.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    // Goes through the same click listener as a tap, so focus handling and the
                    // search stay in one place.
                    executeButton.performClick()
                    return true
                }
                return false
            }
        })

        // The spinner shows display names in enum order; findShadeGroup maps the selected name
        // back with fromDisplayName.
        val features = Feature.values().map { it.displayName }
        val featureAdapter = ArrayAdapter(this, R.layout.item_spinner_shade_group_finder,
            features.toTypedArray())
        featureSpinner.adapter = featureAdapter

        executeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                paletteRecyclerView.requestFocus()
                findShadeGroup()
            }
        })

        // Added once here, so it stays in place while each search swaps the adapter.
        paletteRecyclerView.addItemDecoration(ShadeItemAdapter.ShadeItemDecoration())

        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }

    /**
     * Clears the previous result, reads the three inputs and runs the query asynchronously.
     * Palettes whose distance exceeds the threshold are dropped, and the rest are shown as a count
     * plus a list.
     */
    @SuppressLint("SetTextI18n")
    private fun findShadeGroup() {
        // The session is closed once the query finishes.
        val session = openDefaultSession()

        // Clears the old output before the async query, so stale results never stay visible while
        // a new one loads.
        resultTextView.text = ""
        paletteRecyclerView.adapter = null

        // Default is black color.
        val color = colorCodeEditText.text.toString().toIntOrNull(16) ?: Color.BLACK
        // "12.5" gives 12.5, while a blank or unparsable value gives Float.MAX_VALUE, so the
        // filter below passes any finite distance.
        val thresholdDistance = distanceThresholdEditText.text.toString().toFloatOrNull() ?: Float.MAX_VALUE
        // Cannot throw here, because the spinner items come from the same displayName values.
        val featureEnum = Feature.fromDisplayName(featureSpinner.selectedItem as String)

        // Loading runs on the I/O scheduler and the palette and distance mapping on the
        // computation scheduler. flattenAsObservable then splits the list so each palette is
        // filtered and mapped on its own, and toList gathers the survivors into one list for the
        // UI.
        val disposable = Single.fromCallable<List<YMKPrimitiveData.ShadeItem>> {
            // get all shades of the selected feature.
            featureEnum.getPanelIds().map { PanelDataCenter.getShadeItem(it) }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                .map { allShadeGroup: List<YMKPrimitiveData.ShadeItem> ->
                    // get palettes of the shades.
                    ShadeFinderUtils.getShadePalettes(allShadeGroup)
                }
                .map { allShadePalettes: List<ShadePalette> ->
                    // get the distance of every palette to the target color.
                    ShadeFinderUtils.calculateDistances(color, allShadePalettes)
                }
                .flattenAsObservable(Functions.identity<List<ShadePalette>>())
                .filter { shadePalette ->
                    // keep shades whose distance to the target color is within the threshold.
                    shadePalette.distance <= thresholdDistance
                }
                .map { shadePalette ->
                    // transfer palette data to ShadeItemView.
                    ShadeItemAdapter.ShadeItemView(shadePalette.paletteId, shadePalette.colors,
                        shadePalette.distance)
                }.toList().observeOn(AndroidSchedulers.mainThread())
                .doFinally(session::close)
                .subscribe({ shadeItemViewList ->
                    // Update UI.
                    if (shadeItemViewList.isNotEmpty()) {
                        // Shows how many palettes passed the threshold.
                        resultTextView.text = shadeItemViewList.size.toString()
                        paletteRecyclerView.adapter =
                            ShadeItemAdapter(this@ShadeGroupFinderActivity, shadeItemViewList)
                    } else {
                        // Shown when no palette is within the threshold, including when the
                        // feature has no palettes at all.
                        resultTextView.text = "No data."
                    }
                }, { error ->
                    resultTextView.text = "Get data failed."
                    // Any exception from loading, palette building or distance calculation ends
                    // the chain here, after doFinally has closed the session.
                    Log.e("ShadeGroupFinderActivity", "Get data failed.", error)
                })
        // Hands the subscription to the base activity's addDisposable.
        addDisposable(disposable)
    }

    override fun onDestroy() {
        // Releases the model before the base class tears down, pairing with initialize in
        // onCreate.
        venus.release()

        super.onDestroy()
    }

    /**
     * Maps each spinner label to the palette ids searched for it. Each constant asks
     * PanelDataCenter for palettes of one BeautyMode by color count: lipstick adds the two-color
     * palette ids to the single-color ones, eye shadow gathers counts 1 through 5, and hair color
     * gathers counts 1 and 2.
     */
    enum class Feature(val displayName: String) {
        LIPSTICK("Lipstick") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.LIP_STICK, 1)
                        .plus(PanelDataCenter.getTwoColorPaletteIds())
            }
        },
        FOUNDATION("Foundation") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.SKIN_TONER, 1)
            }
        },
        BLUSH("Blush") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.BLUSH, 1)
            }
        },
        EYE_SHADOW("Eye shadow") {
            override fun getPanelIds(): List<String> {
                return (1..5).flatMap { sku ->
                    PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.EYE_SHADOW, sku)
                }
            }
        },
        EYELASHES("Eyelashes") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.EYE_LASHES, 1)
            }
        },
        EYELINER("Eyeliner") {
            override fun getPanelIds(): List<String> {
                return PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.EYE_LINES, 1)
            }
        },
        HAIR_COLOR("Hair color") {
            override fun getPanelIds(): List<String> {
                return (1..2).flatMap { sku ->
                    PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.HAIR_DYE, sku)
                }
            }
        };

        abstract fun getPanelIds(): List<String>

        companion object {
            // Linear search over the constants: "Eye shadow" returns EYE_SHADOW, and any name
            // without an exact, case-sensitive match throws IllegalArgumentException.
            fun fromDisplayName(displayName: String): Feature {
                return Feature.values().firstOrNull { it.displayName == displayName }
                    ?: throw IllegalArgumentException("No enum constant for display name=$displayName.")
            }
        }
    }

    companion object
}
