/*
 * Builds a one-line text dialog that closes in three ways: a tap on the text, a touch outside the
 * window, or a timer started each time the dialog starts.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

/** Tells that the eye-shadow palette went into the Favorite category; closes by itself or on touch. */
public class FavoritePaletteSavedDialog extends Dialog {
    /**
     * Time the dialog stays up before the timer closes it, in milliseconds: 1500 ms is 1.5
     * seconds.
     */
    private static final long SHOW_MS = 1500;

    public FavoritePaletteSavedDialog(Activity activity) {
        super(activity);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(getContext());
        text.setText(R.string.eye_shadow_category_favorite);
        text.setOnClickListener(v -> dismiss());
        setContentView(text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isShowing check skips the timed dismiss when a touch has already closed the dialog.
        getWindow().getDecorView().postDelayed(() -> {
            if (isShowing()) {
                dismiss();
            }
        }, SHOW_MS);
    }
}
