/*
 * Wraps an iterator so each element passes through convert as it is fetched, while hasNext and
 * remove go straight to the base; all three are final, leaving subclasses only convert.
 */
package net.norrorio.util;

import java.util.Iterator;

public abstract class ConvertIterator<Src, Dst> implements Iterator<Dst> {
    private final Iterator<Src> base;

    public ConvertIterator(Iterator<Src> base) {
        if (base == null)
            throw new IllegalArgumentException("base");
        this.base = base;
    }

    @Override
    public final boolean hasNext() {
        return base.hasNext();
    }

    @Override
    public final Dst next() {
        return convert(base.next());
    }

    @Override
    public final void remove() {
        base.remove();
    }

    protected abstract Dst convert(Src v);

}
