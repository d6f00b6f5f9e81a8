/*
 * Ignores the intent's contents and runs the callback given at construction on every broadcast.
 * BillingManager registers it so that a purchase update triggers an inventory refresh.
 */
package net.zalneza.commonlib.billing.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PurchaseReceiver extends BroadcastReceiver {

	public static final PurchaseReceiver.Companion Companion = new PurchaseReceiver.Companion((DefaultConstructorMarker) null);
	private final Function0<Unit> callback;

	@Override
	public void onReceive(Context context, Intent intent) {
		Function0<Unit> callback = this.callback;
		// With a null callback the receiver does nothing.
		if (callback != null) {
			callback.invoke();
		}
	}

	public PurchaseReceiver(Function0<Unit> callback) {
		this.callback = callback;
	}

	public static final class Companion {

		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
