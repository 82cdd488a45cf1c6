package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torletro.beautycircle.controller.adapter.CountryAdapter;
import com.torletro.beautycircle.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for outside code: the community's country picker, a single-choice list. The
 * argument "BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE" names the active country.
 */
public class CountryPickerFragment extends Fragment {
    protected CountryAdapter adapter;
    private ListView list;
    private AdapterView.OnItemClickListener onItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAdapter();
        list = new ListView(inflater.getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(parent, view, position, id);
            }
        });
        resetSelection();
        return list;
    }

    /** Makes the adapter: every country, named in the device's language. */
    protected void initAdapter() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(new Locale("", code), Locale.getDefault()));
        }
        String active = getArguments() != null ? getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE") : null;
        adapter = new CountryAdapter(getActivity(), countries, active);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** The country the user picked, or null. */
    public Country getActivatedCountry() {
        int position = list != null ? list.getCheckedItemPosition() : ListView.INVALID_POSITION;
        return position != ListView.INVALID_POSITION && adapter != null ? adapter.getItem(position) : null;
    }

    /** Puts the selection back on the active country. */
    public void resetSelection() {
        if (list != null && adapter != null) {
            int position = adapter.getPreActivatedPosition();
            if (position >= 0) {
                list.setItemChecked(position, true);
            } else {
                list.clearChoices();
            }
        }
    }
}
