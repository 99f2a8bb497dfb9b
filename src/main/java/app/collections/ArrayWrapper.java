/*
 * Wraps a libGDX Array as a plain java.lang.Iterable whose equality and hash come from the wrapped
 * array. Reads go straight through to that array, so later changes to it show up in get, size and
 * iteration.
 */
package app.collections;

import com.badlogic.gdx.utils.Array;

import java.util.Iterator;

public class ArrayWrapper implements Iterable {
    public final Array array;
    public Array.ArrayIterable iterable;

    public ArrayWrapper(Array array) {
        this.array = array;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ArrayWrapper)) return false;
        return this.array.equals(((ArrayWrapper) o).array);
    }

    public Object get(int index) {
        return this.array.get(index);
    }

    @Override
    public int hashCode() {
        return this.array.hashCode();
    }

    @Override
    public Iterator iterator() {
        // The iterable is built on the first call and kept for later calls, with removal through
        // its iterators turned off.
        if (this.iterable == null) {
            this.iterable = new Array.ArrayIterable<>(this.array, false);
        }
        return this.iterable.iterator();
    }

    public int size() {
        return this.array.size;
    }

    @Override
    public String toString() {
        return this.array.toString();
    }
}
