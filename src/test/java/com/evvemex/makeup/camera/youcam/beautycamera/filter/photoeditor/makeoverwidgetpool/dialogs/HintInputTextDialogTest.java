/*
 * Shows HintInputTextDialog with a title, initial text "old" and two button labels, replaces the
 * text with "brand42" and presses the first button. onConfirm must receive the typed text, and the
 * dialog fragment must be removed.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The user types into the hint dialog and confirms; the listener gets the text and the dialog closes. */
@RunWith(RobolectricTestRunner.class)
public class HintInputTextDialogTest {
    @Test
    public void confirmPassesTypedTextAndDismisses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HintInputTextDialog dialog = new HintInputTextDialog();
        dialog.setTitleResId(R.string.brand_id_enter_hint);
        // The initial text is overwritten before confirming, so the listener must see the edited
        // field rather than this value.
        dialog.setInputText("old");
        dialog.setButton1TextResId(R.string.dialog_Ok);
        dialog.setButton2TextResId(R.string.dialog_Cancel);
        // A one-element array lets the anonymous listener record the confirmed text, since the
        // locals it captures must be effectively final.
        String[] confirmed = new String[1];
        dialog.setListener(new HintInputTextDialog.HintInputListener() {
            // Every callback returns true; the test only checks that confirm records the text and
            // that the dialog is gone afterward.
            public boolean onConfirm(View v, String text) { confirmed[0] = text; return true; }
            public boolean onCancel(View v, String text) { return true; }
            public boolean onOutsideClick(View v, String text) { return true; }
        });
        dialog.show(activity.getSupportFragmentManager(), "hint");
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) dialog.getView().findViewById(R.id.inputEditText)).setText("brand42");
        // The first button was labelled OK above, so clicking it takes the confirm path.
        dialog.getView().findViewById(R.id.dialogButtonText1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("brand42", confirmed[0]);
        // A null tag lookup shows the fragment manager no longer holds the dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("hint"));
    }
}
