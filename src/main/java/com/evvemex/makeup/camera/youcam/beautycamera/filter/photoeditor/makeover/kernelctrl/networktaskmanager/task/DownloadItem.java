package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.task;

import java.net.URI;

/**
 * A file to download: its id, its name, the category folder it is kept in, and its address.
 */
public interface DownloadItem {

    long getTaskId();

    String getName();

    String getCategory();

    URI getUri();
}
