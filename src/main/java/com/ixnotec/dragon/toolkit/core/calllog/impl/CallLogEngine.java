/*
 * Declares an empty interface that the call log controller accepts as its engine.
 */
package com.ixnotec.dragon.toolkit.core.calllog.impl;

public interface CallLogEngine {
}
