package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.torletro.beautycircle.model.Country;

import java.util.List;

/**
 * Stands in for outside code: the list of countries to pick from, knowing the one that is
 * already active.
 */
public class CountryAdapter extends ArrayAdapter<Country> {
    private final String preActivatedCountryCode;

    public CountryAdapter(Activity activity, List<Country> countries, String preActivatedCountryCode) {
        super(activity, android.R.layout.simple_list_item_single_choice, countries);
        this.preActivatedCountryCode = preActivatedCountryCode;
    }

    /** The position of the already active country, or -1. */
    public int getPreActivatedPosition() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getCode().equalsIgnoreCase(preActivatedCountryCode)) {
                return i;
            }
        }
        return -1;
    }
}
