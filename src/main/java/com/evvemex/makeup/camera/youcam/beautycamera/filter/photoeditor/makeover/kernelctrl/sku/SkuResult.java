package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

/**
 * The outcome of one SKU query or download, passed down the stream as an item: its value, or the
 * error that stopped it, so one failed SKU does not end the stream.
 */
public final class SkuResult<T> {

    private final T value;
    private final Throwable error;

    public SkuResult(T value) {
        this.value = value;
        this.error = null;
    }

    public SkuResult(Throwable error) {
        this.value = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }
}
