/*
 * Click handler for the about dialog's rate button that opens the store listing for the app's own
 * package. Unlike the rate dialog's OK button, it leaves the rate prompt preference as it is.
 */
package net.zalneza.commonlib.helpers;

import android.content.Context;
import android.view.View;

import net.zalneza.commonlib.util.AppUtils;
import net.zalneza.commonlib.extensions.android.DialogsKt;

final class RateAppButtonListener implements android.view.View.OnClickListener {
    final Context context;

    RateAppButtonListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        // startActivitySafely receives the failure message for when no store activity can be
        // opened.
        DialogsKt.startActivitySafely(context, AppUtils.INSTANCE.createStoreIntent(context.getPackageName()), "Failed to open app store");
    }
}
