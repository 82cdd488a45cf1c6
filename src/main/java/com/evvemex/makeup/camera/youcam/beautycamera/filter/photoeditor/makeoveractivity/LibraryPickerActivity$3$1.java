package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.AsyncTask;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.pf.common.utility.Log;

 /**
  * Engine callback that picks the sample photos once the engine reports ready, then completes the
  * emitter. onStart, onProgress and onStep are ignored.
  */
 class LibraryPickerActivity$3$1 implements ImageEngineUtils.Callback {
         LibraryPickerActivity$3$1(final com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LibraryPickerActivity$3 outer, io.reactivex.CompletableEmitter emitter) {
             this.outer = outer;
             this.emitter = emitter;
         }

         @Override
         public void onStart() {
         }

         @Override
         public void onReady() {
             // Picking reads the album stores, so it runs on the AsyncTask pool. The emitter
             // completes only after picking finishes.
             AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                 outer.pickSamplePhoto();
                 emitter.a();
             });
         }

         @Override
         public void onError(String msg) {
             Log.e(TAG, "Sample photos download failed.");
         }

         @Override
         public void onProgress(int progress) {
         }

         @Override
         public void onStep(int i) {
         }

         private final static String TAG = "activity.LibraryPickerActivity";
         final io.reactivex.CompletableEmitter emitter;
         final com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LibraryPickerActivity$3 outer;
     }
