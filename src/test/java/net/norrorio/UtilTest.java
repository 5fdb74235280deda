/*
 * Robolectric tests of the util helpers: exact JSON number reading, URL path encoding and SQLite
 * storage in a column declared with no type.
 */
package net.norrorio;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.norrorio.util.DbHelper;
import net.norrorio.util.DdlHelper;
import net.norrorio.util.GsonHelper;
import net.norrorio.util.HttpUtils;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void jsonNumbersAreReadExactly() {
        // 9007199254740993 is 2^53 + 1, which a double can't hold, so reqLong must read the digits
        // without a double step.
        JsonObject o = JsonParser.parseString("{\"id\":9007199254740993,\"ratio\":0.1,\"half\":2.5}").getAsJsonObject();
        assertEquals(9007199254740993L, GsonHelper.reqLong(o, "id"));
        assertEquals(0.1f, GsonHelper.reqFloat(o, "ratio"), 0f);
        try {
            GsonHelper.reqLong(o, "half");
            // Reached only if reqLong accepts 2.5 instead of throwing.
            throw new AssertionError("a fraction is no long");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void urlPathKeepsSpaces() {
        // A space becomes %20 and a plus becomes %2B, so the server can't read either as the
        // other.
        assertEquals("http://host/api/name/a%20b%2Bc", HttpUtils.constructHttpUrlPath("http://host/api/", "name", "a b+c"));
    }

    @Test
    public void untypedColumnKeepsTextAsText() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // A column with no type has no affinity, so "0123" stays text; a numeric affinity would
        // store 123 and lose the zero.
        DdlHelper.createTable(db, "t", DdlHelper.col("v", DdlHelper.SQLiteType.NONE));
        db.insert("t", null, DbHelper.cv("v", "0123"));
        Cursor c = db.rawQuery("SELECT v FROM t", null);
        c.moveToFirst();
        assertEquals("0123", c.getString(0));
        c.close();
        db.close();
    }
}
