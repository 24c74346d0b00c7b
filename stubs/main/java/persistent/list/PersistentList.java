package persistent.list;

import java.util.AbstractList;
import java.util.RandomAccess;

import org.pcollections.PVector;
import org.pcollections.TreePVector;

/**
 * Stand-in for the outside persistent-list library the content word lists use: an immutable
 * list whose plus/minus return a new list and leave this one unchanged. It hands the work on to
 * org.pcollections' TreePVector. plus appends at the end; minus removes the first equal item.
 */
public final class PersistentList<E> extends AbstractList<E> implements RandomAccess {

    private static final PersistentList<Object> EMPTY = new PersistentList<Object>(TreePVector.empty());

    private final PVector<E> items;

    private PersistentList(PVector<E> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    public static <E> PersistentList<E> empty() {
        return (PersistentList<E>) EMPTY;
    }

    public PersistentList<E> plus(E item) {
        return new PersistentList<E>(items.plus(item));
    }

    public PersistentList<E> minus(Object item) {
        PVector<E> rest = items.minus(item);
        return rest == items ? this : new PersistentList<E>(rest);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
