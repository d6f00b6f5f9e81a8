/*
 * Links the provider's product list to an in-app billing helper and records owned items in a
 * purchase store built on the given preferences. startSetup must run first: it builds the helper,
 * and when setup succeeds it registers a purchase-update receiver and starts an inventory query.
 * Queries share one callback, which applies results to the store and the price map. SKUs are
 * prefixed for the helper and kept unprefixed locally.
 */
package net.zalneza.commonlib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import net.zalneza.commonlib.DebugLog;
import net.zalneza.commonlib.billing.iab.BillingHelper;
import net.zalneza.commonlib.billing.iab.IabResult;
import net.zalneza.commonlib.billing.iab.Inventory;
import net.zalneza.commonlib.billing.iab.Purchase;
import net.zalneza.commonlib.billing.iab.PurchaseReceiver;
import net.zalneza.commonlib.billing.iab.SkuDetails;

public final class BillingManager extends BillingBase {

	public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
	private static final String TAG = BillingManager.class.getSimpleName();

	/**
	 * Holds unprefixed SKUs and backs getPurchaseCount, so the count does not depend on an
	 * inventory having loaded.
	 */
	private final PurchaseStore cache;
	private final ProductProvider productProvider;

	/**
	 * Set by the callback after every finished query, success or not; 0 means none has finished,
	 * which disables the throttle.
	 */
	private long lastRefreshTime;
	/**
	 * Set before a query starts and cleared by the callback, or in the catch if starting throws;
	 * while true, refreshes are refused.
	 */
	private boolean refreshing;
	/**
	 * Stays null until a query succeeds, which is what the onlyIfMissing check tests.
	 */
	private Inventory inventory;
	private BillingHelper inventoryHelper;
	private final Function2<IabResult, Inventory, Unit> onInventoryResult;

	public BillingManager(Context context, SharedPreferences cachePrefs, ProductProvider productProvider) {
		super(context);
		this.productProvider = productProvider;
		this.cache = new PurchaseStore(cachePrefs);

		final class InventoryCallback extends Lambda implements Function2 {

			@Override
			public Object invoke(Object result, Object inv) {
				onInventoryLoaded((IabResult) result, (Inventory) inv);
				return Unit.INSTANCE;
			}

			/**
			 * Any outcome ends the helper's async operation and restarts the throttle clock, so
			 * even a failed query blocks another for 20 seconds. Only a success with a non-null
			 * inventory is applied and announced.
			 */
			public final void onInventoryLoaded(IabResult result, Inventory inv) {
				BillingHelper helper = BillingManager.this.getInventoryHelper();
				helper.flagEndAsync();
				refreshing = false;
				lastRefreshTime = System.currentTimeMillis();
				if (result.isFailure()) {
					Log.w(TAG, "FTQI: " + result.getMessage());
				} else if (inv == null) {
					Log.w(TAG, "FTQI: inv NULL");
				} else {
					applyInventory(inv);
					BillingManager.this.notifyPurchased();
				}
			}

			InventoryCallback() {
				super(2);
			}
		}

		this.onInventoryResult = new InventoryCallback();
	}

	public final BillingHelper getInventoryHelper() {
		return this.inventoryHelper;
	}

	@Override
	public int getPurchaseCount() {
		return this.cache.count();
	}

	private final String getSkuPrefix() {
		return this.productProvider.getPrefix();
	}

	@Override
	public void startSetup() {
		Context applicationContext = this.appContext.getApplicationContext();
		String helperKey = this.productProvider.getSku();
		this.inventoryHelper = new BillingHelper(applicationContext, helperKey);
		BillingHelper helper = this.inventoryHelper;

		final class SetupCallback extends Lambda implements Function1 {

			@Override
			public Object invoke(Object result) {
				onSetupResult((IabResult) result);
				return Unit.INSTANCE;
			}

			public final void onSetupResult(IabResult result) {
				if (!result.isSuccess()) {
					// a failed setup is silently ignored
					try {
						throw new RuntimeException("iI.OISF fail");
					} catch (Exception e) {
						return;
					}
				} else {

					final class RefreshAction extends Lambda implements Function0 {

						@Override
						public Object invoke() {
							refresh();
							return Unit.INSTANCE;
						}

						public final void refresh() {
							refreshInventory$default(BillingManager.this, false, false, 2, null);
						}

						RefreshAction() {
							super(0);
						}
					}

					// Broadcasts re-query with forceRefresh false through the usual guards, so a
					// burst of them is mostly absorbed by the refreshing flag and the throttle.
					PurchaseReceiver receiver = new PurchaseReceiver(new RefreshAction());
					IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					BillingManager.this.appContext.registerReceiver(receiver, filter);
					// The first query after setup passes forceRefresh true.
					refreshInventory$default(BillingManager.this, true, false, 2, null);
				}
			}

			SetupCallback() {
				super(1);
			}
		}

		helper.startSetup(new SetupCallback());
	}

	/**
	 * For each product, the prefixed SKU is looked up. Example: with prefix "app." and SKU "pro",
	 * the lookup key is "app.pro", but ownership and price are recorded under "pro". An empty or
	 * null price is skipped. Nothing is removed from the store here.
	 */
	private final void applyInventory(Inventory inv) {
		this.inventory = inv;
		Iterator<ProductProvider.ProductEntry> iterator = this.productProvider.getProductList().iterator();

		while (iterator.hasNext()) {
			ProductProvider.ProductEntry productEntry = iterator.next();
			String key = this.getSkuPrefix() + productEntry.getSku();
			if (inv.hasPurchase(key)) {
				this.cache.addPurchase(productEntry.getSku());
			}

			if (inv.hasSkuDetails(key)) {
				SkuDetails skuDetails = inv.getSkuDetails(key);
				String price = skuDetails.getPrice();
				if (price != null) {
					boolean hasPrice = false;
					if (price.length() > 0) {
						hasPrice = true;
					}

					if (hasPrice) {
						this.putPrice(productEntry.getSku(), price);
					}
				}
			}
		}

	}

	@Override
	public void launchPurchase(final Activity activity, final String sku, int requestCode) {
		// Returns quietly if startSetup has not yet created the helper.
		if (this.inventoryHelper == null) {
			return;
		}

		try {
			String productId = this.getSkuPrefix() + sku;
			BillingHelper helper = this.inventoryHelper;

			final class PurchaseCallback extends Lambda implements Function2 {

				@Override
				public Object invoke(Object result, Object purchase) {
					onResult((IabResult) result, (Purchase) purchase);
					return Unit.INSTANCE;
				}

				public final void onResult(IabResult result, Purchase purchase) {
					BillingHelper resultHelper = BillingManager.this.getInventoryHelper();
					// Runs first for every outcome; failures other than code 7 do nothing further.
					resultHelper.flagEndAsync();
					// 7: the item is already owned
					if (result.getResponseCode() == 7) {
						BillingManager.this.cache.addPurchase(sku);
						BillingManager.this.notifyPurchased();
						refreshInventory$default(BillingManager.this, false, false, 2, null);
					} else if (!result.isFailure()) {
						String purchaseSku = purchase.getSku();
						// The prefix is stripped by length without checking its text. With prefix
						// "app.", "app.pro" becomes "pro". A SKU no longer than the prefix is not
						// recorded, but the events and the refresh still run.
						if (purchaseSku != null && purchaseSku.length() > BillingManager.this.getSkuPrefix().length()) {
							String plainSku = purchaseSku.substring(BillingManager.this.getSkuPrefix().length());
							BillingManager.this.cache.addPurchase(plainSku);
						}

						BillingManager.this.notifyPurchased();
						BillingManager.this.notifyFailed();
						refreshInventory$default(BillingManager.this, false, false, 2, null);
					}
				}

				PurchaseCallback() {
					super(2);
				}
			}

			helper.launchPurchaseFlow(activity, productId, requestCode, new PurchaseCallback(), "");
		} catch (Exception e) {
			e.printStackTrace();
			// Also ends the async operation when starting the flow throws.
			BillingHelper helper = this.inventoryHelper;
			helper.flagEndAsync();
		}

	}

	/**
	 * Does nothing until the helper reports setup done. Then it refuses, in order: while a query
	 * is running, when onlyIfMissing is set and an inventory exists, and within 20000 ms of the
	 * last finished query. For example, a call 15 s after the last result is skipped and one at 25
	 * s proceeds. Skipped calls are only logged, not queued.
	 */
	public final void refreshInventory(boolean forceRefresh, boolean onlyIfMissing) {
		BillingHelper helper = this.inventoryHelper;
		if (helper != null && helper.isSetupDone()) {
			if (refreshing) {
				DebugLog.logVerbose(TAG, "Already refreshing Inv");
			} else if (onlyIfMissing && inventory != null) {
				DebugLog.logVerbose(TAG, "Inv is not missing");
			} else if (lastRefreshTime > 0L && System.currentTimeMillis() - lastRefreshTime < 20000) {
				DebugLog.logVerbose(TAG, "Not enough time elapsed since last Inv refresh");
			} else {
				DebugLog.logVerbose(TAG, "Inv sync");
				// work on a copy so the provider's SKUs are not prefixed again on every refresh
				ArrayList<String> filterList = new ArrayList<>(this.productProvider.getSkuList());
				// Each entry is rewritten with the prefix, "pro" to "app.pro", which matches the
				// keys that applyInventory looks up.
				int size = filterList.size();
				for (int i = 0; i < size; i++) {
					filterList.set(i, this.getSkuPrefix() + filterList.get(i));
				}

				// Reset in the catch below; otherwise a start that throws would block every later
				// refresh.
				refreshing = true;

				try {
					BillingHelper queryHelper = this.inventoryHelper;
					queryHelper.queryInventoryAsync(forceRefresh, filterList, null, this.onInventoryResult);
				} catch (Exception e) {
					e.printStackTrace();
					refreshing = false;
				}
			}
		} else {
			DebugLog.logVerbose(TAG, "iH Not setup yet");
		}
	}

	/**
	 * Default-argument bridge: bit 2 of mask forces onlyIfMissing to false, and marker is ignored.
	 * Every caller shown passes mask 2.
	 */
	public static void refreshInventory$default(BillingManager manager, boolean forceRefresh, boolean onlyIfMissing, int mask, Object marker) {
		if ((mask & 2) != 0) {
			onlyIfMissing = false;
		}

		manager.refreshInventory(forceRefresh, onlyIfMissing);
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
