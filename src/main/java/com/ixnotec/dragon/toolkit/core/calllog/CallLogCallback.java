/*
 * Declares an empty callback interface with no methods in this package.
 */
package com.ixnotec.dragon.toolkit.core.calllog;

public interface CallLogCallback {
}
