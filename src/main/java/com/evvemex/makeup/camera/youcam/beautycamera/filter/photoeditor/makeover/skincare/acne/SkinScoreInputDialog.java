/*
 * Lets the user edit a skin analysis report in place. Fields are filled from the report in
 * onCreate. On save, the five scores are parsed and range-checked, and each bad field gets its own
 * error. Only when all five pass are they written back, together with the age, and the dialog
 * closes. Otherwise it stays open.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.makeupcam.camera.SkinCare;

import w.dialogs.BaseDialog;

public final class SkinScoreInputDialog extends BaseDialog {
    /**
     * Changed directly on save, so the caller sees the new values in the same object it passed in.
     */
    private final SkinCare.SkinAnalysisReport report;
    private EditText ageEditText;
    private EditText allEditText;
    private EditText spotEditText;
    private EditText wrinkleEditText;
    private EditText textureEditText;
    private EditText darkCircleEditText;

    public SkinScoreInputDialog( Activity activity, SkinCare.SkinAnalysisReport report ) {
        super( activity, R.layout.dialog_skin_care_score_input );
        this.report = report;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.bindViews();
        this.populateFields();
    }

    private void bindViews() {
        this.ageEditText = ( EditText ) this.findViewById( R.id.skinAgeEditText );
        this.allEditText = ( EditText ) this.findViewById( R.id.skinAllEditText );
        this.spotEditText = ( EditText ) this.findViewById( R.id.skinSpotEditText );
        this.wrinkleEditText = ( EditText ) this.findViewById( R.id.skinWrinkleEditText );
        this.textureEditText = ( EditText ) this.findViewById( R.id.skinTextureEditText );
        this.darkCircleEditText = ( EditText ) this.findViewById( R.id.skinDarkCircleEditText );
        final SkinScoreInputDialog dialog = this;
        this.findViewById( R.id.saveButton ).setOnClickListener( ( view ) -> {
            dialog.onSaveClicked( view );
        } );
    }

    /**
     * Both ends are allowed: 0 and 100 pass, while -1 and 101 fail.
     */
    private static boolean isOutOfRange( int score ) {
        return score < 0 || score > 100;
    }

    /** The field's number; an empty or unreadable field gives the fallback (-1 for a score, so it is marked out of range). */
    private static int parseScore( EditText field, int fallback ) {
        // Surrounding spaces are trimmed, so " 42 " gives 42. "4.5", an empty field, or a number
        // too large for int all throw NumberFormatException.
        try {
            return Integer.parseInt( field.getText().toString().trim() );
        }
        catch ( NumberFormatException e ) {
            return fallback;
        }
    }

    private void onSaveClicked( View view ) {
        // Every field is checked even after one fails, so each bad field shows its own error at
        // once.
        boolean isValid = true;
        int all = parseScore( this.allEditText, -1 );
        if ( isOutOfRange( all ) ) {
            isValid = false;
            this.allEditText.setError( "Range is NOT in 0~100." );
        }

        int spot = parseScore( this.spotEditText, -1 );
        if ( isOutOfRange( spot ) ) {
            isValid = false;
            this.spotEditText.setError( "Range is NOT in 0~100." );
        }

        int wrinkle = parseScore( this.wrinkleEditText, -1 );
        if ( isOutOfRange( wrinkle ) ) {
            isValid = false;
            this.wrinkleEditText.setError( "Range is NOT in 0~100." );
        }

        int texture = parseScore( this.textureEditText, -1 );
        if ( isOutOfRange( texture ) ) {
            isValid = false;
            this.textureEditText.setError( "Range is NOT in 0~100." );
        }

        int darkCircle = parseScore( this.darkCircleEditText, -1 );
        if ( isOutOfRange( darkCircle ) ) {
            isValid = false;
            this.darkCircleEditText.setError( "Range is NOT in 0~100." );
        }

        if ( isValid ) {
            // Age has no range check, so "-5" is stored as-is. Unreadable age text keeps the
            // report's current age.
            this.report.skin_age = parseScore( this.ageEditText, this.report.skin_age );
            this.report.total_score = all;
            this.report.spot_report = spot;
            this.report.wrinkle_report = wrinkle;
            this.report.texture_report = texture;
            this.report.dark_circle_report = darkCircle;
            // The dialog is dismissed only after a valid save.
            this.dismiss();
        }

    }

    private void populateFields() {
        // Each value is shown as its plain decimal text, which the save step parses back.
        this.ageEditText.setText( String.valueOf( this.report.skin_age ) );
        this.allEditText.setText( String.valueOf( this.report.total_score ) );
        this.spotEditText.setText( String.valueOf( this.report.spot_report ) );
        this.wrinkleEditText.setText( String.valueOf( this.report.wrinkle_report ) );
        this.textureEditText.setText( String.valueOf( this.report.texture_report ) );
        this.darkCircleEditText.setText( String.valueOf( this.report.dark_circle_report ) );
    }
}
