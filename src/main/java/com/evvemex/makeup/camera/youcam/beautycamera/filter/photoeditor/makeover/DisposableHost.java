/*
 * Contract for an owner that gathers RxJava disposables to add or remove.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import io.reactivex.disposables.Disposable;

public interface DisposableHost {
    void addDisposable(Disposable disposable);

    void removeDisposable(Disposable disposable);
}
