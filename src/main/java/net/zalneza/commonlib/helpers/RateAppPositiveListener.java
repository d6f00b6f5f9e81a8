/*
 * Handles the rate dialog's OK button: it opens the store listing for this app's package, then
 * disables the rate preference so showRateDialog returns early from then on.
 */
package net.zalneza.commonlib.helpers;

import android.content.Context;
import android.content.DialogInterface;

import net.zalneza.commonlib.CommonApplication;
import net.zalneza.commonlib.util.AppUtils;
import net.zalneza.commonlib.extensions.android.DialogsKt;

final class RateAppPositiveListener implements android.content.DialogInterface.OnClickListener {
    final Context context;

    RateAppPositiveListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogsKt.startActivitySafely(context, AppUtils.INSTANCE.createStoreIntent(context.getPackageName()), "Failed to open app store");
        // Turned off after the launch attempt, so the prompt stops even if opening the store
        // failed.
        CommonApplication.Companion.getRatePreference().setEnabled(false);
    }
}
