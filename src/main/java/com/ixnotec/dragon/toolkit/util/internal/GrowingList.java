package com.ixnotec.dragon.toolkit.util.internal;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list that one producer thread fills through append while others read it. Readers see the
 * items as they arrive: an iterator waits for the next item until the last one has been appended;
 * get(i) waits for item i, and size() for the last item.
 */
public class GrowingList<T> extends AbstractList<T> {

    private final List<T> items;
    private boolean complete;

    /**
     * @param expectedSize the number of items expected; a negative value counts as 0
     */
    public GrowingList(int expectedSize) {
        this.items = new ArrayList<T>(Math.max(expectedSize, 0));
    }

    /**
     * @param last true for the last item; readers stop waiting after it
     */
    public synchronized void append(T item, boolean last) {
        items.add(item);
        if (last) {
            complete = true;
        }
        notifyAll();
    }

    /** Waits until item index has arrived or the list is complete; returns whether it is there. */
    private synchronized boolean await(int index) {
        boolean interrupted = false;
        while (index >= items.size() && !complete) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return index < items.size();
    }

    @Override
    public synchronized T get(int index) {
        await(index);
        return items.get(index);
    }

    @Override
    public synchronized int size() {
        await(Integer.MAX_VALUE);
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int next;

            @Override
            public boolean hasNext() {
                return await(next);
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                synchronized (GrowingList.this) {
                    return items.get(next++);
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
