/*
 * Enumerates the five kinds of place a Place can be.
 */
package net.norvetro.data;

public enum PlaceType {
    SIDE, FULLSCREEN, STICKY, STATIC, EXPANDED
}
