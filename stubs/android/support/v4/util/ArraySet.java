/* Stand-in for the Android support library's ArraySet (not served by Maven Central): a Set backed by the
 * framework's android.util.ArraySet, which is final and so cannot be extended directly. */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A memory-light {@link java.util.Set} for a few elements.
 *
 * @param <E> the element type
 */
public final class ArraySet<E> extends AbstractSet<E> {
    /**
     * Needs API 23; the support ArraySet also runs earlier.
     */
    private final android.util.ArraySet<E> elements = new android.util.ArraySet<E>();

    @Override
    public boolean add(E element) {
        return elements.add(element);
    }

    @Override
    public boolean remove(Object element) {
        return elements.remove(element);
    }

    @Override
    public boolean contains(Object element) {
        return elements.contains(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
