package com.perfectcorp.beautycircle.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stands in for the maker's WeChat sign-in and share library: the activity WeChat calls back. No
 * WeChat account is linked here, so it records the callback and closes.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXEntryActivity", "WeChat callback: " + getIntent());
        finish();
    }
}
