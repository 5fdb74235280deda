/*
 * Syncs newsstand data from a remote list API into LocalDataStore: regions, summary parameters,
 * subscriptions, product info and issue items. Requests are built by ApiCallFactory with field
 * selection, filters, sorting and limits, and the JSON answers are converted into data objects
 * right before they are handed to the store. Product info is cached by id prefix: updateProducts
 * asks the store which ids are already known and fetches only prefixes that still lack an id, and
 * subscription and paid-item updates call it before storing their own records. Item updates are
 * incremental: with an empty store everything matching the filters is fetched; otherwise a light
 * id/updated_at list is compared with stored items and only new or newer ones are fetched in
 * batches of 20. If any fetched item is dated outside the span of stored periods, updateParams is
 * run again so the stored date range follows the server.
 */
package ru.solnonix.kiosk.engine;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import net.norrorio.util.CollectionUtils;
import net.norrorio.util.ConvertIterable;
import net.norrorio.util.Converter;
import net.norrorio.util.GsonHelper;

import ru.solnonix.kiosk.R;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.data.Product;
import ru.solnonix.kiosk.data.Region;
import ru.solnonix.kiosk.data.Subscription;
import ru.solnonix.unified_store.ApiCallFactory;
import ru.solnonix.unified_store.LoadListApiCall;
import ru.solnonix.unified_store.Operation;
import ru.solnonix.unified_store.exceptions.UnifiedStoreException;

/**
 * Работа с API
 */
public class KiosksApiHelper {
    /**
     * Used for resource lookups and to build the store, the API call factory and the period
     * helper.
     */
    private final Context mContext;
    private final LocalDataStore mDataStore;
    private final ApiCallFactory mApiCallFactory;
    private final PeriodHelper mPeriodHelper;

    /**
     * The data store comes from LocalDataStore.getInstance rather than being created here, so
     * every helper built from a context of the same app writes into whatever instance that method
     * returns.
     */
    public KiosksApiHelper(@NonNull Context context) {
        mContext = context;
        mDataStore = LocalDataStore.getInstance(mContext);
        mApiCallFactory = new ApiCallFactory(mContext);
        mPeriodHelper = new PeriodHelper(mContext);
    }

    /**
     * Обновление списка местностей
     * @param newsstandAlias
     * @throws IOException
     * @throws UnifiedStoreException
     */
    public void updateRegions(@NonNull String newsstandAlias) throws IOException, UnifiedStoreException {
        // Only active regions are requested, and only id and title are selected, which is exactly
        // what the conversion below reads; both are read with reqString, so each row must carry
        // them.
        JsonArray res = mApiCallFactory.getLoadListApiCall(R.string.url_get_regions, newsstandAlias)
                .addFilter("active", "true")
                .addSelectedFields("id", "title")
                .execute();
        mDataStore.storeRegions(newsstandAlias, new ConvertIterable<JsonObject, Region>(GsonHelper.objects(res)) {
            @Override
            protected Region convert(JsonObject o) {
                return new Region(GsonHelper.reqString(o, "id"), GsonHelper.reqString(o, "title"));
            }
        });
    }

    /**
     * Обновление общих параметров газетного киоска
     * @param newsstandAlias
     * @throws IOException
     * @throws UnifiedStoreException
     */
    public void updateParams(@NonNull String newsstandAlias) throws IOException, UnifiedStoreException {
        // A boundary date from resources; a value of zero or below turns off the old-items split,
        // both in the first-date query and in hasOldItems.
        int oldItemsEndDate = mContext.getResources().getInteger(R.integer.old_items_end_date);

        // Earliest active issue on or after the boundary: ascending sort with limit 1 leaves the
        // oldest match first. With the boundary off, null is passed as the filter value instead of
        // a date.
        JsonArray tmp = mApiCallFactory.getLoadListApiCall(R.string.url_get_newspapers, newsstandAlias)
                .addSelectedFields("published_date")
                .setSortBy("published_date")
                .addFilter("active", "true")
                .addFilter("published_date", Operation.GREATER_OR_EQUAL, oldItemsEndDate <= 0 ? null : "" + oldItemsEndDate)
                .setLimit(1)
                .execute();
        // Reads element 0 with reqObject, so this expects the query to have returned at least one
        // issue.
        int firstItemDate = GsonHelper.reqInt(GsonHelper.reqObject(tmp, 0), "published_date");

        // Latest active issue date: the same query shape, but the leading minus in
        // "-published_date" sorts newest first.
        int lastItemDate = GsonHelper.reqInt(GsonHelper.reqObject(mApiCallFactory.getLoadListApiCall(R.string.url_get_newspapers, newsstandAlias)
                .addSelectedFields("published_date")
                .setSortBy("-published_date")
                .addFilter("active", "true")
                .setLimit(1)
                .execute(), 0), "published_date");

        // True when at least one active issue has a non-null primary product id, that is, when
        // some issue is tied to a product rather than being free; only the result size is used.
        boolean hasKiosk = mApiCallFactory.getLoadListApiCall(R.string.url_get_newspapers, newsstandAlias)
                .addSelectedFields("published_date")
                .setSortBy("-published_date")
                .addFilter("product.primary_product_id", Operation.IS_NULL, "false")
                .addFilter("active", "true")
                .setLimit(1)
                .execute().size() > 0;

        // Only queried when the boundary is enabled; true if some active issue is dated strictly
        // before it. Example: boundary 100 and an issue dated 99 give true, an issue dated exactly
        // 100 does not count.
        boolean hasOldItems = oldItemsEndDate > 0
                ? mApiCallFactory.getLoadListApiCall(R.string.url_get_newspapers, newsstandAlias)
                .addSelectedFields("published_date")
                .setSortBy("published_date")
                .addFilter("active", "true")
                .addFilter("published_date", Operation.LESS, "" + oldItemsEndDate)
                .setLimit(1)
                .execute().size() > 0
                : false;

        // All four values are stored together in one call, after every query above has succeeded.
        mDataStore.storeParams(newsstandAlias, firstItemDate, lastItemDate, hasKiosk, hasOldItems);
    }

    /**
     * Получение списка подписок
     * @param newsstandAlias
     * @throws IOException
     * @throws UnifiedStoreException
     */
    public void updateSubscriptions(@NonNull String newsstandAlias) throws IOException, UnifiedStoreException {
        // Only active subscriptions for the android platform; the product object is selected
        // because its ids drive the product prefetch below.
        JsonArray res = mApiCallFactory.getLoadListApiCall(R.string.url_get_subscriptions, newsstandAlias)
                .addFilter("active", "true")
                .addFilter("platform", "android")
                .addSelectedFields("product", "title", "adjust_date", "duration")
                .execute();
        {
            // Collects every product id the subscriptions refer to so that product info is present
            // before subscriptions are stored; duplicates collapse in the set.
            Set<String> neededProducts = new HashSet<String>();
            for (JsonObject object : GsonHelper.objects(res)) {
                JsonObject p = GsonHelper.reqObject(object, "product");
                String productId = GsonHelper.optString(p, "primary_product_id");
                if(productId != null) {
                    neededProducts.add(productId);
                }
                // Here the secondary id array is optional (optArray), unlike the item update,
                // which reads it with reqArray.
                CollectionUtils.addAll(neededProducts, GsonHelper.strings(GsonHelper.optArray(p, "secondary_product_ids")));
            }
            // Fetches only prefixes that still have an uncached id, so a repeated call with the
            // same subscriptions makes no product requests.
            updateProducts(neededProducts);
            mDataStore.getProducts(getPrefixes(neededProducts));
        }
        // Although the prefetch treats primary_product_id as optional, each subscription read here
        // requires it through reqString.
        mDataStore.storeSubscriptions(newsstandAlias, new ConvertIterable<JsonObject, Subscription>(GsonHelper.objects(res)) {
            @Override
            protected Subscription convert(JsonObject o) {
                JsonObject prod = GsonHelper.reqObject(o, "product");
                return new Subscription(
                        GsonHelper.reqString(prod, "primary_product_id"),
                        GsonHelper.reqString(o, "title"),
                        GsonHelper.reqString(o, "adjust_date"),
                        GsonHelper.reqInt(o, "duration")
                );
            }
        });
    }

    /**
     * Maps product ids to their distinct prefixes via Product.getPrefix; ids sharing a prefix
     * produce a single set entry, so one prefix means one request.
     */
    private Set<String> getPrefixes(@NonNull Collection<String> productIds) {
        return CollectionUtils.toSet(productIds, new Converter<String, String>() {
            @Override
            public String convert(String s) {
                return Product.getPrefix(s);
            }
        });
    }

    /**
     * Обновление информации о продуктах
     * @param neededProductIds - идентификаторы продуктов, инфо по которым нужно получить
     * @throws IOException
     * @throws UnifiedStoreException
     */
    public void updateProducts(@NonNull Collection<String> neededProductIds) throws IOException, UnifiedStoreException {
        // Copies into a set so that duplicate ids count once and the caller's collection is left
        // as it was.
        Set<String> neededProductsSet = new HashSet<String>(neededProductIds);
        Set<String> usedPrefixes = getPrefixes(neededProductsSet);
        // Strips every id the store already holds under each prefix; what remains are ids with no
        // cached product.
        for(String pfx : usedPrefixes) {
            neededProductsSet.removeAll(mDataStore.getProducts(pfx).keySet());
        }
        // Turns only the missing ids back into prefixes. If all ids were cached the set is empty
        // and no request is made; if one id under a prefix is missing, the whole prefix is fetched
        // again.
        updateProductsByPrefix(
                CollectionUtils.toSet(neededProductsSet, new Converter<String, String>() {
                    @Override
                    public String convert(String s) {
                        return Product.getPrefix(s);
                    }
                })
        );
    }

    /**
     * Обновление инфо о продуктах (все продукты, чьи цены нужно обновить, задаются префиксами)
     * @param prefixes - префиксы
     * @throws IOException
     * @throws UnifiedStoreException
     */
    public void updateProductsByPrefix(@NonNull Collection<String> prefixes) throws IOException, UnifiedStoreException {
        // One request per prefix. The answer is a JSON object whose keys are product ids and whose
        // values must be strings; each key/value pair becomes one Product, stored under that
        // prefix.
        for(String prefix : prefixes) {
            JsonObject res = mApiCallFactory.getLoadJsonObjectApiCall(R.string.url_get_products)
                .setParam("platform", "android")
                .setParam("prefix", prefix)
                .execute();
            mDataStore.storeProducts(prefix, new ConvertIterable<Map.Entry<String, JsonElement>, Product>(res.entrySet()) {
                @Override
                protected Product convert(Map.Entry<String, JsonElement> o) {
                    return new Product(o.getKey(), GsonHelper.reqString(o.getValue()));
                }
            });
        }
    }

    /**
     * Создание новой сущности Item из JSON-ответа сервера
     * @param o - JSON-ответ сервера
     * @param newsstandAlias
     */
    @NonNull
    private Item parseItem(@NonNull JsonObject o, @NonNull String newsstandAlias) {
        // The product object, id, updated_at, published_date and title are required; region, full
        // info, preview and product ids are optional and may come back null. dbId is fixed at -1
        // for every parsed item.
        JsonObject prod = GsonHelper.reqObject(o, "product");
        return Item.builder()
                .id(GsonHelper.reqString(o, "id"))
                .dbId(-1)
                .updatedAt(GsonHelper.reqLong(o, "updated_at"))
                .newsstandAlias(newsstandAlias)
                .regionId(GsonHelper.optString(o, "region"))
                .publishDate(GsonHelper.reqInt(o, "published_date"))
                .title(GsonHelper.reqString(o, "title"))
                .fullInfo(GsonHelper.optString(o, "full_info"))
                .previewUrl(GsonHelper.optString(o, "preview"))
                .productContentId(GsonHelper.optString(prod, "content_id"))
                .productPrimaryId(GsonHelper.optString(prod, "primary_product_id"))
                .productSecondaryIds(CollectionUtils.toArray(
                    GsonHelper.strings(GsonHelper.optArray(prod, "secondary_product_ids")),
                    String.class))
                .build();
    }

    /**
     * Конструктор запроса на получение ИД и дат обновления
     * @param newsstandAlias
     */
    private LoadListApiCall getLoadItemHeaderListApiCall(@NonNull String newsstandAlias) {
        // Selects only id and updated_at, which is all the comparison with stored items needs
        // before full records are fetched.
        return mApiCallFactory.getLoadListApiCall(R.string.url_get_newspapers, newsstandAlias)
                .addSelectedFields("id", "updated_at")
                .addFilter("active", "true");
    }

    /**
     * Конструктор запроса на получение всей информации о выпусках
     * @param newsstandAlias
     */
    private LoadListApiCall getLoadFullItemListApiCall(@NonNull String newsstandAlias) {
        // Selects every field that parseItem reads; both full-fetch paths use this, so a field
        // added to parseItem must be added here as well.
        return mApiCallFactory.getLoadListApiCall(R.string.url_get_newspapers, newsstandAlias)
         .addSelectedFields("id", "updated_at", "region", "published_date", "title", "full_info", "preview", "product")
         .addFilter("active", "true");
    }

    /**
     * Апдейт выпусков газетного киоска
     * @param newsstandAlias
     * @param regionId
     * @param period
     * @throws IOException
     * @throws UnifiedStoreException
     */
    public void updateItemsBlock(@NonNull String newsstandAlias, String regionId, Period period) throws IOException, UnifiedStoreException {
        // Items already stored for this alias, region and period; their ids and updated_at values
        // drive the choice of what to fetch.
        List<Item> currentItems = mDataStore.getItems(newsstandAlias, regionId, period);
        JsonArray updates = new JsonArray();
        List<String> itemsToDelete = new ArrayList<String>();
        // Empty store: one full request with the region and period filters, and nothing is marked
        // for deletion.
        if(currentItems.isEmpty()) {
            // Пока не имеем данных, запрашиваем все
            updates.addAll(getLoadFullItemListApiCall(newsstandAlias)
                    .addFilter("region", regionId)
                    .addFilter("published_date", Operation.GREATER_OR_EQUAL, period == null ? null : "" + period.getDateStart())
                    .addFilter("published_date", Operation.LESS, period == null ? null : "" + period.getDateEnd())
                    .execute());
        } else {
            // Есть данные
            List<String> itemsToUpdate = new ArrayList<String>();
            // Получаем ИД изданий за период
            JsonArray ids = getLoadItemHeaderListApiCall(newsstandAlias)
                    .addFilter("region", regionId)
                    .addFilter("published_date", Operation.GREATER_OR_EQUAL, period == null ? null : "" + period.getDateStart())
                    .addFilter("published_date", Operation.LESS, period == null ? null : "" + period.getDateEnd())
                    .execute();
            //Получаем массив ID + date,
            //сравниваем date с date в базе
            //сравниваем наличие пришедших записей в базе - запрашиваем на изменение
            Map<String, Long> updateDates = new HashMap<String, Long>(ids.size());
            // Starts as every id the server reports; stored ids are removed below, leaving only
            // ids the store has never seen.
            List<String> newItems = new ArrayList<String>();
            for(JsonObject o : GsonHelper.objects(ids)) {
                updateDates.put(GsonHelper.reqString(o,"id"), GsonHelper.reqLong(o, "updated_at"));
                newItems.add(GsonHelper.reqString(o,"id"));
            }
            // Example: stored A (updated 5) and B (5); the server lists A (7) and C (3). B is gone
            // from the server, so it is deleted; A is newer, so it is refetched; C stays in
            // newItems. The result is itemsToUpdate = [A, C] and itemsToDelete = [B].
            for(Item item : currentItems) {
                newItems.remove(item.getId());
                if(!updateDates.containsKey(item.getId())) {
                    itemsToDelete.add(item.getId());
                } else if (updateDates.get(item.getId()) > item.getUpdatedAt()) {
                    itemsToUpdate.add(item.getId());
                }
            }
            itemsToUpdate.addAll(newItems);
            // Ids are sent 20 per request through an IN filter; with 45 ids the loop starts at 0,
            // 20 and 40, giving three requests.
            for(int start = 0; start < itemsToUpdate.size(); start += 20) {
                for(JsonElement v : getLoadFullItemListApiCall(newsstandAlias)
                        .addFilter("id", Operation.IN, CollectionUtils.toArray(CollectionUtils.slice(itemsToUpdate, start, 20), String.class))
                        .execute()) {
                    updates.add(v);
                }
            }
        }
        {
            // Product prefetch for the fetched items only; items left unchanged add no ids.
            Set<String> neededProducts = new HashSet<String>();
            for (JsonObject o : GsonHelper.objects(updates)) {
                JsonObject p = GsonHelper.reqObject(o, "product");
                String productId = GsonHelper.optString(p, "primary_product_id");
                if(productId != null) {
                    neededProducts.add(productId);
                }
                // Here secondary_product_ids is required, so each fetched item's product must
                // carry that array.
                CollectionUtils.addAll(neededProducts, GsonHelper.strings(GsonHelper.reqArray(p, "secondary_product_ids")));
            }
            // Runs before the items are stored, so product info is requested ahead of the items
            // that refer to it.
            updateProducts(neededProducts);
        }
        // Takes the start of the first stored period and the end of the last one as the covered
        // span; with no periods this check is skipped.
        List<Period> periods = mDataStore.getPeriods(newsstandAlias);
        if((periods != null) && (periods.size() > 0)) {
            long endDate = periods.get(periods.size() - 1).getDateEnd();
            long startDate = periods.get(0).getDateStart();
            for (JsonObject o : GsonHelper.objects(updates)) {
                long datePublished = GsonHelper.reqLong(o, "published_date");
                // The span is half-open: a date equal to endDate already counts as outside. One
                // such item is enough, and the break keeps updateParams from running more than
                // once.
                if((datePublished >= endDate) || (datePublished < startDate)) {
                    updateParams(newsstandAlias);
                    break;
                }
            }
        }
        // Hands over the new and changed items together with the ids to remove; the store receives
        // all of them in one call for this alias, region and period.
        mDataStore.storeOrUpdateItemsBlock(newsstandAlias, regionId, period,
                new ConvertIterable<JsonObject, Item>(GsonHelper.objects(updates)) {
            @Override
            protected Item convert(JsonObject o) {
                return parseItem(o, newsstandAlias);
            }
        }, itemsToDelete);
    }

    /**
     * Апдейт бесплатных выпусков газетного киоска
     * @param newsstandAlias
     * @param regionId
     * @param period
     * @throws IOException
     * @throws UnifiedStoreException
     */
    public void updateFreeItems(@NonNull String newsstandAlias, String regionId, Period period) throws IOException, UnifiedStoreException {
        // Free issues are those whose product has no primary product id; the IS_NULL "true" filter
        // applies to both the full and the header request.
        List<Item> currentItems = mDataStore.getFreeItems(newsstandAlias, regionId, period);
        JsonArray updates = new JsonArray();
        if(currentItems.isEmpty()) {
            // Пока не имеем данных, запрашиваем все
            updates.addAll(getLoadFullItemListApiCall(newsstandAlias)
                            .addFilter("product.primary_product_id", Operation.IS_NULL, "true")
                            .addFilter("region", regionId)
                            .addFilter("published_date", Operation.GREATER_OR_EQUAL, period == null ? null : "" + period.getDateStart())
                            .addFilter("published_date", Operation.LESS, period == null ? null : "" + period.getDateEnd())
                            .execute()
            );
        } else {
            // Есть данные
            List<String> itemsToUpdate = new ArrayList<String>();
            // Получаем ИД изданий за период
            JsonArray ids = getLoadItemHeaderListApiCall(newsstandAlias)
                    .addFilter("product.primary_product_id", Operation.IS_NULL, "true")
                    .addFilter("region", regionId)
                    .addFilter("published_date", Operation.GREATER_OR_EQUAL, period == null ? null : "" + period.getDateStart())
                    .addFilter("published_date", Operation.LESS, period == null ? null : "" + period.getDateEnd())
                    .execute();
            //Получаем массив ID + date,
            //сравниваем date с date в базе
            //сравниваем наличие пришедших записей в базе - запрашиваем на изменение
            Map<String, Long> updateDates = new HashMap<String, Long>(ids.size());
            List<String> newItems = new ArrayList<String>();
            for(JsonObject o : GsonHelper.objects(ids)) {
                updateDates.put(GsonHelper.reqString(o,"id"), GsonHelper.reqLong(o, "updated_at"));
                newItems.add(GsonHelper.reqString(o,"id"));
            }
            for(Item item : currentItems) {
                newItems.remove(item.getId());
                // Unlike updateItemsBlock, ids missing from the server are not collected for
                // deletion, so stored free items the server no longer lists stay in the store.
                if(updateDates.containsKey(item.getId()) && updateDates.get(item.getId()) > item.getUpdatedAt()) {
                    itemsToUpdate.add(item.getId());
                }
            }
            itemsToUpdate.addAll(newItems);
            for(int start = 0; start < itemsToUpdate.size(); start += 20) {
                for(JsonElement v : getLoadFullItemListApiCall(newsstandAlias)
                        .addFilter("id", Operation.IN, CollectionUtils.toArray(CollectionUtils.slice(itemsToUpdate, start, 20), String.class))
                        .execute()) {
                    updates.add(v);
                }
            }
        }
        // Same span check as for paid items; no product prefetch happens in this method.
        List<Period> periods = mDataStore.getPeriods(newsstandAlias);
        if(periods != null && periods.size() > 0) {
            long endDate = periods.get(periods.size() - 1).getDateEnd();
            long startDate = periods.get(0).getDateStart();
            for (JsonObject o : GsonHelper.objects(updates)) {
                long datePublished = GsonHelper.reqLong(o, "published_date");
                if((datePublished >= endDate) || (datePublished < startDate)) {
                    updateParams(newsstandAlias);
                    break;
                }
            }
        }
        // Stored through storeOrUpdateIndependentItems, which takes only the converted items: no
        // alias, region, period or deletion list is passed.
        mDataStore.storeOrUpdateIndependentItems(
                new ConvertIterable<JsonObject, Item>(GsonHelper.objects(updates)) {
            @Override
            protected Item convert(JsonObject o) {
                return parseItem(o, newsstandAlias);
            }
        });
    }
}
