package com.pf.ymk.model;

import android.app.ActivityThread;
import android.content.Context;

/** Stands in for the maker's makeup model library: stores the device model value that the server sends. */
public final class ModelInfo {
    private ModelInfo() {
    }

    public static void setValue(String value) {
        ActivityThread.currentApplication().getSharedPreferences("ymk_model_info", Context.MODE_PRIVATE)
                .edit().putString("value", value).apply();
    }
}
