package com.pf.cameraview.utils;

/** Stands in for the maker's camera view library: told of a picture being taken. */
public interface PictureCallback {
    void onShutter();

    void onRawPicture(byte[] picture);

    void onJpegPicture(byte[] picture);
}
