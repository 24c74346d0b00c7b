package com.ixnotec.dragon.toolkit.util.internal;

import java.util.Arrays;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * @return a copy of the samples from start (inclusive) to end (exclusive)
     */
    public static short[] subArray(short[] array, int start, int end) {
        return Arrays.copyOfRange(array, start, end);
    }
}
