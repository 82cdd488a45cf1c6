package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pf.ymk.model.SkuBeautyMode;

import java.util.Locale;

/** Screen-reader helpers: reading order, spoken announcements, focus and feature names. */
public final class AccessibilityText {
    private AccessibilityText() {
    }

    /** Makes the screen reader visit the view after the view with the given id. */
    public static void setTraversalAfter(View view, int afterId) {
        if (view != null) {
            view.setAccessibilityTraversalAfter(afterId);
        }
    }

    public static void announce(View view, CharSequence text) {
        if (view != null) {
            view.announceForAccessibility(text);
        }
    }

    /** Moves the screen reader's focus to the view. */
    public static void requestFocus(View view) {
        performAction(view, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
    }

    public static void requestFocus(Activity activity, int viewId) {
        requestFocus(activity.findViewById(viewId));
    }

    public static boolean performAction(View view, int action, Bundle arguments) {
        return view != null && view.performAccessibilityAction(action, arguments);
    }

    /** The feature's name to read out, e.g. EYE_SHADOW gives "Eye shadow". */
    public static String getFeatureName(SkuBeautyMode.FeatureMode mode) {
        String words = mode.name().replace('_', ' ').toLowerCase(Locale.US);
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
