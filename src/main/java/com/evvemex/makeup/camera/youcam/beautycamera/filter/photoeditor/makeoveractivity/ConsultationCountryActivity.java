/*
 * Picks a country for consultation using CountryDialogFragment as the list, then activates the
 * brand with an empty string and zero.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import com.torletro.beautycircle.controller.fragment.CountryListFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.CountryDialogFragment;

public class ConsultationCountryActivity extends CountryPickerActivity {

    @Override
    protected CountryListFragment createCountryFragment() {
        return new CountryDialogFragment();
    }

    @Override
    protected void onCleanupComplete() {
        // The base cleanup runs first; the brand is activated only after it.
        super.onCleanupComplete();
        ConsultationModeUnit.activateBrand(this, support, "", 0L);
    }
}
