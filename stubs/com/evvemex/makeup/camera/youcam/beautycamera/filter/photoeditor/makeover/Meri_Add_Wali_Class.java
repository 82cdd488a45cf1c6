package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the injected interstitial-ad service (ads, outside code): a plain stand-in that
 * shows nothing; each request is only logged.
 */
public class Meri_Add_Wali_Class {
    private static final String TAG = "Meri_Add_Wali_Class";

    private final Context context;

    public Meri_Add_Wali_Class(Context context) {
        this.context = context;
    }

    /** Asks for an ad to be shown; none is. */
    public void ADD_Chalao() {
        Log.d(TAG, "ad request from " + context + ": no ad shown");
    }

    /** Asks for an ad on every third call in the original; none is shown. */
    public void ADD_Chalao_Counter3() {
        Log.d(TAG, "counted ad request from " + context + ": no ad shown");
    }
}
