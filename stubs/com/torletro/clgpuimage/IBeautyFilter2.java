package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's beauty filter; only its effect modes are
 * used.
 */
public interface IBeautyFilter2 {
    /** The filter's effect modes. */
    enum EffectMode {
        DEFAULT, NATURAL, ENHANCE
    }
}
