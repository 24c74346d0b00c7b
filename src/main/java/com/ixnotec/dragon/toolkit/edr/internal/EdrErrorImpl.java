/*
 * Wraps a native return code as the toolkit's error type: the numeric reason is read once in the
 * constructor, while the text is asked from the native library on each getReason call. When
 * EdrRecognizerImpl reports that the native library isn't loaded, getReason gives "unknown"
 * instead of calling into it.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrError;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;
import com.ixnotec.dragon.toolkit.edr.internal.jni.edr;

public final class EdrErrorImpl extends EdrError {
    private final EDRReturnCode returnCode;
    private final int reasonCode;

    public EdrErrorImpl(EDRReturnCode result) {
        this.returnCode = result;
        this.reasonCode = result.enumToInt();
    }

    @Override
    public final int getReasonCode() {
        return this.reasonCode;
    }

    @Override
    public final String getReason() {
        String result = "unknown";
        if (EdrRecognizerImpl.nativeLoaded) {
            StringBuffer reason = new StringBuffer();
            edr.JNIEDRReturnCodeToString(this.returnCode, reason);
            result = reason.toString();
        }
        return result;
    }
}
