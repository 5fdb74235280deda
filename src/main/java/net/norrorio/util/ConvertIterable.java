/*
 * Lazily presents an iterable or an array as a sequence of converted values: each iterator() call
 * builds an iterator over the base and wraps it in a ConvertIterator whose conversion calls back
 * into this class's abstract convert. Exactly one base is set, since each constructor rejects null
 * and leaves the other field null.
 */
package net.norrorio.util;

import java.util.Iterator;

public abstract class ConvertIterable<Src, Dst> implements Iterable<Dst> {
    private final Iterable<Src> baseIterable;
    private final Src[] baseArray;

    public ConvertIterable(Iterable<Src> baseIterable) {
        if (baseIterable == null)
            throw new IllegalArgumentException("baseIterable");

        this.baseIterable = baseIterable;
        this.baseArray = null;
    }

    public ConvertIterable(Src[] baseArray) {
        if (baseArray == null)
            throw new IllegalArgumentException("baseArray");

        this.baseArray = baseArray;
        this.baseIterable = null;
    }

    @Override
    public final Iterator<Dst> iterator() {
        {
            final Iterator<Src> base;
            if (baseIterable != null) {
                base = baseIterable.iterator();
            } else if (baseArray != null) {
                base = new Iterator<Src>() {
                    // The index starts at -1 and next pre-increments it, so for a length-3 array
                    // hasNext holds while idx is below 2 and next returns indices 0, 1 and 2.
                    private int idx = -1;

                    @Override
                    public boolean hasNext() {
                        return idx < baseArray.length - 1;
                    }

                    @Override
                    public Src next() {
                        return baseArray[++idx];
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException(
                                "Cannot remove items from array");
                    }
                };
            } else {
                throw new IllegalStateException("Impossible: Unknown base");
            }

            return new ConvertIterator<Src, Dst>(base) {
                @Override
                protected Dst convert(Src v) {
                    return ConvertIterable.this.convert(v);
                }
            };
        }
    }

    protected abstract Dst convert(Src v);
}
