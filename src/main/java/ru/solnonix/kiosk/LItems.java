/*
 * Loads, in the background, the items shown in one section for one newsstand alias and region, and
 * hands the superclass four broadcast actions. Items come from the engine's local data store, are
 * fetched through the API helper when the store has none, and are then kept only if the section
 * accepts each item's engine state. The date filter mode of the coordinates decides which periods
 * are read. The result also carries each item's primary product and store SKU details for the paid
 * SKUs, and the items are sorted by a comparator built from a string resource. A Result with all
 * three fields null stands for no engine or data store, or a failed fetch.
 */
package ru.solnonix.kiosk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

import ru.solnonix.kiosk.data.Coordinates;
import ru.solnonix.kiosk.data.DateFilter;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.ItemsComparator;
import ru.solnonix.kiosk.data.Period;
import ru.solnonix.kiosk.data.Product;
import ru.solnonix.kiosk.data.Section;
import ru.solnonix.kiosk.engine.LocalDataStore;
import ru.solnonix.kiosk.engine.SDataLoader;
import ru.solnonix.kiosk.engine.SEngine;
import ru.solnonix.kiosk.iab.SkuDetails;

public class LItems extends BroadcastDrivenAsyncTaskLoader<LItems.Result> {
	
	private static final String TAG = "LItems";
	private final Coordinates mCoordinates;
	private final Section mSection;
	/**
	 * Built once from the items_sort_expression string and applied to the whole list after
	 * loading.
	 */
	private final Comparator<Item> mItemsComparator;
	
	public Coordinates getCoordinates () {
		return mCoordinates;
	}
	
	public Section getSection () {
		return mSection;
	}
	
	public LItems (@NonNull final Context context, @NonNull final Section section, @NonNull final Coordinates coordinates) {
		super(	context, SDataLoader.ACTION_NEWSPAPERS_LOADED, SEngine.ACTION_ITEM_BOUGHT,
			SEngine.ACTION_SUBSCRIPTION_BOUGHT, SEngine.ACTION_ENGINE_STATE_CHANGED
		);
		if (context == null) throw new NullPointerException("context");
		if (section == null) throw new NullPointerException("section");
		if (coordinates == null) throw new NullPointerException("coordinates");
		mSection = section;
		mCoordinates = coordinates;
		mItemsComparator = new ItemsComparator(context.getString(R.string.items_sort_expression));
	}
	
	/**
	 * Lombok generates getters, equals and hashCode; all three fields are null when loading was
	 * impossible or a fetch failed.
	 */
	@AllArgsConstructor @Value
	public static final class Result {
		private final List<Item> items;
		private final Map<String, Product> productIdMap;
		private final Map<String, SkuDetails> skusMap;
	}
	
	@NonNull
	private SEngine engine () {
		return SEngine.getRunningInstance();
	}
	
	/**
	 * Returns cached items for the period. If there are none, or they were never loaded (time <=
	 * 0), it fetches synchronously and rereads the store. Cached items loaded more than 10800000
	 * ms ago are returned as they are while a refresh starts. For example, items loaded four hours
	 * earlier come back at once and the refresh happens in the background. The method returns null
	 * on a fetch exception.
	 */
	private List<Item> loadItemsForPeriod (final Period period) {
		List<Item> items = null;
		SEngine e = engine();
		if (e != null) {
			LocalDataStore lds = e.getDataStore();
			items = lds.getItems(mCoordinates.getNewsstandAlias(), mCoordinates.getRegionId(), period);
			long lastLoadTime = lds.getLastItemsLoadTime(mCoordinates.getNewsstandAlias(), mCoordinates.getRegionId(), period);
			boolean loadFresh = false;
			if ((items.size() == 0) || (lastLoadTime <= 0)) {
				loadFresh = true;
			} else {
				long now = System.currentTimeMillis();
				// Data older than three hours is refreshed in the background
				if (now - lastLoadTime > 10800000L) {
					SDataLoader.startActionLoadNewspapers(getContext(), mCoordinates.getNewsstandAlias(), mCoordinates.getRegionId(), period);
				}
			}
			if (loadFresh) {
				try {
					e.getApiHelper().updateItemsBlock(mCoordinates.getNewsstandAlias(), mCoordinates.getRegionId(), period);
				} catch (Exception ex) {
					Log.e(TAG, "Error loading items", ex);
					return null;
				}
				items = lds.getItems(mCoordinates.getNewsstandAlias(), mCoordinates.getRegionId(), period);
			}
		}
		return items;
	}
	
	/**
	 * Same scheme for free items, but without an age check: only an empty store triggers a
	 * synchronous fetch.
	 */
	private List<Item> loadFreeItems () {
		List<Item> items = null;
		SEngine e = engine();
		if (e != null) {
			LocalDataStore lds = e.getDataStore();
			items = lds.getFreeItems(mCoordinates.getNewsstandAlias(), mCoordinates.getRegionId(), null);
			if (items.size() == 0) {
				try {
					e.getApiHelper().updateFreeItems(mCoordinates.getNewsstandAlias(), mCoordinates.getRegionId(), null);
				} catch (Exception ex) {
					Log.e(TAG, "Error loading items", ex);
					return null;
				}
				items = lds.getFreeItems(mCoordinates.getNewsstandAlias(), mCoordinates.getRegionId(), null);
			}
		}
		return items;
	}
	
	/**
	 * Appends, in source order, only the items whose engine state the section accepts.
	 */
	private void addAllForSection (@NonNull final List<Item> target, @NonNull final List<Item> source) {
		if (target == null) throw new NullPointerException("target");
		if (source == null) throw new NullPointerException("source");
		for (Item item : source) {
			if (mSection.acceptsItem(engine().getItemState(item))) target.add(item);
		}
	}
	
	@Override
	public LItems.Result loadInBackground () {
		Result result;
		SEngine e = engine();
		if ((e == null) || (e.getDataStore() == null)) result = new LItems.Result(null, null, null);
		else {
			LocalDataStore lds = e.getDataStore();
			List<Item> items = new ArrayList<>();
			List<Period> periods = lds.getPeriods(mCoordinates.getNewsstandAlias());

			DateFilter dateFilter = mCoordinates.getDateFilter();

			// With no known periods, a single load with a null period is used, whatever the date
			// filter mode.
			if (periods.size() == 0) {
				List<Item> toAdd = loadItemsForPeriod(null);
				if (toAdd == null) return new LItems.Result(null, null, null);
				addAllForSection(items, toAdd);
			} else if (dateFilter.getDateFilterMode() == DateFilter.DateFilterMode.PERIOD) {
				List<Item> toAdd = loadItemsForPeriod(dateFilter.getPeriod());
				if (toAdd == null) return new LItems.Result(null, null, null);
				addAllForSection(items, toAdd);
			} else if (dateFilter.getDateFilterMode() == DateFilter.DateFilterMode.ALL) {
                // Walks the periods from last to first; the final sort reorders the combined list
                // anyway.
                ListIterator<Period> iterator = periods.listIterator (periods.size());
                while(iterator.hasPrevious()){
                    List<Item> toAdd = loadItemsForPeriod(iterator.previous());
                    if (toAdd == null) return new LItems.Result(null, null, null);
                    addAllForSection(items, toAdd);
                }
			} else if (dateFilter.getDateFilterMode() == DateFilter.DateFilterMode.RECENT) {
				// Reads at most the last two periods, newest first, and stops early once
				// desiredSize is reached. Example: with desiredSize 10 and 4 periods, 6 items from
				// period 3 and 7 from period 2 make 13, so no free items are loaded and the list
				// is cut to 10. The cut happens before sorting, so load order decides which items
				// are dropped.
				final int desiredSize = this.getContext().getResources().getInteger(R.integer.recent_items_count);
				for (int i = periods.size() - 1; i >= Math.max(periods.size() - 2, 0) && items.size() < desiredSize; i--) {
					List<Item> toAdd = loadItemsForPeriod(periods.get(i));
					if (toAdd == null) return new LItems.Result(null, null, null);
					addAllForSection(items, toAdd);
				}
				if (items.size() < desiredSize) {
					List<Item> toAdd = loadFreeItems();
					if (toAdd == null) return new LItems.Result(null, null, null);
					// Removes from the free list any item already collected, as judged by Item
					// equality, so no item appears twice.
					toAdd.removeAll(items);
					addAllForSection(items, toAdd);
				}
				if (items.size() > desiredSize)
					items.subList(desiredSize, items.size()).clear();
			} else {
				throw new IllegalArgumentException ("unsupported");
			}

			// Collect the primary product of each item and the non-free SKUs to query
			Map<String, Product> productIdMap = new HashMap<>();
			Set<String> skus = new HashSet<>();
			// Items without a primary product id, or whose product is not in the store, get no map
			// entry. Free SKUs are left out of the store query, but their products are still
			// mapped.
			for (Item item : items) {
				if (item.getProductPrimaryId() != null) {
					Product product = lds.getProduct(item.getProductPrimaryId());
					if (product != null) {
						if (!Product.isFreeSku(product.getMarketSku())) {
							skus.add(product.getMarketSku());
						}
						productIdMap.put(product.getProductId(), product);
					}
				}
			}
			Map<String, SkuDetails> skusMap = e.getIabHelper().querySkuDetails(new ArrayList<String>(skus), null);
			Collections.sort(items, mItemsComparator);
			result = new LItems.Result(items, productIdMap, skusMap);
		}
		return result;
	}
}
