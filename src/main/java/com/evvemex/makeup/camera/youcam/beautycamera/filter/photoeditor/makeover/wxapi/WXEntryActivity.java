package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.wxapi;

/**
 * Invoked by WeChat client.
 */
public class WXEntryActivity extends com.perfectcorp.beautycircle.wxapi.WXEntryActivity {
    // Nothing to overwrite.
}
