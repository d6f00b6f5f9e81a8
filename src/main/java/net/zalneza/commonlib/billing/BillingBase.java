/*
 * Defines the billing contract that subclasses fill in: setup, purchase launch and a purchase
 * count. The base derives hasPurchases from that count, posts events on the application event bus,
 * and keeps a price map per SKU that only subclasses can write through putPrice.
 */
package net.zalneza.commonlib.billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.commonlib.events.LoadingEvent;
import net.zalneza.commonlib.events.RefreshEvent;

public abstract class BillingBase {

	public abstract void startSetup();

	public abstract void launchPurchase(Activity activity, String sku, int requestCode);

	public abstract int getPurchaseCount();

	/**
	 * Written only through putPrice; a repeated SKU overwrites the earlier price.
	 */
	private final Map<String, String> prices = new HashMap<>();
	protected final Context appContext;

	public final boolean hasPurchases() {
		return this.getPurchaseCount() > 0;
	}

	public final void notifyPurchased() {
		CommonApplication.Companion.getEventBus().post(new LoadingEvent());
	}

	public final void notifyFailed() {
		CommonApplication.Companion.getEventBus().post(new RefreshEvent());
	}

	protected final void putPrice(String sku, String price) {
		this.prices.put(sku, price);
	}

	protected BillingBase(Context context) {
		this.appContext = context;
	}
}
