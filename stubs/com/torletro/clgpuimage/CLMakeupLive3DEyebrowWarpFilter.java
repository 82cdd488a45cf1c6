package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's live 3D eyebrow warp filter (a plain stand-in); only
 * its per-frame data type is used.
 */
public class CLMakeupLive3DEyebrowWarpFilter extends ImageFilter {
    /** The filter's data for one frame, filled by the makeup engine. */
    public static class LiveEyebrowWarp3DMetadata {
    }
}
