package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;
import android.widget.EditText;

public final class SoftInputUtils {
    /** Gets the text the user typed (DetailDialog's rename). */
    public interface InputCallback {
        void onInput(Object joined);
    }

    /** A text box holding the initial text, with the soft keyboard up; OK hands the typed text to the callback. */
    public static void showInputDialog(Activity activity, String initialText, InputCallback callback) {
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setText(initialText);
        editText.setSelection(editText.getText().length());
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (d, which) -> callback.onInput(editText.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
