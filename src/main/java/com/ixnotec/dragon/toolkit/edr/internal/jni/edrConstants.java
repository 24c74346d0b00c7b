package com.ixnotec.dragon.toolkit.edr.internal.jni;

/** Constants of the EDR module (none are used). */
public interface edrConstants {
}
