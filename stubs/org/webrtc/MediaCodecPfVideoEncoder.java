package org.webrtc;

/**
 * Stands in for the maker's MediaCodec video encoder for WebRTC (real-time video, outside code):
 * a plain stand-in; the consultation streaming filter hands it out and nothing here encodes.
 */
public class MediaCodecPfVideoEncoder {
}
