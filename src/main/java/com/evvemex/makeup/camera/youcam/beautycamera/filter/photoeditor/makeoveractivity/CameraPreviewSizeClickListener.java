/*
 * Builds and shows a single-choice dialog of camera preview sizes for the test settings page. On
 * each click it opens the camera chosen by CameraUtils.getCameraId(1) and reads that camera's
 * supported preview sizes. It keeps only the sizes that equal an encoding profile size from
 * LiveMakeupBenchmark and formats them as "WxH" strings after a leading "Disabled" entry. The
 * options list and the selected index are package-visible fields shared with
 * CameraPreviewSizeDialogListener. That listener reads the chosen string back and writes it to
 * TestConfigHelper.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import w.dialogs.AlertDialog;

class CameraPreviewSizeClickListener implements View.OnClickListener {
    /**
     * Rebuilt on every click: "Disabled" comes first, then one "WxH" string per matching size.
     * CameraPreviewSizeDialogListener indexes this list with the dialog's position.
     */
    List<String> options;
    final TestSettingActivity owner;
    /**
     * Position in options of the size that equals the stored preview width and height. Starts at
     * -1, and loadPreviewSizes leaves it at 0, the "Disabled" entry, when nothing matches.
     */
    int selectedPreviewIndex;

    CameraPreviewSizeClickListener(TestSettingActivity owner) {
        this.owner = owner;
        selectedPreviewIndex = -1;
    }

    private void loadPreviewSizes() {
        // Reset before the scan, so a size matched on an earlier click is not kept when the stored
        // size has changed since.
        selectedPreviewIndex = -1;
        options = new ArrayList<>();
        List<Point> profileSizes = filterSupportedSizes(getCameraSizes());
        for (int i = 0; i < profileSizes.size(); i++) {
            Point g = profileSizes.get(i);
            options.add(String.format(Locale.US, "%dx%d", g.x, g.y));
            // If two sizes could both match, the later index wins, because the loop keeps
            // overwriting selectedPreviewIndex.
            if (g.x == TestConfigHelper.getInstance().getCameraPreviewWidth() && g.y == TestConfigHelper.getInstance().getCameraPreviewHeight()) {
                selectedPreviewIndex = i;
            }
        }
        // Shifted by one because "Disabled" is inserted at position 0 next. No match turns -1 into
        // 0, so "Disabled" is checked. A match at index 2 becomes 3, which is where that "WxH"
        // string sits after the insert.
        selectedPreviewIndex += 1;
        options.add(0, "Disabled");
    }

    /**
     * Opens the camera only to read its parameters, and always releases it in finally. Any
     * failure, including Camera.open throwing, is logged and yields an empty list, so the dialog
     * then offers only "Disabled".
     */
    private Iterable<Camera.Size> getCameraSizes() {
        int currentCameraId = CameraUtils.getCameraId(1);
        Camera camera = null;
        try {
            camera = Camera.open(currentCameraId);
            return camera.getParameters().getSupportedPreviewSizes();
        } catch (Throwable e) {
            Log.e("TestSettingActivity", "onCameraPreviewSizeClick", e);
            return Collections.emptyList();
        } finally {
            if (camera != null) {
                try {
                    camera.release();
                } catch (Exception e) {
                    Log.e("TestSettingActivity", "onCameraPreviewSizeClick::release", e);
                }
            }
        }
    }

    /**
     * Keeps the camera's order and drops every size whose width and height equal no profile size.
     * The match relies on Point equality by x and y.
     */
    private List<Point> filterSupportedSizes(Iterable<Camera.Size> cameraSizes) {
        return FluentIterable.from(cameraSizes)
                .transform(size -> toPoint(size))
                .filter(Predicates.in(supportedProfileSizes()))
                .toList();
    }

    private static Point toPoint(Camera.Size size) {
        ActivityIntentSource.checkNotNull(size);
        return new Point(size.width, size.height);
    }

    /**
     * Collects the width and height of every EncodingProfile constant into a set. Duplicate
     * profile sizes collapse into one entry.
     */
    private Collection<Point> supportedProfileSizes() {
        return FluentIterable.from(LiveMakeupBenchmark.EncodingProfile.values())
                .transform(profile -> profileToPoint(profile))
                .toSet();
    }

    private static Point profileToPoint(LiveMakeupBenchmark.EncodingProfile p) {
        ActivityIntentSource.checkNotNull(p);
        return new Point(p.width, p.height);
    }

    @Override
    public void onClick(final View preferenceRow) {
        // Reloads on every click so the checked entry follows the size most recently stored by the
        // dialog listener.
        loadPreviewSizes();
        new AlertDialog.Builder(owner)
                .singleChoiceItems(options, selectedPreviewIndex, new CameraPreviewSizeDialogListener(this, preferenceRow))
                .setTitle(R.string.test_setting_camera_preview_size)
                .show();
    }
}
