/*
 * Creates and upgrades the SQLite database holding the items table, and shares its table and
 * column names as package constants with other engine code. onCreate builds the table and its
 * three indexes through DdlHelper; onUpgrade either rebuilds from scratch, discarding stored rows,
 * or keeps the data, depending on the old and new versions.
 */
package ru.solnonix.kiosk.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lombok.NonNull;

import static net.norrorio.util.DdlHelper.*;
import static net.norrorio.util.DdlHelper.SQLiteType.*;

class DbHelper extends SQLiteOpenHelper {

    static final String F_ITEM_DBID = "_id";
    static final String F_ITEM_ID = "id";
    static final String F_ITEM_TITLE = "title";

    static final String F_ITEM_UPDATED_AT = "updatedAt";
    static final String F_ITEM_PUBLISH_DATE = "publishDate";

    static final String F_ITEM_REGION_ID = "regionId";

    static final String F_ITEM_FULL_INFO = "fullInfo";
    static final String F_ITEM_PREVIEW_URL = "previewUrl";
    static final String F_ITEM_NEWSSTAND_ALIAS = "newsstandAlias";
    static final String F_ITEM_PRODUCT_PRIMARY_ID = "productPrimaryId";
    static final String F_ITEM_PRODUCT_CONTENT_ID = "productContentId";
    static final String F_ITEM_PRODUCT_SECONDARY_IDS = "productSecondaryIds";
    static final String T_ITEMS = "items";

    private static final String DB_NAME = "kiosk";
    /**
     * Raising this makes Android call onUpgrade on installed databases, whose branches are written
     * against 14, so both must change together.
     */
    private static final int DB_VERSION = 14;

    public DbHelper(@NonNull Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        // An integer primary key named _id is what Android's CursorAdapter expects; id is the
        // separate unique text key.
        createTable(db, T_ITEMS,
                col(DbHelper.F_ITEM_DBID, INTEGER, NOT_NULL, PK),
                col(DbHelper.F_ITEM_ID, TEXT, NOT_NULL, UNIQUE),
                col(DbHelper.F_ITEM_UPDATED_AT, INTEGER, NOT_NULL),
                col(DbHelper.F_ITEM_NEWSSTAND_ALIAS, TEXT, NOT_NULL),
                col(DbHelper.F_ITEM_REGION_ID, TEXT),
                col(DbHelper.F_ITEM_PUBLISH_DATE, INTEGER, NOT_NULL),
                col(DbHelper.F_ITEM_TITLE, TEXT, NOT_NULL),
                col(DbHelper.F_ITEM_FULL_INFO, TEXT),
                col(DbHelper.F_ITEM_PREVIEW_URL, TEXT),
                col(DbHelper.F_ITEM_PRODUCT_CONTENT_ID, TEXT, NULL),
                col(DbHelper.F_ITEM_PRODUCT_PRIMARY_ID, TEXT, NULL),
                col(DbHelper.F_ITEM_PRODUCT_SECONDARY_IDS, TEXT, NULL)
        );

        // The first index goes through the overload with a boolean flag; the other two cover
        // regionId alone and regionId with publishDate.
        createIndex(db, true, T_ITEMS, new String[]{DbHelper.F_ITEM_PUBLISH_DATE});
        createIndex(db, T_ITEMS, new String[]{DbHelper.F_ITEM_REGION_ID});
        createIndex(db, T_ITEMS, new String[]{DbHelper.F_ITEM_REGION_ID, DbHelper.F_ITEM_PUBLISH_DATE});
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
        // From versions 4 to 13 both items and transactions are dropped and rebuilt, so stored
        // items are lost.
        if (oldVersion >= 4 && oldVersion < 14) {
            dropTableNoThrow(db, T_ITEMS);
            dropTableNoThrow(db, "transactions");
            onCreate(db);
        } else if (oldVersion != 3 || newVersion != 14) {
            dropTableNoThrow(db, "items");
            onCreate(db);
        }
    }
}
