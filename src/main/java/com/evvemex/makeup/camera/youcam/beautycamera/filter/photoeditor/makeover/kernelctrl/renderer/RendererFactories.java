package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.renderer;

import com.torletro.clgpuimage.GPUImageRenderer;

/**
 * The renderer factories that the app installs in the GPU image library.
 */
public final class RendererFactories {

    /** Makes the library's plain renderer. */
    public static final GPUImageRenderer.Factory DEFAULT = GPUImageRenderer::new;

    private RendererFactories() {
    }
}
