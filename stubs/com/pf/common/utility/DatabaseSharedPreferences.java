package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

/** Stands in for the maker's database-backed preferences: the platform preferences file of that name. */
public final class DatabaseSharedPreferences {
    private DatabaseSharedPreferences() {
    }

    public static SharedPreferences get(String name) {
        return AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
