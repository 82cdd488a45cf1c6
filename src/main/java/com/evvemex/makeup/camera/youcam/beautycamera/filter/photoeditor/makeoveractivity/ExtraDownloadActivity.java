package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

/**
 * "More" items of a panel's category (earrings, hats, necklaces...): the web store page, whose
 * script downloads and applies items through the store's "ymk" interface; purchases go through
 * billing as on the store.
 */
public class ExtraDownloadActivity extends IAPWebViewActivity {
}
