/*
 * Wraps a source Iterator and yields only the elements accepts() approves, by keeping one accepted
 * element ready ahead of the caller. The constructor and each next() call advance() to look ahead,
 * so hasNext() only reports whether an element is pending.
 */
package net.norvetro.util;

import android.support.annotation.Nullable;

import java.util.Iterator;

import lombok.NonNull;

/**
 * Filtering iterator
 */
public abstract class FilteringIterator implements Iterator {
     // Source
    private Iterator source;

    // Pending value
    private boolean hasPending = true;
    private Object pending = null;

    /**
     * Constructor.
     * @param baseIterator base iterator
     */
    public FilteringIterator(@NonNull Iterator baseIterator) {
        if(baseIterator == null) {
            throw new NullPointerException("baseIterator");
        }

        this.source = baseIterator;

        // Start
        advance();
    }

    // Iterator part
    private void advance() {
        // source is set to null once it runs out, which makes later calls no-ops.
        if(this.source == null) {
            return;
        }

        // Cleared first so that an exhausted source leaves it false. Example: with source [1, 2,
        // 3] and accepts(odd), the constructor holds 1; next() returns 1 and holds 3; the
        // following next() returns 3 and finds nothing more.
        hasPending = false;
        while (source.hasNext()) {
            pending = source.next();
            if (accepts(pending)) {
                hasPending = true;
                break;
            }
        }

        if(!hasPending) {
            pending = null;
            source = null;
        }
    }

    @Override
    public boolean hasNext() {
        return hasPending;
    }

    @Override
    public Object next()
    {
        if(!hasPending)
            throw new IllegalStateException();
        // Saved before advance() overwrites pending with the next accepted element.
        Object res = pending;

        advance();
        return res;
    }

    @Override
    public void remove() {
        // The source has already moved past the returned element, so its remove would hit the
        // look-ahead element instead.
        throw new UnsupportedOperationException();
    }

    // Filter part
    /**
     * Should be accepted
     * @param value value
     * @return accepted
     */
    protected abstract boolean accepts(@Nullable Object value);
}
