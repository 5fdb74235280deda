/*
 * Kinds of banner content: an image or an HTML document.
 */
package net.norvetro.data;

public enum ContentType {
    IMAGE,
    HTML
}
