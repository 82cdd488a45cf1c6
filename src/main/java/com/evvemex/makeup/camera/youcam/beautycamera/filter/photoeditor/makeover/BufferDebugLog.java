package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import com.pf.common.utility.Log;

import java.nio.FloatBuffer;

/**
 * Log debug information about the buffers passed to a filter's onDraw(),
 * to check whether buffer data is wrong.
 */
@SuppressWarnings("unused")
public final class BufferDebugLog {
    public static final class DrawLogger {

        public static void logDraw(String tag, int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
            Log.v(tag, "onDraw texture:" + textureId + " cubeBuffer:" + BufferFormatter.formatBuffer(cubeBuffer)+ " textureBuffer:" + BufferFormatter.formatBuffer(textureBuffer));
        }

        /**
         * helper for format buffer easy to read
         */
        public static final class BufferFormatter {

            public static String
            formatBuffer(FloatBuffer buffer) {
                StringBuilder sb = new StringBuilder("[");
                // An empty buffer gives "[]"; three values 1, 2, 3 give "[1.0,2.0,3.0]".
                if (buffer.capacity() > 0) {
                    sb.append(buffer.get(0));

                    // Reads by absolute index up to capacity, so the buffer's position is left
                    // unchanged and values past the limit are printed too.
                    for (int i = 1; i < buffer.capacity(); ++i) {
                        sb.append(',').append(buffer.get(i));
                    }
                }
                return sb.append(']').toString();
            }
        }
    } // end of class DrawLogger

} // end of class
