/*
 * Handles the rate dialog's never button by disabling the rate preference. It keeps no state, so
 * one shared instance serves every dialog.
 */
package net.zalneza.commonlib.helpers;

import android.content.DialogInterface;

import net.zalneza.commonlib.CommonApplication;

final class RateNeverListener implements android.content.DialogInterface.OnClickListener {

    public static final RateNeverListener INSTANCE = new RateNeverListener();

    private RateNeverListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Later showRateDialog calls return early while this preference stays disabled.
        CommonApplication.Companion.getRatePreference().setEnabled(false);
    }

}
