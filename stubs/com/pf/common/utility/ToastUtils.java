package com.pf.common.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.pf.common.AppContext;

/** Stands in for the maker's toast helpers: shows platform toasts on the main thread. */
public final class ToastUtils {
    private ToastUtils() {
    }

    private static Integer backgroundColor;

    /** The colour later toasts are drawn on (where the platform still hands out the toast's view). */
    public static void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    private static void toast(Context context, CharSequence text, int duration) {
        AppContext.runOnUiThread(() -> {
            Toast toast = Toast.makeText(context, text, duration);
            if (backgroundColor != null && toast.getView() != null) {
                toast.getView().setBackgroundColor(backgroundColor);
            }
            toast.show();
        });
    }

    public static void show(CharSequence text) { toast(AppContext.get(), text, Toast.LENGTH_SHORT); }
    public static void show(int resId) { show(AppContext.get().getText(resId)); }
    public static void show(Context context, int resId) { toast(context, context.getText(resId), Toast.LENGTH_SHORT); }
    public static void showRes(int resId) { show(resId); }
    public static void showResource(int resId) { show(resId); }
    public static void showMessage(CharSequence text) { show(text); }
    public static void showText(CharSequence text) { show(text); }

    /** Shows a toast whose view is the given layout. */
    public static void showLayout(Context context, int layoutId) {
        AppContext.runOnUiThread(() -> {
            Toast t = new Toast(context);
            t.setView(LayoutInflater.from(context).inflate(layoutId, null));
            t.setDuration(Toast.LENGTH_SHORT);
            t.show();
        });
    }

    /** Builds a toast; a debug-only toast shows only in debug builds. */
    public static final class Builder {
        private CharSequence text = "";
        private int duration = Toast.LENGTH_SHORT;
        private boolean debugOnly;

        public Builder defaultStyle() { duration = Toast.LENGTH_SHORT; return this; }
        public Builder useDefaultStyle() { return defaultStyle(); }
        public Builder withDefaults() { return defaultStyle(); }
        public Builder defaults() { return defaultStyle(); }
        public Builder text(CharSequence t) { text = t; return this; }
        public Builder text(int resId) { return text(AppContext.get().getText(resId)); }
        public Builder setText(CharSequence t) { return text(t); }
        public Builder setText(int resId) { return text(resId); }
        public Builder setMessage(CharSequence t) { return text(t); }
        public Builder message(CharSequence t) { return text(t); }
        public Builder setDebugOnly() { debugOnly = true; return this; }
        public Builder debugOnly() { return setDebugOnly(); }
        public Builder setShortDuration() { duration = Toast.LENGTH_SHORT; return this; }
        public Builder longDuration() { duration = Toast.LENGTH_LONG; return this; }
        public Builder build() { return this; }

        public void show() {
            if (!debugOnly || AppContext.isDebug()) {
                toast(AppContext.get(), text, duration);
            }
        }
    }
}
