/*
 * Static helpers that copy, filter, slice and regroup arrays and iterables into lists, typed
 * arrays, maps and sets. Most helpers that take a source return null when that source is null
 * instead of throwing, while filterNulls, createMap and slice dereference it directly. The map and
 * set builders take Converter callbacks to derive keys and values from each element, and toArray
 * reuses toList for its copy.
 */
package net.norrorio.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {
    /**
     * Works in two passes: the first counts non-null items so the result can be allocated at its
     * exact size, using the input's runtime component type so a String[] yields a String[]. For
     * example [a, null, b] counts 2 and returns [a, b]; an empty or all-null input returns an
     * empty array.
     */
    public static <T> T[] filterNulls(T[] arr) {
        int cnt = 0;
        for (T item : arr) {
            if (item != null) {
                ++cnt;
            }
        }
        T[] res = (T[]) Array.newInstance(arr.getClass().getComponentType(),
                cnt);
        int i = 0;
        for (T item : arr) {
            if (item != null) {
                res[i++] = item;
            }
        }
        return res;
    }

    /**
     * The returned iterable is lazy, and each iterator() call opens a fresh source iterator and
     * skips up to start elements at once; a limit of zero or less means no upper bound. Over 0..9
     * with start 2 and limit 3 it yields 2, 3, 4, and a source shorter than start yields nothing.
     */
    public static <T> Iterable<T> slice(final Iterable<T> iterable,
            final int start, final int limit) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                Iterator<T> srcIter = iterable.iterator();
                for (int i = 0; i < start; i++) {
                    if (!srcIter.hasNext())
                        break;
                    srcIter.next();
                }

                return new Iterator<T>() {
                    int count = 0;

                    @Override
                    public boolean hasNext() {
                        return (limit <= 0 || count < limit)
                                && srcIter.hasNext();
                    }

                    @Override
                    public T next() {
                        ++count;
                        return srcIter.next();
                    }

                    @Override
                    public void remove() {
                        srcIter.remove();
                    }
                };
            }
        };
    }

    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        List<T> res;
        if (iterable == null)
            res = null;
        else {
            res = new ArrayList<T>();
            for (T item : iterable) {
                res.add(item);
            }
        }

        return res;
    }

    public static <T> List<T> toList(T[] arr) {
        List<T> res;
        if (arr == null)
            res = null;
        else {
            res = new ArrayList<T>();
            for (T item : arr) {
                res.add(item);
            }
        }

        return res;
    }

    public static <T> T[] toArray(Iterable<? extends T> iterable,
            Class<T> type) {
        T[] res;
        if (iterable == null)
            res = null;
        else {
            // Copying into a list first gives a known size, so the array made from the type token
            // is filled exactly by toArray.
            Collection<? extends T> collection = toList(iterable);
            res = (T[]) Array.newInstance(type, collection.size());
            res = collection.toArray(res);
        }

        return res;
    }

    /**
     * Reads the array as key, value pairs; a pair whose value is null is skipped and a repeated
     * key keeps the later value, so {a, 1, b, null, a, 2} gives {a=2}.
     */
    public static <T> HashMap<T, T> createMap(T[] arr) {
        if (arr.length % 2 != 0)
            throw new IllegalArgumentException(
                    "Argument 'arr' must be provided in the following form: name, val, name, val, ...");

        HashMap<T, T> res = new HashMap<T, T>(arr.length / 2);
        for (int i = 0; i < arr.length; i += 2) {
            if (arr[i + 1] != null) {
                res.put(arr[i], arr[i + 1]);
            }
        }

        return res;
    }

    public static <K, V, S> HashMap<K, V> toMap(Iterable<S> src,
            Converter<S, K> keyExtractor, Converter<S, V> valueExtractor) {
        HashMap<K, V> res;
        if (src == null) {
            res = null;
        } else {
            res = new HashMap<K, V>();
            for (S s : src) {
                // HashMap.put overwrites, so when two elements produce the same key the later
                // element wins.
                res.put(keyExtractor.convert(s), valueExtractor.convert(s));
            }
        }

        return res;
    }

    public static <K, S> HashMap<K, S> toMap(Iterable<S> src,
            Converter<S, K> keyExtractor) {
        return toMap(src, keyExtractor, new Converter<S, S>() {
            @Override
            public S convert(S s) {
                return s;
            }
        });
    }

    public static <K, S> HashSet<K> toSet(Iterable<S> src,
            Converter<S, K> keyExtractor) {
        HashSet<K> res;
        if (src == null) {
            res = null;
        } else {
            res = new HashSet<K>();
            for (S s : src) {
                res.add(keyExtractor.convert(s));
            }
        }

        return res;
    }

    public static <T> void addAll(Collection<T> dst, Iterable<T> src) {
        if (src != null) {
            for (T t : src) {
                dst.add(t);
            }
        }
    }
}
