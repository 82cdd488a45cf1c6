/*
 * Builds the adapter for a country dialog from the shared country list and an optional
 * pre-activated country code taken from the fragment arguments.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import com.torletro.beautycircle.controller.adapter.CountryAdapter;
import com.torletro.beautycircle.controller.fragment.BaseCountryDialogFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import java.util.concurrent.ExecutionException;

public class CountryDialogFragment extends BaseCountryDialogFragment {
    @Override
    protected void initAdapter() {
        if (getArguments() != null) {
            String preActivatedCountryCode = getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE");
            try {
                // getUninterruptibly blocks this thread until the country list future finishes. On
                // ExecutionException only a debug log is written and adapter is not assigned here,
                // which is also what happens when there are no arguments.
                adapter = new CountryAdapter(getActivity(), Uninterruptibles.getUninterruptibly(CountrySettings.getCountryListFuture()), preActivatedCountryCode);
            } catch (ExecutionException e) {
                Log.d("CountryDialogFragment", "", e);
            }
        }
    }
}
