/*
 * Runs a two-page color adjuster. The basic page has a color wheel, RGB number pickers and a
 * brightness slider; the advanced page has CMYK and HSV sliders; pattern, shimmer, intensity,
 * gloss and brow controls sit around them. The current color is held in the red, green and blue
 * doubles plus maxChannel. Each color control writes through setRgb, which reports the color and
 * intensity to the ColorListener, and then redraws the other controls on its own page. The other
 * page is brought up to date only when setPage or refreshPage runs that page's applyTo. Shimmer
 * and brow sliders report all of their values to their own listeners when a drag ends, and the
 * pattern spinner turns the shimmer and gloss controls on or off according to the chosen
 * PatternItem.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ResourceColorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.widget.ColorWheelView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.widget.NumberPickerListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.widget.ScrollableNumberPicker;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ColorPickerAdjuster
{
    /**
     * Read once when the class loads; it decides whether the constructor wires the test buttons,
     * and it sets the shimmer and gloss flags of PatternItem.EMPTY.
     */
    private static final boolean testMode = AppContext.isTestMode();

    private final Activity activity;
    private final View rootView;
    private final ViewFlipper pageFlipper;

    // Color wheel on the basic page
    private final ColorWheelView colorWheel;

    // RGB number pickers on the basic page
    private final ScrollableNumberPicker redPicker, greenPicker, bluePicker;

    // Pattern dropdown on the basic page
    private final Spinner patternSpinner;

    // Shimmer value picker
    private final ScrollableNumberPicker shimmerPicker;

    // Intensity value picker
    private final ScrollableNumberPicker intensityPicker;

    private final SeekBar brightnessSeekBar, cyanSeekBar, magentaSeekBar, yellowSeekBar, blackSeekBar, shimmerIntensitySeekBar, shimmerGranularitySeekBar, shimmerDensitySeekBar,
            hueSeekBar, saturationSeekBar, valueSeekBar, glossSeekBar, shimmerRSeekBar, shimmerGSeekBar, shimmerBSeekBar,
            browArchSeekBar, browThicknessSeekBar, browDefinitionSeekBar, browHeadSeekBar, browTailSeekBar;

    private final View shimmerGlossView;

    /**
     * Groups that show, hide or enable several views in one call; the shimmer labels and sliders
     * are switched together from the selected pattern's shimmerEnabled flag.
     */
    private final ViewGroupFinder shimmerLabels, shimmerSliders;
    private final ViewGroupFinder browLabels;

    /**
     * Created once in the constructor and never replaced, so getDataEditor and setDataEditor
     * always work on this same panel.
     */
    private final ColorEditorPanel editorPanel;

    /**
     * The current color. Channels are kept as doubles so that scaling for brightness does not lose
     * precision between steps; they are cast to int only when drawn or shown in the pickers.
     */
    private double red, green, blue;

    // maxChannel = Math.max(r, g, b), the brightest of the three rgb values
    private double maxChannel;

    /**
     * One listener is shared by all three RGB pickers, so it reads every picker again instead of
     * trusting newValue, which belongs only to the picker that moved.
     */
    private final NumberPickerListener rgbPickerListener = new NumberPickerListener()
    {
        @Override
        public void onValueChanged(int newValue, boolean fromUser)
        {
            if (fromUser)
            {
                // After the color is stored, the brightness track, the brightness thumb position
                // and the wheel are redrawn from it; the pickers themselves already show the new
                // values.
                setRgbInts(redPicker.getValue(), greenPicker.getValue(), bluePicker.getValue());
                updateBrightnessBar();
                syncBrightness();
                updateWheel();
            }
        }

        @Override
        public void onValueChangeEnd()
        {
            colorListener.onTrackingEnd();
        }
    };

    /**
     * Scales the color by the slider position while keeping the hue. The values captured when the
     * touch starts are reused for the whole drag, so each step is computed from the original color
     * and rounding does not build up.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener()
    {
        // Snapshot taken in onStartTrackingTouch; grayscale is true when all three channels are
        // equal.
        private double startRed, startGreen, startBlue, startMax;
        boolean grayscale;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                // For a gray color the progress is used directly as every channel
                if (grayscale)
                {
                    // This branch also covers black (0,0,0), where startMax is zero and the ratio
                    // below could not be formed.
                    setRgbInts(progress, progress, progress);
                    updateBrightnessBar();
                }
                else
                {
                    // Example: start (200,100,50), startMax 200, progress 100 gives ratio 0.5 and
                    // the color (100,50,25).
                    final double ratio = progress / startMax;
                    setRgb(startRed * ratio, startGreen * ratio, startBlue * ratio);
                    updateBrightnessBar();
                }
                // setRgb -> maxChannel may changed but it is meaningless here
                maxChannel = progress;
                syncRgbPickers();
            }
        }

        // A drag can begin only after the user touches the bar, so this snapshot is always set
        // before onProgressChanged runs with fromUser true.
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            startRed = red;
            startGreen = green;
            startBlue = blue;
            grayscale = (red == green) && (green == blue);
            startMax = max(red, green, blue);
        }

        // The wheel is redrawn only once the drag ends, not on every step, and the listener then
        // learns that the change is complete.
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            updateWheel();
            colorListener.onTrackingEnd();
        }
    };

    /**
     * Each listener starts as a NONE object that does nothing, so callbacks can be fired before
     * any real listener has been set.
     */
    private ColorListener colorListener = ColorListener.NONE;

    private PatternListener patternListener = PatternListener.NONE;

    private ShimmerTrackListener shimmerListener = ShimmerTrackListener.NONE;

    private BrowTrackListener browListener = BrowTrackListener.NONE;

    /**
     * Pattern list backing the spinner; empty until setPatterns runs, in which case
     * getSelectedPattern falls back to PatternItem.EMPTY.
     */
    private List<PatternItem> patterns = Collections.emptyList();

    /**
     * Index of the pattern last accepted by the spinner listener; -1 means none yet. It is used to
     * ignore repeated callbacks for the same position.
     */
    private int selectedIndex = -1;

    /**
     * Each constant's ordinal is also the index of its child in the ViewFlipper, so the flipper's
     * children must be laid out in the order BASIC, ADVANCED.
     */
    public enum Page
    {
        BASIC
                {
                    Page nextPage()
                    {
                        return ADVANCED;
                    }

                    // Redraws the brightness track from the color first, then pushes the color
                    // into the pickers, the brightness thumb and the wheel.
                    void applyTo(ColorPickerAdjuster parent)
                    {
                        parent.updateBrightnessBar();
                        parent.syncRgbPickers();
                        parent.syncBrightness();
                        parent.updateWheel();
                    }
                },
        ADVANCED
                {
                    Page nextPage()
                    {
                        return BASIC;
                    }

                    // Updates the thumb and track colors first, then sets the CMYK and HSV slider
                    // positions that match the current RGB color.
                    void applyTo(ColorPickerAdjuster parent)
                    {
                        parent.updateAdvancedBars();
                        parent.updateCmyk();
                        parent.updateHsv();
                    }
                };

        abstract Page nextPage();

        abstract void applyTo(ColorPickerAdjuster parent);
    }

    /**
     * One entry in the pattern spinner. The two flags decide whether the shimmer sliders and the
     * gloss controls are enabled while the pattern is selected.
     */
    public static class PatternItem
    {
        /**
         * Fallback returned when no valid pattern is selected; shimmer and gloss are enabled on it
         * only in test mode.
         */
        public static PatternItem EMPTY = new PatternItem("", "", false, testMode, testMode);

        public final String name, label;

        private final boolean supported;

        private final boolean shimmerEnabled;

        private final boolean glossEnabled;

        public PatternItem(String name, String label, boolean isSupported, boolean shimmerEnabled, boolean glossEnabled)
        {
            this.name = name;
            this.label = label;
            this.supported = isSupported;
            this.shimmerEnabled = shimmerEnabled;
            this.glossEnabled = glossEnabled;
        }

        /**
         * ArrayAdapter shows each item's toString, so this text is what appears in the spinner,
         * with a suffix added for unsupported patterns.
         */
        public String toString()
        {
            return supported ? label : label + " (not supported by SDK)";
        }
    }

    /**
     * Base seek bar listener that writes the progress into a text view for every change, whether
     * made by the user or by code; subclasses add their own behavior on top.
     */
    private class ValueTextSeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        private final TextView valueText;

        /**
         * Looks the text view up under rootView, so instances can be built only after rootView has
         * been assigned in the constructor.
         */
        ValueTextSeekBarListener(int textId)
        {
            this.valueText = (TextView) findView(textId);
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            valueText.setText(String.valueOf(progress));
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    }

    /**
     * Used for the shimmer intensity, granularity, density and gloss sliders and, through
     * ShimmerChannelListener, for the shimmer RGB sliders.
     */
    private class ShimmerSeekBarListener extends ValueTextSeekBarListener
    {
        ShimmerSeekBarListener(int textId)
        {
            super(textId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            super.onProgressChanged(seekBar, progress, fromUser);
        }

        /**
         * When any one of these sliders is released, all seven current values are sent together,
         * in the order gloss, intensity, granularity, density, R, G, B.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            shimmerListener.onShimmerValuesTrackEnd(glossSeekBar.getProgress(), shimmerIntensitySeekBar.getProgress(), shimmerGranularitySeekBar.getProgress(),
                            shimmerDensitySeekBar.getProgress(), shimmerRSeekBar.getProgress(), shimmerGSeekBar.getProgress(), shimmerBSeekBar.getProgress());
        }
    }

    /**
     * Adds live thumb recoloring while the user drags a shimmer R, G or B slider.
     */
    private final class ShimmerChannelListener extends ShimmerSeekBarListener
    {
        ShimmerChannelListener(int textId)
        {
            super(textId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser)
            {
                // Only user drags recolor here; code that sets these sliders, as setShimmerRgb
                // does, has to call updateShimmerBars itself.
                updateShimmerBars();
            }
        }
    }

    /**
     * The offset changes only the number shown: with an offset of -100, a progress of 150 is
     * displayed as 50. The raw progress is what onStopTrackingTouch passes on.
     */
    private final class BrowSeekBarListener extends ValueTextSeekBarListener
    {
        private final int offset;

        BrowSeekBarListener(int textId, int offset)
        {
            super(textId);
            this.offset = offset;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            super.onProgressChanged(seekBar, progress + offset, fromUser);
            if (fromUser)
            {
                onBrowChanged();
            }
        }

        /**
         * Releasing any brow slider reports all five raw progress values together, without the
         * display offsets.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            browListener.onBrowValuesTrackEnd(browArchSeekBar.getProgress(), browThicknessSeekBar.getProgress(), browDefinitionSeekBar.getProgress(),
                            browHeadSeekBar.getProgress(), browTailSeekBar.getProgress());
        }
    }

    private void onBrowChanged()
    {
    }

    /**
     * Receives the shimmer slider values when a drag ends; NONE ignores them.
     */
    @FunctionalInterface
    interface ShimmerTrackListener
    {
        ShimmerTrackListener NONE = (gloss, intensity, granularity, density, r, g, b) -> {
        };

        void onShimmerValuesTrackEnd(int gloss, int intensity, int granularity, int density, int r, int g, int b);
    }

    /**
     * Receives the brow slider values when a drag ends; NONE ignores them.
     */
    @FunctionalInterface
    interface BrowTrackListener
    {
        BrowTrackListener NONE = (arch, thickness, definition, headLocation, tailLocation) -> {
        };

        void onBrowValuesTrackEnd(int arch, int thickness, int definition, int headLocation, int tailLocation);
    }

    private void onTestSwitchClicked(View v)
    {
        // Switches to the other page: the advanced page if the basic page is showing, otherwise
        // the basic page.
        setPage(pageFlipper.getDisplayedChild() == Page.BASIC.ordinal() ? Page.BASIC.nextPage() : Page.BASIC);
    }

    private void showBasicControls(View v)
    {
        setPatternVisible(true);

        setShimmerVisible(true);
    }

    private void showShimmer(View v)
    {
        showShimmerGloss();
    }

    private void showBrow(View v)
    {
        setBrowVisible(true);
    }

    /**
     * Each click flips the view's activated state. A click on an inactive button hides the target,
     * and a click on an active button shows it again.
     */
    private void togglePage(View v)
    {
        boolean isActive = v.isActivated();
        v.setActivated(!isActive);

        if (!ColorPickerUnit.hasSkuSets())
        {//hide pickerWindow in normal mode
            // Outside multi-color mode only the page flipper is hidden, so the switch button and
            // the other controls stay visible.
            pageFlipper.setVisibility(isActive ? View.VISIBLE : View.GONE);
        }
        else
        {//hide entire panel in multi-color
            findView(R.id.color_picker_multi_color_blender).setVisibility(isActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Expects the activity's layout to contain the colorPickerAdjuster view; every later lookup is
     * made inside that view.
     */
    ColorPickerAdjuster(Activity activity)
    {
        this(activity, activity.findViewById(R.id.colorPickerAdjuster));
    }

    /**
     * Looks up and wires every control, sets the starting color to white, styles the sliders, and
     * finally shows the basic page. setPage comes last because applyTo touches the wheel, the
     * pickers and the brightness bar, which must all be assigned by then.
     */
    private ColorPickerAdjuster(Activity activity, View rootView)
    {
        this.activity = activity;
        this.rootView = rootView;

        // ViewFlipper flips between two pages
        pageFlipper = findView(R.id.cpAdjusterViewFlipper);

        // The test buttons are shown and wired only in test mode; otherwise they keep their layout
        // visibility and have no click handlers here.
        if (testMode)
        {
            findView(R.id.cpTestButtons).setVisibility(View.VISIBLE);

            findView(R.id.cpTestSwitch).setOnClickListener(this::onTestSwitchClicked);

            findView(R.id.cpTestBasicButtons).setOnClickListener(this::showBasicControls);
            findView(R.id.cpTestShimmers).setOnClickListener(this::showShimmer);
            findView(R.id.cpTest3dBrow).setOnClickListener(this::showBrow);
        }

        // The switch button shows or hides the picker
        findView(R.id.cpSwitchButton).setOnClickListener(this::togglePage);

        colorWheel = findView(R.id.cpBasicColorWheel);
        colorWheel.setOnColorChangedListener(this::onWheelColorChanged);

        // RGB pickers
        redPicker = findView(R.id.cpBasicNumberPickerRedValue);
        greenPicker = findView(R.id.cpBasicNumberPickerGreenValue);
        bluePicker = findView(R.id.cpBasicNumberPickerBlueValue);

        redPicker.setListener(rgbPickerListener);
        greenPicker.setListener(rgbPickerListener);
        bluePicker.setListener(rgbPickerListener);

        // Pattern dropdown, populated by setPatterns
        patternSpinner = findView(R.id.cpBasicPatternSpinner);

        // Shimmer picker
        shimmerPicker = findView(R.id.cpBasicNumberPickerShimmerValue);
        // A shimmer change re-sends the current color and intensity; the shimmer value itself is
        // not part of this call.
        shimmerPicker.setListener(new NumberPickerListener()
        {
            @Override
            public void onValueChanged(int newValue, boolean fromUser)
            {
                colorListener.onColorChanged(red, green, blue, intensityPicker.getValue());
            }

            @Override
            public void onValueChangeEnd()
            {
                colorListener.onTrackingEnd();
            }
        });

        // Intensity picker
        intensityPicker = findView(R.id.cpBasicNumberPickerIntensityValue);
        // Unlike the shimmer listener, this one passes the new picker value straight through as
        // the intensity.
        intensityPicker.setListener(new NumberPickerListener()
        {
            @Override
            public void onValueChanged(int newValue, boolean fromUser)
            {
                colorListener.onColorChanged(red, green, blue, newValue);
            }

            @Override
            public void onValueChangeEnd()
            {
                colorListener.onTrackingEnd();
            }
        });

        // Brightness slider
        brightnessSeekBar = findView(R.id.cpBasicBrightnessSeekBar);
        // Programmatic setProgress calls reach this listener with fromUser false, so
        // syncBrightness does not start another color update.
        brightnessSeekBar.setOnSeekBarChangeListener(brightnessListener);

        // CMYK sliders, between 0 and 100
        cyanSeekBar = findView(R.id.cpAdvancedCyanSeekBar);
        magentaSeekBar = findView(R.id.cpAdvancedMagentaSeekBar);
        yellowSeekBar = findView(R.id.cpAdvancedYellowSeekBar);
        blackSeekBar = findView(R.id.cpAdvancedBlackSeekBar);

        // Shimmer section
        shimmerIntensitySeekBar = findView(R.id.cpAdvancedShimmerIntensitySeekBar);
        shimmerGranularitySeekBar = findView(R.id.cpAdvancedShimmerGranularitySeekBar);
        shimmerDensitySeekBar = findView(R.id.cpAdvancedShimmerDensitySeekBar);

        // HSV sliders
        hueSeekBar = findView(R.id.cpAdvancedHueSeekBar);
        saturationSeekBar = findView(R.id.cpAdvancedSaturationSeekBar);
        valueSeekBar = findView(R.id.cpAdvancedValueSeekBar);
        glossSeekBar = findView(R.id.cpAdvancedGlossSeekBar);
        shimmerRSeekBar = findView(R.id.cpAdvancedShimmerRSeekBar);
        shimmerGSeekBar = findView(R.id.cpAdvancedShimmerGSeekBar);
        shimmerBSeekBar = findView(R.id.cpAdvancedShimmerBSeekBar);

        // Brow section
        browArchSeekBar = findView(R.id.cpAdvancedBrowArchSeekBar);
        browThicknessSeekBar = findView(R.id.cpAdvancedBrowThicknessSeekBar);
        browDefinitionSeekBar = findView(R.id.cpAdvancedBrowDefinitionSeekBar);
        browHeadSeekBar = findView(R.id.cpAdvancedBrowHeadLocationSeekBar);
        browTailSeekBar = findView(R.id.cpAdvancedBrowTailLocationSeekBar);

        // Each CMYK and HSV slider gets its own listener instance, bound to the text view that
        // shows its number.
        cyanSeekBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedCyanValueText));
        magentaSeekBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedMagentaValueText));
        yellowSeekBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedYellowValueText));
        blackSeekBar.setOnSeekBarChangeListener(new CmykSeekBarListener(R.id.cpAdvancedBlackValueText));

        hueSeekBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedHueValueText));
        saturationSeekBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedSaturationValueText));
        valueSeekBar.setOnSeekBarChangeListener(new HsvSeekBarListener(R.id.cpAdvancedValueValueText));

        // Shimmer/gloss container
        shimmerGlossView = findView(R.id.cpAdvancedShimmerGloss);

        shimmerLabels = ViewGroupFinder.fromIds(rootView,
                R.id.cpAdvancedShimmerIntensity, R.id.cpAdvancedShimmerGranularity, R.id.cpAdvancedShimmerDensity, R.id.cpAdvancedShimmerR, R.id.cpAdvancedShimmerG,
                R.id.cpAdvancedShimmerB);
        shimmerSliders = ViewGroupFinder.fromViews(shimmerIntensitySeekBar, shimmerGranularitySeekBar, shimmerDensitySeekBar, shimmerRSeekBar, shimmerGSeekBar, shimmerBSeekBar);

        browLabels = ViewGroupFinder.fromIds(rootView,
                R.id.cpAdvancedBrowArch, R.id.cpAdvancedBrowThickness, R.id.cpAdvancedBrowDefinition, R.id.cpAdvancedBrowHeadLocation,
                R.id.cpAdvancedBrowTailLocation);

        // Runs after intensityPicker is assigned, because setRgb reads it. colorListener is still
        // NONE here, so this starting white is not reported to anyone.
        setRgb(255, 255, 255);

        SeekBarStyler.setThumbColor(brightnessSeekBar, Color.WHITE, false);

        SeekBarStyler.setTrackGradient(brightnessSeekBar, new int[]{Color.BLACK, Color.WHITE}, false);

        SeekBarStyler.setTrackColor(cyanSeekBar, Color.CYAN);
        SeekBarStyler.setTrackColor(magentaSeekBar, Color.MAGENTA);
        SeekBarStyler.setTrackColor(yellowSeekBar, Color.YELLOW);
        SeekBarStyler.setTrackGradient(blackSeekBar, new int[]{Color.WHITE, Color.BLACK}, false);

        SeekBarStyler.setHueTrack(hueSeekBar);

        SeekBarStyler.setTrackGradient(saturationSeekBar, new int[]{Color.WHITE, Color.BLACK}, false);
        SeekBarStyler.setChannelTrackColor(valueSeekBar, Color.WHITE);

        SeekBarStyler.setThumbColor(cyanSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(magentaSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(yellowSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(blackSeekBar, Color.WHITE, false);

        SeekBarStyler.setThumbColor(hueSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(saturationSeekBar, Color.WHITE, false);
        SeekBarStyler.setThumbColor(valueSeekBar, Color.WHITE, false);

        // Both init methods are called after all slider fields are assigned, since their listeners
        // read other sliders when they fire.
        initShimmerListeners();
        initBrowListeners();

        // Created before setPage so that getDataEditor and setDataEditor always find a panel.
        editorPanel = new ColorEditorPanel(rootView);

        setPage(Page.BASIC);
    }

    /**
     * Handles changes from the wheel; changes made by code (fromUser false) are ignored so
     * updateWheel does not loop back. trackStop marks the end of a drag, and only then is the
     * listener told the change is finished.
     */
    private void onWheelColorChanged(int wheelColor, boolean fromUser, boolean trackStop)
    {
        if (fromUser)
        {
            // The wheel picks the hue, and applyColor keeps the current brightness, so the
            // brightness bar and the pickers are synced afterwards.
            applyColor(wheelColor);
            syncBrightness();
            syncRgbPickers();
            if (trackStop)
            {
                colorListener.onTrackingEnd();
            }
        }
    }

    /**
     * Returns whatever DataEditCenter the panel currently holds, which may be null before
     * setDataEditor runs.
     */
    public DataEditCenter getDataEditor()
    {
        return editorPanel != null ? editorPanel.getDataEditCenter() : null;
    }

    private void initShimmerListeners()
    {
        shimmerIntensitySeekBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerIntensityValueText));
        shimmerGranularitySeekBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerGranularityValueText));
        shimmerDensitySeekBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedShimmerDensityValueText));
        glossSeekBar.setOnSeekBarChangeListener(new ShimmerSeekBarListener(R.id.cpAdvancedGlossValueText));

        shimmerRSeekBar.setOnSeekBarChangeListener(new ShimmerChannelListener(R.id.cpAdvancedShimmerRValueText));
        shimmerGSeekBar.setOnSeekBarChangeListener(new ShimmerChannelListener(R.id.cpAdvancedShimmerGValueText));
        shimmerBSeekBar.setOnSeekBarChangeListener(new ShimmerChannelListener(R.id.cpAdvancedShimmerBValueText));

        SeekBarStyler.setChannelTrackColor(shimmerRSeekBar, Color.RED);
        SeekBarStyler.setChannelTrackColor(shimmerGSeekBar, Color.GREEN);
        SeekBarStyler.setChannelTrackColor(shimmerBSeekBar, Color.BLUE);

        SeekBarStyler.setThumbColor(shimmerRSeekBar, Color.BLACK, false);
        SeekBarStyler.setThumbColor(shimmerGSeekBar, Color.BLACK, false);
        SeekBarStyler.setThumbColor(shimmerBSeekBar, Color.BLACK, false);
    }

    private void initBrowListeners()
    {
        browArchSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowArchValueText, -100));
        browThicknessSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowThicknessValueText, -100));
        browDefinitionSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowDefinitionValueText, 0));
        browHeadSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowHeadLocationValueText, -100));
        browTailSeekBar.setOnSeekBarChangeListener(new BrowSeekBarListener(R.id.cpAdvancedBrowTailLocationValueText, -100));

        SeekBarStyler.setCenterTrackColor(browArchSeekBar, ResourceColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        SeekBarStyler.setCenterTrackColor(browThicknessSeekBar, ResourceColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
    }

    /**
     * Shows the shimmer section and loads a palette's shimmer settings into the sliders; the
     * palette color fills the shimmer R, G and B sliders.
     */
    void applyShimmerData(YmkDatabase.PaletteInfos.PaletteInfo paletteData)
    {
        showShimmerGloss();

        shimmerIntensitySeekBar.setProgress(paletteData.getShimmerIntensity());
        shimmerGranularitySeekBar.setProgress(paletteData.getShimmerGranularity());
        shimmerDensitySeekBar.setProgress(paletteData.getShimmerDensity());
        glossSeekBar.setProgress(paletteData.getGloss());

        int rgb = paletteData.getColor();
        // Goes through setShimmerRgb so the thumbs are recolored; setProgress from code would not
        // trigger ShimmerChannelListener's recoloring.
        setShimmerRgb(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    /**
     * Values are raw slider progress, not the offset numbers shown in the text views.
     */
    void setBrowValues(int archValue, int thickValue, int definitionValue, int headLocValue, int tailLocValue)
    {
        browArchSeekBar.setProgress(archValue);
        browThicknessSeekBar.setProgress(thickValue);
        browDefinitionSeekBar.setProgress(definitionValue);
        browHeadSeekBar.setProgress(headLocValue);
        browTailSeekBar.setProgress(tailLocValue);
    }

    private void showShimmerGloss()
    {
        shimmerGlossView.setVisibility(View.VISIBLE);
        shimmerLabels.show();
    }

    /**
     * Sets the three shimmer channel sliders and then recolors their thumbs to the combined color,
     * because programmatic progress changes skip the user-only recoloring.
     */
    private void setShimmerRgb(int r, int g, int b)
    {
        shimmerRSeekBar.setProgress(r);
        shimmerGSeekBar.setProgress(g);
        shimmerBSeekBar.setProgress(b);
        updateShimmerBars();
    }

    /**
     * Applies a wheel color at the current brightness. The channels are scaled with the old
     * maxChannel, since the arguments are evaluated before setRgb recomputes it.
     */
    private void applyColor(int rgb)
    {
        setRgb(scaleChannel(Color.red(rgb)), scaleChannel(Color.green(rgb)), scaleChannel(Color.blue(rgb)));
        updateBrightnessBar();
    }

    /**
     * Example: with maxChannel 128, a wheel channel of 255 becomes 128 and a channel of 0 stays 0,
     * so a wheel red (255,0,0) becomes (128,0,0).
     */
    private double scaleChannel(int channelValue)
    {
        return channelValue * maxChannel / 255;
    }

    /**
     * The double channels are truncated, so 127.9 is drawn as 127.
     */
    private int getColor()
    {
        return Color.rgb((int) red, (int) green, (int) blue);
    }

    /**
     * Widens integer picker or slider values to the double form that setRgb stores.
     */
    void setRgbInts(int r, int g, int b)
    {
        setRgb(r, g, b);
    }

    /**
     * Stores the channel values, recomputes maxChannel and notifies the color listener.
     */
    void setRgb(double r, double g, double b)
    {
        red = r;
        green = g;
        blue = b;
        maxChannel = max(r, g, b);
        // Every color change is reported together with the intensity picker's current value, so
        // any caller that changes the color also reports the intensity.
        colorListener.onColorChanged(r, g, b, intensityPicker.getValue());
        Log.d("ColorPickerAdjuster", "[setRgb] rgb=" + r + "\t," + g + "\t," + b);
    }

    void setColorListener(ColorListener colorListener)
    {
        // Unlike the other setters, this one refuses null, so colorListener can always be called
        // without a check.
        this.colorListener = Objects.requireNonNull(colorListener);
    }

    void setPatternListener(PatternListener patternListener)
    {
        this.patternListener = patternListener;
    }

    void setShimmerListener(ShimmerTrackListener shimmerListener)
    {
        this.shimmerListener = shimmerListener;
    }

    void setBrowListener(BrowTrackListener browListener)
    {
        this.browListener = browListener;
    }

    /**
     * Hands the editor to the panel, sends the panel's color events through colorListener, and
     * hides the page flipper.
     */
    void setDataEditor(DataEditCenter editor)
    {
        editorPanel.setDataEditCenter(editor);
        editorPanel.setListener(new ColorEditorPanel.EditorListener()
        {
            @Override
            public void onColorReset()
            {
                // A reset reports the adjuster's stored color and intensity again rather than a
                // color from the panel.
                colorListener.onColorChanged(red, green, blue, getIntensityValue());
            }

            @Override
            public void onColorSelected(YMKPrimitiveData.DetectedColor selectedColor)
            {
                // The detected color's own intensity is sent, not the intensity picker's value,
                // and the stored red, green and blue are left unchanged.
                colorListener.onColorChanged(selectedColor.getRed(), selectedColor.getGreen(), selectedColor.getBlue(), selectedColor.getIntensity());
            }
        });
        pageFlipper.setVisibility(View.GONE);
    }

    /**
     * The thumb shows the current color, and the track runs from black to the same hue at full
     * brightness, which is what the slider moves through.
     */
    private void updateBrightnessBar()
    {
        final int backgroundColor = getColor();
        int fillColor;

        // Find the ratio to multiply rgb by to get max
        double scale = 255 / max(red, green, blue);
        // Example: (100,50,25) has max 100, so scale is 2.55 and the fill color is (255,127,63).
        fillColor = Color.rgb((int) (red * scale), (int) (green * scale), (int) (blue * scale));

        SeekBarStyler.setThumbColor(brightnessSeekBar, backgroundColor, true);
        SeekBarStyler.setTrackGradient(brightnessSeekBar, new int[]{Color.BLACK, fillColor}, true);
    }

    /**
     * Recolors the advanced page: the saturation track runs from white to the current color, the
     * value track from black to the full-brightness color, and every CMYK and HSV thumb shows the
     * current color.
     */
    private void updateAdvancedBars()
    {
        final int backgroundColor = getColor();
        int fillColor;

        // Find the ratio to multiply rgb by to get max
        double scale = 255 / max(red, green, blue);
        fillColor = Color.rgb((int) (red * scale), (int) (green * scale), (int) (blue * scale));

        // Set HSV seekbars
        SeekBarStyler.setTrackGradient(saturationSeekBar, new int[]{Color.WHITE, backgroundColor}, true);
        SeekBarStyler.setTrackGradient(valueSeekBar, new int[]{Color.BLACK, fillColor}, true);

        SeekBarStyler.setThumbColor(cyanSeekBar, backgroundColor, true);
        SeekBarStyler.setThumbColor(magentaSeekBar, backgroundColor, true);
        SeekBarStyler.setThumbColor(yellowSeekBar, backgroundColor, true);
        SeekBarStyler.setThumbColor(blackSeekBar, backgroundColor, true);
        SeekBarStyler.setThumbColor(hueSeekBar, backgroundColor, true);
        SeekBarStyler.setThumbColor(saturationSeekBar, backgroundColor, true);
        SeekBarStyler.setThumbColor(valueSeekBar, backgroundColor, true);
    }

    /**
     * The thumb color of each shimmer channel slider is the RGB made from all three shimmer
     * sliders, so moving one changes all three thumbs.
     */
    private void updateShimmerBars()
    {
        int backgroundColor = Color.rgb(shimmerRSeekBar.getProgress(), shimmerGSeekBar.getProgress(), shimmerBSeekBar.getProgress());

        SeekBarStyler.setThumbColor(shimmerRSeekBar, backgroundColor, true);
        SeekBarStyler.setThumbColor(shimmerGSeekBar, backgroundColor, true);
        SeekBarStyler.setThumbColor(shimmerBSeekBar, backgroundColor, true);
    }

    /**
     * Channels are truncated to ints for the pickers. The second argument is false, and
     * rgbPickerListener acts only when fromUser is true.
     */
    private void syncRgbPickers()
    {
        redPicker.setValue((int) red, false);
        greenPicker.setValue((int) green, false);
        bluePicker.setValue((int) blue, false);
    }

    /**
     * The brightness slider's position is the brightest channel, from 0 to 255.
     */
    private void syncBrightness()
    {
        brightnessSeekBar.setProgress((int) maxChannel);
    }

    private void updateWheel()
    {
        colorWheel.setColor(getColor());
    }

    /**
     * Converts the current RGB color to CMYK percentages for the four sliders. K is one minus the
     * brightest channel, and C, M and Y are found relative to what is left.
     */
    private void updateCmyk()
    {
        double r = red / 255.0;
        double g = green / 255.0;
        double b = blue / 255.0;
        double k = 1.0 - max(r, g, b);

        // Example: red (255,0,0) gives k 0, c 0, m 1, y 1, so the sliders read 0, 100, 100, 0.
        double c = (1.0 - r - k) / (1.0 - k);
        double m = (1.0 - g - k) / (1.0 - k);
        double y = (1.0 - b - k) / (1.0 - k);

        cyanSeekBar.setProgress((int) (c * 100));
        magentaSeekBar.setProgress((int) (m * 100));
        yellowSeekBar.setProgress((int) (y * 100));
        blackSeekBar.setProgress((int) (k * 100));
    }

    /**
     * Converts the current RGB color to hue in degrees and saturation and value in percent for the
     * HSV sliders; a gray color keeps hue 0.
     */
    private void updateHsv()
    {
        double min = min(red, green, blue);
        double max = max(red, green, blue);
        double delta = max - min;

        // Saturation is zero for black, which also avoids dividing by a max of zero.
        double sat = (max == 0) ? 0 : delta / max * 100;
        double hue = 0;

        if (min != max)
        {
            if (red == max)
            {
                // In the red sector the result can be negative, and it is wrapped by adding 360
                // below. Example: (255,0,128) gives -128/255, about -30 degrees, which becomes
                // about 330.
                hue = (green - blue) / delta;
            }
            else if (green == max)
            {
                hue = 2 + (blue - red) / delta;
            }
            else if (blue == max)
            {
                hue = 4 + (red - green) / delta;
            }

            // Example: (255,128,0) has red as its max and delta 255, so hue is 128/255 times 60,
            // about 30.1, and the slider is set to 30.
            hue = min(hue * 60, 360);
            if (hue < 0)
            {
                hue += 360;
            }
        }

        // Value is the brightest channel as a percentage of 255; 255 gives 100.
        double val = max / 255.0 * 100;

        hueSeekBar.setProgress((int) (hue));
        saturationSeekBar.setProgress((int) (sat));
        valueSeekBar.setProgress((int) (val));
    }

    /**
     * Fills the spinner with the items and selects selectedIndex, then replaces the item listener
     * and refreshes the shimmer and gloss controls for that selection.
     */
    final void setPatterns(List<PatternItem> patterns, int selectedIndex)
    {
        Log.d("ColorPickerAdjuster", "[setPatternList] list.size()" + patterns.size() + " selectedPosition=" + selectedIndex);
        setPatternVisible(true);

        this.patterns = patterns;
        this.selectedIndex = selectedIndex;

        // The spinner text comes from each item's toString, so unsupported patterns are labeled as
        // such.
        final ArrayAdapter<PatternItem> adapter = new ArrayAdapter<>(activity, R.layout.color_picker_spinner_text, patterns);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternSpinner.setAdapter(adapter);
        // The selection is set before the listener is installed, and selectedIndex already holds
        // it, so a callback the spinner later reports for this same position is dropped by the
        // guard below.
        patternSpinner.setSelection(selectedIndex);
        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (ColorPickerAdjuster.this.selectedIndex == position)
                {
                    return;
                }

                // The index is checked against the stored list, so a position outside it is only
                // logged and no listener is called.
                if (position >= 0 && position < ColorPickerAdjuster.this.patterns.size())
                {
                    ColorPickerAdjuster.this.selectedIndex = position;

                    updatePatternControls();

                    shimmerGlossView.setEnabled(getSelectedPattern().glossEnabled);

                    // The shimmer labels follow shimmerEnabled, as the shimmer sliders do.
                    shimmerLabels.setEnabled(getSelectedPattern().shimmerEnabled);

                    // The listener is called only after the controls reflect the new pattern.
                    patternListener.onPatternChanged(ColorPickerAdjuster.this.patterns.get(position));
                }
                else
                {
                    Log.e("ColorPickerAdjuster", "invalid pattern position=" + position);
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                Log.e("ColorPickerAdjuster", "nothing selected");
            }
        });

        updatePatternControls();
    }

    /**
     * Enables or disables the gloss container and slider from glossEnabled, and the shimmer labels
     * and sliders from shimmerEnabled, all taken from the spinner's current item.
     */
    private void updatePatternControls()
    {
        shimmerGlossView.setEnabled(getSelectedPattern().glossEnabled);
        glossSeekBar.setEnabled(getSelectedPattern().glossEnabled);
        shimmerLabels.setEnabled(getSelectedPattern().shimmerEnabled);
        shimmerSliders.setEnabled(getSelectedPattern().shimmerEnabled);
    }

    private PatternItem getSelectedPattern()
    {
        // Reads the spinner's position rather than selectedIndex, so the answer follows what the
        // spinner is showing.
        final int selected = patternSpinner.getSelectedItemPosition();
        if (selected >= 0 && selected < patterns.size())
        {
            return patterns.get(selected);
        }
        else
        {
            Log.e("ColorPickerAdjuster", "[getSelectedPattern] no pattern selected");
            // Returned for -1 or any position past the end of the list, including an empty list.
            return PatternItem.EMPTY;
        }
    }

    /**
     * Shows or hides the spinner together with its icon and caption so they never get out of step.
     */
    private void setPatternVisible(boolean visible)
    {
        final int vis = visible ? View.VISIBLE : View.GONE;

        patternSpinner.setVisibility(vis);

        findView(R.id.cpBasicPatternSpinnerIcon).setVisibility(vis);
        findView(R.id.cpBasicTextPattern).setVisibility(vis);
    }

    /**
     * Hides the shimmer picker and its caption together; the advanced shimmer sliders are not
     * affected.
     */
    final void setShimmerVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.GONE;

        shimmerPicker.setVisibility(visibility);
        findView(R.id.cpBasicTextShimmer).setVisibility(visibility);
    }

    /**
     * Changes only the brow label group; the brow sliders are not switched here.
     */
    final void setBrowVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.GONE;

        browLabels.setVisibility(visibility);
    }

    /**
     * Values outside the picker's range are logged and dropped, leaving the current value as it
     * is.
     */
    public final void setShimmerValue(int val)
    {
        if (shimmerPicker.getMinValue() <= val && val <= shimmerPicker.getMaxValue())
        {
            shimmerPicker.setValue(val, false);
        }
        else
        {
            Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + shimmerPicker.getMinValue() + "," + shimmerPicker.getMaxValue() + ")");
        }
    }

    public final int getShimmerValue()
    {
        return shimmerPicker.getValue();
    }

    /**
     * Same range check as setShimmerValue. The change is made with false as the second argument
     * and does not call colorListener here.
     */
    public final void setIntensityValue(int val)
    {
        if (intensityPicker.getMinValue() <= val && val <= intensityPicker.getMaxValue())
        {
            intensityPicker.setValue(val, false);
        }
        else
        {
            Log.e("ColorPickerAdjuster", "out of range, (min,max)=(" + intensityPicker.getMinValue() + "," + intensityPicker.getMaxValue() + ")");
        }
    }

    public final int getIntensityValue()
    {
        return intensityPicker.getValue();
    }

    // package only
    final void setPage(Page page)
    {
        // The flipper child is selected by ordinal, and then the page redraws itself from the
        // stored color.
        pageFlipper.setDisplayedChild(page.ordinal());
        page.applyTo(this);
    }

    final void refreshPage()
    {
        // Redraws whichever page is showing, for use after the color has been changed from
        // outside.
        getCurrentPage().applyTo(this);
    }

    private ColorPickerAdjuster.Page getCurrentPage()
    {
        // Maps the flipper's displayed child back to a Page by ordinal, the reverse of setPage.
        return ColorPickerAdjuster.Page.values()[pageFlipper.getDisplayedChild()];
    }

    /**
     * The result is cast to whatever type the caller assigns it to; a wrong ID or type fails only
     * when the view is used.
     */
    private <T extends View> T findView(int id)
    {
        return rootView.findViewById(id);
    }

    @FunctionalInterface
    interface PatternListener
    {
        PatternListener NONE = pattern -> {
        };

        void onPatternChanged(PatternItem pattern);
    }

    interface ColorListener
    {
        ColorListener NONE = new ColorListener()
        {
            @Override
            public void onTrackingEnd()
            {
            }

            @Override
            public void onColorChanged(double r, double g, double b, double intensity)
            {
            }
        };

        /**
         * Fired when the user finishes changing a value.
         */
        void onTrackingEnd();

        /**
         * Called when the color or the intensity changes. rgb is not normalized, ie (255,255,255)
         * and (35,25,25) could both be valid.
         *
         * @param r         the red channel value
         * @param g         the green channel value
         * @param b         the blue channel value
         * @param intensity the intensity param
         */
        void onColorChanged(double r, double g, double b, double intensity);
    }

    /**
     * Returns the largest argument; with no arguments it returns Integer.MIN_VALUE.
     */
    public static double max(double... nums)
    {
        double max = Integer.MIN_VALUE;
        for (double num : nums)
        {
            max = Math.max(num, max);
        }
        return max;
    }

    /**
     * Returns the smallest argument; with no arguments it returns Integer.MAX_VALUE.
     */
    public static double min(double... nums)
    {
        double max = Integer.MAX_VALUE;
        for (double num : nums)
        {
            max = Math.min(num, max);
        }
        return max;
    }

    /**
     * Turns the three HSV slider positions into RGB through the six-sector hue formula, then
     * redraws the advanced bars and the CMYK sliders. The HSV sliders are not recalculated, so the
     * user's positions stay as set.
     */
    private final class HsvSeekBarListener extends ValueTextSeekBarListener
    {
        HsvSeekBarListener(int textId)
        {
            super(textId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            super.onProgressChanged(seekBar, progress, fromUser);

            if (fromUser)
            {
                // h is a fraction of a full turn, s a 0 to 1 fraction, and v is scaled to 0 to 255
                // so the results match the channel range.
                double h = hueSeekBar.getProgress() / 360.0, s = saturationSeekBar.getProgress() / 100.0, v = 255 * (valueSeekBar.getProgress() / 100.0);

                // i is the 60-degree sector of the hue and ff the position inside it. Example: hue
                // 30, saturation 100, value 100 gives hh 0.5, i 0 and ff 0.5, so case 0 sets (255,
                // 127.5, 0).
                double hh = h * 6;
                int i = (int) hh;
                double ff = hh - i;
                double p = v * (1.0 - s);

                switch (i)
                {
                    case 0:
                        setRgb(v, v * (1.0 - s * (1.0 - ff)), p);
                        break;
                    case 1:
                        setRgb(v * (1.0 - s * ff), v, p);
                        break;
                    case 2:
                        setRgb(p, v, v * (1.0 - s * (1.0 - ff)));
                        break;
                    case 3:
                        setRgb(p, v * (1.0 - s * ff), v);
                        break;
                    case 4:
                        setRgb(v * (1.0 - s * (1.0 - ff)), p, v);
                        break;
                    case 5:
                        setRgb(v, p, v * (1.0 - s * ff));
                        break;
                    // A hue progress of 360 or more gives i 6 or higher and ends here, so setRgb
                    // is not called and the bars below are redrawn from the unchanged color.
                    default:
                        Log.e("ColorPickerAdjuster", "Something went wrong when converting from HSV to RGB. Input was " + h + ", " + s + ", " + v);
                }

                updateAdvancedBars();
                updateCmyk();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            colorListener.onTrackingEnd();
        }
    }

    /**
     * Turns the four CMYK slider positions into RGB, then redraws the advanced bars and the HSV
     * sliders; the CMYK sliders themselves are left where the user put them.
     */
    private final class CmykSeekBarListener extends ValueTextSeekBarListener
    {
        CmykSeekBarListener(int textId)
        {
            super(textId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            super.onProgressChanged(seekBar, progress, fromUser);
            if (fromUser)
            {
                int c = cyanSeekBar.getProgress();
                int m = magentaSeekBar.getProgress();
                int y = yellowSeekBar.getProgress();
                // k holds what the black slider leaves, in percent: black 0 gives 100 and black
                // 100 gives 0.
                int k = (100 - blackSeekBar.getProgress());
                // Each channel is (100 minus its ink) times 255 times k divided by 10000. Example:
                // cyan 0, magenta 100, yellow 100, black 0 gives (255,0,0).
                setRgb((100 - c) * 255 * k / 10000.0, (100 - m) * 255 * k / 10000.0, (100 - y) * 255 * k / 10000.0);

                updateAdvancedBars();
                updateHsv();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            colorListener.onTrackingEnd();
        }
    }
}
