/*
 * Reports zero purchases, so hasPurchases stays false. startSetup and launchPurchase throw
 * NotImplementedError, and the product provider argument is not kept.
 */
package net.zalneza.commonlib.billing;

import android.app.Activity;
import android.content.Context;

import kotlin.NotImplementedError;

public final class BillingStub extends BillingBase {

	public BillingStub(Context context, ProductProvider productProvider) {
		super(context);
	}

	@Override
	public int getPurchaseCount() {
		return 0;
	}

	@Override
	public void startSetup() {
		throw new NotImplementedError();
	}

	@Override
	public void launchPurchase(Activity activity, String sku, int requestCode) {
		throw new NotImplementedError();
	}
}
