package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

/**
 * The consultation share page (the brand's page that gets the collage images through the
 * "control" script interface); IbonWebViewActivity holds its work and names its page so.
 */
public class SharePageWebViewActivity extends IbonWebViewActivity {
}
