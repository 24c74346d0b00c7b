/*
 * Holds one element, which may be null, as a fixed one-element list; AbstractList builds iteration
 * and equality from get and size, and rejects add and set.
 */
package com.ixnotec.dragon.toolkit.util.internal;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * A read-only list of exactly one item.
 */
public final class SingletonList<T> extends AbstractList<T> implements RandomAccess {

    private final T item;

    public SingletonList(T item) {
        this.item = item;
    }

    @Override
    public T get(int index) {
        // Any index other than 0, negative ones included, throws.
        if (index != 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 1");
        }
        return item;
    }

    @Override
    public int size() {
        return 1;
    }
}
