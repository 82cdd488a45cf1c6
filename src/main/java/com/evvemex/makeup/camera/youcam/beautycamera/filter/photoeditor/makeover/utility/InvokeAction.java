package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import java.util.Arrays;

public abstract class InvokeAction {
    /**
     * Concatenates the two input arrays, <code>aFirst</code> and <code>aSecond</code>.
     * <p/>
     *
     * @param aFirst  first <code>T</code> array
     * @param aSecond second <code>T</code> array
     * @return a <code>T</code> array which is the concatenation of the two input arrays.
     * @throws ArrayStoreException if the components of the concatenated array are not compatible
     *                             with the component type of the two input arrays
     * @see System#arraycopy(Object, int, Object, int, int)
     */
    public static <T> T[] concat(T[] aFirst, T[] aSecond) {
        // The result takes aFirst's runtime component type. Example: [a, b] and [c] give [a, b,
        // c]. A null array throws NullPointerException.
        final T[] result = Arrays.copyOf(aFirst, aFirst.length + aSecond.length);
        System.arraycopy(aSecond, 0, result, aFirst.length, aSecond.length);
        return result;
    }
}
