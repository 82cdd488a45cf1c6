package com.pf.makeupcam.camera;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/** Stands in for the maker's makeup camera library: plays short sounds (raw resources), such as the shutter. */
public class SoundPlayer {
    private final Activity activity;
    private final SoundPool pool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
    private final SparseIntArray loaded = new SparseIntArray();

    public SoundPlayer(Activity activity) {
        this.activity = activity;
    }

    /** Plays the raw sound resource, loading it first. */
    public void play(int rawRes) {
        int id = loaded.get(rawRes);
        if (id == 0) {
            id = pool.load(activity, rawRes, 1);
            loaded.put(rawRes, id);
            pool.setOnLoadCompleteListener((p, sampleId, status) -> {
                if (status == 0) p.play(sampleId, 1f, 1f, 1, 0, 1f);
            });
            return;
        }
        pool.play(id, 1f, 1f, 1, 0, 1f);
    }

    public void release() {
        pool.release();
    }
}
