/*
 * Presents a source Iterable as an Iterable of only the elements a subclass's accepts() allows.
 * Each iterator() call wraps a fresh source iterator in a FilteringIterator that forwards its
 * accepts() here, so filtering is lazy and runs again on every iteration.
 */
package net.norvetro.util;

import android.support.annotation.Nullable;

import java.util.Iterator;

import lombok.NonNull;

/**
 * Filters iterable
 */
public abstract class FilteringIterable implements Iterable {
    @NonNull
    private Iterable source;

    /**
     * Constructor.
     * @param baseIterable base iterable
     */
    public FilteringIterable(@NonNull Iterable baseIterable) {
        if(baseIterable == null) {
            throw new NullPointerException("baseIterable");
        }

        this.source = baseIterable;
    }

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
        // accepts() is first called inside this constructor, which already looks ahead to the
        // first accepted element.
        FilteringIterator iterator = new FilteringIterator(this.source.iterator()) {
            @Override
            protected boolean accepts(@Nullable Object o) {
                return FilteringIterable.this.accepts(o);
            }
        };
        return iterator;
    }
}
