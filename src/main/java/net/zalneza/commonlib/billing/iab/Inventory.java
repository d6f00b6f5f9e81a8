/*
 * Holds query results in two maps keyed by SKU: product details and owned purchases. Adding an
 * entry for a SKU already present replaces the earlier one. An unknown SKU gives null from
 * getSkuDetails and false from the has-checks.
 */
package net.zalneza.commonlib.billing.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Inventory {

	private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
	private Map<String, Purchase> purchaseMap = new HashMap<>();

	public final SkuDetails getSkuDetails(String sku) {
		return this.skuDetailsMap.get(sku);
	}

	public final boolean hasPurchase(String sku) {
		return this.purchaseMap.containsKey(sku);
	}

	public final boolean hasSkuDetails(String sku) {
		return this.skuDetailsMap.containsKey(sku);
	}

	/**
	 * Scans purchases only, matching item type exactly. It returns a new list, which is empty when
	 * nothing matches.
	 */
	public final List<String> getSkusOfType(String itemType) {
		ArrayList<String> skus = new ArrayList<>();
		Iterator<Purchase> iterator = this.purchaseMap.values().iterator();

		while (iterator.hasNext()) {
			Purchase p = iterator.next();
			if (itemType.equals(p.getItemType())) {
				skus.add(p.getSku());
			}
		}

		return skus;
	}

	public final void addSkuDetails(SkuDetails d) {
		this.skuDetailsMap.put(d.getSku(), d);
	}

	public final void addPurchase(Purchase p) {
		this.purchaseMap.put(p.getSku(), p);
	}
}
