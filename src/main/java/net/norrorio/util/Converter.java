/*
 * Single-method callback that maps one value to another.
 */
package net.norrorio.util;

public interface Converter<Src, Dst> {
    Dst convert(Src src);
}
