package w.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Stands in for the maker's dialog library: a message dialog (title, message, up to three buttons,
 * optional input field, "don't ask again" check box or single-choice list) on the platform AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {
    public static final int BUTTON_STYLE_PRIMARY = 0;
    public static final int BUTTON_STYLE_SECONDARY = 1;

    EditText input;
    CheckBox checkBox;

    protected AlertDialog(Context context) {
        super(context);
    }

    /** Called with the input field's text when its button is pressed. */
    public interface InputListener {
        void onInput(DialogInterface dialog, int which, String value);
    }

    /** Called with the check box state when its button is pressed. */
    public interface OnCheckedClickListener {
        void onClick(DialogInterface dialog, int which, boolean isChecked);
    }

    /** Called with the picked list item when the positive button is pressed. */
    public interface OnItemSelectListener {
        void onSelect(DialogInterface dialog, int which, String item);
    }

    /** Builds a dialog with the default style. */
    public static class Builder {
        final Context context;
        CharSequence title;
        int titleColor;
        boolean noTitle;
        boolean plain;
        CharSequence message;
        final CharSequence[] buttonTexts = new CharSequence[3];
        final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        boolean cancelable = true;
        boolean withInput;
        boolean singleLine;
        CharSequence inputText;
        CharSequence inputHint;
        InputFilter[] inputFilters;
        KeyListener keyListener;
        CharSequence checkBoxText;
        boolean withCheckBox;
        CharSequence[] items;
        int checkedItem = -1;
        DialogInterface.OnClickListener itemListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int resId) {
            return setTitle(context.getText(resId));
        }

        public Builder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder setNoTitle() {
            noTitle = true;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(context.getText(resId));
        }

        /** The app's dialog style: a coloured title when one is set; PlainBuilder turns it off. */
        public Builder setDefaultStyle() {
            plain = false;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(0, text, l);
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener l) {
            return button(0, context.getText(resId), l);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(1, text, l);
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener l) {
            return button(1, context.getText(resId), l);
        }

        public Builder setNeutralButton(int resId, DialogInterface.OnClickListener l) {
            return button(2, context.getText(resId), l);
        }

        /** Positive button that hands on the input field's text. */
        public Builder setPositiveButton(int resId, InputListener l) {
            withInput = true;
            return button(0, context.getText(resId), (d, w) -> {
                if (l != null) l.onInput(d, w, ((AlertDialog) d).input.getText().toString());
            });
        }

        /** Positive button that hands on the check box state. */
        public Builder setPositiveButton(int resId, OnCheckedClickListener l) {
            withCheckBox = true;
            return button(0, context.getText(resId), (d, w) -> {
                if (l != null) l.onClick(d, w, ((AlertDialog) d).checkBox.isChecked());
            });
        }

        public Builder setPositiveButtonStyle(int style) {
            return this;
        }

        public Builder setNegativeButtonStyle(int style) {
            return this;
        }

        public Builder withEditText() {
            withInput = true;
            return this;
        }

        public Builder singleLineInput() {
            singleLine = true;
            return this;
        }

        public Builder setInputText(CharSequence text) {
            inputText = text;
            return this;
        }

        public Builder setInputHint(CharSequence hint) {
            inputHint = hint;
            return this;
        }

        public Builder setInputFilters(InputFilter[] filters) {
            inputFilters = filters;
            return this;
        }

        public Builder setKeyListener(KeyListener keyListener) {
            this.keyListener = keyListener;
            return this;
        }

        public Builder enableCheckBox() {
            withCheckBox = true;
            return this;
        }

        public Builder setCheckBoxText(int resId) {
            withCheckBox = true;
            checkBoxText = context.getText(resId);
            return this;
        }

        public Builder singleChoiceItems(List<String> options, int checked, DialogInterface.OnClickListener l) {
            return singleChoiceItems(options.toArray(new CharSequence[0]), checked, l);
        }

        public Builder singleChoiceItems(CharSequence[] options, int checked, DialogInterface.OnClickListener l) {
            items = options;
            checkedItem = checked;
            itemListener = l;
            return this;
        }

        private Builder button(int i, CharSequence text, DialogInterface.OnClickListener l) {
            buttonTexts[i] = text;
            buttonListeners[i] = l;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (!noTitle && title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) {
                    DialogInterface.OnClickListener l = buttonListeners[i];
                    dialog.setButton(which[i], buttonTexts[i], (d, w) -> {
                        if (l != null) l.onClick(d, w);
                    });
                }
            }
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            if (withInput) {
                dialog.input = new EditText(context);
                dialog.input.setSingleLine(singleLine);
                if (inputText != null) dialog.input.setText(inputText);
                if (inputHint != null) dialog.input.setHint(inputHint);
                if (keyListener != null) dialog.input.setKeyListener(keyListener);
                if (inputFilters != null) dialog.input.setFilters(inputFilters);
                content.addView(dialog.input);
            }
            if (withCheckBox) {
                dialog.checkBox = new CheckBox(context);
                dialog.checkBox.setText(checkBoxText);
                content.addView(dialog.checkBox);
            }
            if (items != null) {
                ListView list = new ListView(context);
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
                if (checkedItem >= 0) list.setItemChecked(checkedItem, true);
                list.setOnItemClickListener((p, v, pos, id) -> {
                    checkedItem = pos;
                    if (itemListener != null) itemListener.onClick(dialog, pos);
                });
                content.addView(list);
            }
            if (layoutRes != 0) {
                content.addView(android.view.LayoutInflater.from(context).inflate(layoutRes, content, false), 0);
            }
            if (content.getChildCount() > 0) {
                dialog.setView(content);
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setOnDismissListener(dismissListener);
            if (titleColor != 0 && !noTitle && !plain) {
                dialog.setOnShowListener(d -> {
                    TextView t = dialog.findViewById(android.R.id.title);
                    if (t != null) t.setTextColor(titleColor);
                });
            }
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        boolean canceledOnTouchOutside = true;
        DialogInterface.OnDismissListener dismissListener;

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            canceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener l) {
            dismissListener = l;
            return this;
        }

        int layoutRes;

        /** A layout of the caller's shown above the dialog's own fields. */
        public Builder setLayout(int resId) {
            layoutRes = resId;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener l) {
            return button(2, text, l);
        }

        /** Positive button that hands on the list item picked (the first, if none was tapped). */
        public Builder setPositiveButton(int resId, OnItemSelectListener l) {
            return button(0, context.getText(resId), (d, w) -> {
                int pick = Math.max(checkedItem, 0);
                if (l != null && items != null && pick < items.length) l.onSelect(d, pick, items[pick].toString());
            });
        }
    }

    /** Builds a dialog without the app's styling: title, message and buttons only. */
    public static class PlainBuilder extends Builder {
        public PlainBuilder(Context context) {
            super(context);
            plain = true;
        }
    }
}
