package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): runtime facts of the native side.
 */
public final class CommonJNI {
    private CommonJNI() {
    }

    /** The pointer size of this runtime, in bits. */
    public static int RuntimeHelper_GetNativePointerSizeInBits() {
        return "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").contains("64") ? 64 : 32;
    }
}
