/*
 * Presents a source Iterable as an Iterable of transformed elements, filtered before
 * transformation. accepts() sees raw source elements, and transform() runs only on the accepted
 * ones. Each iterator() call builds a fresh TransformingIterator over a new source iterator,
 * forwarding both hooks to this class.
 */
package net.norvetro.util;

import android.support.annotation.Nullable;

import java.util.Iterator;

import lombok.NonNull;

/**
 * Filters and transforms iterable
 */
public abstract class TransformingIterable implements Iterable {
    @NonNull
    private Iterable source;

    /**
     * Constructor.
     * @param baseIterable base iterable
     */
    public TransformingIterable(@NonNull Iterable baseIterable) {
        if(baseIterable == null) {
            throw new NullPointerException("baseIterable");
        }

        this.source = baseIterable;
    }

    // Transform
    protected abstract Object transform(@Nullable Object source);

    // Filter part
    /**
     * Should be accepted
     * @param value value
     * @return accepted
     */
    protected abstract boolean accepts(@Nullable Object value);

    // Iterable implementation
    @Override
    public Iterator iterator() {
        // Transformation happens lazily in next(), so iterating twice calls transform twice for
        // each accepted element.
        TransformingIterator iterator = new TransformingIterator(this.source.iterator()) {
            @Override
            protected boolean accepts(@Nullable Object o) {
                return TransformingIterable.this.accepts(o);
            }

            @Override
            protected Object transform(@Nullable Object o) {
                return TransformingIterable.this.transform(o);
            }
        };
        return iterator;
    }
}
