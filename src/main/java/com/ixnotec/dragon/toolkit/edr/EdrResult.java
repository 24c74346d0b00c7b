package com.ixnotec.dragon.toolkit.edr;

/**
 * Text choices of a recognition, best first.
 */
public abstract class EdrResult {
    public abstract int getChoiceCount();

    public abstract String getChoiceAtIndex(int index);

    /** True for the empty result that ends a recognition. */
    public abstract boolean isAtEndOfRecognition();
}
