/*
 * Dialog with a negative and a positive button, built through a nested builder that collects the
 * activity, the two click listeners and whether the dialog can be cancelled. The private
 * constructor copies those settings into final fields, and onCreate, after super.onCreate,
 * attaches the listeners to the two buttons. A null listener is replaced by a shared no-op
 * listener, so the click handlers need no null check. The buttons do not dismiss the dialog
 * themselves; closing it is left to the listeners.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import w.dialogs.BaseDialog;

public class LocationPromotionDialog extends BaseDialog {
    public static class LocationPromotionBuilder {
        private final Activity activity;
        private DialogInterface.OnClickListener positiveListener = noOpListener;
        private DialogInterface.OnClickListener negativeListener = noOpListener;
        /**
         * Defaults to true; applied through setCancelable in the dialog constructor.
         */
        private boolean cancelable = true;

        public LocationPromotionBuilder(Activity activity) {
            this.activity = activity;
        }

        public LocationPromotionBuilder setPositiveButton(DialogInterface.OnClickListener listener) {
            positiveListener = listener == null ? noOpListener : listener;
            return this;
        }

        public LocationPromotionBuilder setNegativeButton(DialogInterface.OnClickListener listener) {
            negativeListener = listener == null ? noOpListener : listener;
            return this;
        }

        public LocationPromotionBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call creates a new dialog from the builder's current settings.
         */
        public LocationPromotionDialog build() {
            return new LocationPromotionDialog(this);
        }
    }

    /**
     * Shared by every builder and dialog as the default for both buttons, so an unset button click
     * does nothing.
     */
    private static final DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private final DialogInterface.OnClickListener negativeListener;

    private final DialogInterface.OnClickListener positiveListener;

    private LocationPromotionDialog(LocationPromotionBuilder builder) {
        super(builder.activity, R.layout.dialog_location_promotion);
        negativeListener = builder.negativeListener;
        positiveListener = builder.positiveListener;
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so that the button views can be found.
        bindButtons();
    }

    private void bindButtons() {
        findViewById(R.id.locationDialogNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this dialog and BUTTON_NEGATIVE, following the
                // DialogInterface.OnClickListener contract, so a listener can dismiss the dialog
                // through its first argument.
                negativeListener.onClick(LocationPromotionDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        findViewById(R.id.locationDialogPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positiveListener.onClick(LocationPromotionDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }
}
