/*
 * A dialog fragment that builds a platform AlertDialog titled with the legal information string.
 * Its message joins the app's label, read from the package manager, and the version name with a
 * space.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.AppVersionInfo;

/** The about page's legal information: a dialog naming the app and its version, closed with OK. */
public class LegalInfoDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity is called three times and needs the fragment to be attached while the dialog
        // is created. The OK button's null listener means a tap only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.about_page_legal_information)
                .setMessage(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager())
                        + " " + AppVersionInfo.getVersionName())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
