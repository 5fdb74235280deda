/*
 * Names an application section plus extra section names it also answers to. Equality and hash code
 * use only the primary name, so two instances with the same name but different extra sets compare
 * equal.
 */
package net.norvetro.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Immutable
 */
@Getter
@EqualsAndHashCode(of = "name")
@ToString
public final class AppSection {

    @NonNull
    private final String name;
    @NonNull
    private final Set additionalSections;

    public AppSection(@NonNull String name, @NonNull Set additionalSections) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        if (additionalSections == null) {
            throw new NullPointerException("additionalSections");
        }

        this.name = name;
        this.additionalSections = additionalSections;
    }

    /**
     * Duplicate extra names collapse in the set, and calling with no extras gives an empty set.
     */
    public static AppSection of(String name, String... additionalSections) {
        Set sections = new HashSet<>(additionalSections.length);
        Collections.addAll(sections, additionalSections);
        return new AppSection(name, sections);
    }

    public boolean matchesSection(@NonNull String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        // Matches exactly, comparing case-sensitively, against the primary name or any of the
        // extra names.
        return this.name.equals(name) || additionalSections.contains(name);
    }

}
