/*
 * Fragment dialog that asks the user for a line of text, with a title, two buttons and an optional
 * length cap, all set through setters before it is shown. onCreateDialog removes the title bar and
 * background, onActivityCreated binds the views and click handlers, and onStart stretches the
 * window over the screen and keeps the keyboard up. Both buttons, and taps outside the dialog
 * body, report the current text to the listener, and the dialog closes unless the listener returns
 * false. Typed text survives pause and resume through the inputText field, which onResume writes
 * back into the edit field and selects.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseDialogFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.WindowUtils;

public class HintInputTextDialog extends BaseDialogFragment {
    /**
     * Each callback receives the tapped view and the current text; returning false keeps the
     * dialog open, returning true lets it dismiss.
     */
    public interface HintInputListener {
        boolean onConfirm(View view, String inputText);
        boolean onCancel(View view, String inputText);
        boolean onOutsideClick(View view, String inputText);
    }

    /**
     * The title and button ids are passed to setText as string resource ids, so they must be set
     * to valid resources before onActivityCreated runs.
     */
    private int titleResId;
    /**
     * Zero or negative means no length limit.
     */
    private int maxLength;
    /**
     * Written into the edit field on each resume and refreshed from it on each pause; stays null
     * unless setInputText is called.
     */
    private String inputText;
    private int button1TextResId;
    private int button2TextResId;
    private EditText editText;

    private HintInputListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // checkNotNull fails if the dialog has no window; requestFeature must run here, before any
        // content is added.
        Window window = ActivityIntentSource.checkNotNull(dialog.getWindow());
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    protected void applyWindowStyle() {
        // The style is applied only while the activity is alive, and the host window's fullscreen
        // state picks which of the two themes is used.
        if (ActivityChecker.isAlive(getActivity())) {
            setStyle(STYLE_NO_FRAME,
                    WindowUtils.isFullScreen(getActivity().getWindow()) ? R.style.FullScreenHintInputTextDialog : R.style.NonFullScreenWindow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hint_input_text_dialog, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Makes the dialog window fullscreen whichever theme applyWindowStyle picked.
        ActivityIntentSource.checkNotNull(getDialog().getWindow()).addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View contentView = ActivityIntentSource.checkNotNull(getView());
        TextView titleTextView = (TextView) contentView.findViewById(R.id.hintTextView);
        titleTextView.setText(titleResId);

        editText = (EditText) contentView.findViewById(R.id.inputEditText);

        // For example, maxLength 20 installs a LengthFilter that cuts typed or pasted input at 20
        // characters; it replaces any filters the layout set.
        if (maxLength > 0) {
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(fArray);
        }

        TextView button1 = (TextView) contentView.findViewById(R.id.dialogButtonText1);
        button1.setText(button1TextResId);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Without a listener the button simply dismisses.
                    if (!listener.onConfirm(v, editText.getText().toString())) return;
                }
                dismiss();
            }
        });

        TextView button2 = (TextView) contentView.findViewById(R.id.dialogButtonText2);
        button2.setText(button2TextResId);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (!listener.onCancel(v, editText.getText().toString())) return;
                }
                dismiss();
            }
        });

        // Consuming touches on the dialog body keeps them from reaching the root view, so only
        // taps outside the body count as outside clicks.
        contentView.findViewById(R.id.dialogBody).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The root view fills the window (see onStart), so a click here is a tap outside the body.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (!listener.onOutsideClick(v, editText.getText().toString())) return;
                }
                dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // MATCH_PARENT on both axes makes the transparent root cover the screen, which is what
            // lets outside taps reach contentView.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            // Keep the keyboard always shown.
             window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                     | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onActivityCreated has assigned editText; selecting all lets the first
        // keystroke replace the prefilled text.
        editText.setText(inputText);
        editText.selectAll();
    }

    @Override
    public void onPause() {
        // Saved before super.onPause so that the next onResume restores what was typed so far.
        this.inputText = editText.getText().toString();
        super.onPause();
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setInputText(String inputText) {
        // null is stored as the empty string.
        this.inputText = (inputText == null) ? "" : inputText;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setButton1TextResId(int textResId) {
        this.button1TextResId = textResId;
    }

    public void setButton2TextResId(int textResId) {
        this.button2TextResId = textResId;
    }
    public void setListener(HintInputListener listener) {
        this.listener = listener;
    }
}
