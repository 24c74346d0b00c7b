package com.ixnotec.dragon.toolkit.util.internal;

import android.util.Base64;

public final class Base64Util {

    private Base64Util() {
    }

    /**
     * @return the standard Base64 text of the bytes, padded, on one line
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
