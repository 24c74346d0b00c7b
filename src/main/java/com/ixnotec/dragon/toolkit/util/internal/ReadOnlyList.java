package com.ixnotec.dragon.toolkit.util.internal;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list that callers can read but not change. Built from a list it holds its own copy of it;
 * built with a capacity it starts empty and only a subclass fills it through addInternal.
 */
public class ReadOnlyList<T> extends AbstractList<T> implements RandomAccess {

    private final List<T> items;

    public ReadOnlyList() {
        this(0);
    }

    public ReadOnlyList(int capacity) {
        this.items = new ArrayList<T>(Math.max(capacity, 0));
    }

    public ReadOnlyList(List<? extends T> items) {
        this.items = new ArrayList<T>(items);
    }

    public ReadOnlyList(T[] items) {
        this.items = Arrays.asList(items);
    }

    protected void addInternal(T item) {
        items.add(item);
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
