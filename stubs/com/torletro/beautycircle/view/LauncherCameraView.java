package com.torletro.beautycircle.view;

/** Stands in for outside code: LauncherCameraView. */
public class LauncherCameraView {
}
