package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's live 3D eyebrow filter (a plain stand-in); only
 * its per-frame data type is used.
 */
public class CLMakeupLive3DEyebrowFilter extends ImageFilter {
    /** The filter's data for one frame, filled by the makeup engine. */
    public static class LiveEyebrow3DMetadata {
    }
}
