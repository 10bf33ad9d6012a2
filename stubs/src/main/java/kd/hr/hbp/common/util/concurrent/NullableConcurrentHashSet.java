// Stand-in for the HR platform's concurrent set that also holds null.
package kd.hr.hbp.common.util.concurrent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NullableConcurrentHashSet<E> extends java.util.AbstractSet<E> {
    private final Set<E> items;

    public NullableConcurrentHashSet(int capacity) {
        items = Collections.synchronizedSet(new HashSet<>(capacity));
    }

    @Override
    public boolean add(E item) {
        return items.add(item);
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public java.util.Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
