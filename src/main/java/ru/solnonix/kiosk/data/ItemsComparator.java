/*
 * Orders items by a chain of fields parsed from a text sort expression, trying each field's
 * comparator in turn until one reports a difference. Ascending comparators are built once per
 * field in a static map, and descending ones wrap them with the arguments swapped. Null items sort
 * after non-null ones.
 */
package ru.solnonix.kiosk.data;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

public class ItemsComparator implements Comparator<Item> {
    public enum Field {
        ID,
        YEAR,
        MONTH,
        DATE,
        TITLE
    }

    private static final Map<Field, Comparator<Item>> sComparatorMap = new HashMap<>();
    private static final Map<Field, Comparator<Item>> sDescComparatorMap;

    static {
        sComparatorMap.put(Field.TITLE, new Comparator<Item>() {
            @Override
            public int compare(@NonNull Item lhs, @NonNull Item rhs) {
                return lhs.getTitle().compareTo(rhs.getTitle());
            }
        });

        sComparatorMap.put(Field.DATE, new Comparator<Item>() {
            @Override
            public int compare(@NonNull Item lhs, @NonNull Item rhs) {
                return lhs.getPublishDate() - rhs.getPublishDate();
            }
        });

        sComparatorMap.put(Field.MONTH, new Comparator<Item>() {
            @Override
            public int compare(@NonNull Item lhs, @NonNull Item rhs) {
                // Example: 20240315 / 100 = 202403 and 20240320 / 100 = 202403, so MONTH ties
                // while DATE returns -5.
                return lhs.getPublishDate() / 100 - rhs.getPublishDate() / 100;
            }
        });

        sComparatorMap.put(Field.YEAR, new Comparator<Item>() {
            @Override
            public int compare(@NonNull Item lhs, @NonNull Item rhs) {
                return lhs.getPublishDate() / 10000 - rhs.getPublishDate() / 10000;
            }
        });

        sComparatorMap.put(Field.ID, new Comparator<Item>() {
            @Override
            public int compare(@NonNull Item lhs, @NonNull Item rhs) {
                return lhs.getId().compareTo(rhs.getId());
            }
        });

        sDescComparatorMap = new HashMap<>();
        // The loop variable is final so each anonymous comparator captures its own entry.
        for(final Map.Entry<Field, Comparator<Item>> entry : sComparatorMap.entrySet())
            sDescComparatorMap.put(entry.getKey(), new Comparator<Item>() {
                @Override
                public int compare(@NonNull Item lhs, @NonNull Item rhs) {
                    // Swapping the arguments reverses the order without negating the result, which
                    // would overflow for Integer.MIN_VALUE.
                    return entry.getValue().compare(rhs, lhs);
                }
            });
    }

    /*
      Принимает sortExpression в виде "field1 [asc|desc],field2 [...],..."
    */
    public ItemsComparator(@NonNull String sortExpression) {
        // Example: "date desc, title" gives a descending date comparator followed by an ascending
        // title one.
        String[] exprs = sortExpression.split(",");
        mComparators = new ArrayList<>(exprs.length);
        for (String e : exprs) {
            // Limit 2 puts everything after the first space into the order part, so "date  desc"
            // leaves " desc" and is rejected.
            String[] parts = e.trim().split(" ", 2);
            final boolean asc;
            if (parts.length == 1) {
                asc = true;
            } else {
                if (parts[1].equalsIgnoreCase("asc"))
                    asc = true;
                else if (parts[1].equalsIgnoreCase("desc"))
                    asc = false;
                else
                    throw new IllegalArgumentException("unknown sort order '" + parts[1] + "'");
            }
            // Locale.ROOT keeps upper-casing independent of the device locale, so "title" still
            // maps to TITLE under a Turkish locale; an unknown name throws
            // IllegalArgumentException.
            Field f = Field.valueOf(parts[0].toUpperCase(Locale.ROOT));
            mComparators.add(asc ? sComparatorMap.get(f) : sDescComparatorMap.get(f));
        }
    }

    /**
     * Kept in expression order; earlier entries take priority.
     */
    private final List<Comparator<Item>> mComparators;

    @Override
    public int compare(@Nullable Item lhs, @Nullable Item rhs) {
        // A null lhs compares greater than any item, and two nulls are equal.
        if (lhs == null) {
            if (rhs == null)
                return 0;
            else
                return 1;
        } else if (rhs == null) {
            return -1;
        }

        // The first non-zero result wins; a tie on every field returns 0.
        for (Comparator<Item> comparator : mComparators) {
            int result = comparator.compare(lhs, rhs);
            if (result != 0)
                return result;
        }
        return 0;
    }
}
