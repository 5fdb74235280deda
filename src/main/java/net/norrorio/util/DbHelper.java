/*
 * Android SQLite helpers: typed cursor readers that return null for SQL NULL, builders of argument
 * arrays and ContentValues from pairs or maps, and an insert-or-update that first looks for a row
 * by its key columns. The ContentValues builders route every value through cvPut, which picks the
 * typed put. insertOrUpdate takes its lookup values from the insert ContentValues, one per key
 * column.
 */
package net.norrorio.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Map;

public class DbHelper {
    public static final String[] COLS_ALL = null;
    public static final String[] ARGS_NONE = null;

    /**
     * Each getter checks isNull first because the primitive Cursor getters cannot return null; the
     * String-name overloads resolve the index with getColumnIndex and delegate.
     */
    public static byte[] getBlob(Cursor c, int i) {
        return c.isNull(i) ? null : c.getBlob(i);
    }

    public static byte[] getBlob(Cursor c, String n) {
        return getBlob(c, c.getColumnIndex(n));
    }

    public static String getString(Cursor c, int i) {
        return c.isNull(i) ? null : c.getString(i);
    }

    public static String getString(Cursor c, String n) {
        return getString(c, c.getColumnIndex(n));
    }

    public static Double getDouble(Cursor c, int i) {
        return c.isNull(i) ? null : c.getDouble(i);
    }

    public static Double getDouble(Cursor c, String n) {
        return getDouble(c, c.getColumnIndex(n));
    }

    public static Float getFloat(Cursor c, int i) {
        return c.isNull(i) ? null : c.getFloat(i);
    }

    public static Float getFloat(Cursor c, String n) {
        return getFloat(c, c.getColumnIndex(n));
    }

    public static Long getLong(Cursor c, int i) {
        return c.isNull(i) ? null : c.getLong(i);
    }

    public static Long getLong(Cursor c, String n) {
        return getLong(c, c.getColumnIndex(n));
    }

    public static Integer getInt(Cursor c, int i) {
        return c.isNull(i) ? null : c.getInt(i);
    }

    public static Integer getInt(Cursor c, String n) {
        return getInt(c, c.getColumnIndex(n));
    }

    public static Short getShort(Cursor c, int i) {
        return c.isNull(i) ? null : c.getShort(i);
    }

    public static Short getShort(Cursor c, String n) {
        return getShort(c, c.getColumnIndex(n));
    }

    public static Boolean getBoolean(Cursor c, int i) {
        // The value is read as an integer, so any nonzero value gives true and 0 gives false.
        return c.isNull(i) ? null : c.getInt(i) != 0;
    }

    public static Boolean getBoolean(Cursor c, String n) {
        return getBoolean(c, c.getColumnIndex(n));
    }

    /**
     * Each object becomes its toString and null stays null, so args(5, "x", null) gives {"5", "x",
     * null}; cols applies the same conversion to column names.
     */
    public static String[] args(Object... objects) {
        String[] res = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            res[i] = objects[i] == null ? null : objects[i].toString();
        }
        return res;
    }

    public static String[] cols(Object... objects) {
        return args(objects);
    }

    /**
     * Sentinel for cvPut: a value identical to it writes nothing, leaving the key out of the
     * ContentValues rather than setting it to NULL.
     */
    public static final Object DB_IGNORE = new Object();

    /**
     * Dispatches on the runtime type to the matching ContentValues put; null becomes putNull, and
     * any type other than the listed boxed primitives, String, byte[] or DB_IGNORE throws
     * IllegalArgumentException.
     */
    public static void cvPut(ContentValues cv, String k, Object v) {
        if (v == null) {
            cv.putNull(k);
        } else if (v instanceof String) {
            cv.put(k, (String)v);
        } else if (v instanceof Integer) {
            cv.put(k, (Integer)v);
        } else if (v instanceof Byte) {
            cv.put(k, (Byte)v);
        } else if (v instanceof byte[]) {
            cv.put(k, (byte[])v);
        } else if (v instanceof Boolean) {
            cv.put(k, (Boolean)v);
        } else if (v instanceof Short) {
            cv.put(k, (Short)v);
        } else if (v instanceof Long) {
            cv.put(k, (Long)v);
        } else if (v instanceof Float) {
            cv.put(k, (Float)v);
        } else if (v instanceof Double) {
            cv.put(k, (Double)v);
        } else if (v != DB_IGNORE) {
            throw new IllegalArgumentException(
                    "Value of not supported type passed '"
                            + v.getClass() + "'");
        }
    }
    public static ContentValues cv(ContentValues cv, Map<String,Object> map) {
        if (cv == null) {
            cv = new ContentValues(map.size());
        }

        for (Map.Entry<String, Object> e : map.entrySet()) {
            cvPut(cv, e.getKey(), e.getValue());
        }

        return cv;
    }

    public static ContentValues cv(Map<String,Object> map) {
        return cv(null, map);
    }

    /**
     * Reads the varargs as key, value pairs; an odd count throws and each key must be a
     * CharSequence, so cv("name", "x", "age", 3) sets name to "x" and age to 3.
     */
    public static ContentValues cv(ContentValues cv,
                                   Object... map) {
        if (map.length % 2 != 0) {
            throw new IllegalArgumentException("Argument 'map' must " +
                    "contain event number of arguments");
        }

        if (cv == null) {
            cv = new ContentValues(map.length / 2);
        }

        for (int i = 0; i < map.length; i += 2) {
            Object k = map[i];
            Object v = map[i + 1];
            if (!(k instanceof CharSequence))
                throw new IllegalArgumentException("Odd arguments must be strings");

            cvPut(cv, k.toString(), v);
        }

        return cv;
    }

    public static ContentValues cv(Object... map) {
        return cv(null, map);
    }

    public static int insertOrUpdate(SQLiteDatabase db, String tableName,
                                     ContentValues cv, String... keyCols) {
        return insertOrUpdate(db, tableName, cv, cv, keyCols);
    }

    public static int insertOrUpdate(SQLiteDatabase db, String tableName,
                                     ContentValues insertCv, ContentValues updateCv,
                                     String... keyCols) {
        if (keyCols.length == 0) {
            throw new IllegalArgumentException("keyCols");
        }

        // For keyCols {a, b} this builds "a = ? AND b = ?" and selects a, b from the table with
        // those placeholders bound in key order.
        String where = TextUtils.join(" = ? AND ", keyCols) + " = ?";
        String query = "SELECT " + TextUtils.join(", ", keyCols)
                + " FROM " + tableName + " WHERE " + where;
        String[] whereArgs = new String[keyCols.length];
        for (int i = 0; i < keyCols.length; i++) {
            whereArgs[i] = insertCv.getAsString(keyCols[i]);
        }

        Cursor c = db.rawQuery(query, whereArgs);
        boolean exists;
        // The cursor only tells whether a matching row exists, and it is closed in finally, even
        // if moveToNext throws, before any write begins.
        try {
            exists = c.moveToNext();
        } finally {
            c.close();
        }

        // An existing row is updated with updateCv and the affected-row count is returned;
        // otherwise insertCv is inserted and a positive row ID maps to 1, anything else to -1.
        if (exists) {
            return  db.update(tableName, updateCv, where, whereArgs);
        } else {
            return  db.insert(tableName, null, insertCv) > 0 ? 1 : -1;
        }
    }
}
