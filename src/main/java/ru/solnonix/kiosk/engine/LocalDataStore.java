/*
 * Keeps a kiosk's cached catalogue data on the device: per-newsstand regions, date parameters,
 * derived periods and subscriptions, plus products grouped by prefix, in shared preferences as
 * JSON, and items in an SQLite "items" table. Each preference-backed group is read lazily into an
 * in-memory cache map on first access and then served from memory. Every store call replaces the
 * cached value, writes the JSON and stamps a load time that callers can compare to decide when to
 * refresh. Public reads and writes serialize on one instance lock, and item writes run inside
 * database transactions.
 */
package ru.solnonix.kiosk.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import net.norrorio.util.CollectionUtils;

import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.data.Product;
import ru.solnonix.kiosk.data.Region;
import ru.solnonix.kiosk.data.Subscription;

public class LocalDataStore {
    private static final String TAG = "KIOSKS-LocalDataStore";

    /**
     * Guards only creation of the process-wide instance. Per-instance state is guarded by mLock.
     */
    private static final Object sLock = new Object();
    private static LocalDataStore sInstance;

    /**
     * Returns the single shared store and creates it on the first call. Later calls ignore their
     * context argument, because the instance keeps only the application context taken at
     * construction.
     */
    public static LocalDataStore getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) sInstance = new LocalDataStore(context);
        }
        return sInstance;
    }


    /**
     * Instance lock held by every public reader and writer, so that the cache maps, the
     * preferences and the database are changed by one thread at a time.
     */
    private final Object mLock = new Object[0];

    private final Gson mGson;
    private final SharedPreferences mPrefs;
    private final DbHelper mDbHelper;
    private final SQLiteDatabase mDb;
    private final Context mApplicationContext;
    private final PeriodHelper mPeriodHelper;

    /**
     * Opens a writable database in the constructor, so the first getInstance call does the disk
     * work for the schema that DbHelper sets up.
     */
    private LocalDataStore(@NonNull Context context) {
        if (context == null) throw new NullPointerException("context");
        mApplicationContext = context.getApplicationContext();
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Gson writes longs as JSON strings, keeps null fields in the output, and with
        // setVersion(1.0) skips any field marked @Since with a higher version.
        mGson = new GsonBuilder().serializeNulls().setLongSerializationPolicy(LongSerializationPolicy.STRING).setVersion(1.0).create();
        mDbHelper = new DbHelper(context);
        mDb = mDbHelper.getWritableDatabase();
        mPeriodHelper = new PeriodHelper(context);
    }

    private static final String PREF_NAME = "kiosk-data";
    private static final String KEY_PREFIX_REGIONS_LOAD_TIME = "regions_load_date";
    private static final String KEY_PREFIX_PARAMS_LOAD_TIME = "params_load_date";
    private static final String KEY_PREFIX_ITEMS_LOAD_TIME = "items_load_date";
    private static final String KEY_PREFIX_SUBSCRIPTIONS_LOAD_TIME = "subscriptions_load_date";
    private static final String KEY_PREFIX_PRODUCTS_LOAD_TIME = "products_load_date";

    private static final String KEY_PREFIX_REGIONS = "regions";
    private static final String KEY_PREFIX_PARAMS = "params";
    private static final String KEY_PREFIX_SUBSCRIPTIONS = "subscriptions";
    private static final String KEY_PREFIX_PRODUCTS = "products";

    /**
     * In-memory copies of the preference data, keyed by newsstand alias. An entry stays for the
     * life of the instance once loaded.
     */
    private final Map<String, NewsstandCacheData> mCachedNewsstandData = new HashMap<String, LocalDataStore.NewsstandCacheData>();
    private static class NewsstandCacheData {
        List<Region> regions;
        NewsstandParamsCacheData params;
        List<Subscription> subscriptions;
        /**
         * Always derived from params by updatePeriods and never persisted on its own.
         */
        List<Period> periods;
    }
    private static class NewsstandParamsCacheData {
        int firstItemDate;
        int lastItemDate;
        boolean hasKiosk;
        boolean hasOldItems;
    }
    /**
     * Product cache keyed by prefix. Each entry maps a product id to its product.
     */
    private final Map<String, ProductCacheData> mCachedProductByPrefix = new HashMap<String, LocalDataStore.ProductCacheData>();
    private static class ProductCacheData {
        Map<String, Product> products;
    }

    /**
     * URL-encodes a key part so that the ':' and ',' separators used by getPrefName cannot show up
     * inside a part. Null passes through as null. UTF-8 is always supported, so the catch only
     * satisfies the checked exception.
     */
    private static String escape(String s) {
        try {
            return s == null ? null : URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Builds a preference key as the escaped prefix, then ':' and the escaped components joined
     * with ','. For example, prefix "regions" with alias "my news" gives "regions:my+news", and
     * with no components the escaped prefix alone is returned. The varargs array is rewritten in
     * place with the escaped values.
     */
    private static String getPrefName(@NonNull String prefix, String...components) {
        if (prefix == null) throw new NullPointerException("prefix");
        prefix = escape(prefix);
        for (int i = 0; i < components.length; ++i) components[i] = escape(components[i]);
        if (components.length != 0) prefix = prefix + ":" + TextUtils.join(",", components);
        return prefix;
    }

    private <T> String toJson(T v) {
        return v == null ? null : mGson.toJson(v);
    }
    /**
     * Returns null for a null column value instead of passing it to Gson.
     */
    private <T> T fromJson(String json, Class<T> clazz) {
        return json == null ? null : mGson.fromJson(json, clazz);
    }

    /**
     * Loads one newsstand's cached data on first use. Callers must hold mLock, since the map is
     * not synchronized.
     */
    private NewsstandCacheData getCachedNewsstandData(@NonNull String newsstandAlias) {
        if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
        NewsstandCacheData res = mCachedNewsstandData.get(newsstandAlias);
        if (res != null) return res;
        res = new NewsstandCacheData();
        // The empty entry is registered before loading, so that the recovery calls below
        // (storeRegions, storeSubscriptions) find it when they re-enter this method instead of
        // starting another load.
        mCachedNewsstandData.put(newsstandAlias, res);

        // The default "null" makes Gson return null, so a newsstand with no stored params has
        // params == null rather than an object with zero dates.
        String storedParams = mPrefs.getString(getPrefName(KEY_PREFIX_PARAMS, newsstandAlias), "null");
        try {
            res.params = mGson.fromJson(storedParams, NewsstandParamsCacheData.class);
        } catch (Exception e) {
            // On unreadable params, params stays null and the load time is reset to 0, so a caller
            // comparing load times sees the data as never loaded.
            setLastParamsLoadTime(newsstandAlias, 0);
        }

        String storedRegions = mPrefs.getString(getPrefName(KEY_PREFIX_REGIONS, newsstandAlias), "[]");
        try {
            res.regions = CollectionUtils.toList(mGson.fromJson(storedRegions, Region[].class));
        } catch (Exception e) {
            // Replacing unreadable regions with an empty list sets res.regions and rewrites the
            // preference. storeRegions then stamps the current time, which the following line sets
            // back to 0.
            storeRegions(newsstandAlias, null);
            setLastRegionsLoadTime(newsstandAlias, 0);
        }

        // Periods depend on params, so they are rebuilt here from whatever params were just read,
        // or set to an empty list.
        updatePeriods(res);

        String storedSubscriptions = mPrefs.getString(getPrefName(KEY_PREFIX_SUBSCRIPTIONS, newsstandAlias), "[]");
        try {
            res.subscriptions = CollectionUtils.toList(mGson.fromJson(storedSubscriptions, Subscription[].class));
        } catch (Exception e) {
            // Same recovery as for regions: an empty list is stored and the load time is forced
            // back to 0.
            storeSubscriptions(newsstandAlias, null);
            setLastSubscriptionsLoadTime(newsstandAlias, 0);
        }
        return res;
    }

    /**
     * Loads one product group on first use. The stored JSON is a product array, which is rebuilt
     * here into a map by product id, so a later duplicate id replaces an earlier one. Callers must
     * hold mLock.
     */
    private ProductCacheData getCachedProductData(@NonNull String prefix) {
        if (prefix == null) throw new NullPointerException("prefix");
        ProductCacheData res = mCachedProductByPrefix.get(prefix);
        if (res != null) return res;
        res = new ProductCacheData();
        mCachedProductByPrefix.put(prefix, res);

        String storedProducts = mPrefs.getString(getPrefName(KEY_PREFIX_PRODUCTS, prefix), "[]");
        try {
            Product[] products = mGson.fromJson(storedProducts, Product[].class);
            res.products = new HashMap<String, Product>();
            for (Product p : products) res.products.put(p.getProductId(), p);
        } catch (Exception e) {
            Log.e(TAG, "Error loading stored products", e);
            // After a parse failure, products is reset to an empty map through storeProducts, and
            // the load time is zeroed so the group looks never loaded.
            storeProducts(prefix, null);
            setLastProductsLoadTime(prefix, 0);
        }
        return res;
    }

    /**
     * Returns 0 when regions for this alias were never stored or their stored JSON failed to
     * parse.
     */
    public long getLastRegionsLoadTime(@NonNull String newsstandAlias) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            return mPrefs.getLong(getPrefName(KEY_PREFIX_REGIONS_LOAD_TIME, newsstandAlias), 0);
        }
    }
    private void setLastRegionsLoadTime(@NonNull String newsstandAlias, long date) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            mPrefs.edit().putLong(getPrefName(KEY_PREFIX_REGIONS_LOAD_TIME, newsstandAlias), date).apply();
        }
    }

    public long getLastParamsLoadTime(@NonNull String newsstandAlias) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            return mPrefs.getLong(getPrefName(KEY_PREFIX_PARAMS_LOAD_TIME, newsstandAlias), 0);
        }
    }
    private void setLastParamsLoadTime(@NonNull String newsstandAlias, long date) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            mPrefs.edit().putLong(getPrefName(KEY_PREFIX_PARAMS_LOAD_TIME, newsstandAlias), date).apply();
        }
    }

    public long getLastSubscriptionsLoadTime(@NonNull String newsstandAlias) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            return mPrefs.getLong(getPrefName(KEY_PREFIX_SUBSCRIPTIONS_LOAD_TIME, newsstandAlias), 0);
        }
    }
    private void setLastSubscriptionsLoadTime(@NonNull String newsstandAlias, long date) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            mPrefs.edit().putLong(getPrefName(KEY_PREFIX_SUBSCRIPTIONS_LOAD_TIME, newsstandAlias), date).apply();
        }
    }

    public long getLastProductsLoadTime(@NonNull String prefix) {
        synchronized (mLock) {
            if (prefix == null) throw new NullPointerException("prefix");
            return mPrefs.getLong(getPrefName(KEY_PREFIX_PRODUCTS_LOAD_TIME, prefix), 0);
        }
    }
    private void setLastProductsLoadTime(@NonNull String prefix, long date) {
        synchronized (mLock) {
            if (prefix == null) throw new NullPointerException("prefix");
            mPrefs.edit().putLong(getPrefName(KEY_PREFIX_PRODUCTS_LOAD_TIME, prefix), date).apply();
        }
    }

    /**
     * Replaces all regions for a newsstand, sorting them by title before they are cached and
     * saved, so getRegions returns them in title order. A null argument stores an empty list. A
     * region with a null title makes the sort throw before anything is written.
     */
    public void storeRegions(@NonNull String newsstandAlias, Iterable<Region> regions) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            List<Region> regionList;
            if (regions == null) regionList = new ArrayList<Region>(0);
            else regionList = CollectionUtils.toList(regions);
            Collections.sort(regionList, new Comparator<Region>() {
                @Override public int compare(Region lhs, Region rhs) {
                    return lhs.getTitle().compareTo(rhs.getTitle());
                }
            });
            getCachedNewsstandData(newsstandAlias).regions = regionList;
            mPrefs.edit().putString(getPrefName(KEY_PREFIX_REGIONS, newsstandAlias), mGson.toJson(regionList)).apply();
            setLastRegionsLoadTime(newsstandAlias, System.currentTimeMillis());
        }
    }
    /**
     * Replaces the date parameters for a newsstand. Both checks run before any state changes, so
     * bad input leaves the old params in place. For example, (5, 3) fails on the range check and
     * (0, 10) fails the positivity check, while (5, 5) is accepted.
     */
    public void storeParams(@NonNull String newsstandAlias, int firstItemDate, int lastItemDate, boolean hasKiosk, boolean hasOldItems) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            if (firstItemDate > lastItemDate) throw new IllegalArgumentException("lastItemDate");
            if (firstItemDate <= 0) throw new IllegalArgumentException("firstItemDate");
            NewsstandCacheData storage = getCachedNewsstandData(newsstandAlias);
            storage.params = new NewsstandParamsCacheData();
            storage.params.firstItemDate = firstItemDate;
            storage.params.lastItemDate = lastItemDate;
            storage.params.hasKiosk = hasKiosk;
            storage.params.hasOldItems = hasOldItems;
            mPrefs.edit().putString(getPrefName(KEY_PREFIX_PARAMS, newsstandAlias), mGson.toJson(storage.params)).apply();
            // Periods are recomputed right after params change, so getPeriods always matches the
            // latest params.
            updatePeriods(storage);
            setLastParamsLoadTime(newsstandAlias, System.currentTimeMillis());
        }
    }
    /**
     * Replaces the subscriptions for a newsstand. A null argument stores an empty list, and the
     * order given is kept.
     */
    public void storeSubscriptions(@NonNull String newsstandAlias, Iterable<Subscription> subscriptions) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            List<Subscription> subscriptionList;
            if (subscriptions == null) subscriptionList = new ArrayList<Subscription>(0);
            else subscriptionList = CollectionUtils.toList(subscriptions);
            getCachedNewsstandData(newsstandAlias).subscriptions = subscriptionList;
            mPrefs.edit().putString(getPrefName(KEY_PREFIX_SUBSCRIPTIONS, newsstandAlias), mGson.toJson(subscriptionList)).apply();
            setLastSubscriptionsLoadTime(newsstandAlias, System.currentTimeMillis());
        }
    }

    /**
     * Replaces one product group. The cache holds a map by product id, while the preference holds
     * the list, which getCachedProductData turns back into a map on the next load.
     */
    public void storeProducts(@NonNull String prefix, Iterable<Product> products) {
        synchronized (mLock) {
            if (prefix == null) throw new NullPointerException("prefix");
            List<Product> productList;
            if (products == null) productList = new ArrayList<Product>(0);
            else productList = CollectionUtils.toList(products);
            Map<String, Product> productMap = new HashMap<String, Product>();
            if (products != null) for (Product p : productList) productMap.put(p.getProductId(), p);
            getCachedProductData(prefix).products = productMap;
            mPrefs.edit().putString(getPrefName(KEY_PREFIX_PRODUCTS, prefix), mGson.toJson(productList)).apply();
            setLastProductsLoadTime(prefix, System.currentTimeMillis());
        }
    }

    /**
     * Rebuilds periods only when params exist with a positive first date. Otherwise the existing
     * periods are kept, or an empty list is used if there are none, so periods is never null
     * afterwards.
     */
    private void updatePeriods(@NonNull NewsstandCacheData storage) {
        if (storage == null) throw new NullPointerException("data");
        if (storage.params != null && storage.params.firstItemDate > 0) {
            storage.periods = mPeriodHelper.createPeriods(storage.params.firstItemDate, storage.params.lastItemDate, storage.params.hasOldItems);
        }
        if (storage.periods == null) storage.periods = new ArrayList<Period>();
    }

    @NonNull public List<Region> getRegions(@NonNull String newsstandAlias) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            // Returns a read-only view of the cached list. A later storeRegions swaps in a new
            // list, so a view obtained earlier keeps showing the old regions.
            return Collections.unmodifiableList(getCachedNewsstandData(newsstandAlias).regions);
        }
    }

    @NonNull public List<Period> getPeriods(@NonNull String newsstandAlias) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            return Collections.unmodifiableList(getCachedNewsstandData(newsstandAlias).periods);
        }
    }

    /**
     * Defaults to true when no params are stored.
     */
    public boolean hasKiosk(@NonNull String newsstandAlias) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            NewsstandParamsCacheData params = getCachedNewsstandData(newsstandAlias).params;
            return params == null || params.hasKiosk;
        }
    }

    /**
     * Defaults to false when no params are stored, which is the opposite default from hasKiosk.
     */
    public boolean hasOldItems(@NonNull String newsstandAlias) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            NewsstandParamsCacheData params = getCachedNewsstandData(newsstandAlias).params;
            return params != null && params.hasOldItems;
        }
    }
    public List<Subscription> getSubscriptions(@NonNull String newsstandAlias) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            return Collections.unmodifiableList(getCachedNewsstandData(newsstandAlias).subscriptions);
        }
    }

    /**
     * With exactly one prefix, returns a read-only view of that cached map. With zero or several
     * prefixes, returns a new merged map from the collection overload.
     */
    public Map<String, Product> getProducts(@NonNull String...prefixes) {
        synchronized (mLock) {
            if (prefixes == null) throw new NullPointerException("prefixes");
            if (prefixes.length == 1) {
                return Collections.unmodifiableMap(getCachedProductData(prefixes[0]).products);
            } else {
                return getProducts(Arrays.asList(prefixes));
            }
        }
    }
    /**
     * Merges the groups in iteration order into a fresh, modifiable map. A product id present
     * under two prefixes keeps the value from the later prefix.
     */
    public Map<String, Product> getProducts(@NonNull Collection<String> prefixes) {
        synchronized (mLock) {
            if (prefixes == null) throw new NullPointerException("prefixes");
            Map<String, Product> res = new HashMap<String, Product>();
            for (String p : prefixes) res.putAll(getCachedProductData(p).products);
            return res;
        }
    }
    public Product getProduct(@NonNull String productId) {
        synchronized (mLock) {
            if (productId == null) throw new NullPointerException("productId");
            // Looks up the product's group through Product.getPrefix, loading that group from
            // preferences if it is not yet cached. Returns null for an unknown id.
            return getCachedProductData(Product.getPrefix(productId)).products.get(productId);
        }
    }

    /**
     * Load times for items are kept per alias, region and period. A null region or period is still
     * one of the key components, so "all regions" and "all periods" get their own key, separate
     * from any specific value.
     */
    public long getLastItemsLoadTime(@NonNull String newsstandAlias, String regionId, Period period) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            return mPrefs.getLong(getPrefName(KEY_PREFIX_ITEMS_LOAD_TIME, newsstandAlias, regionId, period == null ? null : period.toString()), 0);
        }
    }
    private void setLastItemsLoadTime(@NonNull String newsstandAlias, String regionId, Period period, long loadTime) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            mPrefs.edit().putLong(getPrefName(KEY_PREFIX_ITEMS_LOAD_TIME, newsstandAlias, regionId, period == null ? null : period.toString()), loadTime).apply();
        }
    }
    @NonNull
    private List<Item> loadItemsFromCursorAndClose(@NonNull Cursor c) {
        if (c == null) throw new NullPointerException("c");
        int idC = c.getColumnIndex("id"),
                idLocalC = c.getColumnIndex("_id"),
                updatedAtC = c.getColumnIndex("updatedAt"),
                newsstandAliasC = c.getColumnIndex("newsstandAlias"),
                regionIdC = c.getColumnIndex("regionId"),
                publishDateC = c.getColumnIndex("publishDate"),
                titleC = c.getColumnIndex("title"),
                fullInfoC = c.getColumnIndex("fullInfo"),
                previewUrlC = c.getColumnIndex("previewUrl"),
                productContentIdC = c.getColumnIndex("productContentId"),
                productPrimaryIdC = c.getColumnIndex("productPrimaryId"),
                productSecondaryIdsC = c.getColumnIndex("productSecondaryIds");
        List<Item> res = new ArrayList<Item>();
        try {
            while (c.moveToNext()) {
                final Item item = Item.builder().id(net.norrorio.util.DbHelper.getString(c, idC))
                        .dbId(net.norrorio.util.DbHelper.getLong(c, idLocalC)).updatedAt(net.norrorio.util.DbHelper.getLong(c, updatedAtC))
                        .newsstandAlias(net.norrorio.util.DbHelper.getString(c, newsstandAliasC))
                        .regionId(net.norrorio.util.DbHelper.getString(c, regionIdC))
                        .publishDate(net.norrorio.util.DbHelper.getInt(c, publishDateC)).title(net.norrorio.util.DbHelper.getString(c, titleC))
                        .fullInfo(net.norrorio.util.DbHelper.getString(c, fullInfoC)).previewUrl(net.norrorio.util.DbHelper.getString(c, previewUrlC))
                        .productContentId(net.norrorio.util.DbHelper.getString(c, productContentIdC))
                        .productPrimaryId(net.norrorio.util.DbHelper.getString(c, productPrimaryIdC))
                        .productSecondaryIds(fromJson(net.norrorio.util.DbHelper.getString(c, productSecondaryIdsC), String[].class))
                        .build();
                res.add(item);
            }
        } finally {
            c.close();
        }
        return res;
    }

    /**
     * Filters by alias, then optionally by region and by period, and returns items newest first.
     * The period bound is half-open: with start 100 and end 200, items dated 100 through 199 are
     * returned, and an item dated 200 is not. Date bounds are bound as strings built from the
     * period's values.
     */
    @NonNull public List<Item> getItems(@NonNull String newsstandAlias, String regionId, Period period) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            String where = "newsstandAlias = ?";
            List<String> args = new ArrayList<String>(4);
            args.add(newsstandAlias);
            if (regionId != null) {
                where += " AND regionId = ?";
                args.add(regionId);
            }
            if (period != null) {
                where += " AND publishDate >= ? AND publishDate < ?";
                args.add("" + period.getDateStart());
                args.add("" + period.getDateEnd());
            }
            final Cursor c = mDb.query("items", net.norrorio.util.DbHelper.COLS_ALL, where, args.toArray(new String[args.size()]), null, null, "publishDate DESC");
            return loadItemsFromCursorAndClose(c);
        }
    }

    /**
     * Same query as getItems, restricted to items whose productPrimaryId is NULL. Unlike getItems,
     * it runs without taking mLock.
     */
    public List<Item> getFreeItems(@NonNull String newsstandAlias, String regionId, Period period) {
        if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
        String where = "newsstandAlias = ? AND productPrimaryId IS NULL";
        List<String> args = new ArrayList<String>(4);
        args.add(newsstandAlias);
        if (regionId != null) {
            where += " AND regionId = ?";
            args.add(regionId);
        }
        if (period != null) {
            where += " AND publishDate >= ? AND publishDate < ?";
            args.add("" + period.getDateStart());
            args.add("" + period.getDateEnd());
        }
        final Cursor c = mDb.query("items", net.norrorio.util.DbHelper.COLS_ALL, where, args.toArray(new String[args.size()]), null, null, "publishDate DESC");
        return loadItemsFromCursorAndClose(c);
    }

    /**
     * Upserts each item by its id: a compiled COUNT query is rebound for every item, and a
     * positive count leads to an update, otherwise an insert. It runs no transaction of its own,
     * so both callers wrap it in one, which makes a batch commit or roll back as a whole.
     */
    private void storeOrUpdateItemsInternal(@NonNull Iterable<Item> itemsToUpdate) {
        if (itemsToUpdate == null) throw new NullPointerException("itemsToUpdate");
        SQLiteStatement beforeEach = mDb.compileStatement("SELECT COUNT(*) FROM items WHERE id = ?");
        assert beforeEach != null;
        for (Item item : itemsToUpdate) {
            final ContentValues row = net.norrorio.util.DbHelper.cv(
                    "id", item.getId(),
                    "updatedAt", item.getUpdatedAt(),
                    "newsstandAlias", item.getNewsstandAlias(),
                    "regionId", item.getRegionId(),
                    "publishDate", item.getPublishDate(),
                    "title", item.getTitle(),
                    "fullInfo", item.getFullInfo(),
                    "previewUrl", item.getPreviewUrl(),
                    "productContentId", item.getProductContentId(),
                    "productPrimaryId", item.getProductPrimaryId(),
                    "productSecondaryIds", toJson(item.getProductSecondaryIds()));
            // update the row if an item with this id is already stored, otherwise insert it
            beforeEach.bindString(1, item.getId());
            long count = beforeEach.simpleQueryForLong();
            if (count > 0) {
                mDb.update("items", row, "id = ?", net.norrorio.util.DbHelper.args(item.getId()));
            } else {
                mDb.insert("items", null, row);
            }
        }
        beforeEach.close();
    }

    /**
     * Upserts items in one transaction without touching any load time. A null argument commits an
     * empty transaction.
     */
    public void storeOrUpdateIndependentItems(Iterable<Item> itemsToUpdate) {
        synchronized (mLock) {
            mDb.beginTransaction();
            try {
                if (itemsToUpdate != null) storeOrUpdateItemsInternal(itemsToUpdate);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Applies one sync result in a single transaction: the listed ids are deleted first, then the
     * given items are upserted. An id in both lists therefore ends up stored. The load time for
     * this alias, region and period is recorded only after the transaction has been marked
     * successful.
     */
    public void storeOrUpdateItemsBlock(@NonNull String newsstandAlias, String regionId, Period period, Iterable<Item> itemsToUpdate, Iterable<String> itemsToDelete) {
        synchronized (mLock) {
            if (newsstandAlias == null) throw new NullPointerException("newsstandAlias");
            mDb.beginTransaction();
            try {
                if (itemsToDelete != null) {
                    // Column names in SQLite are case-insensitive, so "ID" matches the id column
                    // used elsewhere.
                    for (String id : itemsToDelete) mDb.delete("items", "ID = ?", net.norrorio.util.DbHelper.args(id));
                }
                if (itemsToUpdate != null) storeOrUpdateItemsInternal(itemsToUpdate);
                mDb.setTransactionSuccessful();
                setLastItemsLoadTime(newsstandAlias, regionId, period, System.currentTimeMillis());
            } finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Downloads live in a "downloaded" folder under the app's external files directory.
     * getExternalFilesDir can return null when external storage is unavailable, and then the File
     * constructor resolves "downloaded" as a relative path.
     */
    @NonNull File getLocalFilesPath() {
        return new File(mApplicationContext.getExternalFilesDir(null), "downloaded");
    }
    /**
     * The content id is used directly as the file name inside the downloads folder.
     */
    @NonNull public File getLocalPathForItem(@NonNull String contentId) {
        if (contentId == null) throw new NullPointerException("contentId");
        return new File(getLocalFilesPath(), contentId);
    }
    /**
     * Gives the sibling path with a ".part" suffix next to the file from getLocalPathForItem.
     */
    @NonNull public File getLocalPathForItemPart(@NonNull String contentId) {
        if (contentId == null) throw new NullPointerException("contentId");
        return new File(getLocalFilesPath(), contentId + ".part");
    }
}
