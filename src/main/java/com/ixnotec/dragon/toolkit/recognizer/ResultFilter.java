/*
 * Declares a marker interface with no methods or behaviour.
 */
package com.ixnotec.dragon.toolkit.recognizer;

public interface ResultFilter {
}
