/*
 * Holds, for one section and one set of coordinates, a list of per-item models. Each model pairs
 * an item with its optional product and store SKU details. FMainPager's adapter pages over this
 * list.
 */
package ru.solnonix.kiosk;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import ru.solnonix.kiosk.data.Coordinates;
import ru.solnonix.kiosk.data.Item;
import ru.solnonix.kiosk.data.Product;
import ru.solnonix.kiosk.data.Section;
import ru.solnonix.kiosk.iab.SkuDetails;

/**
 * Consolidated item data
 */
public class ListDataModel {
	public final Section section;
	public final Coordinates coordinates;
	/**
	 * Either null or a read-only view of the list passed in; the pager adapter counts null as zero
	 * pages.
	 */
	public final List<ItemModel> items;
	
	public ListDataModel (Section section, Coordinates coordinates, List<ItemModel> items) {
		// Section and coordinates are required and fail with IllegalArgumentException rather than
		// NullPointerException.
		if (section == null) throw new IllegalArgumentException("section");
		this.section = section;
		if (coordinates == null) throw new IllegalArgumentException("coordinates");
		this.coordinates = coordinates;
		if (items == null) this.items = null;
		else this.items = Collections.unmodifiableList(items);
	}
	
	/**
	 * Equality and hash use only the item, so two models for the same item with different product
	 * or SKU details compare equal.
	 */
	@ToString @EqualsAndHashCode(of = "item") @Getter
	public static class ItemModel {
		final Item item;
		final Product product;
		final SkuDetails skuInfo;
		
		/**
		 * The item is required; product and SKU details may both be null.
		 */
		public ItemModel (Item item, Product product, SkuDetails skuInfo) {
			if (item == null) throw new IllegalArgumentException("item");
			this.item = item;
			// SKU details make sense only together with a product
			if (product == null && skuInfo != null) throw new IllegalArgumentException("product");
			this.product = product;
			this.skuInfo = skuInfo;
		}
	}
}
