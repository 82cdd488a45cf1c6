package w;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Stands in for the maker's widget library: a settings row with a title, a summary or value line,
 * and a switch when the row has a checked state.
 */
public class PreferenceView extends LinearLayout {
    private final TextView title;
    private final TextView value;
    private Switch toggle;

    PreferenceView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        title = new TextView(context);
        value = new TextView(context);
        value.setVisibility(GONE);
        texts.addView(title);
        texts.addView(value);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** The row that holds the given switch, or null. */
    public static PreferenceView fromButton(CompoundButton button) {
        ViewParent p = button.getParent();
        while (p != null && !(p instanceof PreferenceView)) {
            p = p.getParent();
        }
        return (PreferenceView) p;
    }

    public boolean isChecked() {
        return toggle != null && toggle.isChecked();
    }

    public void setChecked(boolean checked) {
        if (toggle != null) {
            toggle.setChecked(checked);
        }
    }

    public String getValue() {
        return value.getText().toString();
    }

    public void setValue(String text) {
        value.setText(text);
        value.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    /** Builds a settings row. */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence summary;
        private CompoundButton.OnCheckedChangeListener checkedListener;
        private Boolean checked;
        private View.OnClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int resId) {
            title = context.getText(resId);
            return this;
        }

        public Builder setSummary(CharSequence summary) {
            this.summary = summary;
            return this;
        }

        public Builder setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        public Builder setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            checkedListener = listener;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener listener) {
            clickListener = listener;
            return this;
        }

        public PreferenceView build() {
            PreferenceView view = new PreferenceView(context);
            view.title.setText(title);
            if (summary != null) {
                view.value.setText(summary);
                view.value.setVisibility(VISIBLE);
            }
            if (checked != null || checkedListener != null) {
                view.toggle = new Switch(context);
                view.toggle.setChecked(checked != null && checked);
                view.toggle.setOnCheckedChangeListener(checkedListener);
                view.addView(view.toggle);
                view.setOnClickListener(v -> view.toggle.toggle());
            }
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            }
            view.setAlert(highlight);
            return view;
        }

        private boolean highlight;

        /** Shows the row marked from the start (see setAlert). */
        public Builder setHighlight(boolean highlight) {
            this.highlight = highlight;
            return this;
        }

        /** The row's layout; the stand-in draws the same title and value row for every layout. */
        public Builder setLayout(int layoutId) {
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** The value shown under the title, from a string resource. */
        public Builder setValueRes(int resId) {
            return setSummary(context.getText(resId));
        }
    }

    /** Marks the row (title in red), as for a setting changed but not yet applied. */
    public void setAlert(boolean alert) {
        title.setTextColor(alert ? android.graphics.Color.RED : value.getCurrentTextColor());
    }
}
