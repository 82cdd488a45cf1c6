package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.libraryview;

import android.content.Context;

import com.pf.common.concurrent.NamedThreadFactories;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one pool that the library and photo pickers load their album and photo thumbnails on.
 */
public class LibraryView extends ThreadPoolExecutor {

    public LibraryView(Context context) {
        super(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), NamedThreadFactories.create("LibraryView"));
        allowCoreThreadTimeOut(true);
    }
}
